/*
 * Ties a disk share to its session, so closing releases the share and then the session.
 */
package com.evtalor.tv.media

import com.hierynomus.smbj.share.DiskShare
import java.io.Closeable

class SmbRemote(
    private val session: SmbSession,
    val share: DiskShare,
) : Closeable {
    override fun close() {
        try {
            share.close()
        } finally {
            // This runs even if closing the share throws.
            session.close()
        }
    }
}
