/*
 * Runs a UPnP media renderer that ties a DlnaPlayer to an HTTP server for descriptions, SOAP
 * control and eventing, plus an SSDP advertiser. start() starts the HTTP server first, builds the
 * base URL from the port it gets, then advertises that URL's device.xml over SSDP. Incoming SOAP
 * actions go through handleAction, which dispatches by service type to handlers that read a player
 * snapshot or drive the player. Player changes flow back as event notifications and as
 * ProtocolState updates: ADVERTISING, CONNECTED, ERROR or DISABLED.
 */
package com.evtalor.tv.dlna

import android.content.Context
import android.view.Surface
import com.evtalor.tv.service.ProtocolState
import com.evtalor.tv.util.Logger
import com.evtalor.tv.util.NetworkUtils

/**
 * DLNA MediaRenderer:1 with SSDP discovery and a minimal HTTP/SOAP/GENA server.
 */
class DlnaRenderer(
    private val context: Context,
    private val friendlyName: String,
    videoSurfaceProvider: () -> Surface?,
    private val onSenderNameChanged: (String) -> Unit,
    private val onStateChanged: (ProtocolState) -> Unit
) {
    /**
     * The same uuid goes into the device description and the SSDP announcements, so both describe
     * one device.
     */
    private val uuid = NetworkUtils.getPersistentUuid(context)
    /**
     * A blank sender name is reported as "DLNA". Session end returns to ADVERTISING only while
     * running, so a release during stop() cannot overwrite DISABLED. Each state change notifies
     * both event paths, and `?.` skips them while no HTTP server exists.
     */
    private val player = DlnaPlayer(
        surfaceProvider = videoSurfaceProvider,
        onSessionStarted = { sender ->
            onSenderNameChanged(sender.ifBlank { "DLNA" })
            onStateChanged(ProtocolState.CONNECTED)
        },
        onSessionEnded = { if (running) onStateChanged(ProtocolState.ADVERTISING) },
        onStateChanged = {
            http?.notifyState("/event/avtransport")
            http?.notifyState("/event/renderingcontrol")
        }
    )
    private var ssdp: SsdpServer? = null
    private var http: UpnpHttpServer? = null
    /**
     * Volatile because player callbacks read it, and those may run on other threads than start()
     * and stop().
     */
    @Volatile private var running = false

    fun attachSurface() = player.attachSurface()

    fun start() {
        // A second start() while running does nothing.
        if (running) return
        val localIp = NetworkUtils.getLocalIpv4Address()
        if (localIp == null) {
            Logger.e("DLNA receiver cannot start without a local IPv4 address")
            onStateChanged(ProtocolState.ERROR)
            return
        }
        try {
            running = true
            // The description lambda reads baseUrl only when device.xml is requested, which lets
            // it use the port that is known only after server.start().
            lateinit var baseUrl: String
            val server = UpnpHttpServer(
                deviceDescription = { _ ->
                    val name = friendlyName.ifBlank { NetworkUtils.getDeviceName(context) }
                    DlnaDescriptions.device(name, uuid, baseUrl)
                },
                actionHandler = { serviceType, action -> handleAction(serviceType, action) },
                eventStateProvider = { path -> eventState(path) }
            )
            server.start()
            baseUrl = "http://${localIp.hostAddress}:${server.port}"
            http = server
            // SSDP starts after the HTTP server, so the advertised location is already being
            // served.
            val discovery = SsdpServer(context, uuid, "$baseUrl/device.xml", localIp)
            discovery.start()
            ssdp = discovery
            Logger.i("DLNA MediaRenderer listening at $baseUrl/device.xml")
            onStateChanged(ProtocolState.ADVERTISING)
        } catch (e: Exception) {
            Logger.e("DLNA receiver failed to start", e)
            running = false
            // stopInternal tolerates a partial start: it stops whichever servers were created and
            // releases the player.
            stopInternal()
            onStateChanged(ProtocolState.ERROR)
        }
    }

    fun stop() {
        // running is cleared before teardown so the player's session-ended callback does not
        // report ADVERTISING.
        running = false
        stopInternal()
        onStateChanged(ProtocolState.DISABLED)
    }

    fun playPause() {
        // Any state other than PLAYING, including stopped or no media, leads to play().
        if (player.snapshot().state == DlnaPlayer.PLAYING) player.pause() else player.play()
    }

    fun stopPlayback() = player.stop()

    fun seekBy(offsetMs: Long) {
        val s = player.snapshot()
        // The target is clamped to [0, duration]. Position 5000 with offset -10000 gives 0. A
        // negative (unknown) duration becomes an upper bound of 0, so every seek lands at 0.
        val target = (s.positionMs + offsetMs).coerceIn(0L, s.durationMs.coerceAtLeast(0L))
        player.seek(target)
    }

    private fun stopInternal() {
        // Each stop is wrapped in runCatching, so a failure in SSDP shutdown still lets the HTTP
        // server stop and the player be released.
        runCatching { ssdp?.stop() }
        ssdp = null
        runCatching { http?.stop() }
        http = null
        player.release()
    }

    /**
     * Supplies the evented variables for a subscription path. The AVTransport and RenderingControl
     * state is packed into one LastChange XML string, with the URI escaped because it sits inside
     * an attribute. Unknown paths give an empty map.
     */
    private fun eventState(path: String): Map<String, String> {
        val s = player.snapshot()
        return when (path) {
            "/event/avtransport" -> mapOf("LastChange" to """<Event xmlns="urn:schemas-upnp-org:metadata-1-0/AVT/"><InstanceID val="0"><TransportState val="${s.state}"/><TransportStatus val="${s.status}"/><AVTransportURI val="${DlnaProtocol.escapeXml(s.uri)}"/><CurrentTrackURI val="${DlnaProtocol.escapeXml(s.uri)}"/></InstanceID></Event>""")
            "/event/renderingcontrol" -> mapOf("LastChange" to """<Event xmlns="urn:schemas-upnp-org:metadata-1-0/RCS/"><InstanceID val="0"><Volume channel="Master" val="${s.volume}"/><Mute channel="Master" val="${if (s.muted) 1 else 0}"/></InstanceID></Event>""")
            "/event/connectionmanager" -> mapOf(
                "SinkProtocolInfo" to SINK_PROTOCOLS,
                "SourceProtocolInfo" to "",
                "CurrentConnectionIDs" to "0"
            )
            else -> emptyMap()
        }
    }

    /**
     * The InstanceID check runs before any service dispatch. Any exception thrown in a handler
     * becomes error 402: a missing argument through getValue, a non-numeric volume, an unsupported
     * channel, seek unit or instance. An unknown service type gives 401.
     */
    private fun handleAction(serviceType: String, action: DlnaProtocol.SoapAction): DlnaActionResult {
        return runCatching {
            validateInstance(action.arguments)
            when (serviceType) {
                "urn:schemas-upnp-org:service:ConnectionManager:1" -> handleConnection(action)
                "urn:schemas-upnp-org:service:AVTransport:1" -> handleTransport(action)
                "urn:schemas-upnp-org:service:RenderingControl:1" -> handleRendering(action)
                else -> DlnaActionResult(errorDescription = "Invalid Action", errorCode = 401)
            }
        }.getOrElse { error ->
            Logger.w("DLNA action ${action.name} failed: ${error.message}")
            DlnaActionResult(errorDescription = "Invalid Args", errorCode = 402)
        }
    }

    /**
     * Answers as a single fixed connection with ID 0, using the renderer's sink protocols.
     */
    private fun handleConnection(action: DlnaProtocol.SoapAction) = when (action.name) {
        "GetProtocolInfo" -> values("Source" to "", "Sink" to SINK_PROTOCOLS)
        "GetCurrentConnectionIDs" -> values("ConnectionIDs" to "0")
        "GetCurrentConnectionInfo" -> values(
            "RcsID" to "0", "AVTransportID" to "0", "ProtocolInfo" to "",
            "PeerConnectionManager" to "", "PeerConnectionID" to "-1",
            "Direction" to "Input", "Status" to "OK"
        )
        else -> invalidAction()
    }

    private fun handleRendering(action: DlnaProtocol.SoapAction): DlnaActionResult {
        val args = action.arguments
        val channel = args["Channel"]
        // A missing or blank Channel is accepted as Master.
        if (!channel.isNullOrBlank() && channel != "Master") throw IllegalArgumentException("Only Master channel is supported")
        return when (action.name) {
            "GetVolume" -> values("CurrentVolume" to player.snapshot().volume.toString())
            "SetVolume" -> ok().also { player.setVolume(args.getValue("DesiredVolume").toInt()) }
            "GetMute" -> values("CurrentMute" to if (player.snapshot().muted) "1" else "0")
            "SetMute" -> ok().also { player.setMuted(args.getValue("DesiredMute") in setOf("1", "true")) }
            "ListPresets" -> values("CurrentPresetNameList" to "FactoryDefaults")
            "SelectPreset" -> ok()
            else -> invalidAction()
        }
    }

    private fun handleTransport(action: DlnaProtocol.SoapAction): DlnaActionResult {
        val args = action.arguments
        return when (action.name) {
            "GetTransportInfo" -> {
                val s = player.snapshot()
                // The speed is always reported as "1".
                values("CurrentTransportState" to s.state, "CurrentTransportStatus" to s.status, "CurrentSpeed" to "1")
            }
            "GetTransportSettings" -> values("PlayMode" to "NORMAL", "RecQualityMode" to "NOT_IMPLEMENTED")
            "GetMediaInfo" -> {
                val s = player.snapshot()
                values(
                    "NrTracks" to if (s.uri.isNotBlank()) "1" else "0",
                    "MediaDuration" to DlnaProtocol.formatTime(s.durationMs),
                    "CurrentURI" to s.uri,
                    "CurrentURIMetaData" to s.metadata,
                    "NextURI" to "",
                    "NextURIMetaData" to "",
                    "PlayMedium" to "NETWORK",
                    "RecordMedium" to "NOT_IMPLEMENTED",
                    "WriteStatus" to "NOT_IMPLEMENTED"
                )
            }
            "GetPositionInfo" -> {
                val s = player.snapshot()
                values(
                    "Track" to if (s.uri.isNotBlank()) "1" else "0",
                    "TrackDuration" to DlnaProtocol.formatTime(s.durationMs),
                    "TrackMetaData" to s.metadata,
                    "TrackURI" to s.uri,
                    "RelTime" to DlnaProtocol.formatTime(s.positionMs),
                    "AbsTime" to DlnaProtocol.formatTime(s.positionMs),
                    "RelCount" to "2147483647",
                    "AbsCount" to "2147483647"
                )
            }
            "GetDeviceCapabilities" -> values("PlayMedia" to "NETWORK", "RecMedia" to "NOT_IMPLEMENTED", "RecQualityModes" to "NOT_IMPLEMENTED")
            "GetCurrentTransportActions" -> values("Actions" to when (player.snapshot().state) {
                DlnaPlayer.PLAYING -> "Pause,Stop,Seek"
                DlnaPlayer.PAUSED -> "Play,Stop,Seek"
                DlnaPlayer.STOPPED -> "Play,Stop,Seek"
                else -> "Play"
            })
            "SetAVTransportURI" -> ok().also {
                // CurrentURI is required, while missing metadata is stored as an empty string.
                player.setUri(args.getValue("CurrentURI"), args["CurrentURIMetaData"].orEmpty())
            }
            "SetNextAVTransportURI" -> ok()
            "Play" -> if (player.snapshot().uri.isBlank()) DlnaActionResult(errorDescription = "Transition not available", errorCode = 701) else { player.play(); ok() }
            "Pause" -> ok().also { player.pause() }
            "Stop" -> ok().also { player.stop() }
            "Seek" -> {
                val unit = args["Unit"]
                // A missing Unit is null and fails this check. REL_TIME and ABS_TIME are both
                // handled as the same millisecond target.
                if (unit !in setOf("REL_TIME", "ABS_TIME")) throw IllegalArgumentException("Unsupported seek unit")
                player.seek(DlnaProtocol.parseTimeMillis(args.getValue("Target")))
                ok()
            }
            else -> invalidAction()
        }
    }

    private fun invalidAction() = DlnaActionResult(errorDescription = "Invalid Action", errorCode = 401)
    private fun ok() = DlnaActionResult()
    /**
     * Pairs become the response's values. With duplicate keys, toMap keeps the last one.
     */
    private fun values(vararg pairs: Pair<String, String>) = DlnaActionResult(values = pairs.toMap())

    private fun validateInstance(args: Map<String, String>) {
        val id = args["InstanceID"]
        // A missing InstanceID is accepted. Only an explicit value other than "0" is rejected.
        if (id != null && id != "0") throw IllegalArgumentException("Only InstanceID 0 is supported")
    }

    companion object {
        /**
         * Comma-separated protocolInfo entries. They are returned by GetProtocolInfo and in the
         * ConnectionManager event as SinkProtocolInfo.
         */
        const val SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:video/x-matroska:*,http-get:*:application/vnd.apple.mpegurl:*,http-get:*:application/x-mpegURL:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*"
    }
}
