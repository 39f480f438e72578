/*
 * Starts the whole app under Robolectric: an EvtaLorService controller is created per test, its
 * binder registered for MainActivity's bindService, and the activity set up. waitFor hands the
 * service every intent sent to it, since Robolectric only records startService calls, and idles
 * the main looper until a condition holds. Senders talk to the receivers over loopback: SOAP to
 * the DLNA renderer found in the log, HTTP to AirPlay on 7000, a socket to 7250. The tests check
 * the service state on the page and in the notification, the streaming UI each session brings up,
 * and the boot receiver's setting.
 */
package com.evtalor.tv.service

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evtalor.tv.AppResources
import com.evtalor.tv.MainActivity
import com.evtalor.tv.dlna.LoopbackNetworkUtils
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import com.evtalor.tv.settings.SettingsRepository
import com.evtalor.tv.util.LogFileStore
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/** The app as it starts: MainActivity starts and binds EvtaLorService; senders talk to it on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackNetworkUtils::class], instrumentedPackages = ["com.evtalor.tv.util"])
class EvtaLorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(EvtaLorService::class.java).create()
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Each delivered intent gets the next start id, as Android numbers successive starts.
     */
    private var startId = 0

    @After
    fun tearDown() {
        activity?.destroy()
        service.destroy()
    }

    /** Binds as Android would, then starts MainActivity. */
    private fun start(): MainActivity {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.get().onBind(null))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()
    }

    /** Hands the service the intents sent to it and runs the main looper until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds with a 50 ms sleep (about 10 s) before the final assertion fails with
        // no message.
        repeat(200) {
            // Drains every recorded startService intent, so notification and page actions reach
            // the service before the looper runs.
            while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, ++startId)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * One "state/detail" string per protocol card, in the order AirPlay, Miracast, Cast, DLNA.
     */
    private fun MainActivity.cards() = listOf(AppResources.id.card_airplay, AppResources.id.card_miracast, AppResources.id.card_cast, AppResources.id.card_dlna)
        .map { findViewById<View>(it).run { text(AppResources.id.text_protocol_state) + "/" + text(AppResources.id.text_protocol_detail) } }

    private fun MainActivity.serviceState() = window.decorView.text(AppResources.id.text_service_state)

    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(EvtaLorService.NOTIFICATION_ID)

    /**
     * Joins every entry's bytes from LogFileStore's snapshot, so tests can search log lines the
     * service wrote.
     */
    private fun log() = LogFileStore.snapshot().joinToString("") { String(it.second) }

    @Test
    fun startsUnlicensedAndStopAndRestartActOnThePageAndInTheNotification() {
        val main = start()
        waitFor { main.serviceState() == "运行中" }
        // Without a licence each of the four cards says "unlicensed / service licence needed".
        assertEquals(List(4) { "未授权/需要服务授权" }, main.cards())
        // Each step acts and then waits for the state it should reach: the stop button,
        // notification action 1, action 0, then the restart button, ending on "running".
        val steps = listOf<Pair<() -> Any, String>>(
            { main.findViewById<View>(AppResources.id.btn_stop).performClick() } to "已停止",
            { notification().actions[1].actionIntent.send() } to "运行中",
            { notification().actions[0].actionIntent.send() } to "已停止",
            { main.findViewById<View>(AppResources.id.btn_restart).performClick() } to "运行中",
        )
        for ((act, state) in steps) {
            act()
            waitFor { main.serviceState() == state }
        }
        // After the last step the notification text says the mirroring service is running.
        assertEquals("投屏服务运行中", notification().extras.getCharSequence("android.text").toString())
        assertTrue(log().contains("I/EvtaLor: Stopping all receivers"))
    }

    @Test
    fun licensedReceiversAdvertiseAndSessionsBringTheStreamingUiForward() {
        LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "perpetual", 0L, System.currentTimeMillis()))
        // Cast is enabled so its card reports its own state, and the overlay is needed for the
        // resolution check at the end.
        SettingsRepository(app).update { it.copy(castEnabled = true, showDebugOverlay = true) }
        // Every shadow MediaPlayer reports a 60,000 ms clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The host's player decodes nothing; here its videos are 1280x720.
        ShadowMediaPlayer.setCreateListener { _, player ->
            ReflectionHelpers.setField(player, "videoWidth", 1280)
            ReflectionHelpers.setField(player, "videoHeight", 720)
        }
        val main = start()
        val advertising = "可被发现/等待连接"
        // Three cards advertise and wait for a connection; Cast reports an error, its service
        // being unavailable.
        waitFor { main.cards() == listOf(advertising, advertising, "出错/Cast 服务不可用", advertising) }
        // The activity is sent to the background, so only the service's own intent can bring it
        // back.
        activity!!.pause().stop()

        // A DLNA control point on this machine plays a clip: the service brings MainActivity forward.
        val base = Regex("DLNA MediaRenderer listening at (\\S+)/device.xml").find(log())!!.groupValues[1]
        soap(base, "SetAVTransportURI", "<CurrentURI>http://127.0.0.1:9/clip.mp4</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
        soap(base, "Play", "<Speed>1</Speed>")
        var shown: Intent? = null
        // nextStartedActivity is consumed when read, so it is kept in shown once it appears.
        waitFor { shadowOf(app).nextStartedActivity?.also { shown = it } != null }
        assertEquals(MainActivity.ACTION_SHOW_INCOMING_STREAM, shown!!.action)
        // Delivers that intent to the existing activity and brings it back to the foreground, as
        // the system would.
        activity!!.newIntent(shown).restart().resume()
        val streaming = main.findViewById<View>(AppResources.id.streaming_container)
        waitFor { streaming.visibility == View.VISIBLE }
        assertTrue(streaming.text(com.evtalor.tv.R.id.streaming_now_playing_title).endsWith("(DLNA)"))

        // An AirPlay sender shows a photo.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(200, airPlay("PUT", "/photo", png.toByteArray()))
        val photo = main.findViewById<ImageView>(com.evtalor.tv.R.id.streaming_photo)
        waitFor { photo.visibility == View.VISIBLE && photo.drawable != null }
        // BACK takes the streaming UI down; the photo stays in the service.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, streaming.visibility)

        // An Android mirroring client says hello: a new session, its pairing PIN shows.
        Socket("127.0.0.1", 7250).use { socket ->
            DataOutputStream(socket.getOutputStream()).apply { writeInt(0x4D4E5354); writeByte(1); writeByte(1); writeInt(5); write("Phone".toByteArray()); flush() }
            // The new session shows the streaming UI with a six-digit pairing PIN.
            waitFor { streaming.visibility == View.VISIBLE && streaming.text(com.evtalor.tv.R.id.streaming_pin_code).matches(Regex("\\d{6}")) }
        }
        // The client left: its session is over (and its stream figures cleared) before the next one starts.
        waitFor { main.currentPin == null }

        // With the debug overlay on, an AirPlay video shows its resolution over the streaming UI.
        assertEquals(200, airPlay("POST", "/play", "Content-Location: http://127.0.0.1:9/clip.mp4\nStart-Position: 0\n".toByteArray()))
        val debug = main.findViewById<TextView>(com.evtalor.tv.R.id.streaming_debug)
        // Each round also moves the looper clock by a second, so timed overlay updates run; the
        // overlay text reads "resolution: 1280x720" from the shadow player's fields.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); debug.isShown && debug.text.toString() == "分辨率：1280x720" }
    }

    private fun airPlay(method: String, path: String, body: ByteArray): Int {
        // The AirPlay receiver is reached on fixed port 7000 on loopback.
        val connection = URL("http://127.0.0.1:7000$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
        return connection.responseCode
    }

    @Test
    fun bootStartsTheServiceOnlyWhenStartOnBootIsSet() {
        // With default settings the boot broadcast starts no service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        SettingsRepository(app).update { it.copy(startOnBoot = true) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Once startOnBoot is stored, the same broadcast starts EvtaLorService.
        assertEquals(EvtaLorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Posts one AVTransport action as a SOAP envelope for instance 0; SOAPACTION names the service
     * type and action in quotes, and any status other than 200 fails the test.
     */
    private fun soap(base: String, action: String, arguments: String) {
        val connection = URL("$base/control/avtransport").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
        connection.outputStream.use {
            it.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:$action xmlns:u=" +
                "\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>$arguments</u:$action></s:Body></s:Envelope>").toByteArray())
        }
        assertEquals(200, connection.responseCode)
    }
}
