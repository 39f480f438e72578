package com.evtalor.tv.dlna

import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import com.evtalor.tv.service.ProtocolState
import com.evtalor.tv.util.NetworkUtils
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The TV's network is loopback here, so SSDP multicast stays on lo. */
@Implements(NetworkUtils::class)
class LoopbackNetworkUtils {
    /**
     * Takes the place of NetworkUtils.getLocalIpv4Address in the package listed under
     * instrumentedPackages.
     */
    @Implementation
    fun getLocalIpv4Address(): InetAddress = InetAddress.getByName("127.0.0.1")
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LoopbackNetworkUtils::class], instrumentedPackages = ["com.evtalor.tv.util"])
class DlnaRendererTest {
    private val states = CopyOnWriteArrayList<ProtocolState>()
    private val senders = CopyOnWriteArrayList<String>()
    private lateinit var renderer: DlnaRenderer
    /**
     * Stays empty until discover() runs, so every soap() call must come after a discover().
     */
    private var base = ""

    @Before
    fun start() {
        // The renderer reports sender names through senders and protocol states through states.
        renderer = DlnaRenderer(RuntimeEnvironment.getApplication(), "Living Room", { null }, { senders += it }, { states += it })
    }

    @After
    fun stop() = renderer.stop()

    @Test
    fun controlPointFindsRendererPlaysAndGetsEvents() {
        var shadowPlayer: ShadowMediaPlayer? = null
        // Captures the shadow of the player the renderer creates, so the test can read its state,
        // data source and volume.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> shadowPlayer = shadow }
        val media = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Serves four bytes; the duration comes from the media info registered for the URL,
            // not from this body.
            createContext("/clip.mp4") { it.sendResponseHeaders(200, 4); it.responseBody.use { out -> out.write(byteArrayOf(0, 0, 0, 24)) } }
            start()
        }
        val url = "http://127.0.0.1:${media.address.port}/clip.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))

        // The listener joins the group before start(), so it catches the ssdp:alive sent at start.
        ssdpListener().use { alive ->
            renderer.start()
            assertTrue(receive(alive).contains("NTS: ssdp:alive"))
        }
        assertEquals(ProtocolState.ADVERTISING, states.last())

        val location = discover()
        val description = URL(location).readText()
        assertTrue(description.contains("<friendlyName>Living Room</friendlyName>"))
        assertTrue(description.contains("<controlURL>/control/avtransport</controlURL>"))

        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { callback ->
            callback.soTimeout = 5_000
            // readBytes reads until the renderer closes the connection, so the renderer must close
            // after answering SUBSCRIBE.
            val subscribe = Socket("127.0.0.1", base.substringAfterLast(':').toInt()).use { socket ->
                socket.getOutputStream().write(("SUBSCRIBE /event/avtransport HTTP/1.1\r\nHOST: 127.0.0.1\r\n" +
                    "CALLBACK: <http://127.0.0.1:${callback.localPort}/avt>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n").toByteArray())
                socket.getInputStream().readBytes().decodeToString()
            }
            assertTrue(subscribe.startsWith("HTTP/1.1 200") && subscribe.contains("SID: uuid:"))
            val first = event(callback)
            // The first event has SEQ 0 and carries the escaped LastChange with the initial
            // NO_MEDIA_PRESENT state.
            assertTrue(first.contains("SEQ: 0") && first.contains("TransportState val=&quot;NO_MEDIA_PRESENT&quot;"))

            // The DIDL-Lite is escaped because it travels as the text of CurrentURIMetaData; its
            // dc:title must become the sender name.
            val metadata = DlnaProtocol.escapeXml("""<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/"><item><dc:title>Clip</dc:title></item></DIDL-Lite>""")
            soap("AVTransport", "SetAVTransportURI", "<CurrentURI>$url</CurrentURI><CurrentURIMetaData>$metadata</CurrentURIMetaData>")
            // Setting a URI loads the media but leaves it STOPPED until Play.
            awaitTransportState("STOPPED")
            assertEquals(DataSource.toDataSource(url), shadowPlayer!!.dataSource)
            assertEquals(listOf("Clip"), senders.distinct())
            assertTrue(ProtocolState.CONNECTED in states)

            soap("AVTransport", "Play")
            awaitTransportState("PLAYING")
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer!!.state)
            var event = event(callback)
            // Other events may come before the PLAYING one, so they are skipped.
            while (!event.contains("TransportState val=&quot;PLAYING&quot;")) event = event(callback)

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // Five seconds of virtual time must show up as a RelTime of 00:00:05.
            await("00:00:05", "GetPositionInfo", "RelTime")
            val position = soap("AVTransport", "GetPositionInfo")
            // The 60_000 ms duration is formatted as 00:01:00.
            assertEquals("00:01:00", position.tag("TrackDuration"))
            assertEquals(url, position.tag("TrackURI"))

