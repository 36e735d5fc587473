/*
 * Robolectric and JUnit tests that drive the app through its screens, services and callbacks. A
 * MockWebServer, reached through JVM proxy properties, plays the radio stream, Last.fm and the
 * image host. The Firestore stub reads a JSON file named by a system property. Work that ends on
 * the main looper is flushed with idle, and work from background threads is polled with awaitMain.
 * Private fields are read by reflection so that shadows can check the real MediaPlayer and
 * MediaRecorder.
 */
package com.evnevia.fmimpacto909

import android.Manifest
import android.app.*
import android.content.Intent
import android.media.*
import android.os.*
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.bumptech.glide.Glide
import com.evnevia.fmimpacto909.services.*
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Sets the data file before building, because the stub reads the property on each query. setup
 * runs create, start and resume, and idle then runs the posted Task listeners.
 */
fun startApp(data: String = "src/test/resources/firestore.json"): MainActivity {
    System.setProperty("firestore.data", data)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Polls up to 100 times with 50 ms sleeps, about 5 seconds, for results of network and Glide
 * threads that post to the main looper. It returns null on timeout, so callers' !! fails the test.
 */
fun <T> awaitMain(found: () -> T?): T? {
    repeat(100) {
        idle()
        found()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

@RunWith(RobolectricTestRunner::class)
class ProgramacionTest {
    @Test
    fun listsTimedProgrammesNewestFirstOrToastsWhenReadFails() {
        val activity = startApp()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Reads the laid-out RecyclerView children, so this checks what is on screen, not just the
        // adapter's data.
        val rows = (0 until list.childCount).map { i ->
            listOf(android.R.id.text1, android.R.id.text2).map { list.getChildAt(i).findViewById<TextView>(it).text }
        }
        assertEquals(listOf(listOf("20:00", "Late"), listOf("08:00", "Early")), rows)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)

        // A file that doesn't exist makes every stub read fail, so the screen must show the
        // msg_sww toast.
        assertEquals(startApp("missing.json").getString(R.string.msg_sww), ShadowToast.getTextOfLatestToast())
    }
}

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    @Test
    fun playPressPlaysInForegroundAndNotificationStopEndsIt() {
        // Gives every data source an empty MediaInfo; without one ShadowMediaPlayer rejects the
        // stream URL.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val activity = startApp()
        activity.findViewById<Button>(R.id.play).performClick()
        val app = shadowOf(activity.application)
        // Robolectric records started services but does not run them, so the test replays the
        // recorded intent through a service controller.
        val controller = Robolectric.buildService(StreamingService::class.java, app.nextStartedService).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val player = shadowOf(getField<MediaPlayer>(controller.get(), "player"))
        // Lets the prepared callback run, which starts playback.
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(1, notifications().size())

        // A broadcast with any other action must start nothing.
        BroadcastStopRadio().onReceive(activity, Intent("OtherAction"))
        assertNull(app.nextStartedService)

        // Fires the notification's only action, then idles so that the broadcast reaches
        // BroadcastStopRadio, which must start the service with action "actionStop".
        service.lastForegroundNotification.actions.single().actionIntent.send()
        idle()
        val stop = app.nextStartedService
        assertEquals("actionStop", stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertTrue(service.isForegroundStopped && service.isStoppedBySelf)
        assertEquals(0, notifications().size())
    }
}

/** The stream with ICY metadata, Last.fm (through the proxy setting) and pictures, on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class ServersTest {
    val lastFm = mutableListOf<String>()
    val servers = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                "track.getInfo" in request.requestLine -> MockResponse().setBody(
                    """{"track":{"album":{"image":[{"#text":"${url("/cover.png")}"}]}}}""").also { lastFm.add(request.requestLine) }
                // Audio of 4 zero bytes, length byte 2, then 32 bytes of padded metadata. After
                // that the body ends, so the reader's next readFully throws EOF and the thread
                // stops.
                request.path == "/stream" && request.getHeader("Icy-MetaData") == "1" -> MockResponse().addHeader("icy-metaint", "4")
                    .setBody(Buffer().write(ByteArray(4)).writeByte(2).writeUtf8("StreamTitle='Artist - Title';".padEnd(32, '\u0000')))
                request.path == "/missing.png" -> MockResponse().setResponseCode(404)
                else -> MockResponse().setBody(Buffer().write(File("src/main/res/mipmap/ic_launcher.png").readBytes()))
            }
        }
        proxyTo(this)
    }

    @After
    fun stop() = Glide.tearDown().also { servers.shutdown() }
}

class NowPlayingTest : ServersTest() {

    @Test
    fun streamTitleReachesNotificationAndLastFmCoverBecomesLargeIcon() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val intent = Intent().putExtra("url", servers.url("/stream").toString()).putExtra("showMetadata", true)
        Robolectric.buildService(StreamingService::class.java, intent).create().startCommand(0, 1)
        // A large icon appears only after the metadata read, the Last.fm lookup and the Glide load
        // have all completed.
        val notification = awaitMain { notifications().allNotifications.single().takeIf { it.getLargeIcon() != null } }!!
        assertEquals("Artist - Title", notification.extras.getString(Notification.EXTRA_TEXT))
        // The query carries the artist and track lowercased.
        assertTrue("&artist=artist&track=title&" in lastFm.single())
    }
}

class MessagingTest : ServersTest() {
    /**
     * Delivers on a background thread, as FCM does, and then waits for notification 400 with this
     * message's title. The id is reused, so the title tells a fresh notification from a stale one,
     * and data[0] must be the title pair.
     */
    private fun deliver(vararg data: Pair<String, String>): Notification {
        val service = Robolectric.buildService(Messaging::class.java).create().get()
        thread { service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build()) }.join()
        return awaitMain { notifications().getNotification(400)?.takeIf { it.extras[Notification.EXTRA_TITLE] == data[0].second } }!!
    }

    @Test
    fun plainMessageOpensMainActivity() {
        val notification = deliver("title" to "News", "desc" to "Today")
        assertEquals("Today", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun pictureMessageOpensFullScreenImageOnce() {
        // A picture message with an unloadable image comes first, so the checks below show that
        // the second message replaces its notification and intent.
        deliver("title" to "Old", "imageurl" to "x", "imagehq" to "old")
        val notification = deliver("title" to "Pic", "imageurl" to servers.url("/small.png").toString(), "imagehq" to servers.url("/hq.png").toString())
        assertNotNull(notification.getLargeIcon())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(FullScreenImage::class.java.name, intent.component!!.className)
        assertTrue(Messaging.canShowImage(RuntimeEnvironment.getApplication()))

        val activity = Robolectric.buildActivity(FullScreenImage::class.java, intent).setup().get()
        assertEquals("Pic", activity.findViewById<TextView>(R.id.title).text)
        assertNotNull(awaitMain { activity.findViewById<ImageView>(R.id.image).drawable })
        // The first launch called disableShowImage, so the same intent now finishes immediately.
        assertTrue(Robolectric.buildActivity(FullScreenImage::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun pictureThatFailsToLoadLeavesNotificationWithoutIt() {
        // A failed image load still posts the notification, only without a large icon.
        assertNull(deliver("title" to "Pic", "imageurl" to servers.url("/missing.png").toString(), "imagehq" to "hq").getLargeIcon())
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun pressAsksForPermissionsThenRecordsMicToFileUntilPressedAgain() {
        val activity = startApp()
        val button = activity.findViewById<Button>(R.id.record)
        // RecordManager exists once onCreate has run, so its private recorder can be shadowed
        // before any press.
        val recorder = shadowOf(getField<MediaRecorder>(getField(activity, "recordManager"), "mic"))
        button.performClick()
        // With no permissions granted, the press only requests them and leaves the recorder
        // untouched.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.state)

        shadowOf(activity.application).grantPermissions(*permissions)
        button.performClick()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(listOf(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC),
            listOf(recorder.audioSource, recorder.outputFormat, recorder.audioEncoder))
        val file = File(recorder.outputPath)
        assertEquals(File(Environment.getExternalStorageDirectory(), "RadioStation"), file.parentFile)
        // The name ends in ".mpeg" even though the format is MPEG_4.
        assertTrue(file.parentFile!!.isDirectory && file.name.matches(Regex("\\d+\\.mpeg")))

        button.performClick()
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.state)
        assertEquals(file.name, ShadowToast.getTextOfLatestToast())
    }
}

/**
 * These properties are JVM-wide and apply to plain HTTP URLs only.
 */
fun proxyTo(server: MockWebServer) {
    System.setProperty("http.proxyHost", server.hostName)
    System.setProperty("http.proxyPort", server.port.toString())
}

/**
 * Plain JUnit without Robolectric. The queue collects callbacks from whatever thread LastFMService
 * uses.
 */
class LastFMServiceTest {

    private val server = MockWebServer().also { proxyTo(it) }
    private val results = LinkedBlockingQueue<String>()
    private val service = LastFMService("key", object : LastFMService.OnLastFMInterface {
        override fun onLastFMImageReturned(urlImage: String) { results.add(urlImage) }
        override fun onLastFMImageError() { results.add("error") }
    })

    @After
    fun stop() = server.shutdown()

    /**
     * A response is enqueued only when a body is given. A null result means no callback arrived
     * within 3 seconds.
     */
    private fun search(artist: String, title: String, body: String? = null, code: Int = 200): String? {
        if (body != null) server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        service.getImageByArtist(artist, title)
        return results.poll(3, TimeUnit.SECONDS)
    }

    /**
     * Builds a reply with image URLs i0 up to i(count-1).
     */
    private fun images(count: Int) = """{"track":{"album":{"image":[${(0 until count).joinToString { "{\"#text\":\"i$it\"}" }}]}}}"""

    @Test
    fun normalizesEncodesAndFallsBackFromImageThreeToZero() {
        // Accents are dropped and text lowercased; the "&" is percent-encoded, and spaces and the
        // bracketed part are removed. Image 3 is chosen out of five, and i0 when only one exists.
        assertEquals("i3", search("Café & Niño", "Mi Canción (En Vivo)", images(5)))
        assertTrue("ws.audioscrobbler.com/2.0/?method=track.getInfo&api_key=key&artist=cafe%26nino&track=micancion&" in server.takeRequest().requestLine)
        assertEquals("i0", search("b", "t", images(1)))
    }

    @Test
    fun repeatsSendNothingButFailuresRetryAndForbiddenBlocksAll() {
        assertEquals("i1", search("a", "t", images(2)))
        assertEquals(null, search("a", "t"))
        assertEquals("error", search("b", "t", "", 500))
        assertEquals("error", search("b", "t", """{"track":{}}"""))
        assertEquals("error", search("c", "t", "", 403))
        assertEquals(null, search("d", "t"))
        assertEquals(4, server.requestCount)
    }
}

/** Not a test: the app's start, on the seed data; prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Builds the activity without startApp, so it reads whatever firestore.data the JVM holds, or
     * the stub's default file when that is unset.
     */
    @Test
    fun start() = show(Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }.window.decorView)

    /**
     * Depth-first. An invisible view hides its whole subtree, and Buttons print too because they
     * are TextViews.
     */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
