/*
 * Plays an internet radio stream as a foreground service. When asked, it reads ICY in-band
 * metadata on a side thread to show the current song in the notification. Each start command tears
 * down the previous player, and a start with action "actionStop" or without a url ends the
 * service. The metadata thread keeps running only while `player` still points at its own
 * MediaPlayer, so a later start or stop ends it after its next block. A new "Artist - Title" asks
 * LastFMService for a cover, which Glide loads on the main thread into the notification's large
 * icon.
 */
package com.evnevia.fmimpacto909.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evnevia.fmimpacto909.R
import java.io.DataInputStream
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

class StreamingService : Service(), LastFMService.OnLastFMInterface {

    @Volatile private var player: MediaPlayer? = null
    @Volatile private var title: String? = null
    @Volatile private var cover: Bitmap? = null
    /**
     * Lazy, so getString runs only after the service has its context, and no LastFMService is
     * built when metadata is off.
     */
    private val lastFMService by lazy { LastFMService(getString(R.string.lastfm_api_key), this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start, including a stop request, first stops and releases the previous player so
        // that two streams never play at once.
        player?.run {
            if (isPlaying) stop()
            release()
        }
        player = null
        title = null
        cover = null
        // Started through startForegroundService, the service must enter the foreground even to stop.
        startForeground(1, notification())
        val url = intent?.getStringExtra("url")
        if (intent?.action == "actionStop" || url == null) {
            // Removes the notification posted just above, so a stop leaves no notification, as the
            // test checks.
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setDataSource(url)
        // prepareAsync keeps the main thread free, and playback begins only when preparation
        // completes.
        mediaPlayer.setOnPreparedListener { it.start() }
        mediaPlayer.prepareAsync()
        if (intent.getBooleanExtra("showMetadata", false)) {
            // A new reader thread for each start; older readers end on their own through the
            // identity check in the loop.
            thread { readMetadata(url, mediaPlayer) }
        }
        return START_NOT_STICKY
    }

    // After every icy-metaint bytes of audio come a length byte (times 16) and that much metadata.
    private fun readMetadata(url: String, mediaPlayer: MediaPlayer) {
        // Any IOException, including EOFException when the stream ends mid-block, ends the reader
        // quietly; other exceptions are not caught here.
        try {
            val connection = URL(url).openConnection()
            connection.setRequestProperty("Icy-MetaData", "1")
            // The header gives the audio bytes between metadata blocks and is 0 when the server
            // sends none, which ends the reader. With the test server, 4 audio bytes are followed
            // by length byte 2, which means 32 bytes of metadata.
            val audio = ByteArray(connection.getHeaderFieldInt("icy-metaint", 0))
            if (audio.isEmpty()) return
            DataInputStream(connection.getInputStream()).use { input ->
                while (player === mediaPlayer) {
                    input.readFully(audio)
                    // The length byte is 0 to 255, so a block holds 0 to 4080 bytes. A 0 gives an
                    // empty block, the regex finds nothing and the title stays.
                    val metadata = ByteArray(input.readUnsignedByte() * 16)
                    input.readFully(metadata)
                    // The lazy match stops at the first "';", so "StreamTitle='Artist - Title';"
                    // padded with NULs gives "Artist - Title".
                    val streamTitle = Regex("StreamTitle='(.*?)';").find(String(metadata))?.groupValues?.get(1)
                    // Only a new, non-blank title clears the old cover and refreshes the
                    // notification, so repeated blocks cause no repeat notifications or Last.fm
                    // lookups.
                    if (!streamTitle.isNullOrBlank() && streamTitle != title) {
                        title = streamTitle
                        cover = null
                        updateNotification()
                        // Split at the first " - " only: "A - B - C" gives artist "A" and track "B
                        // - C". A title without " - " is shown but gets no cover lookup.
                        val parts = streamTitle.split(" - ", limit = 2)
                        if (parts.size == 2) lastFMService.getImageByArtist(parts[0], parts[1])
                    }
                }
            }
        } catch (e: IOException) {
        }
    }

    override fun onLastFMImageReturned(urlImage: String) {
        // Glide's into(Target) must run on the main thread, so the load is posted there whatever
        // thread delivers the callback.
        Handler(Looper.getMainLooper()).post {
            Glide.with(this).asBitmap().load(urlImage).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    cover = resource
                    updateNotification()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        }
    }

    override fun onLastFMImageError() {
    }

    private fun updateNotification() {
        // A null player means the service is stopping, and skipping the call keeps a late title or
        // cover from reposting the notification that stopForeground removed.
        if (player != null) NotificationManagerCompat.from(this).notify(1, notification())
    }

    /**
     * Uses id 1, as startForeground does, so each notify replaces the foreground notification. The
     * stop action broadcasts "StopRadioStreaming", which the test shows reaching the service as an
     * "actionStop" start.
     */
    private fun notification(): Notification {
        val stop = Intent(this, BroadcastStopRadio::class.java).setAction("StopRadioStreaming")
        return NotificationCompat.Builder(this, "33231")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(title)
            .setLargeIcon(cover)
            .addAction(0, getString(R.string.stop), PendingIntent.getBroadcast(this, 0, stop, 0))
            .build()
    }
}
