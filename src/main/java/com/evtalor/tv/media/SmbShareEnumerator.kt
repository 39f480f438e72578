/*
 * Lists the disk shares a host offers by speaking DCE/RPC over the srvsvc named pipe of an SMB
 * session's IPC$ share. shares binds once, then pages through share enumeration requests. Each
 * request goes through exchange, which writes one PDU and joins the fragmented reply into one
 * stub. bindPdu and requestPdu build fixed little-endian packets, decodeStub turns a reply stub
 * into a Page, and Cursor does the bounds-checked NDR reads. Call ids must match between request
 * and reply: 1 for the bind, then 2 upward for the pages.
 */
package com.evtalor.tv.media

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ImpersonationLevel
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.NamedPipe
import com.hierynomus.smbj.share.PipeShare
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.EnumSet

/**
 * Enumerates immediately browsable disk shares from one host using SMB named pipes and DCE/RPC.
 */
internal object SmbShareEnumerator {
    /**
     * Caps the enumeration round trips; with call ids index + 2 this allows ids 2 through 33.
     */
    private const val MAX_PAGES = 32
    /**
     * Total bytes accepted for one reply, counting the initial transceive and every follow-up
     * read.
     */
    private const val MAX_RPC_BYTES = 1024 * 1024
    private const val ACCESS_DENIED = 0x00000005
    private const val FSCTL_PIPE_TRANSCEIVE = 0x0011C017L
    private val SRVSVC_UUID = hex("c84f324b7016d30112785a47bf6ee188")
    private val TRANSFER_UUID = hex("045d888aeb1cc9119fe808002b104860")

