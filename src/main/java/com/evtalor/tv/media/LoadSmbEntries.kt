/*
 * Loads an SMB directory into the browser. The listing, including the password lookup, runs on the
 * IO dispatcher. Private entries are removed, and the rest are sorted by the view's sort order and
 * wrapped in an SmbPayload. A load whose generation no longer matches loadGeneration shows neither
 * its items nor its error.
 */
package com.evtalor.tv.media

import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediaBrowserFragment.loadSmbEntries(
    generation: Int,
    connection: SmbConnection,
    normalized: String,
) {
    try {
        val loadedEntries = withContext(Dispatchers.IO) { listSmbEntries(connection, normalized) }
            .filter { !privateMedia.isPrivate(it.uri.toString()) }
        if (generation != loadGeneration) return
        val sortedEntries = MediaSorter.sort(loadedEntries, viewPreferences.sortOrder)
        val items = sortedEntries.map { entry ->
            entry.toBrowserItem(
                MediaBrowserFragment.SmbPayload(
                    connection = connection,
                    entry = entry,
                ),
            )
        }
        // The empty message appears only when no entry is left after the private filter.
        showItems(items, emptyMessage = if (loadedEntries.isEmpty()) getString(R.string.media_empty_directory) else null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (generation == loadGeneration) {
            showLoadError(e)
        }
    }
}
