package com.evtalor.tv.media

/**
 * Delegates to SmbLanScanner with the chosen port.
 */
internal suspend fun scan(selectedPort: Int) = SmbLanScanner.scan(selectedPort)
