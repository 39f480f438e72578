/*
 * Immutable copy of the player's transport state, volume and mute flag, taken at one instant.
 */
package com.evtalor.tv.dlna

internal data class DlnaPlaybackSnapshot(
    val state: String,
    val status: String,
    val uri: String,
    val metadata: String,
    val durationMs: Long,
    val positionMs: Long,
    val volume: Int,
    val muted: Boolean,
)
