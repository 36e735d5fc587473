/*
 * Wraps one MediaRecorder that records microphone audio as AAC in an MPEG-4 container. It writes
 * to a file named by timestamp, in a folder named after the app on external storage. Callers must
 * call prepare, startRecording, stopRecording, then release. The recorder is created once, so it
 * cannot be reused after release. Failures are logged rather than thrown, and startRecording
 * reports them as false.
 */
package com.evnevia.fmimpacto909.services

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.evnevia.fmimpacto909.R

import java.io.File
import java.io.IOException

class RecordManager(private val context: Context) {
    var hasMedia = false
    private var mic: MediaRecorder = MediaRecorder()
    var lastFileName: String? = null
    /**
     * Set by prepare; reading it before prepare throws UninitializedPropertyAccessException.
     */
    lateinit var lastFileUri: Uri

    private companion object{
        const val TAG = "RecordManager"
    }

    fun prepare(){
        try {
            lastFileName = "${System.currentTimeMillis()}.mpeg"
            val filePath = "${Environment.getExternalStorageDirectory().path}/${context.getString(R.string.app_name).replace(" ","")}/${lastFileName}"
            val file = File(filePath)
            file.parentFile.mkdirs()
            lastFileUri = Uri.fromFile(file)
            // MediaRecorder needs the source, then the format, then the encoder and file before
            // prepare, or it throws IllegalStateException.
            mic.setAudioSource(MediaRecorder.AudioSource.MIC)
            mic.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mic.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mic.setOutputFile(file.path)
            mic.prepare() // Preparamos la grabación
        } catch (e: IllegalStateException) {
            Log.e(TAG, "No se pudo utilizar el micrófono. $e")
        } catch (e: IOException) {
            Log.e(TAG, "No se pudo crear el archivo de grabación. $e")
        }

    }

    fun startRecording(): Boolean {
        return try {
            mic.start() // Iniciamos la grabación
            true
        } catch (e: IllegalStateException) {
            Log.e(TAG, "No se pudo iniciar la grabación. $e")
            false
        }
    }

    fun stopRecording(){
        try {
            mic.stop() // Parada de grabación
        } catch (e: RuntimeException) {
            Log.e(TAG, "No se pudo detener la grabación. $e")
        }

    }

    fun release(){
        mic.release()
    }

}
