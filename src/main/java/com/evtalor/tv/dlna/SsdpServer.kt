/*
 * Advertises a UPnP media renderer over SSDP on the network interface that owns the given local
 * address. start() joins the multicast group on that interface, sends an immediate alive NOTIFY
 * for each advertised target, then runs a receive loop and a periodic re-announce on a two-thread
 * pool. The receive loop answers M-SEARCH discovery requests with unicast responses for matching
 * targets. stop() sends byebye notices, leaves the group, closes the socket and releases the Wi-Fi
 * multicast lock; the running flag makes each of start() and stop() act only once per cycle.
 */
package com.evtalor.tv.dlna

import android.content.Context
import android.net.wifi.WifiManager
import com.evtalor.tv.util.Logger
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class SsdpServer(
    context: Context,
    private val uuid: String,
    private val location: String,
    private val localAddress: InetAddress
) {
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val running = AtomicBoolean(false)
    private var workers = Executors.newScheduledThreadPool(2)
    /**
     * Construction throws IllegalStateException when no interface carries localAddress, so the
     * server cannot exist without one.
     */
    private val networkInterface = checkNotNull(NetworkInterface.getByInetAddress(localAddress)) {
        "No network interface for ${localAddress.hostAddress}"
    }

    /**
     * Both fields are null while stopped; the send methods and the receive loop rely on a null
     * socket to do nothing.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    private var socket: MulticastSocket? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return
        // stop() shuts the pool down for good, so a restart takes a fresh one.
        if (workers.isShutdown) workers = Executors.newScheduledThreadPool(2)
        val lock = wifi.createMulticastLock("EvtaLorDlnaSsdp")
        // Without reference counting, the single release() in stop() frees the lock however many
        // times it was acquired.
        lock.setReferenceCounted(false)
        runCatching { lock.acquire() }
            .onSuccess { multicastLock = lock }
            .onFailure { Logger.w("DLNA Wi-Fi multicast lock unavailable; continuing on ${networkInterface.name}") }

        val group = InetAddress.getByName(GROUP)
        // The socket is created unbound so reuseAddress can be set before bind, letting other SSDP
        // listeners share port 1900.
        val nextSocket = MulticastSocket(null).apply {
            try {
                reuseAddress = true
                bind(InetSocketAddress(PORT))
                // Timing receive() out every second lets the loop re-check running instead of
                // blocking forever.
                soTimeout = 1_000
                setNetworkInterface(this@SsdpServer.networkInterface)
                joinGroup(InetSocketAddress(group, PORT), this@SsdpServer.networkInterface)
            } catch (e: Exception) {
                // A failed bind or join leaves nothing held, so a later start() can try again; stop()
                // sends nothing yet, since socket is still unset.
                close()
                stop()
                throw e
            }
        }
        socket = nextSocket

        sendAnnouncements("ssdp:alive")
        workers.execute { receiveLoop() }
        // Re-announcing every 900 seconds, half the 1800-second max-age, renews control points'
        // cache entries before they expire.
        workers.scheduleAtFixedRate(
            { if (running.get()) sendAnnouncements("ssdp:alive") },
            ANNOUNCE_INTERVAL_SECONDS,
            ANNOUNCE_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        )
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // Each teardown step is wrapped separately, so a failed byebye or leaveGroup still lets
        // the socket close and the lock be released.
        runCatching { sendAnnouncements("ssdp:byebye") }
        runCatching {
            socket?.leaveGroup(
                InetSocketAddress(InetAddress.getByName(GROUP), PORT),
                networkInterface
            )
        }
        runCatching { socket?.close() }
        socket = null
        workers.shutdownNow()
        runCatching { multicastLock?.release() }
        multicastLock = null
    }

    private fun receiveLoop() {
        val buffer = ByteArray(MAX_PACKET_BYTES)
        while (running.get()) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                // After stop() nulls the socket the loop exits here, even if the running check
                // above raced with it.
                val current = socket ?: break
                current.receive(packet)
                // The buffer is reused, so only packet.length bytes from this datagram are
                // decoded.
                val message = String(packet.data, packet.offset, packet.length, StandardCharsets.US_ASCII)
                if (message.startsWith("M-SEARCH", ignoreCase = true)) {
                    // Skip the request line; the rest are "Name: value" headers.
                    val headers = message.lineSequence()
                        .drop(1)
                        .mapNotNull { line ->
                            val colon = line.indexOf(':')
                            // Lines with no colon, or one at index 0, are dropped; only the first
                            // colon splits, so "ST: urn:schemas-upnp-org:service:AVTransport:1"
                            // gives key "st" and the full URN as value. A repeated header keeps
                            // its last value.
                            if (colon <= 0) null else line.substring(0, colon).trim().lowercase(Locale.US) to line.substring(colon + 1).trim()
                        }
                        .toMap()
                    // Requests whose MAN header lacks ssdp:discover get no reply.
                    if (headers["man"].orEmpty().contains("ssdp:discover", ignoreCase = true)) {
                        val target = headers["st"].orEmpty()
                        // A search for ssdp:all gets six responses, one per advertised target; an
                        // unknown target gets none.
                        for (advertised in supportedTargets(target)) {
                            sendSearchResponse(packet, advertised)
                        }
                    }
                }
            } catch (_: SocketTimeoutException) {
                // Keep the receive loop responsive to shutdown.
            } catch (e: Exception) {
                if (running.get()) Logger.w("DLNA SSDP receive failed: ${e.message}")
            }
        }
    }

    /**
     * Sends one NOTIFY per target to the multicast group; byebye messages carry only the NT, NTS,
     * USN and boot/config headers.
     */
    private fun sendAnnouncements(nts: String) {
        val group = InetSocketAddress(InetAddress.getByName(GROUP), PORT)
        for (target in targets()) {
            val message = buildString {
                append("NOTIFY * HTTP/1.1\r\n")
                append("HOST: $GROUP:$PORT\r\n")
                if (nts == "ssdp:alive") {
                    append("CACHE-CONTROL: max-age=$MAX_AGE_SECONDS\r\n")
                    append("LOCATION: $location\r\n")
                    append("SERVER: Android UPnP/1.0 HuoleTV/1.2.0\r\n")
                }
                append("NT: $target\r\n")
                append("NTS: $nts\r\n")
                append("USN: ${usnFor(target)}\r\n")
                append("BOOTID.UPNP.ORG: 1\r\n")
                append("CONFIGID.UPNP.ORG: 1\r\n")
                append("\r\n")
            }
            val bytes = message.toByteArray(StandardCharsets.US_ASCII)
            socket?.send(DatagramPacket(bytes, bytes.size, group))
        }
    }

    private fun sendSearchResponse(request: DatagramPacket, target: String) {
        val response = buildString {
            append("HTTP/1.1 200 OK\r\n")
            append("CACHE-CONTROL: max-age=$MAX_AGE_SECONDS\r\n")
            append("EXT:\r\n")
            append("LOCATION: $location\r\n")
            append("SERVER: Android UPnP/1.0 HuoleTV/1.2.0\r\n")
            append("ST: $target\r\n")
            append("USN: ${usnFor(target)}\r\n")
            append("BOOTID.UPNP.ORG: 1\r\n")
            append("CONFIGID.UPNP.ORG: 1\r\n")
            append("\r\n")
        }
        val bytes = response.toByteArray(StandardCharsets.US_ASCII)
        // The reply goes unicast to the address and port the M-SEARCH came from.
        socket?.send(DatagramPacket(bytes, bytes.size, request.address, request.port))
    }

    /**
     * Matching ignores case and surrounding spaces but returns the canonical spelling: "
     * UPNP:ROOTDEVICE " yields ["upnp:rootdevice"].
     */
    private fun supportedTargets(searchTarget: String): List<String> {
        val normalized = searchTarget.trim()
        return when {
            normalized.equals("ssdp:all", ignoreCase = true) -> targets()
            targets().any { it.equals(normalized, ignoreCase = true) } -> listOf(targets().first { it.equals(normalized, ignoreCase = true) })
            else -> emptyList()
        }
    }

    private fun targets(): List<String> = listOf(
        ROOT_DEVICE,
        "uuid:$uuid",
        MEDIA_RENDERER,
        "urn:schemas-upnp-org:service:AVTransport:1",
        "urn:schemas-upnp-org:service:RenderingControl:1",
        "urn:schemas-upnp-org:service:ConnectionManager:1"
    )

    /**
     * With uuid "abc", target "upnp:rootdevice" gives "uuid:abc::upnp:rootdevice", while target
     * "uuid:abc" is returned unchanged.
     */
    private fun usnFor(target: String): String {
        return if (target == "uuid:$uuid") {
            target
        } else {
            "uuid:$uuid::$target"
        }
    }

    companion object {
        const val GROUP = "239.255.255.250"
        const val PORT = 1900
        const val ROOT_DEVICE = "upnp:rootdevice"
        const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private const val MAX_AGE_SECONDS = 1800
        private const val ANNOUNCE_INTERVAL_SECONDS = 900L
        private const val MAX_PACKET_BYTES = 16 * 1024

        // Entry points of SsdpServerRunnable.
        @JvmStatic fun runReceiveLoop(server: SsdpServer) = server.receiveLoop()
        /**
         * Like the scheduled task in start(), this announces only while running.
         */
        @JvmStatic fun runPeriodicAnnounce(server: SsdpServer) { if (server.running.get()) server.sendAnnouncements("ssdp:alive") }
    }
}
