/*
 * Holds one listed file or folder; its two flags are computed from kind on every read, not stored.
 */
package com.evtalor.tv.media

import android.net.Uri

/**
 * One file or directory entry.
 */
data class MediaEntry(
    val stableId: String,
    val name: String,
    val kind: MediaEntryKind,
    val uri: Uri,
    val path: String,
    val sizeBytes: Long = 0L,
    val modifiedAtEpochMs: Long = 0L,
) {
    val isDirectory: Boolean get() = kind == MediaEntryKind.DIRECTORY
    /**
     * Images count as not playable.
     */
    val isPlayable: Boolean get() = kind == MediaEntryKind.VIDEO || kind == MediaEntryKind.AUDIO
}
