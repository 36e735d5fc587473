/*
 * Turns Firebase data messages into a single on-screen notification. onMessageReceived reads the
 * title, description and two image URLs from the payload. With both URLs it loads the small image
 * through Glide on the main thread and then posts; otherwise it posts a text-only notification
 * right away. A notification that carries the HQ URL opens FullScreenImage and sets the shared
 * "canShowImage" preference, which the companion functions let other code read and reset.
 */
package com.evnevia.fmimpacto909.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evnevia.fmimpacto909.FullScreenImage
import com.evnevia.fmimpacto909.MainActivity
import com.evnevia.fmimpacto909.R

class Messaging : FirebaseMessagingService() {

    companion object{
        /**
         * All three helpers use one private preferences file and one key, both named
         * "canShowImage"; the flag reads false until it is enabled.
         */
        fun canShowImage(context: Context): Boolean{
            return context.getSharedPreferences("canShowImage", Context.MODE_PRIVATE).getBoolean("canShowImage", false)
        }
        fun enableShowImage(context: Context){
            context.getSharedPreferences("canShowImage", Context.MODE_PRIVATE).edit().putBoolean("canShowImage", true).apply()
        }
        fun disableShowImage(context: Context){
            context.getSharedPreferences("canShowImage", Context.MODE_PRIVATE).edit().putBoolean("canShowImage", false).apply()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // A message with no "title" throws here, so nothing is posted; a missing description
        // becomes an empty string.
        val title = remoteMessage.data["title"] ?: throw NullPointerException()
        val desc = remoteMessage.data["desc"] ?: ""
        val imageUrl: String? = remoteMessage.data["imageurl"]
        val imageUrlHQ: String? = remoteMessage.data["imagehq"]
        // The image path needs both URLs; with only one of them the notification is text-only and
        // opens MainActivity.
        if (imageUrl != null && imageUrlHQ != null) {
            prepareNotification(title, desc, imageUrl, imageUrlHQ)
        } else {
            showNotification(title, desc)
        }
    }

    private fun prepareNotification(title: String, desc: String, url: String, urlHq: String) {

        // FCM calls onMessageReceived on a worker thread; Glide's into() must run on the main one.
        Handler(Looper.getMainLooper()).post {
            Glide.with(this)
                .asBitmap()
                .load(url)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        showNotification(title, desc, myImage = resource, urlHq)
                    }

                    // If the thumbnail fails, the notification still goes out without a large icon
                    // and keeps the HQ link.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showNotification(title, desc, urlHq = urlHq)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }


    private fun showNotification(title: String, desc: String, myImage: Bitmap?=null, urlHq:String?=null) {

        val intent: Intent
        // With an HQ URL, a tap opens FullScreenImage with the title and URL as extras. Otherwise
        // it brings MainActivity forward and reuses an existing instance instead of stacking a new
        // one.
        if(urlHq!=null){
            intent = Intent(this, FullScreenImage::class.java)
            intent.putExtra("title",title)
            intent.putExtra("urlhq",urlHq)
            enableShowImage(this)
        } else {
            intent = Intent(this, MainActivity::class.java)
            intent.flags= Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 and the fixed id 400 mean each new notification replaces the previous one
        // and updates its PendingIntent. FLAG_ONE_SHOT lets the intent fire once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // On API 26 and up, a notification only shows if a channel with this id is registered.
        val channelId = "33231"

        val notificationBuilder = NotificationCompat.Builder( this,channelId )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(desc)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)



        if(myImage!=null){
            notificationBuilder.setLargeIcon(myImage)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(400, notificationBuilder.build())
        myImage?.recycle()
    }

}
