package com.evtalor.tv.media

/**
 * One saved playlist source.
 */
data class IptvPlaylist(
    val id: String,
    val name: String,
    val url: String,
)