    fun shares(session: Session): List<String> {
        return session.connectShare("IPC$").use { share ->
            val ipc = share as? PipeShare ?: throw IOException("SMB server has no IPC pipe")
            // Opens the srvsvc named pipe on the IPC$ share for reading and writing.
            val opened = ipc.open(
                "srvsvc",
                SMB2ImpersonationLevel.Impersonation,
                EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE),
                EnumSet.noneOf(FileAttributes::class.java),
                EnumSet.noneOf(SMB2ShareAccess::class.java),
                SMB2CreateDisposition.FILE_OPEN,
                EnumSet.noneOf(SMB2CreateOptions::class.java),
            )
            opened.use { pipe ->
                exchange(pipe, bindPdu(), packetType = 12, callId = 1)
                    .also { bind ->
                        val c = Cursor(bind, 8)
                        // The bind acknowledgement stub starts with eight bytes of fragment sizes
                        // and association group, followed by a secondary address whose length is a
                        // 16-bit field, padded to four bytes.
                        c.skip(c.u16())
                        c.align()
                        // Requires exactly one result entry, read as a 32-bit count, and that its
                        // result code is zero.
                        if (c.u32() != 1 || c.u16() != 0) throw IOException("SMB share-list RPC bind rejected")
                    }
                // Insertion-ordered sets: names drops duplicates repeated across pages, and
                // resumes records every handle seen, so a repeated handle ends the loop with an
                // error.
                val names = LinkedHashSet<String>()
                val resumes = LinkedHashSet<Int>()
                var resume = 0
                repeat(MAX_PAGES) { index ->
                    val stub = exchange(pipe, requestPdu(index + 2, resume), 2, index + 2)
                    val page = decodeStub(stub)
                    names += page.names
                    if (names.size > 4096) throw IOException("SMB share list is too large")
                    if (!page.more) return names.sortedWith(String.CASE_INSENSITIVE_ORDER)
                    resume = page.resume
                    // A page marked as having more entries must carry a new, non-zero handle, or
                    // the same request would repeat.
                    if (resume == 0 || !resumes.add(resume)) throw IOException("SMB share list did not advance")
                }
                throw IOException("SMB share list exceeded page limit")
            }
        }
    }

    private fun exchange(pipe: NamedPipe, pdu: ByteArray, packetType: Int, callId: Int): ByteArray {
        // Transceive writes the PDU and returns whatever reply bytes arrive at once; requireBytes
        // fetches any later fragments.
        var bytes = pipe.ioctl(FSCTL_PIPE_TRANSCEIVE, true, pdu, 0, pdu.size)
        var offset = 0
        var read = bytes.size

        // Reads further pipe data until at least count unread bytes are buffered.
        fun requireBytes(count: Int) {
            while (bytes.size - offset < count) {
                val buffer = ByteArray(65536)
                val length = pipe.read(buffer)
                if (length <= 0) throw IOException("SMB RPC response ended early")
                read += length
                if (read > MAX_RPC_BYTES) throw IOException("SMB RPC response is too large")
                // Drops consumed bytes and appends the new data, so offset can reset to zero and
                // always points at the next unread fragment.
                bytes = bytes.copyOfRange(offset, bytes.size) + buffer.copyOf(length)
                offset = 0
            }
        }

        val stub = ByteArrayOutputStream()
        var first = true
        // Each pass consumes one fragment; flag bit 1 marks the first fragment and bit 2 the last.
        repeat(512) {
            requireBytes(16)
            val h = ByteBuffer.wrap(bytes, offset, 16).order(ByteOrder.LITTLE_ENDIAN)
            // Checks version 5.0, then a data representation of 0x10 (little-endian integers),
            // then reads fragment length, auth length and call id.
            if (h.get().toInt() != 5 || h.get().toInt() != 0) throw IOException("Invalid SMB RPC version")
            val type = h.get().toInt() and 0xFF
            val flags = h.get().toInt()
            if (h.int != 0x10) throw IOException("Unsupported SMB RPC encoding")
            val fragment = h.short.toInt() and 0xFFFF
            val auth = h.short.toInt() and 0xFFFF
            // A fragment must at least hold a 24-byte header, and authentication trailers are
            // rejected.
            if (h.int != callId || auth != 0 || fragment < 24) throw IOException("Invalid SMB RPC header")
            requireBytes(fragment)
            if (type == 3) {
                // Type 3 is a fault, and its status sits right after the 24-byte header.
                val status = Cursor(bytes, offset + 24).u32()
                if (status == ACCESS_DENIED) throw SmbShareAccessDenied()
                throw IOException("SMB share-list RPC fault: $status")
            }
            // Only the first fragment is required to carry the first-fragment flag.
            if (type != packetType || first && flags and 1 == 0) throw IOException("Unexpected SMB RPC packet")
            // Response bodies start 8 bytes past the 16-byte header, while bind acks start right
            // after it; for example, a 100-byte response fragment contributes 76 stub bytes.
            val body = if (packetType == 2) 24 else 16
            stub.write(bytes, offset + body, fragment - body)
            offset += fragment
            if (flags and 2 != 0) return stub.toByteArray()
            first = false
        }
        throw IOException("Too many SMB RPC fragments")
    }

    private fun header(bytes: ByteBuffer, packetType: Int, length: Int, callId: Int) {
        // Flags 3 mark the packet as both first and last fragment, since each request here fits in
        // one fragment.
        bytes.put(5); bytes.put(0); bytes.put(packetType.toByte()); bytes.put(3)
        bytes.putInt(0x10)
        bytes.putShort(length.toShort())
        bytes.putShort(0)
        bytes.putInt(callId)
    }

    // Bind request for the srvsvc interface with the NDR transfer syntax.
    internal fun bindPdu(): ByteArray {
        // Layout: 16-byte header, 8 bytes of fragment sizes and association group, 4 bytes of
        // context count, then one 4-byte context item followed by the 20-byte abstract and
        // transfer syntaxes, each with a version: 16+8+4+4+20+20 = 72.
        val bytes = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN)
        header(bytes, 11, 72, 1)
        bytes.putShort(4280)
        bytes.putShort(4280)
        bytes.putInt(0)
        bytes.putInt(1)
        bytes.putShort(0)
        bytes.put(1)
        bytes.put(0)
        bytes.put(SRVSVC_UUID)
        bytes.putShort(3)
        bytes.putShort(0)
        bytes.put(TRANSFER_UUID)
        bytes.putInt(2)
        return bytes.array()
    }

    // Share enumeration request (opnum 15) at information level 1, continuing from the resume handle.
    internal fun requestPdu(callId: Int, resume: Int): ByteArray {
        // After the 24-byte request header comes a 36-byte stub: null server name, level 1 as
        // value and union switch, container pointer, zero count with null array, 65536 preferred
        // length, then resume handle pointer and value.
        val bytes = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
        header(bytes, 0, 60, callId)
        // The allocation hint equals the stub length, 60 - 24.
        bytes.putInt(36)
        bytes.putShort(0)
        bytes.putShort(15)
        bytes.putInt(0)
        bytes.putInt(1)
        bytes.putInt(1)
        // Referent ids are non-zero values that mark these pointers as present.
        bytes.putInt(0x00020000)
        bytes.putInt(0)
        bytes.putInt(0)
        bytes.putInt(65536)
        bytes.putInt(0x00020004)
        bytes.putInt(resume)
        return bytes.array()
    }

    /**
     * more is true when the server reported status 234, and resume then holds the handle for the
     * next request.
     */
    data class Page(val names: List<String>, val resume: Int, val more: Boolean)

    internal fun decodeStub(bytes: ByteArray): Page {
        val c = Cursor(bytes)
        /**
         * Both the information level and the union switch must be 1.
         */
        if (c.u32() != 1 || c.u32() != 1) throw IOException("Unexpected SMB share information level")
        /**
         * NDR places the fixed entries (name pointer, type, comment pointer) before their strings,
         * which follow in the same order, so all headers are read before any string.
         */
        val headers = mutableListOf<Triple<Boolean, Int, Boolean>>()
        if (c.u32() != 0) {
            val count = c.u32()
            if (count !in 0..4096) throw IOException("Invalid SMB share count")
            val pointer = c.u32()
            if (pointer != 0) {
                if (c.u32() != count) throw IOException("Invalid SMB share array")
                repeat(count) { headers += Triple(c.u32() != 0, c.u32(), c.u32() != 0) }
            } else if (count != 0) throw IOException("Missing SMB share array")
        }
        val names = headers.mapNotNull { (hasName, type, hasComment) ->
            val name = if (hasName) c.string() else ""
            if (hasComment) c.string()
            // Keeps only entries whose type has zero low 16 bits and whose name is non-blank and
            // has no '$'; comments are read only to move the cursor.
            if (type and 0xFFFF != 0 || name.isBlank() || '$' in name) null else name
        }
        /**
         * Skips the total entry count.
         */
        c.u32()
        val hasResume = c.u32() != 0
        val resume = if (hasResume) c.u32() else 0
        val status = c.u32()
        if (status == ACCESS_DENIED) throw SmbShareAccessDenied()
        /**
         * 234 marks a page with more entries to follow; any other non-zero status fails.
         */
        if (status != 0 && status != 234) throw IOException("SMB share enumeration failed: $status")
        return Page(names, resume, status == 234)
    }

    /**
     * Little-endian reader over NDR data; every read goes through skip, so bounds are checked
     * before position moves, and u32 returns negative values when the high bit is set.
     */
    class Cursor(private val bytes: ByteArray, private var position: Int = 0) {
        fun align() { skip((4 - position % 4) % 4) }
        fun skip(length: Int) {
            // Written as position > size - length so that a large length cannot overflow an
            // addition.
            if (length < 0 || position > bytes.size - length) throw IOException("Truncated SMB RPC response")
            position += length
        }
        fun u16(): Int {
            val start = position
            skip(2)
            return (bytes[start].toInt() and 0xFF) or ((bytes[start + 1].toInt() and 0xFF) shl 8)
        }
        fun u32(): Int = u16() or (u16() shl 16)
        fun string(): String {
            align()
            val maxCount = u32()
            val offset = u32()
            val actual = u32()
            // actual must be at least 1, leaving room for the terminator, and at most maxCount -
            // offset.
            if (maxCount !in 0..32768 || offset < 0 || actual !in 1..maxCount - offset) {
                throw IOException("Invalid SMB share string")
            }
            val start = position
            skip(actual * 2)
            if (bytes[position - 1] != 0.toByte() || bytes[position - 2] != 0.toByte()) {
                throw IOException("Unterminated SMB share string")
            }
            // Example: "Media" arrives with actual 6, so 12 bytes are read with the last two zero
            // and 10 bytes are decoded; the final align moves to the next four-byte boundary.
            return String(bytes, start, (actual - 1) * 2, Charsets.UTF_16LE).also { align() }
        }
    }

    /**
     * Turns each pair of hex digits into one byte.
     */
    private fun hex(value: String): ByteArray = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
