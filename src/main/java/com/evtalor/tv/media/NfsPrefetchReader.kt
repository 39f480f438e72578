/*
 * Turns the byte range from startPosition up to endPosition into an in-order stream fed by one
 * fetch thread per reader. Fetchers claim chunk indices from a shared atomic counter and wait
 * while they are maxAhead or more beyond serveIndex. They fill each chunk fully and publish it
 * into a map under the lock. The consumer's read copies out of the current chunk and calls
 * takeChunk for the next index, waking waiting fetchers as the window slides. The first failure is
 * kept and rethrown to the consumer, and close stops fetchers between chunks.
 */
package com.evtalor.tv.media

import java.io.Closeable
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Keeps up to [maxAhead] [chunkSize] chunks of NFS READs in flight while one thread
 * consumes the stream in order via [read]. Each reader is driven by its own fetch thread.
 */
class NfsPrefetchReader(
    readers: List<PositionalReader>,
    private val startPosition: Long,
    private val endPosition: Long,
    private val chunkSize: Int = CHUNK_SIZE,
    private val maxAhead: Int = MAX_CHUNKS_AHEAD,
) : Closeable {
    private val lock = ReentrantLock()
    private val ready = lock.newCondition()
    /**
     * Fetchers may finish indices out of order, so completed chunks wait here by index until
     * served.
     */
    private val chunks = HashMap<Long, ByteArray>()
    /**
     * Each index is handed to exactly one fetcher through getAndIncrement.
     */
    private val nextFetch = AtomicLong()
    /**
     * Ceiling division: a 600 KiB range with 256 KiB chunks gives 3 chunks, the last 88 KiB. An
     * empty or inverted range gives 0, so read returns -1 at once.
     */
    private val totalChunks: Long = if (endPosition > startPosition) {
        (endPosition - startPosition + chunkSize - 1) / chunkSize
    } else {
        0
    }

    @Volatile
    private var closed = false

    @Volatile
    private var failure: IOException? = null

    @Volatile
    private var serveIndex = 0L // guarded by lock

    /**
     * current and currentOffset are touched only by the consumer thread in read, apart from close
     * clearing current.
     */
    private var current: ByteArray? = null
    private var currentOffset = 0

    init {
        readers.forEachIndexed { index, reader ->
            thread(name = "nfs-prefetch-$index") { fetchLoop(reader) }
        }
    }

    private fun fetchLoop(reader: PositionalReader) {
        try {
            while (!closed) {
                val index = nextFetch.getAndIncrement()
                if (index >= totalChunks) return
                // Keep at most maxAhead chunks buffered/in flight beyond what is served.
                lock.withLock {
                    // With maxAhead 24 and serveIndex 10, index 34 waits until chunk 10 is served.
                    while (!closed && failure == null && index - serveIndex >= maxAhead) {
                        ready.await()
                    }
                }
                if (closed || failure != null) return

                val chunkStart = startPosition + index * chunkSize
                // Only the last chunk is shorter, cut to endPosition.
                val length = minOf(chunkSize.toLong(), endPosition - chunkStart).toInt()
                val buffer = ByteArray(length)
                var done = 0
                while (done < length) {
                    val read = reader.read(chunkStart + done, buffer, done, length - done)
                    // A zero or negative count is treated as a failure so the inner loop cannot
                    // spin forever.
                    if (read <= 0) throw IOException("NFS short read at ${chunkStart + done}")
                    done += read
                }
                lock.withLock {
                    chunks[index] = buffer
                    ready.signalAll()
                }
            }
        } catch (error: IOException) {
            recordFailure(error)
        } catch (error: InterruptedException) {
            recordFailure(IOException("NFS prefetch interrupted", error))
        } catch (error: Exception) {
            // Any other reader failure must not leave read() blocked.
            recordFailure(IOException("NFS prefetch failed", error))
        }
    }

    private fun recordFailure(error: IOException) = lock.withLock {
        // Only the first failure is kept. signalAll wakes the consumer and any fetchers blocked on
        // the window so they exit.
        if (failure == null) failure = error
        ready.signalAll()
    }

    // Returns the next in-order chunk, waiting for a fetcher if it has not arrived.
    private fun takeChunk(): ByteArray { lock.withLock {
        while (true) {
            // A failure is thrown even when the next chunk is already buffered.
            failure?.let { throw it }
            if (closed) throw IOException("NFS reader is closed")
            chunks.remove(serveIndex)?.let {
                serveIndex++
                ready.signalAll() // a fetcher may be waiting on the ahead window
                return it
            }
            // The 20-second timeout restarts after every wakeup, so it fires only after 20 seconds
            // with no signal at all.
            if (!ready.await(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IOException("Timed out waiting for NFS data")
            }
        }
    } }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        var chunk = current
        if (chunk == null || currentOffset >= chunk.size) {
            if (serveIndex >= totalChunks) return -1
            chunk = takeChunk()
            current = chunk
            currentOffset = 0
        }
        // Never crosses a chunk boundary, so it may return fewer than length bytes before the end.
        val count = minOf(length, chunk.size - currentOffset)
        System.arraycopy(chunk, currentOffset, buffer, offset, count)
        currentOffset += count
        return count
    }

    override fun close() {
        // closed is set before taking the lock so fetchers see it in their loop checks. A fetcher
        // inside reader.read finishes that call first.
        closed = true
        lock.withLock {
            chunks.clear()
            current = null
            ready.signalAll()
        }
    }

    companion object {
        const val CHUNK_SIZE = 256 * 1024
        /**
         * 24 chunks of 256 KiB each.
         */
        const val MAX_CHUNKS_AHEAD = 24 // 6 MiB
        private const val READ_TIMEOUT_SECONDS = 20L
    }
}
