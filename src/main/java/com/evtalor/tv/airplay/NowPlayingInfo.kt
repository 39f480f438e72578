package com.evtalor.tv.airplay

/**
 * What a sender reports as playing; null fields were not sent.
 */
data class NowPlayingInfo(
    val title: String?,
    val artist: String?,
    val album: String?,
)
