/*
 * Runs a small HTTP/1.1 server for the DLNA renderer's UPnP side: it serves device and service
 * descriptions, dispatches SOAP control requests, and keeps GENA event subscriptions. One accept
 * loop on the worker pool hands each connection to its own task, which reads one request, routes
 * it by method and path, answers once and closes. Subscriptions live in a concurrent map shared by
 * request handlers, state notifications and NOTIFY delivery tasks. The three constructor callbacks
 * supply the device XML, the action results and the current event properties.
 */
package com.evtalor.tv.dlna

import com.evtalor.tv.util.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads no state of its own from the callbacks: deviceDescription gets the request path,
 * actionHandler gets a service type URN plus the parsed action, and eventStateProvider gets an
 * event path such as "/event/avtransport".
 */
class UpnpHttpServer(
    private val deviceDescription: (String) -> String,
    private val actionHandler: (String, DlnaProtocol.SoapAction) -> DlnaActionResult,
    private val eventStateProvider: (String) -> Map<String, String>,
) {
    /**
     * The expiry and sequence fields are volatile because request threads renew them while
     * delivery threads read them; sequence increments are additionally guarded by locking the
     * instance.
     */
    data class Subscription(
        val sid: String,
        val eventPath: String,
        val callback: URI,
        @Volatile var expiresAtMillis: Long,
        @Volatile var nextSequence: Int = 0,
    )

    private var server: ServerSocket? = null
    private val running = AtomicBoolean(false)
    /**
     * Replaced on restart, because stop() shuts it down and a shut-down pool rejects new tasks.
     */
    private var workers = Executors.newCachedThreadPool()
    /**
     * Keyed by the SID handed to the subscriber, so renewals, unsubscribes and deliveries look
     * entries up in a single step.
     */
    private val subscriptions = ConcurrentHashMap<String, Subscription>()

    /**
     * Reports 0 before start() and after stop(); otherwise it is the ephemeral port the system
     * picked for ServerSocket(0).
     */
    val port: Int get() = server?.localPort ?: 0

    fun start() {
        // The compare-and-set makes a second start() while running a no-op, so only one socket and
        // one accept loop exist.
        if (!running.compareAndSet(false, true)) return
        // stop() shuts the pool down for good, so a restart takes a fresh one.
        if (workers.isShutdown) workers = Executors.newCachedThreadPool()
        server = ServerSocket(0).apply { reuseAddress = true }
        workers.execute { acceptLoop() }
    }

    fun stop() {
        // Cleared before the socket closes, so the exception that close() causes in the blocked
        // accept() is treated as shutdown and not logged.
        running.set(false)
        runCatching { server?.close() }
        server = null
        // Interrupts running handlers and deliveries; queued tasks are dropped.
        workers.shutdownNow()
        subscriptions.clear()
    }

    /**
     * Called after each successful control action with the matching event path; each matching
     * subscriber is notified on its own pool task, so one slow callback does not delay the others.
     */
    fun notifyState(path: String) {
        val now = System.currentTimeMillis()
        // Expired subscriptions are pruned here and nowhere else, so an unrenewed entry stays in
        // the map until the next state change.
        subscriptions.entries.removeIf { it.value.expiresAtMillis <= now }
        subscriptions.values
            .filter { it.eventPath == path }
            .forEach { subscription -> workers.execute { notifySubscription(subscription.sid) } }
    }

    /**
     * Runs on one pool thread and blocks in accept() until stop() closes the socket.
     */
    private fun acceptLoop() {
        try {
            while (running.get()) {
                // A null server means stop() has already run, so the loop exits.
                val socket = server?.accept() ?: break
                workers.execute { handle(socket) }
            }
        } catch (error: Exception) {
            if (running.get()) Logger.e("DLNA HTTP server failed", error)
        }
    }

    /**
     * Handles exactly one request per connection; socket.use closes it after the response, in
     * keeping with the CONNECTION: close header.
     */
    private fun handle(socket: Socket) {
        socket.use { connection ->
            connection.soTimeout = SOCKET_TIMEOUT_MS
            val input = BufferedInputStream(connection.getInputStream())
            val output = BufferedOutputStream(connection.getOutputStream())
            runCatching {
                // With limit 3 the request line splits into method, target and version, e.g. "GET
                // /device.xml HTTP/1.1"; the version is not checked.
                val requestLine = readLine(input).split(' ', limit = 3)
                require(requestLine.size == 3) { "Invalid HTTP request line" }
                val method = requestLine[0].uppercase(Locale.ROOT)
                val rawPath = requestLine[1]
                require(rawPath.startsWith('/') && rawPath.length <= MAX_PATH_BYTES) { "Invalid HTTP path" }
                // The query string is dropped, so "/device.xml?x=1" routes like "/device.xml".
                val path = rawPath.substringBefore('?')
                val headers = linkedMapOf<String, String>()
                while (true) {
                    val line = readLine(input)
                    if (line.isEmpty()) break
                    val separator = line.indexOf(':')
                    require(separator > 0) { "Invalid HTTP header" }
                    // Names are lowercased so later lookups ignore case; a repeated header keeps
                    // only its last value, and the limit counts distinct names.
                    headers[line.substring(0, separator).trim().lowercase(Locale.ROOT)] = line.substring(separator + 1).trim()
                    require(headers.size <= MAX_HEADERS) { "Too many HTTP headers" }
                }
                // When the header is absent, equals on null is false, so no interim response is
                // sent.
                if (headers["expect"].equals("100-continue", ignoreCase = true)) {
                    output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.US_ASCII))
                    output.flush()
                }
                // A missing or non-numeric length reads as 0 and no body is read; a negative one
                // fails the range check below.
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                // Caps the body at 256 KiB, e.g. 300000 is rejected with 400 before any buffer is
                // allocated.
                require(contentLength in 0..262_144) { "Invalid HTTP body size" }
                val body = ByteArray(contentLength)
                var offset = 0
                while (offset < body.size) {
                    val read = input.read(body, offset, body.size - offset)
                    // read returns -1 at end of stream, so a peer that sends fewer bytes than
                    // declared fails here.
                    require(read > 0) { "Truncated HTTP body" }
                    offset += read
                }
                route(output, method, path, headers, body)
            }.onFailure { error ->
                Logger.w("DLNA HTTP request rejected: ${error.message}")
                // Any failure while parsing or routing ends in a 400; the response write is itself
                // guarded, since the connection may already be broken.
                runCatching { respond(output, 400, "Bad Request", "text/plain", "Bad Request".toByteArray()) }
            }
        }
    }

    /**
     * Written as a single when expression, so every branch must yield Unit, which is why the
     * SUBSCRIBE branch ends with an explicit else Unit.
     */
    private fun route(
        output: BufferedOutputStream,
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray,
    ): Unit = when (method) {
        "GET", "HEAD" -> {
            val xml = when (path) {
                "/", "/device.xml" -> deviceDescription(path)
                "/service/avtransport.xml" -> DlnaDescriptions.avTransportScpd()
                "/service/renderingcontrol.xml" -> DlnaDescriptions.renderingControlScpd()
                "/service/connectionmanager.xml" -> DlnaDescriptions.connectionManagerScpd()
                else -> null
            }
            // For HEAD the body is emptied before respond() runs, so its CONTENT-LENGTH reports 0.
            if (xml == null) respond(output, 404, "Not Found", "text/plain", ByteArray(0))
            else respond(output, 200, "OK", "text/xml; charset=\"utf-8\"", if (method == "HEAD") ByteArray(0) else xml.toByteArray(Charsets.UTF_8))
        }
        "SUBSCRIBE" -> {
            // A SID header means renewal: the expiry moves to now plus 1,800,000 ms, and an
            // unknown SID throws, which handle() turns into 400.
            val sid = headers["sid"]?.also { existingSid ->
                val subscription = subscriptions[existingSid] ?: throw IllegalStateException("Unknown subscription")
                subscription.expiresAtMillis = System.currentTimeMillis() + SUBSCRIPTION_SECONDS * 1000L
            } ?: run {
                require(headers["nt"].equals("upnp:event", ignoreCase = true)) { "Invalid event subscription type" }
                val callback = parseCallback(headers["callback"].orEmpty())
                val createdSid = "uuid:${UUID.randomUUID()}"
                subscriptions[createdSid] = Subscription(
                    sid = createdSid,
                    eventPath = path,
                    callback = callback,
                    expiresAtMillis = System.currentTimeMillis() + SUBSCRIPTION_SECONDS * 1000L
                )
                createdSid
            }
            respond(output, 200, "OK", "text/plain", ByteArray(0), mapOf("SID" to sid, "TIMEOUT" to "Second-$SUBSCRIPTION_SECONDS"))
            // Queued after the response, so a new subscriber knows its SID when the initial event
            // with the current state, SEQ 0, arrives.
            if (headers["sid"] == null) workers.execute { notifySubscription(sid) } else Unit
        }
        "UNSUBSCRIBE" -> {
            // Removing an unknown or missing SID is harmless, and the answer is 200 either way.
            headers["sid"]?.let { subscriptions.remove(it) }
            respond(output, 200, "OK", "text/plain", ByteArray(0))
        }
        "POST" -> {
            // Maps each control path to the service type URN passed to actionHandler and echoed in
            // the SOAP response.
            val service = when (path) {
                "/control/avtransport" -> "urn:schemas-upnp-org:service:AVTransport:1"
                "/control/renderingcontrol" -> "urn:schemas-upnp-org:service:RenderingControl:1"
                "/control/connectionmanager" -> "urn:schemas-upnp-org:service:ConnectionManager:1"
                else -> null
            } ?: return respond(output, 404, "Not Found", "text/plain", ByteArray(0))
            val action = DlnaProtocol.parseSoapAction(body)
            // A header like "urn:...:AVTransport:1#Play" in quotes becomes "Play"; without '#',
            // substringAfter returns the whole value.
            val soapAction = headers["soapaction"]?.trim()?.trim('"')?.let { it.substringAfter('#', it) }
            // An absent or blank header is accepted; otherwise its action name must equal the one
            // parsed from the body.
            require(soapAction.isNullOrBlank() || soapAction == action.name) { "SOAPAction header does not match body" }
            val result = actionHandler(service, action)
            // A result with an error code becomes a SOAP fault with status 500, and no event is
            // sent for it.
            if (result.errorCode != null) {
                respond(output, 500, "Internal Server Error", "text/xml; charset=\"utf-8\"",
                    DlnaProtocol.soapFault(result.errorCode, result.errorDescription).toByteArray())
            } else {
                respond(output, 200, "OK", "text/xml; charset=\"utf-8\"",
                    DlnaProtocol.soapResponse(service, action.name, result.values).toByteArray())
                // "/control/avtransport" becomes "/event/avtransport", which matches subscriptions
                // made by SUBSCRIBE on that event path.
                notifyState(path.replace("/control/", "/event/"))
            }
        }
        else -> respond(output, 405, "Method Not Allowed", "text/plain", ByteArray(0))
    }

    /**
     * Builds a propertyset from the current state and sends it as one NOTIFY request over a fresh
     * connection.
     */
    private fun notifySubscription(sid: String) {
        // Returns quietly if the SID was unsubscribed, pruned or cleared by stop() after this task
        // was queued.
        val subscription = subscriptions[sid] ?: return
        val properties = eventStateProvider(subscription.eventPath)
        val body = buildString {
            append("""<?xml version="1.0" encoding="utf-8"?>""")
            append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">")
            // Each map entry becomes one property element whose tag is the key and whose text is
            // the escaped value.
            properties.forEach { (key, value) ->
                append("<e:property><%s>%s</%s></e:property>".format(key, DlnaProtocol.escapeXml(value), key))
            }
            append("</e:propertyset>")
        }.toByteArray(Charsets.UTF_8)
        val delivery = runCatching {
            Socket().use { socket ->
                val port = subscription.callback.port.takeIf { it > 0 } ?: 80
                socket.connect(InetSocketAddress(subscription.callback.host, port), EVENT_CONNECT_TIMEOUT_MS)
                socket.soTimeout = EVENT_SOCKET_TIMEOUT_MS
                val output = BufferedOutputStream(socket.getOutputStream())
                // An empty callback path becomes "/", and any query is sent back with it.
                val path = subscription.callback.rawPath.ifBlank { "/" }
                val query = subscription.callback.rawQuery?.let { "?$it" }.orEmpty()
                // The counter is read and incremented in one step, so the first NOTIFY carries 0;
                // after Int.MAX_VALUE it wraps to Int.MIN_VALUE, which the mask turns into 0.
                val sequence = synchronized(subscription) { subscription.nextSequence++ }
                // SEQ stays non-negative when the counter overflows.
                output.write(
                    (
                        "NOTIFY $path$query HTTP/1.1\r\n" +
                            "HOST: ${subscription.callback.host}:$port\r\n" +
                            "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n" +
                            "NT: upnp:event\r\n" +
                            "NTS: upnp:propchange\r\n" +
                            "SID: ${subscription.sid}\r\n" +
                            "SEQ: ${sequence and 0x7fffffff}\r\n" +
                            "CONTENT-LENGTH: ${body.size}\r\n" +
                            "CONNECTION: close\r\n\r\n"
                        ).toByteArray(Charsets.US_ASCII)
                )
                output.write(body)
                output.flush()
            }
        }
        // A failed delivery is only logged; the subscription stays, and a connect failure leaves
        // the sequence counter unchanged.
        delivery.onFailure { Logger.w("DLNA event delivery failed for $sid: ${it.message}") }
    }

    private fun parseCallback(raw: String): URI {
        require(raw.startsWith('<') && raw.endsWith('>')) { "Invalid event callback" }
        val uri = URI(raw.substring(1, raw.length - 1))
        // Only http URLs with a host and either no port or a port from 1 to 65535 pass.
        require(uri.scheme.equals("http", ignoreCase = true) && uri.host != null && (uri.port == -1 || uri.port in 1..65535)) {
            "Only local HTTP callbacks are supported"
        }
        // A host name is resolved here, so an unknown name throws and the SUBSCRIBE gets 400.
        val address = InetAddress.getByName(uri.host)
        require(address.isSiteLocalAddress || address.isLoopbackAddress) { "Event callback is not on the local network" }
        return uri
    }

    /**
     * Reads bytes up to LF and drops every CR, so both CRLF and bare LF end a line; end of stream
     * before LF throws.
     */
    private fun readLine(input: BufferedInputStream): String {
        val bytes = ArrayList<Byte>()
        while (true) {
            val value = input.read()
            require(value >= 0) { "Unexpected HTTP end of stream" }
            if (value == '\n'.code) break
            if (value != '\r'.code) bytes.add(value.toByte())
            // Checked after each stored byte, so 8192 bytes pass and the 8193rd fails.
            require(bytes.size <= MAX_LINE_BYTES) { "HTTP line is too long" }
        }
        // ISO-8859-1 turns each byte into exactly one char, so any byte sequence decodes without
        // error.
        return bytes.toByteArray().toString(Charsets.ISO_8859_1)
    }

    /**
     * Writes the full status line, headers and body in one go and flushes; the caller closes the
     * connection afterwards.
     */
    private fun respond(
        output: BufferedOutputStream,
        status: Int,
        message: String,
        contentType: String,
        body: ByteArray,
        extraHeaders: Map<String, String> = emptyMap(),
    ) {
        val head = buildString {
            append("HTTP/1.1 $status $message\r\n")
            append("SERVER: Android UPnP/1.0 HuoleTV/1.2.0\r\n")
            append("CONTENT-TYPE: $contentType\r\n")
            append("CONTENT-LENGTH: ${body.size}\r\n")
            append("CONNECTION: close\r\n")
            // Extra headers come after the fixed ones, e.g. SID and TIMEOUT on a SUBSCRIBE reply.
            extraHeaders.forEach { (key, value) -> append("$key: $value\r\n") }
            append("\r\n")
        }
        output.write(head.toByteArray(Charsets.US_ASCII))
        output.write(body)
        output.flush()
    }

    companion object {
        /**
         * Limits one request or header line; the path limit is tighter and applies only to the
         * request target.
         */
        private const val MAX_LINE_BYTES = 8 * 1024
        private const val MAX_PATH_BYTES = 4 * 1024
        private const val MAX_HEADERS = 64
        private const val SOCKET_TIMEOUT_MS = 15_000
        /**
         * 1800 seconds is 30 minutes, returned to the subscriber as "Second-1800".
         */
        private const val SUBSCRIPTION_SECONDS = 1800
        private const val EVENT_CONNECT_TIMEOUT_MS = 2_000
        private const val EVENT_SOCKET_TIMEOUT_MS = 2_000

        // Entry points of UpnpServerRunnable.
        @JvmStatic fun runNotifySubscription(server: UpnpHttpServer, subscription: Subscription) = server.notifySubscription(subscription.sid)
        /**
         * Like the entry point above it, but takes the SID directly, so a subscription removed in
         * the meantime leads to no delivery.
         */
        @JvmStatic fun runNotifySid(server: UpnpHttpServer, sid: String) = server.notifySubscription(sid)
        /**
         * Runs the same single-request handling as a connection task queued by the accept loop.
         */
        @JvmStatic fun runHandleSocket(server: UpnpHttpServer, socket: Socket) = server.handle(socket)
        /**
         * Blocks the calling thread in the accept loop until stop() closes the socket.
         */
        @JvmStatic fun runServer(server: UpnpHttpServer) = server.acceptLoop()
    }
}
