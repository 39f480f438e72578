/*
 * Loads an NFS directory into the browser. The listing runs on the IO dispatcher, private entries
 * are filtered out, and the rest are sorted and wrapped in an NfsPayload that carries the
 * connection. Results and errors are discarded once loadGeneration has moved past this call's
 * generation.
 */
package com.evtalor.tv.media

import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediaBrowserFragment.loadNfsEntries(
    generation: Int,
    connection: NasConnection,
    path: String,
) {
    try {
        val loadedEntries = withContext(Dispatchers.IO) { listNfsEntries(connection, path) }
            .filter { !privateMedia.isPrivate(it.uri.toString()) }
        if (generation != loadGeneration) return
        val sortedEntries = MediaSorter.sort(loadedEntries, viewPreferences.sortOrder)
        val items = sortedEntries.map { entry ->
            entry.toBrowserItem(MediaBrowserFragment.NfsPayload(connection = connection, entry = entry))
        }
        showItems(items, emptyMessage = if (loadedEntries.isEmpty()) getString(R.string.media_empty_directory) else null)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a load error.
        throw e
    } catch (e: Exception) {
        if (generation == loadGeneration) showLoadError(e)
    }
}
