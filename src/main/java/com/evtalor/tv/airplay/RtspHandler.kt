/*
 * Reads requests from one socket in a loop, parses each request line, lower-cased headers and
 * Content-Length body, picks a reply by method and path, and writes it back with the CSeq echoed.
 * RTSP and HTTP senders share the same parser; the protocol string only selects the response's
 * protocol word and whether plists go out as XML or binary. Playback, photo, sender-name, remote
 * and PIN events leave through the constructor's callbacks, while the three fields remember the
 * last sender name, the last remote id and whether a PIN was shown, so each change is reported
 * once and a shown PIN is cleared when the connection ends.
 */
package com.evtalor.tv.airplay

import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.evtalor.tv.util.Logger
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom

/**
 * Serves one sender connection, RTSP or HTTP alike: server info, video, photos and the PIN start.
 * Mirroring and audio need Apple's FairPlay setup, which no served package does: they are refused.
 */
internal class RtspHandler(
    private val socket: Socket,
    private val serverInfo: NSDictionary,
    private val pinProtected: Boolean,
    private val playing: () -> Boolean,
    private val onPlay: (String, Double) -> Unit = NoOpNamedDoubleConsumer(),
    private val onScrub: (Double) -> Unit = NoOpDoubleConsumer(),
    private val onRate: (Float) -> Unit = NoOpRateConsumer(),
    private val onStop: () -> Unit = NoOpStopAction(),
    private val positionMs: () -> Int = ZeroIntProvider(),
    private val durationMs: () -> Int = ZeroIntProvider(),
    private val onPhotoReceived: (ByteArray, PhotoImageType) -> Unit = NoOpFrameCallback(),
    private val onSenderNameChanged: (String) -> Unit = NoOpStringConsumer(),
    private val onRemoteChanged: (String, String) -> Unit = NoOpStringPairConsumer(),
    private val onPairingPin: (String) -> Unit = NoOpStringConsumer(),
    private val onPinCleared: () -> Unit = NoOpPinClearedAction(),
) {
    /**
     * Per-connection memory of the last reported name and remote id, so repeated headers trigger
     * no repeated callbacks.
     */
    private var senderName: String? = null
    private var remoteId: String? = null
    /**
     * Set once a PIN is generated here; run's finally block clears the PIN only in that case.
     */
    private var pinShown = false

    /**
     * The loop ends at end of stream, on "Connection: close", or on an IOException such as a
     * malformed request line or an oversized body.
     */
    fun run() {
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            while (true) {
                val request = readRequest(input) ?: break
                // An exception in handling, such as a malformed plist, answers 400 and keeps the
                // connection open for the next request.
                val reply = try {
                    handle(request)
                } catch (e: Exception) {
                    Logger.w("AirPlay ${request.method} ${request.uri} failed: ${e.message}")
                    Reply(400)
                }
                respond(request, output, reply)
                if ("close".equals(request.header("Connection"), ignoreCase = true)) break
            }
        } catch (e: IOException) {
            Logger.d("AirPlay connection closed: ${e.message}")
        } finally {
            // Runs on every exit path, so a PIN shown on this connection disappears when the
            // sender goes away.
            runCatching { socket.close() }
            if (pinShown) onPinCleared()
        }
    }

    private fun handle(request: RtspRequest): Reply {
        // Reported only when the name differs from the last one seen on this connection.
        request.header("X-Apple-Client-Name")?.takeIf { it != senderName }?.let {
            senderName = it
            onSenderNameChanged(it)
        }
        val dacpId = request.header("DACP-ID")
        val activeRemote = request.header("Active-Remote")
        // Both headers must be present; a repeat of the same id with a new token is not reported
        // again.
        if (dacpId != null && activeRemote != null && dacpId != remoteId) {
            remoteId = dacpId
            onRemoteChanged(dacpId, activeRemote)
        }
        // The query is stripped for matching, so /rate?value=1.0 matches as /rate.
        val path = request.uri.substringBefore('?')
        return when {
            // OPTIONS is answered for any path, before path matching.
            request.method == "OPTIONS" -> Reply(200, headers = mapOf("Public" to PUBLIC_METHODS))
            path == "/server-info" || path == "/info" -> plistReply(request, serverInfo)
            path == "/play" -> {
                val params = if (RtspRequests.isPlistBody(request)) {
                    plistMap(request.bodyBytes)
                } else {
                    String(request.bodyBytes).lines().filter { ':' in it }
                        .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
                }
                Logger.i("AirPlay play: " + params.entries.joinToString(transform = PlayRequestEntryFormatter()))
                // A request without a URL gets 400 and starts nothing.
                val url = params["Content-Location"]?.toString() ?: return Reply(400)
                // Start-Position is a fraction of the duration.
                onPlay(url, params["Start-Position"]?.toString()?.toDoubleOrNull() ?: 0.0)
                Reply(200)
            }
            // Times go out in seconds: a position of 90500 ms is sent as "position: 90.5".
            path == "/scrub" && request.method == "GET" -> Reply(
                200,
                "duration: ${durationMs() / 1000.0}\nposition: ${positionMs() / 1000.0}\n".toByteArray(),
                "text/parameters",
            )
            // Any other method on /scrub seeks to the query's position in seconds; a missing or
            // non-numeric value gets 400.
            path == "/scrub" -> request.query("position")?.toDoubleOrNull()?.let { onScrub(it); Reply(200) } ?: Reply(400)
            path == "/rate" -> request.query("value")?.toFloatOrNull()?.let { onRate(it); Reply(200) } ?: Reply(400)
            path == "/stop" -> Reply(200).also { onStop() }
            // Rate is 1.0 while playing, else 0.0; readyToPlay turns true once the player reports
            // a duration.
            path == "/playback-info" -> plistReply(request, NSDictionary().apply {
                put("duration", durationMs() / 1000.0)
                put("position", positionMs() / 1000.0)
                put("rate", if (playing()) 1.0 else 0.0)
                put("readyToPlay", durationMs() > 0)
            })
            // The type is chosen from the leading bytes: FF D8 is taken as JPEG, "PNG" after the
            // first byte as PNG, anything else gets 415.
            RtspRequests.isPhotoRequest(request) -> {
                val bytes = request.bodyBytes
                val type = when {
                    bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> PhotoImageType.JPEG
                    bytes.size > 8 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG" ->
                        PhotoImageType.PNG
                    else -> return Reply(415)
                }
                onPhotoReceived(bytes, type)
                Reply(200)
            }
            // The event channel: the connection stays open and nothing more is read from it.
            path == "/reverse" -> Reply(101, headers = mapOf("Upgrade" to "PTTH/1.0", "Connection" to "Upgrade"))
            // Without PIN protection this path falls through to 404; with it, a code of 0 to 9999
            // is zero-padded, so 42 shows as "0042".
            path == "/pair-pin-start" && pinProtected -> {
                pinShown = true
                onPairingPin("%04d".format(random.nextInt(10_000)))
                Reply(200)
            }
            // Details are logged only for diagnosis: an ANNOUNCE's SDP is summarised, a plist body
            // listed by entries; the reply is always 501.
            path.startsWith("/fp-setup") || request.method in REFUSED_METHODS -> {
                val what = when {
                    request.method == "ANNOUNCE" -> SdpParser.parse(String(request.bodyBytes)).let {
                        "${it.codec} ${it.channels}ch ${it.sampleRate}Hz encrypted=${it.encrypted}"
                    }
                    RtspRequests.isPlistBody(request) ->
                        plistMap(request.bodyBytes).entries.joinToString(transform = MirrorSetupEntryFormatter())
                    else -> ""
                }
                Logger.i("AirPlay ${request.method} ${request.uri} refused (needs FairPlay): $what")
                Reply(501)
            }
            // Accepted with 200 and no further action.
            request.method == "TEARDOWN" || path == "/feedback" -> Reply(200)
            else -> Reply(404)
        }
    }

    /**
     * Returns null when the stream ends cleanly; a request line with fewer than three
     * space-separated parts throws and ends the connection.
     */
    private fun readRequest(input: InputStream): RtspRequest? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size < 3) throw IOException("Bad request line: $requestLine")
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            // A repeated header keeps its last value; a line without a colon becomes a key with an
            // empty value.
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        // A missing length means no body; a negative length or one over 32 MiB is refused before
        // any buffer is allocated.
        if (length !in 0..MAX_BODY_BYTES) throw IOException("Body of $length bytes refused")
        val body = ByteArray(length)
        // Blocks until the whole body has arrived and throws if the stream ends first.
        DataInputStream(input).readFully(body)
        return RtspRequest(parts[0], parts[1], parts[2], headers, body)
    }

    /**
     * Reads byte by byte so no body bytes are buffered away from readFully; every CR is dropped
     * and a final line without LF is still returned.
     */
    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (b == '\n'.code) return line.toString("UTF-8")
            if (b != '\r'.code) line.write(b)
        }
    }

    private fun plistReply(request: RtspRequest, plist: NSDictionary): Reply =
        // HTTP senders read XML plists, RTSP senders binary ones.
        if (request.protocol.startsWith("HTTP/")) {
            Reply(200, plist.toXMLPropertyList().toByteArray(), "text/x-apple-plist+xml")
        } else {
            Reply(200, BinaryPropertyListWriter.writeToArray(plist), "application/x-apple-binary-plist")
        }

    private fun respond(request: RtspRequest, output: OutputStream, reply: Reply) {
        // The reason phrase comes from REASONS, which covers every status this handler returns.
        val head = StringBuilder("${RtspRequests.responseProtocol(request)} ${reply.status} ${REASONS[reply.status]}\r\n")
        request.header("CSeq")?.let { head.append("CSeq: $it\r\n") }
        head.append("Server: AirTunes/$SOURCE_VERSION\r\n")
        reply.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        reply.contentType?.let { head.append("Content-Type: $it\r\n") }
        // Content-Length is always sent, as 0 for empty bodies, so the sender knows where the
        // reply ends on the kept-open connection.
        head.append("Content-Length: ${reply.body.size}\r\n\r\n")
        output.write(head.toString().toByteArray())
        output.write(reply.body)
        output.flush()
    }

    /**
     * A plist whose root is not a dictionary yields an empty map, which for /play then means a
     * 400.
     */
    @Suppress("UNCHECKED_CAST")
    private fun plistMap(bytes: ByteArray): Map<String, Any?> =
        PropertyListParser.parse(bytes).toJavaObject() as? Map<String, Any?> ?: emptyMap()

    private class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val contentType: String? = null,
        val headers: Map<String, String> = emptyMap(),
    )

    companion object {
        const val SOURCE_VERSION = "220.68"
        // 32 × 1024 × 1024 = 33,554,432 bytes.
        private const val MAX_BODY_BYTES = 32 * 1024 * 1024
        private const val PUBLIC_METHODS = "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, POST, GET, PUT"
        // Audio session setup methods, refused with 501 along with /fp-setup paths.
        private val REFUSED_METHODS = setOf("ANNOUNCE", "SETUP", "RECORD")
        private val REASONS = mapOf(
            101 to "Switching Protocols",
            200 to "OK",
            400 to "Bad Request",
            404 to "Not Found",
            415 to "Unsupported Media Type",
            501 to "Not Implemented",
        )
        // The PIN comes from SecureRandom and is shared by all handlers.
        private val random = SecureRandom()
    }
}
