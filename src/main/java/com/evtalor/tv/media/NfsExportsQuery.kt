/*
 * Lists the directories an NFS server exports by speaking ONC RPC directly. exports asks the
 * portmapper which TCP port mountd uses, trying mount version 3 and then version 1, and sends an
 * EXPORT call to that port. Calls are framed by buildCall and sent over TCP with a record marker;
 * only the portmapper lookup falls back to UDP. Each reply is checked by openReply before its XDR
 * body is parsed. Every helper throws on failure, and callers log the error and turn it into null
 * or an empty list.
 */
package com.evtalor.tv.media

import com.evtalor.tv.util.Logger
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.Buffer
import java.nio.ByteBuffer

object NfsExportsQuery {
    private const val PORTMAP_PROGRAM = 100000
    private const val PORTMAP_VERSION = 2
    private const val PORTMAP_PROC_GETPORT = 3
    private const val PORTMAP_PORT = 111
    private const val MOUNT_PROGRAM = 100005
    private const val MOUNT_PROC_EXPORT = 5
    private const val IPPROTO_TCP = 6
    /**
     * Upper bound on one reassembled TCP reply; readRecord rejects replies that would exceed it.
     */
    private const val MAX_REPLY_BYTES = 1_048_576
    private const val MAX_UDP_REPLY_BYTES = 8192

    /**
     * Returns the first non-empty export list found; failures at every version give an empty list
     * rather than an exception.
     */
    fun exports(host: String, timeoutMilliseconds: Int = 4000): List<String> {
        for (version in intArrayOf(3, 1)) {
            val mountdPort = locateMountd(host, version, timeoutMilliseconds) ?: continue
            // An empty export list falls through to the next mount version.
            val list = runCatching {
                parseExportBody(
                    callTcp(
                        host = host,
                        port = mountdPort,
                        program = MOUNT_PROGRAM,
                        version = version,
                        procedure = MOUNT_PROC_EXPORT,
                        args = ByteArray(0),
                        timeoutMilliseconds = timeoutMilliseconds,
                    )
                )
            }
                .onFailure { error ->
                    Logger.w("NFS EXPORT v$version at $host:$mountdPort failed: ${error.message}")
                }
                .getOrNull()
            list?.takeIf(List<String>::isNotEmpty)?.let { return it }
        }
        return emptyList()
    }

    private fun locateMountd(host: String, version: Int, timeoutMilliseconds: Int): Int? {
        // GETPORT arguments are program, version, protocol and a port field that is sent as zero.
        val request = ByteBuffer.allocate(16)
            .putInt(MOUNT_PROGRAM)
            .putInt(version)
            .putInt(IPPROTO_TCP)
            .putInt(0)
            .array()
        // A failed TCP lookup is retried once over UDP with the same request; if both fail the
        // port is null.
        val port = runCatching {
            callTcp(
                host = host,
                port = PORTMAP_PORT,
                program = PORTMAP_PROGRAM,
                version = PORTMAP_VERSION,
                procedure = PORTMAP_PROC_GETPORT,
                args = request,
                timeoutMilliseconds = timeoutMilliseconds,
            ).int
        }.onFailure { error ->
            Logger.w("portmap TCP on $host failed (${error.message}); retrying over UDP")
        }.recoverCatching {
            callUdp(
                host = host,
                port = PORTMAP_PORT,
                program = PORTMAP_PROGRAM,
                version = PORTMAP_VERSION,
                procedure = PORTMAP_PROC_GETPORT,
                args = request,
                timeoutMilliseconds = timeoutMilliseconds,
            ).int
        }.onFailure { error ->
            Logger.w("portmap UDP on $host failed: ${error.message}")
        }.getOrNull()
        return when {
            port == null -> null
            // The portmapper answers 0 when the program is not registered, which this range check
            // rejects.
            port !in 1..65535 -> {
                // A port outside the valid range means mountd is not registered for this version.
                Logger.w("mountd v$version is not registered on $host")
                null
            }
            else -> port
        }
    }

    // The response is returned positioned at its Accepted reply body.
    private fun callTcp(
        host: String,
        port: Int,
        program: Int,
        version: Int,
        procedure: Int,
        args: ByteArray,
        timeoutMilliseconds: Int,
    ): ByteBuffer {
        Socket().use { socket ->
            socket.soTimeout = timeoutMilliseconds
            socket.connect(InetSocketAddress(host, port), timeoutMilliseconds)
            val xid = newXid()
            val message = buildCall(xid, program, version, procedure, args)
            // The record marker's high bit flags this as the last fragment, and the low 31 bits
            // hold the length. The whole call is therefore sent as a single fragment.
            val record = ByteBuffer.allocate(4 + message.size)
                .putInt(0x80000000.toInt() or message.size)
                .put(message)
                .array()
            socket.getOutputStream().run {
                write(record)
                flush()
            }
            val reply = ByteBuffer.wrap(readRecord(socket.getInputStream()))
            return openReply(reply, xid)
        }
    }

