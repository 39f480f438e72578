/*
 * Streams a file from a saved NFS connection to a Media3 player. open takes the URI host as the
 * key of a saved connection and sizes the file. It then builds a prefetching reader over several
 * positional readers, starting at the requested offset. read takes bytes from that reader until
 * the requested span is used up, and close releases it. Listener events follow Media3's order:
 * initializing, started, bytes transferred, and ended at most once per successful open.
 */
package com.evtalor.tv.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.evtalor.tv.util.Logger
import java.io.EOFException
import java.io.IOException

/**
 * Passing false tells Media3 transfer listeners that this source is not a network source.
 */
class NfsDataSource(context: Context) : BaseDataSource(false) {
    private val connections = NasConnectionRepository(context)
    private val nfs = NfsMediaClient()
    private var reader: NfsPrefetchReader? = null
    private var openedUri: Uri? = null
    private var opened = false
    /**
     * Bytes still owed to the player for the current span; read reports end of input once this
     * reaches zero.
     */
    private var bytesRemaining: Long = 0
    /**
     * windowStartNanos and windowBytes describe the current throughput logging window, which read
     * resets after each log line.
     */
    private var windowStartNanos: Long = 0
    private var windowBytes: Long = 0

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val uri = dataSpec.uri
        val address = uri.host ?: throw IOException("NFS connection is missing")
        val connection = connections.find(address) ?: throw IOException("Saved NFS connection was not found")
        // A missing or blank URI path falls back to the export root "/".
        val path = uri.path.orEmpty().let { if (it.isBlank()) "/" else it }
        try {
            val openedAt = System.nanoTime()
            val sizeBytes = nfs.openFile(connection, path).lengthEx()
            val position = dataSpec.position
            // A position equal to the size is allowed and gives an empty span that reads straight
            // to end of input.
            if (position > sizeBytes) {
                throw EOFException("Read position is beyond the file")
            }
            reader = NfsPrefetchReader(
                readers = nfs.positionalReaders(connection, path, PREFETCH_WORKERS),
                startPosition = position,
                endPosition = sizeBytes,
            )
            Logger.i("NFS open pos=$position len=$sizeBytes took ${(System.nanoTime() - openedAt) / 1_000_000}ms")
            windowStartNanos = System.nanoTime()
            windowBytes = 0
            // Example: a 1000-byte file opened at 400 gives 600 bytes when the length is unset; a
            // requested length of 800 is also clamped to 600.
            bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
                sizeBytes - position
            } else {
                minOf(dataSpec.length, sizeBytes - position)
            }
            openedUri = uri
            opened = true
            transferStarted(dataSpec)
            return bytesRemaining
        } catch (error: IOException) {
            // close runs before opened is set, so a failed open never sends transferEnded.
            close()
            throw error
        } catch (error: Exception) {
            close()
            throw IOException("Unable to open NFS media", error)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        // The request is clamped to bytesRemaining so a bounded span never reads past its end. A
        // missing reader counts as end of input.
        val read = reader
            ?.read(buffer, offset, minOf(length.toLong(), bytesRemaining).toInt())
            ?: -1
        if (read < 0) return C.RESULT_END_OF_INPUT
        bytesRemaining -= read
        bytesTransferred(read)
        windowBytes += read
        val elapsed = System.nanoTime() - windowStartNanos
        if (elapsed >= THROUGHPUT_LOG_INTERVAL_NANOS) {
            // Bytes per nanosecond times 1000 gives MB/s; 50,000,000 bytes over 5 s gives 50e6 *
            // 1000 / 5e9 = 10.0.
            val megabytesPerSecond = windowBytes * 1000.0 / elapsed
            Logger.i("NFS read throughput %.1f MB/s".format(megabytesPerSecond))
            windowStartNanos = System.nanoTime()
            windowBytes = 0
        }
        return read
    }

    override fun getUri(): Uri? = openedUri

    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    override fun close() {
        // Errors from closing the reader are discarded so that the fields below are always reset.
        runCatching { reader?.close() }
        reader = null
        openedUri = null
        bytesRemaining = 0
        // The opened flag makes repeated close calls send transferEnded only once.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    private companion object {
        const val PREFETCH_WORKERS = 6
        const val THROUGHPUT_LOG_INTERVAL_NANOS = 5_000_000_000L
    }
}
