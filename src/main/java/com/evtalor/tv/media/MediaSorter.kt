/*
 * Returns a new sorted list in which directories come before files, and each group is ordered by
 * lower-cased name or by modification time.
 */
package com.evtalor.tv.media

import java.util.Locale

object MediaSorter {
    fun sort(entries: List<MediaEntry>, order: MediaSortOrder): List<MediaEntry> {
        val nameAsc = compareBy<MediaEntry> { it.name.lowercase(Locale.ROOT) }
        val timeAsc = compareBy<MediaEntry> { it.modifiedAtEpochMs }
        val comparator: Comparator<MediaEntry> = when (order) {
            MediaSortOrder.NAME_ASC -> nameAsc
            MediaSortOrder.NAME_DESC -> nameAsc.reversed()
            // Newest first; entries with equal times fall back to ascending name, which is not
            // reversed.
            MediaSortOrder.TIME_DESC -> timeAsc.reversed().then(nameAsc)
            MediaSortOrder.TIME_ASC -> timeAsc.then(nameAsc)
        }
        // Directories first, then the chosen order.
        return entries.sortedWith(compareBy<MediaEntry> { !it.isDirectory }.then(comparator))
    }
}
