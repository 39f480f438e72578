/*
 * Finds subtitle files next to an NFS video, converts each to UTF-8 in the app cache and returns
 * them as Media3 subtitle tracks. collect lists the parent folder with listSiblings, keeps names
 * accepted by matches within the size cap, then materializeUtf8 reads bytes via readAll, decodes
 * them with TextEncodingDetector and writes the cache file, while label names the track. A failed
 * listing or a failed file is logged and only removes tracks; it never throws.
 */
package com.evtalor.tv.media

import android.content.Context
import android.net.Uri
import com.evtalor.tv.util.Logger
import androidx.media3.common.C
import androidx.media3.common.MediaItem.SubtitleConfiguration
import java.io.File

object SubtitleSidecars {
    /**
     * Upper size bound for a sidecar; since every file read is at or below it, readAll can size
     * its buffer with toInt.
     */
    private const val MAX_SUBTITLE_BYTES = 8L * 1024 * 1024
    private val mimeTypes = mapOf("srt" to "application/x-subrip", "ass" to "text/x-ssa", "ssa" to "text/x-ssa", "vtt" to "text/vtt")
    fun collect(context: Context, video: MediaEntry): List<SubtitleConfiguration> {
        val siblings = runCatching { listSiblings(context, video) }
            .onFailure { Logger.w("Subtitle scan failed: ${it.message}") }
            .getOrDefault(emptyList())
        // Zero-byte files and files above the cap are skipped, and every kept track gets the
        // default selection flag.
        return siblings.filter { matches(video.name, it.name) && it.sizeBytes in 1..MAX_SUBTITLE_BYTES }.mapNotNull { entry ->
            runCatching { materializeUtf8(context, video, entry) }
                .onFailure { Logger.w("Subtitle load failed for ${entry.name}: ${it.message}") }
                .getOrNull()?.let { file ->
                    // Subtitle track: local file uri, MIME type by extension, label and default selection flag.
                    val uri = Uri.fromFile(file)
                    SubtitleConfiguration.Builder(uri).setMimeType(mimeTypes[entry.name.substringAfterLast('.').lowercase()]).setLabel(label(video.name, entry.name)).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
                }
        }
    }
    fun matches(videoName: String, subtitleName: String): Boolean {
        if (!isSubtitle(subtitleName)) return false
        val video = videoName.substringBeforeLast('.').lowercase()
        val sidecar = subtitleName.substringBeforeLast('.').lowercase()
        // Example: video Movie.mkv matches movie.srt and movie.en.srt but not movie2.srt, because
        // the lowercased stems must be equal or the sidecar stem must continue with a dot.
        return sidecar == video || sidecar.startsWith("$video.")
    }
    fun isSubtitle(name: String) = name.substringAfterLast('.', "").lowercase() in mimeTypes
    fun label(videoName: String, subtitleName: String): String {
        val stem = videoName.substringBeforeLast('.')
        // Example: Movie.mkv with Movie.en.srt gives en; with Movie.srt the remainder is blank, so
        // the label falls back to SRT.
        return subtitleName.substringBeforeLast('.').let { if (it.startsWith(stem, ignoreCase = true)) it.substring(stem.length) else it }.trim('.', '_', '-', ' ').ifBlank { subtitleName.substringAfterLast('.').uppercase() }
    }
    private fun listSiblings(context: Context, video: MediaEntry): List<MediaEntry> = when (video.uri.scheme) {
        "nfs" -> {
            // With no saved connection for the URI host, the scan yields no siblings.
            val connection = NasConnectionRepository(context).find(video.uri.host.orEmpty()) ?: return emptyList()
            NfsMediaClient().list(connection, parentOf(video.path), true)
        }
        else -> emptyList()
    }
    private fun materializeUtf8(context: Context, video: MediaEntry, subtitle: MediaEntry): File {
        val text = TextEncodingDetector.decode(readAll(context, subtitle))
        val directory = File(context.cacheDir, "subtitles").apply { mkdirs() }
        val file = File(directory, "${video.stableId.hashCode()}-${subtitle.name}")
        // Rejects a subtitle name whose canonical path resolves outside the subtitles cache
        // folder.
        if (!file.canonicalFile.toPath().startsWith(directory.canonicalFile.toPath())) error("subtitle name outside cache directory")
        return file.apply { writeBytes(text.toByteArray(Charsets.UTF_8)) }
    }
    private fun readAll(context: Context, entry: MediaEntry): ByteArray = when (entry.uri.scheme) {
        "nfs" -> {
            val connection = NasConnectionRepository(context).find(entry.uri.host.orEmpty()) ?: error("connection missing")
            val reader = NfsPrefetchReader(NfsMediaClient().positionalReaders(connection, entry.path, 1), 0, entry.sizeBytes)
            try {
                // Reads until the buffer is full or the reader returns a negative count, then
                // trims to the bytes actually read.
                ByteArray(entry.sizeBytes.toInt()).let { buffer -> var offset = 0; while (offset < buffer.size) { val read = reader.read(buffer, offset, buffer.size - offset); if (read < 0) { break }; offset += read }; buffer.copyOf(offset) }
            } finally { reader.close() }
        }
        else -> error("unsupported subtitle source")
    }
    /**
     * Example: /share/a/movie.mkv gives /share/a, while /movie.mkv or a name with no slash gives
     * /.
     */
    internal fun parentOf(path: String): String { val s = path.trimEnd('/'); return s.lastIndexOf('/').takeIf { it > 0 }?.let { s.substring(0, it) } ?: "/" }
}