            soap("AVTransport", "Pause")
            awaitTransportState("PAUSED_PLAYBACK")
            assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer!!.state)
            soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>00:00:30</Target>")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // A Seek while paused still moves RelTime to the target.
            await("00:00:30", "GetPositionInfo", "RelTime")

            soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>")
            assertEquals("40", soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>").tag("CurrentVolume"))
            // A volume of 40 on a 0–100 scale becomes 0.4 on the player.
            assertEquals(0.4f, shadowPlayer!!.leftVolume, 0f)
            soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>")
            assertEquals("1", soap("RenderingControl", "GetMute", "<Channel>Master</Channel>").tag("CurrentMute"))
            // Mute sets the player's volume to 0, while GetVolume still reports the level that was
            // set.
            assertEquals(0f, shadowPlayer!!.leftVolume, 0f)

            soap("AVTransport", "Stop")
            awaitTransportState("STOPPED")
            // Stop resets the position to zero and puts the renderer back to ADVERTISING.
            assertEquals("00:00:00", soap("AVTransport", "GetPositionInfo").tag("RelTime"))
            assertEquals(ProtocolState.ADVERTISING, states.last())
        }
        media.stop(0)

        ssdpListener().use { byebye ->
            renderer.stop()
            var message = receive(byebye)
            // Other SSDP messages may arrive first, so messages are read until a byebye appears.
            while (!message.contains("NTS: ssdp:byebye")) message = receive(byebye)
        }
        assertEquals(ProtocolState.DISABLED, states.last())
    }

    @Test
    fun unknownActionAndPlayWithoutUriAnswerFaults() {
        renderer.start()
        discover()
        // An unknown action gets HTTP 500 with UPnP error 401. Play without a URI gets 701, and
        // the state stays NO_MEDIA_PRESENT.
        val unknown = soap("AVTransport", "Fly", expect = 500)
        assertEquals("401", unknown.tag("errorCode"))
        val play = soap("AVTransport", "Play", expect = 500)
        assertEquals("701", play.tag("errorCode"))
        awaitTransportState("NO_MEDIA_PRESENT")
    }

    @Test
    fun discoveryAndHttpServersStartAgainAfterAFailedStartAndAfterStop() {
        // The action handler throws, and the third lambda returns an empty map; only the
        // description is fetched here.
        val http = UpnpHttpServer({ "<root/>" }, { _, _ -> error("no actions") }, { emptyMap() })
        val ssdp = SsdpServer(RuntimeEnvironment.getApplication(), "uuid:tv", "http://127.0.0.1/device.xml", InetAddress.getByName("127.0.0.1"))
        try {
            http.start()
            http.stop()
            // A start after stop must bind again and serve.
            http.start()
            assertEquals("<root/>", URL("http://127.0.0.1:${http.port}/device.xml").readText())
            // Another program holds port 1900 without sharing it.
            DatagramSocket(1900).use { assertTrue(runCatching { ssdp.start() }.isFailure) }
            // Once the other socket is closed, a start after the failed one must succeed.
            ssdp.start()
            assertEquals("http://127.0.0.1/device.xml", discover())
            ssdp.stop()
            ssdp.start()
            assertEquals("http://127.0.0.1/device.xml", discover())
        } finally {
            ssdp.stop()
            http.stop()
        }
    }

    /** A unicast M-SEARCH to the renderer's SSDP port on loopback; returns the LOCATION answered. */
    private fun discover(): String {
        // The search socket is bound to loopback, and its 5 s timeout fails the test if no answer
        // comes.
        val answer = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { search ->
            search.soTimeout = 5_000
            val request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            search.send(DatagramPacket(request.toByteArray(), request.length, InetAddress.getByName("127.0.0.1"), 1900))
            receive(search)
        }
        val location = Regex("LOCATION: (\\S+)").find(answer)!!.groupValues[1]
        // base is the scheme, host and port before /device.xml; soap() and the SUBSCRIBE port are
        // built from it.
        base = location.substringBefore("/device.xml")
        return location
    }

    private fun soap(service: String, action: String, arguments: String = "", expect: Int = 200): String {
        val connection = URL("$base/control/${service.lowercase()}").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:$service:1#$action\"")
        connection.outputStream.use {
            it.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                "<u:$action xmlns:u=\"urn:schemas-upnp-org:service:$service:1\"><InstanceID>0</InstanceID>$arguments</u:$action>" +
                "</s:Body></s:Envelope>").toByteArray())
        }
        assertEquals(expect, connection.responseCode)
        // The expected status picks the stream: a fault body comes from the error stream.
        return (if (expect == 200) connection.inputStream else connection.errorStream).readBytes().decodeToString()
    }

    /** Asks GetTransportInfo until the state is reached, as the player thread may lag the answer. */
    private fun awaitTransportState(expected: String) = await(expected, "GetTransportInfo", "CurrentTransportState")

    /** The player answers from its own thread; under load a snapshot may give the last cached values first. */
    private fun await(expected: String, action: String, tag: String) {
        var value = ""
        // Up to 50 attempts, 100 ms apart, about 5 s in all.
        for (attempt in 1..50) {
            value = soap("AVTransport", action).tag(tag)
            if (value == expected) return
            Thread.sleep(100)
        }
        assertEquals(expected, value)
    }

    /**
     * The non-greedy match takes the first element with that name, and !! throws if there is none.
     */
    private fun String.tag(name: String) = Regex("<$name>(.*?)</$name>").find(this)!!.groupValues[1]

    /**
     * Each NOTIFY arrives on its own connection and is read until the renderer closes it.
     */
    private fun event(callback: ServerSocket): String = callback.accept().use { socket ->
        val text = socket.getInputStream().readBytes().decodeToString()
        assertTrue(text.startsWith("NOTIFY /avt HTTP/1.1") && text.contains("NTS: upnp:propchange"))
        text
    }

    /** Joins the SSDP group on lo only. */
    private fun ssdpListener() = MulticastSocket(null).apply {
        // reuseAddress must be set before bind so this socket can share port 1900 with the
        // renderer's SSDP socket.
        reuseAddress = true
        bind(InetSocketAddress(1900))
        soTimeout = 5_000
        joinGroup(InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"))
    }

    private fun receive(socket: DatagramSocket): String {
        // Datagrams longer than 2048 bytes are cut off.
        val packet = DatagramPacket(ByteArray(2048), 2048)
        socket.receive(packet)
        return String(packet.data, 0, packet.length)
    }
}
