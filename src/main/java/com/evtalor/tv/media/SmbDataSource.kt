/*
 * Streams a file from a saved SMB source to a Media3 player. The open method resolves the
 * connection from the URI host, opens a read handle for the URI path and works out how many bytes
 * the requested range covers. The read method serves bytes from a 256 KiB read-ahead buffer,
 * refilling it from the handle at the current position. Calling close releases the handle and
 * resets the state, so the same instance can be opened again.
 */
package com.evtalor.tv.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.IOException

class SmbDataSource(context: Context) : BaseDataSource(true) {
    private val connections = SmbConnectionRepository(context)
    private val readAhead = ByteArray(256 * 1024)
    private var handle: SmbReadHandle? = null
    private var position = 0L
    private var remaining = 0L
    private var openedUri: Uri? = null
    private var opened = false
    private var bufferOffset = 0
    private var buffered = 0

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        // Each open needs a close before the next open.
        check(handle == null) { "SMB source already open" }
        transferInitializing(dataSpec)
        try {
            // The URI host carries the id of the saved connection.
            val connection = connections.find(uri.host ?: throw IOException("SMB connection missing"))
                ?: throw IOException("Saved SMB source not found")
            handle = SmbMediaClient().openFile(connection, connections.password(uri.host ?: ""), uri.path ?: "")
            val length = handle!!.length
            if (dataSpec.position > length) throw EOFException("Read position is beyond the SMB file")
            position = dataSpec.position
            // Example: a 1000-byte file opened at position 200 gives 800 remaining, or 300 if the
            // spec's length is 300.
            remaining = handle!!.length - position
            if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                remaining = minOf(remaining, dataSpec.length)
            }
            openedUri = uri
            opened = true
            transferStarted(dataSpec)
        } catch (error: Exception) {
            // Releases any handle opened before the failure; transferEnded is not reported because
            // opened is still false, and a close error is attached as suppressed.
            runCatching { close() }.exceptionOrNull()?.let { error.addSuppressed(it) }
            throw IOException("Unable to open SMB media", error)
        }
        return remaining
    }

    override fun read(target: ByteArray, offset: Int, requested: Int): Int {
        if (requested == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        try {
            // The buffer refills only once fully consumed, and each refill is clamped to remaining
            // so it never reads past the requested range.
            if (bufferOffset == buffered) {
                buffered = checkNotNull(handle).read(position, readAhead, 0, minOf(readAhead.size.toLong(), remaining).toInt())
                bufferOffset = 0
                if (buffered <= 0) throw EOFException("SMB file ended before the requested range")
            }
            // Example: with 10 bytes buffered and 4 consumed, a request for 100 returns 6, and the
            // next call refills.
            val read = minOf(requested, buffered - bufferOffset)
            readAhead.copyInto(target, offset, bufferOffset, bufferOffset + read)
            bufferOffset += read
            position += read
            remaining -= read
            bytesTransferred(read)
            return read
        } catch (error: Exception) {
            throw IOException("Unable to read SMB media", error)
        }
    }

    override fun getUri(): Uri? = openedUri

    override fun close() {
        try { handle?.close() } catch (error: Exception) {
            throw IOException("Unable to close SMB media", error)
        } finally {
            handle = null; openedUri = null; remaining = 0; buffered = 0; bufferOffset = 0
            // Pairs with the single transferStarted call, so an open that failed ends no transfer.
            if (opened) { opened = false; transferEnded() }
        }
    }

    override fun getResponseHeaders() = emptyMap<String, List<String>>()
}
