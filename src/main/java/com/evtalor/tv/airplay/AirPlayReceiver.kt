/*
 * Runs the receiver's lifecycle: start binds the fixed port, starts a daemon accept thread and
 * registers two DNS-SD services whose TXT records describe the device, and stop undoes each of
 * those and reports DISABLED. Each accepted socket gets its own thread and an RtspHandler wired to
 * the one shared AirPlayVideoPlayer and to the UI callbacks, so every connection drives the same
 * playback. When a handler reports a sender's remote id, findRemote discovers and resolves that
 * sender's control service, and sendRemoteCommand later posts commands to the stored address with
 * the stored token. The running flag, server socket and remote fields are volatile because the
 * accept, client, NSD and caller threads all read them.
 */
package com.evtalor.tv.airplay

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import android.view.Surface
import com.dd.plist.NSDictionary
import com.evtalor.tv.service.ProtocolState
import com.evtalor.tv.util.Logger
import com.evtalor.tv.util.NetworkUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * AirPlay receiver: advertises _airplay._tcp and _raop._tcp over NSD and serves one port for RTSP
 * and HTTP. Video URLs, photos and the PIN start are served; screen mirroring and audio need
 * Apple's FairPlay setup, which no served package does, and are refused.
 */
class AirPlayReceiver(
    private val context: Context,
    displayName: String,
    private val mirrorWidth: Int,
    private val mirrorHeight: Int,
    private val mirrorAudioEnabled: Boolean,
    private val pinProtected: Boolean,
    videoSurfaceProvider: () -> Surface?,
    private val onStateChanged: (ProtocolState) -> Unit,
    private val onSenderNameChanged: (String) -> Unit,
    private val onPhotoReceived: (ByteArray, PhotoImageType) -> Unit,
    private val onPhotoCleared: () -> Unit,
    private val onNowPlayingChanged: (NowPlayingInfo?) -> Unit,
    private val onPairingPinChanged: (String?) -> Unit,
) {
    /** A blank name (no display name set) is the system's name for the TV. */
    private val displayName = displayName.ifBlank { NetworkUtils.getDeviceName(context) }
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Listeners passed to registerService, kept so stop can unregister each one.
     */
    private val registrations = CopyOnWriteArrayList<NsdManager.RegistrationListener>()
    /**
     * Open client sockets: the accept thread adds each one, its client thread removes it when the
     * handler returns, and stop closes whatever remains so blocked reads end.
     */
    private val clients = CopyOnWriteArrayList<Socket>()
    /**
     * Kept so stop can close it, which makes the blocked accept throw and ends the accept loop.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    /**
     * Cleared first in stop, so the accept loop exits and a late playback end no longer reports
     * ADVERTISING over DISABLED.
     */
    @Volatile private var running = false
    /**
     * The current remote lookup; findRemote stops it before starting a new one, and stop stops it
     * too.
     */
    @Volatile private var remoteDiscovery: NsdManager.DiscoveryListener? = null
    /** The sender's DACP remote: where to send commands and its Active-Remote token. */
    @Volatile private var remoteAddress: InetSocketAddress? = null
    /**
     * Token sent as the Active-Remote header with each remote command; set before the address is
     * resolved.
     */
    @Volatile private var activeRemote: String? = null

    /**
     * onStarted reports CONNECTED as soon as a play is requested; onEnded falls back to
     * ADVERTISING only while the receiver is running.
     */
    private val player = AirPlayVideoPlayer(
        surfaceProvider = videoSurfaceProvider,
        onStarted = { onStateChanged(ProtocolState.CONNECTED) },
        onEnded = { if (running) onStateChanged(ProtocolState.ADVERTISING) },
    )

    /** A MAC-style id, stable for this device and name. */
    private val deviceId = UUID.nameUUIDFromBytes(
        (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() + displayName)
            .toByteArray(),
    ).toString().replace("-", "").take(12).chunked(2).joinToString(":").uppercase()

    /**
     * Binding fails with an IOException when the port is in use; the state goes to ERROR and the
     * exception is rethrown to the caller.
     */
    fun start() {
        val server = try {
            ServerSocket(PORT)
        } catch (e: IOException) {
            onStateChanged(ProtocolState.ERROR)
            throw e
        }
        // Both are set before the thread starts, so the accept loop's running check passes on its
        // first turn.
        serverSocket = server
        running = true
        thread(name = "EvtaLor-AirPlay-Server", isDaemon = true) { acceptLoop(server) }
        // Senders read "pw" as "true" or "false" to learn whether a PIN is asked for.
        val pw = pinProtected.toString()
        // "%X" prints FEATURES in upper-case hex, so the record carries "0x13".
        advertise(
            "_airplay._tcp", displayName,
            mapOf("deviceid" to deviceId, "features" to "0x%X".format(FEATURES), "model" to MODEL, "srcvers" to RtspHandler.SOURCE_VERSION, "pw" to pw),
        )
        // The RAOP name is the device id without colons, an "@", then the display name, for
        // example "A1B2C3D4E5F6@Living Room"; "ch" and "sr" come from SdpDefaults, giving "2" and
        // "44100".
        advertise(
            "_raop._tcp", deviceId.replace(":", "") + "@" + displayName,
            mapOf(
                "txtvers" to "1", "ch" to SdpDefaults.DEFAULT_CHANNELS.toString(), "cn" to "0,1", "et" to "0",
                "sr" to SdpDefaults.DEFAULT_SAMPLE_RATE.toString(), "ss" to "16", "tp" to "UDP", "vn" to "65537",
                "am" to MODEL, "pw" to pw,
            ),
        )
        Logger.i(
            "AirPlay receiver '$displayName' on port $PORT; mirroring ${mirrorWidth}x$mirrorHeight " +
                "(audio $mirrorAudioEnabled) and audio streaming are refused: they need FairPlay",
        )
        // Reported once the registrations are requested, before NSD confirms them; a later
        // registration failure switches the state to ERROR.
        onStateChanged(ProtocolState.ADVERTISING)
    }

    fun stop() {
        // Set first so the loops and callbacks running on other threads see the receiver as
        // stopped while the rest is torn down.
        running = false
        // Each unregister failure is ignored, and the list is emptied so a later start registers
        // fresh listeners.
        registrations.forEach { runCatching { nsd.unregisterService(it) } }
        registrations.clear()
        remoteDiscovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        // Closing the server socket makes accept throw, ending the accept thread.
        runCatching { serverSocket?.close() }
        // A closed socket makes its handler's read fail, so the handler's run ends and clears any
        // PIN it showed.
        clients.forEach { runCatching { it.close() } }
        player.release()
        // Now-playing and PIN are cleared before DISABLED is reported, so the UI sees the state
        // change last.
        onNowPlayingChanged(null)
        onPairingPinChanged(null)
        onStateChanged(ProtocolState.DISABLED)
    }

    /** Sends a DACP command ("playpause", "beginrew", "beginff") to the sender's remote. */
    fun sendRemoteCommand(command: String) {
        // The volatile fields are read once into locals, so a concurrent findRemote cannot change
        // them between the null check and the request.
        val address = remoteAddress
        val token = activeRemote
        // Both are needed: the token arrives with the sender's headers, the address only after NSD
        // resolves the remote.
        if (address == null || token == null) {
            Logger.w("AirPlay remote command $command: the sender announced no remote")
            return
        }
        // The HTTP call runs on its own daemon thread, so callers never block on the network.
        thread(name = "EvtaLor-AirPlay-DACP", isDaemon = true) {
            runCatching {
                val connection = URL("http", address.address.hostAddress, address.port, "/ctrl-int/1/$command")
                    .openConnection() as HttpURLConnection
                connection.setRequestProperty("Active-Remote", token)
                // Reading responseCode sends the GET and waits for the status, which is only
                // logged.
                Logger.d("AirPlay remote command $command: ${connection.responseCode}")
                connection.disconnect()
            }.onFailure { Logger.w("AirPlay remote command $command failed: ${it.message}") }
        }
    }

    /**
     * The loop ends when accept throws, as it does once stop closes the socket, or when running is
     * false after an accept returns.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (running) {
            val client = try {
                server.accept()
            } catch (e: IOException) {
                break
            }
            // Tracked before the client thread starts, so stop can close the socket even if the
            // handler has not begun reading.
            clients += client
            thread(name = "EvtaLor-AirPlay-Client", isDaemon = true) {
                // Each handler gets a fresh serverInfo dictionary; its stop callback halts the
                // shared video and clears any shown photo.
                RtspHandler(
                    socket = client,
                    serverInfo = serverInfo(),
                    pinProtected = pinProtected,
                    playing = player::isPlaying,
                    onPlay = player::play,
                    onScrub = player::seekTo,
                    onRate = player::setRate,
                    onStop = {
                        player.stop()
                        onPhotoCleared()
                    },
                    positionMs = player::positionMs,
                    durationMs = player::durationMs,
                    onPhotoReceived = onPhotoReceived,
                    onSenderNameChanged = onSenderNameChanged,
                    onRemoteChanged = ::findRemote,
                    onPairingPin = onPairingPinChanged,
                    onPinCleared = { onPairingPinChanged(null) },
                ).run()
                // The handler's run closes the socket in its finally block before this removal.
                clients -= client
            }
        }
    }

    /**
     * Repeats the TXT fields plus name, protocol version and mirror size; plistReply serialises it
     * as XML or binary plist.
     */
    private fun serverInfo() = NSDictionary().apply {
        put("deviceid", deviceId)
        put("features", FEATURES)
        put("model", MODEL)
        put("name", displayName)
        put("protovers", "1.0")
        put("srcvers", RtspHandler.SOURCE_VERSION)
        put("width", mirrorWidth)
        put("height", mirrorHeight)
    }

    /**
     * The listener is stored before registerService so stop can unregister it even while the
     * registration is pending.
     */
    private fun advertise(type: String, name: String, txt: Map<String, String>) {
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = type
            port = PORT
            txt.forEach { (key, value) -> setAttribute(key, value) }
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Logger.i("AirPlay advertised ${info.serviceName}")
            // A failed registration of either service puts the whole receiver into ERROR.
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Logger.w("AirPlay advertising $type failed: $errorCode")
                onStateChanged(ProtocolState.ERROR)
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        registrations += listener
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /** Looks up the sender's remote, advertised as _dacp._tcp "iTunes_Ctrl_<DACP-ID>". */
    private fun findRemote(dacpId: String, token: String) {
        // The token is stored at once and the old address dropped, so commands wait until this
        // sender's remote resolves rather than going to a previous one.
        activeRemote = token
        remoteAddress = null
        // Only one discovery runs at a time; a failure to stop the old one is ignored.
        remoteDiscovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // Other control services on the network are skipped; only the name built from this
                // sender's DACP-ID is resolved.
                if (info.serviceName != "iTunes_Ctrl_$dacpId") return
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // Stored from the NSD callback thread; sendRemoteCommand picks it up on
                        // its next call.
                        remoteAddress = InetSocketAddress(resolved.host, resolved.port)
                    }
                    override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) =
                        Logger.w("AirPlay remote $dacpId not resolved: $errorCode")
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
                Logger.w("AirPlay remote discovery failed: $errorCode")
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        remoteDiscovery = listener
        nsd.discoverServices("_dacp._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
    }

    private companion object {
        /**
         * RTSP and HTTP share this one port, which is also the port both services advertise.
         */
        const val PORT = 7000
        const val MODEL = "AppleTV3,2"
        /** Video, photo and HTTP live streams; no screen (mirroring) or audio bits. */
        const val FEATURES = 0x13
    }
}
