/*
 * Presents an open SMB file as a PositionalReader of fixed length, owning the file and its remote
 * connection until close releases both.
 */
package com.evtalor.tv.media

import com.hierynomus.smbj.share.File
import java.io.Closeable

class SmbReadHandle(
    private val file: File,
    private val remote: SmbRemote,
    val length: Long,
) : Closeable, PositionalReader {
    override fun read(position: Long, into: ByteArray, offset: Int, count: Int): Int {
        // The byte count comes straight from smbj's read.
        return file.read(into, position, offset, count)
    }

    override fun close() {
        try {
            file.close()
        } finally {
            remote.close()
        }
    }
}
