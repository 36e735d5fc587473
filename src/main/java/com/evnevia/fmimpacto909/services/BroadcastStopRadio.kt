/*
 * Turns a "StopRadioStreaming" broadcast into an "actionStop" command for StreamingService, so
 * playback can be stopped from outside the app's screens; other actions are ignored.
 */
package com.evnevia.fmimpacto909.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BroadcastStopRadio : BroadcastReceiver(){

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent!!.action=="StopRadioStreaming"){
            val serviceIntent = Intent(context, StreamingService::class.java)
            serviceIntent.action ="actionStop"
            // From Android O on, a receiver must use startForegroundService to start the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context!!.startForegroundService(serviceIntent)
            } else {
                context!!.startService(serviceIntent)
            }
        }
    }

}
