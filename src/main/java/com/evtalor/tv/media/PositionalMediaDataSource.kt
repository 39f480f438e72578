/*
 * Exposes a PositionalReader as a fixed-length MediaDataSource so platform media APIs can pull
 * bytes by absolute position.
 */
package com.evtalor.tv.media

import android.media.MediaDataSource
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
internal class PositionalMediaDataSource(
    private val reader: PositionalReader,
    private val length: Long,
) : MediaDataSource() {
    override fun getSize(): Long = length

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 at or past the end tells the caller the stream is over.
        if (position >= length) return -1
        // The request is clamped to the bytes left, so with length 100, position 90 and size 32
        // only 10 bytes are asked for.
        return reader.read(position, buffer, offset, minOf(size.toLong(), length - position).toInt())
    }

    override fun close() = Unit
}