    // The response is returned positioned at its Accepted reply body.
    private fun callUdp(
        host: String,
        port: Int,
        program: Int,
        version: Int,
        procedure: Int,
        args: ByteArray,
        timeoutMilliseconds: Int,
    ): ByteBuffer {
        val socket = DatagramSocket()
        try {
            socket.soTimeout = timeoutMilliseconds
            val xid = newXid()
            val message = buildCall(xid, program, version, procedure, args)
            socket.send(
                DatagramPacket(
                    message,
                    message.size,
                    InetAddress.getByName(host),
                    port,
                )
            )
            // Replies longer than MAX_UDP_REPLY_BYTES are cut off by the datagram buffer.
            val packet = DatagramPacket(ByteArray(MAX_UDP_REPLY_BYTES), MAX_UDP_REPLY_BYTES)
            socket.receive(packet)
            return openReply(ByteBuffer.wrap(packet.data, 0, packet.length), xid)
        } finally {
            socket.close()
        }
    }

    /**
     * Keeps the low 31 bits of the clock, so the xid is never negative; openReply matches it
     * against the reply.
     */
    private fun newXid(): Int = (System.nanoTime() and 0x7FFFFFFFL).toInt()

    private fun buildCall(
        xid: Int,
        program: Int,
        version: Int,
        procedure: Int,
        args: ByteArray,
    ): ByteArray = ByteBuffer.allocate(4 * 10 + args.size)
        .putInt(xid)
        .putInt(0) // CALL
        .putInt(2) // RPC version
        .putInt(program)
        .putInt(version)
        .putInt(procedure)
        .putInt(0).putInt(0) // AUTH_NULL credential
        .putInt(0).putInt(0) // AUTH_NULL verifier
        .put(args)
        .array()

    internal fun openReply(reply: ByteBuffer, xid: Int): ByteBuffer {
        // Reads the reply header in order: xid, message type (1 = reply), reply status (0 =
        // accepted), and the verifier flavor, length and body. It then reads the accept status,
        // where 0 means success. Any mismatch throws IllegalArgumentException.
        require(reply.int == xid) { "RPC xid mismatch" }
        require(reply.int == 1) { "not an RPC reply" }
        require(reply.int == 0) { "RPC call denied" }
        reply.int // verifier flavor
        val verifierLength = reply.int
        (reply as Buffer).position(reply.position() + verifierLength) // verifier body
        require(reply.int == 0) { "RPC call not accepted" }
        return reply
    }

    private fun readRecord(input: InputStream): ByteArray {
        val stream = DataInputStream(input)
        val buffer = ByteBuffer.allocate(MAX_REPLY_BYTES)
        do {
            // A word with its high bit set is negative as an Int, which marks the last fragment
            // and ends the loop.
            val word = stream.readInt()
            val fragmentLength = word and 0x7FFFFFFF
            // Fragments are appended to one buffer, so the total across all fragments is capped,
            // not just each fragment.
            require(fragmentLength <= buffer.remaining()) { "RPC reply too large" }
            val fragment = ByteArray(fragmentLength)
            try {
                stream.readFully(fragment)
            } catch (error: EOFException) {
                throw IllegalStateException("truncated RPC reply", error)
            }
            buffer.put(fragment)
        } while (word >= 0)
        // Only the bytes actually written are returned, not the whole 1 MiB buffer.
        return buffer.array().copyOf(buffer.position())
    }

    /**
     * The reply is an XDR optional list: each entry starts with 1, and a 0 or too few bytes ends
     * it. For example, 1, "/a", 1, "grp", 0, 0 yields ["/a"], with "grp" read and discarded.
     */
    internal fun parseExportBody(body: ByteBuffer): List<String> {
        val result = mutableListOf<String>()
        while (body.remaining() >= 4 && body.int == 1) {
            result += readXdrString(body)
            while (body.remaining() >= 4 && body.int == 1) {
                // Skip the export's client groups.
                readXdrString(body)
            }
        }
        return result
    }

    private fun readXdrString(buffer: ByteBuffer): String {
        val length = buffer.int
        // A negative length or one longer than the remaining bytes is rejected before allocating.
        require(length in 0..buffer.remaining()) { "corrupt XDR string" }
        val value = ByteArray(length)
        buffer.get(value)
        (buffer as Buffer).position(buffer.position() + (4 - length % 4) % 4)
        return value.toString(Charsets.UTF_8)
    }
}
