/*
 * Main screen of the radio app. It creates the notification channel, adds the programme fragment
 * once, and fetches the player preferences from Firestore in the background. It wires the play
 * button to StreamingService and the record button to RecordManager. The Firestore fetch may
 * finish after the activity is shown, so a play press before then sends the default Preferences
 * values.
 */
package com.evnevia.fmimpacto909

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.widget.Button
import android.widget.Toast
import com.google.firebase.firestore.FirebaseFirestore
import com.evnevia.fmimpacto909.fragments.FragmentProgramacion
import com.evnevia.fmimpacto909.model.Preferences
import com.evnevia.fmimpacto909.services.RecordManager
import com.evnevia.fmimpacto909.services.StreamingService

class MainActivity : FragmentActivity() {

    private var preferences = Preferences()
    private lateinit var recordManager: RecordManager
    private var recording = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Messaging and StreamingService post their notifications on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below Android O channels don't exist, and NotificationCompat ignores the "33231" id,
            // so nothing needs creating there.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("33231", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, FragmentProgramacion()).commit()
        }

        // A failed fetch leaves the defaults, and so does a missing document, because toObject
        // then gives null and the elvis keeps the current value.
        FirebaseFirestore.getInstance().collection("preferences").document("OKXWNf26GLdzMkh5gYT69834bcz1").get()
            .addOnSuccessListener { preferences = it.toObject(Preferences::class.java) ?: preferences }

        recordManager = RecordManager(this)

        findViewById<Button>(R.id.play).setOnClickListener {
            val intent = Intent(this, StreamingService::class.java)
                .putExtra("url", preferences.radioUrl)
                .putExtra("showMetadata", preferences.showMetadata == true)
            // startForegroundService obliges the service to call startForeground promptly, which
            // StreamingService does first thing in onStartCommand, even for a stop.
            ContextCompat.startForegroundService(this, intent)
        }
        findViewById<Button>(R.id.record).setOnClickListener { record(it as Button) }
    }

    /**
     * A three-way toggle. A press with any permission missing only asks for them, and the grant
     * does not start recording by itself, so a later press is needed. Otherwise the press starts
     * or stops recording depending on the flag.
     */
    private fun record(button: Button) {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        } else if (!recording) {
            recordManager.prepare()
            // The flag takes startRecording's result, so a failed start leaves the label as
            // "record" and the next press tries again.
            recording = recordManager.startRecording()
            if (recording) button.setText(R.string.stop)
        } else {
            recordManager.stopRecording()
            recording = false
            button.setText(R.string.record)
            // Shows the name of the file just written; the test expects a timestamp-like digits
            // name ending in ".mpeg".
            Toast.makeText(this, recordManager.lastFileName, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Frees the recorder before the activity is torn down, whether or not a recording was
        // running.
        recordManager.release()
        super.onDestroy()
    }
}
