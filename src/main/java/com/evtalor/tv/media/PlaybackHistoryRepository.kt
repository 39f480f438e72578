/*
 * Saves a resume position and a duration per media id in an app-private SharedPreferences file,
 * the duration under the id plus DURATION_SUFFIX.
 */
package com.evtalor.tv.media

import android.content.Context

/** Stores the most recent unfinished playback position for a NAS file. */
class PlaybackHistoryRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Returns 0 when nothing has been saved for the id.
     */
    fun position(mediaId: String): Long = preferences.getLong(mediaId, 0)

    fun duration(mediaId: String): Long = preferences.getLong("$mediaId$DURATION_SUFFIX", 0)

    fun save(mediaId: String, position: Long, duration: Long) {
        // With duration 600000 and position 545000, 545000 is at least 540000, so the saved
        // position is 0. A duration of 0 or less never counts as completed and leaves any stored
        // duration unchanged.
        val completed = duration > 0 && position >= duration - COMPLETED_THRESHOLD_MS
        preferences.edit()
            .putLong(mediaId, if (completed) 0 else position.coerceAtLeast(0))
            .apply { if (duration > 0) putLong("$mediaId$DURATION_SUFFIX", duration) }
            .apply()
    }

    companion object {
        private const val PREFERENCES = "evtalor_playback_history"
        private const val COMPLETED_THRESHOLD_MS = 60_000L // Forget-up-to-a-minute-from-end
        private const val DURATION_SUFFIX = "#duration"
    }
}
