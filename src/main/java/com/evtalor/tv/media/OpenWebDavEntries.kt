package com.evtalor.tv.media

import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a WebDAV directory off the main thread and shows it, or its failure, only if no newer load
 * has started since.
 */
internal suspend fun openWebDavEntries(
    generation: Int,
    host: MediaBrowserFragment,
    connection: WebDavConnection,
    normalizedPath: String,
) {
    try {
        val entries = withContext(Dispatchers.IO) {
            host.listWebDavEntries(connection, normalizedPath)
        }
        val visibleEntries = entries.filter { !host.privateMedia.isPrivate(it.uri.toString()) }
        // A newer load bumps loadGeneration, so results from an older request are dropped instead
        // of replacing the current listing.
        if (generation == host.loadGeneration) {
            val sorted = MediaSorter.sort(visibleEntries, host.viewPreferences.sortOrder)
            val items = sorted.map { entry ->
                with(host) { entry.toBrowserItem(MediaBrowserFragment.WebDavPayload(connection, entry)) }
            }
            // Uses the filtered list, so a folder holding only private entries shows the
            // empty-directory message.
            val emptyMsg = if (visibleEntries.isEmpty()) host.getString(R.string.media_empty_directory) else null
            host.showItems(items, emptyMsg)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failure from an older request is dropped like its results.
        if (generation == host.loadGeneration) host.showLoadError(error)
    }
}
