/*
 * Loads one local document directory into the browser. Its children are listed on the IO
 * dispatcher, and hidden system entries and private entries are dropped. Each remaining document
 * becomes a MediaEntry paired with a LocalPayload, and the entries are sorted by the view's sort
 * order before they are shown. The generation number ties this call to the fragment's
 * loadGeneration, so results or errors that arrive after a newer load has begun are discarded.
 */
package com.evtalor.tv.media

import androidx.documentfile.provider.DocumentFile
import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediaBrowserFragment.loadLocalEntries(
    generation: Int,
    directory: DocumentFile,
    root: DocumentFile,
    sourceName: String,
) {
    try {
        val documents = withContext(Dispatchers.IO) { directory.listFiles().toList() }
        // A newer load has started meanwhile; drop these results.
        if (generation != loadGeneration) return
        // System entries are judged by name, and a null name counts as empty.
        val visibleDocuments = documents.filter { !MediaFileTypes.isSystemEntry(it.name.orEmpty()) }
        val loadedEntries = visibleDocuments
            .filter { !privateMedia.isPrivate(it.uri.toString()) }
            .map { document ->
                val isDirectory = document.isDirectory
                val rawUri = document.uri.toString()
                val displayName = document.name ?: getString(R.string.media_unnamed_file)
                val kind = MediaFileTypes.classify(document.name.orEmpty(), isDirectory)
                // This mapping runs after the IO block, on the caller's dispatcher, so these
                // per-document reads happen there too.
                val sizeBytes = document.length()
                val modifiedAtEpochMillis = document.lastModified()
                val entry = MediaEntry(
                    stableId = rawUri,
                    name = displayName,
                    kind = kind,
                    uri = document.uri,
                    path = rawUri,
                    sizeBytes = sizeBytes,
                    modifiedAtEpochMs = modifiedAtEpochMillis,
                )
                Pair(
                    entry,
                    MediaBrowserFragment.LocalPayload(
                        root = root,
                        document = document,
                        sourceUri = sourceName,
                        entry = entry,
                    ),
                )
            }
        val sortedEntries = MediaSorter.sort(loadedEntries.map { it.first }, viewPreferences.sortOrder)
        // Sorting returns bare entries, so the payloads are matched back by stableId, and an entry
        // with no matching payload is dropped.
        val payloads = loadedEntries.associate { it.first.stableId to it.second }
        val items = sortedEntries.mapNotNull { entry ->
            payloads[entry.stableId]?.let { payload -> entry.toBrowserItem(payload) }
        }
        showItems(items, emptyMessage = if (items.isEmpty()) getString(R.string.media_empty_directory) else null)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting an error.
        throw e
    } catch (e: Exception) {
        // A failure from a superseded load is ignored, like its results.
        if (generation == loadGeneration) showLoadError(e)
    }
}
