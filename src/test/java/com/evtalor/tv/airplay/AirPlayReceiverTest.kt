/*
 * Robolectric test that runs AirPlayReceiver and talks to it over loopback on port 7000, as a
 * sender would. http() sends a request with an optional body and returns the status with the body.
 * position() and rate() read the /scrub text and the /playback-info property list. waitFor
 * advances the main looper's clock so that ShadowMediaPlayer moves playback forward between polls.
 * The single test plays a clip, seeks, pauses and stops it, then sends a photo, asks for an
 * unknown path and sends a raw RTSP fp-setup request. It checks the protocol states that the
 * receiver reports through its callback.
 */
package com.evtalor.tv.airplay

import android.app.Application
import android.os.Looper
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.evtalor.tv.service.ProtocolState
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A sender on this machine talks to the running receiver on its port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AirPlayReceiverTest {
    private fun http(method: String, path: String, body: ByteArray = ByteArray(0)): Pair<Int, ByteArray> {
        val connection = URL("http://127.0.0.1:7000$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body.isNotEmpty()) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // Codes of 400 and above carry their body on the error stream; if that stream is null, an
        // empty array is returned.
        return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }

    private fun position() = String(http("GET", "/scrub").second).substringAfter("position: ").trim().toDouble()

    /**
     * Yields null when the property list has no rate key.
     */
    private fun rate() = (PropertyListParser.parse(http("GET", "/playback-info").second) as NSDictionary)["rate"]?.toJavaObject()

    /** Advances the clock MediaPlayer reads until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up to 100 rounds of 100 ms of virtual time, with a real 20 ms sleep so the
        // server's threads can run, before the last check fails.
        repeat(100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun servesVideoAndPhotosAndRefusesFairPlay() {
        val url = "http://127.0.0.1:7001/movie.mp4"
        // The receiver's MediaPlayer is given a 60 s duration for this URL, and the data source it
        // sets must equal this one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val states = CopyOnWriteArrayList<ProtocolState>()
        val photos = CopyOnWriteArrayList<PhotoImageType>()
        // Of the callbacks, only the state listener and the photo listener record anything here.
        val receiver = AirPlayReceiver(
            RuntimeEnvironment.getApplication(), "TV", 1920, 1080, true, false, { null },
            { states += it }, {}, { _, type -> photos += type }, {}, {}, {},
        )
        receiver.start()
        try {
            assertTrue(String(http("GET", "/server-info").second).contains("<key>deviceid</key>"))
            // The /play body is plain header-style lines giving the media URL and the start
            // position.
            assertEquals(200, http("POST", "/play", "Content-Location: $url\nStart-Position: 0\n".toByteArray()).first)
            assertEquals(ProtocolState.CONNECTED, states.last())
            waitFor { position() > 0.0 }
            assertEquals(200, http("POST", "/scrub?position=20").first)
            waitFor { position() >= 20.0 }
            assertEquals(200, http("POST", "/rate?value=0.000000").first)
            waitFor { rate() == 0.0 }
            val paused = position()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The delta of 0 requires the position to stay exactly unchanged over two seconds of
            // virtual time while the rate is 0.
            assertEquals(paused, position(), 0.0)
            assertEquals(200, http("POST", "/stop").first)
            // Stopping a session returns the receiver to ADVERTISING; only stop() brings it to
            // DISABLED.
            waitFor { states.last() == ProtocolState.ADVERTISING }

            // These four bytes open a JPEG file, and the receiver must classify the photo from
            // them as JPEG.
            assertEquals(200, http("PUT", "/photo", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte())).first)
            assertEquals(listOf(PhotoImageType.JPEG), photos)
            assertEquals(404, http("GET", "/nothing").first)
            // A raw socket is used because HttpURLConnection cannot send an RTSP request line; the
            // same port must answer it with a 501 status line.
            Socket("127.0.0.1", 7000).use { socket ->
                socket.getOutputStream().write("POST /fp-setup RTSP/1.0\r\nCSeq: 1\r\nContent-Length: 0\r\n\r\n".toByteArray())
                assertEquals("RTSP/1.0 501 Not Implemented", socket.getInputStream().bufferedReader().readLine())
            }
        } finally {
            receiver.stop()
        }
        assertEquals(ProtocolState.DISABLED, states.last())
    }
}
