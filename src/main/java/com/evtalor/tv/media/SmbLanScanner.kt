/*
 * Delegates LAN discovery to NfsLanScanner, using port 445 by default.
 */
package com.evtalor.tv.media

object SmbLanScanner {
    const val SMB_PORT = 445

    suspend fun scan(port: Int = SMB_PORT) = NfsLanScanner.scan(port)
}
