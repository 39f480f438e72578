/*
 * Copies a media entry into an updates folder under the app cache and returns the written file.
 * The transfer depends on the URI scheme: NFS uses a prefetching positional reader and posts
 * percentage progress to the dialog on the main thread, SMB goes through copySmbFile, and file or
 * content URIs go through the content resolver. An unknown scheme or an unknown NFS host fails
 * with the unsupported-source message.
 */
package com.evtalor.tv.media

import com.evtalor.tv.R
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── APK download ──

internal suspend fun MediaBrowserFragment.downloadApkFile(entry: MediaEntry, progress: AlertDialog): File {
    val cacheDir = requireContext().cacheDir
    val updatesDir = File(cacheDir, "updates").apply { mkdirs() }
    // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe become
    // underscores, so "a:b.apk" becomes "a_b.apk". A file already at that name is truncated and
    // rewritten.
    val safeName = entry.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val target = File(updatesDir, safeName)
    return when (entry.uri.scheme) {
        "nfs" -> {
            val connection = nasConnections.find(entry.uri.host.orEmpty())
                ?: error(getString(R.string.media_apk_source_unsupported))
            val reader = NfsMediaClient().positionalReaders(connection, entry.path, 4)
                .let { NfsPrefetchReader(it, 0L, entry.sizeBytes) }
            try {
                target.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var copied = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = reader.read(buffer, 0, buffer.size)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // Integer division, so 1,500,000 of 3,000,000 bytes gives 50; an unknown
                        // size of 0 keeps it at 0.
                        val percent = if (entry.sizeBytes > 0L) (copied * 100 / entry.sizeBytes).toInt() else 0
                        // The code switches to the main thread only when the whole percentage
                        // changes, not once per 256 KiB buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            withContext(Dispatchers.Main) { updateDownloadProgress(progress, percent) }
                        }
                    }
                }
            } finally {
                // Runs even when a write or progress update throws, including on cancellation.
                reader.close()
            }
            target
        }
        "smb" -> {
            copySmbFile(entry, target)
            target
        }
        "file", "content" -> {
            requireContext().contentResolver.openInputStream(entry.uri)!!.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            target
        }
        else -> error(getString(R.string.media_apk_source_unsupported))
    }
}
