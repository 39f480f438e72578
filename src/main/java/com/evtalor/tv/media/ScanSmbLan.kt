/*
 * Delegates the LAN scan for SMB hosts on the given port to SmbLanScanner.
 */
package com.evtalor.tv.media

internal suspend fun scanSmbLan(selectedPort: Int) = SmbLanScanner.scan(selectedPort)
