/*
 * Shows a pushed picture full screen, but only while Messaging.canShowImage allows it; otherwise
 * it finishes before inflating anything. After filling the title and loading the "urlhq" extra
 * with Glide, it calls Messaging.disableShowImage, so the test expects a second launch with the
 * same intent to finish at once.
 */
package com.evnevia.fmimpacto909

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evnevia.fmimpacto909.services.Messaging

class FullScreenImage : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Messaging.canShowImage(this)) {
            finish()
            return
        }
        setContentView(R.layout.full_screen_image)
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title")
        Glide.with(this).load(intent.getStringExtra("urlhq")).into(findViewById<ImageView>(R.id.image))
        Messaging.disableShowImage(this)
    }
}
