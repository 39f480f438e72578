package com.evtalor.tv.media

/**
 * Saved SMB source; its password is kept in the secret store under id.
 */
data class SmbConnection(
    val id: String,
    val name: String,
    val host: String,
    val share: String,
    val username: String,
    val domain: String = "",
    val port: Int = SmbLanScanner.SMB_PORT,
    /** The folder inside the share that the source opens at. */
    val path: String = "/"
)
