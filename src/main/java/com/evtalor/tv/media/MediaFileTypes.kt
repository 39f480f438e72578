/*
 * Sorts file names into media kinds, document types and junk entries by matching their lower-cased
 * text against fixed sets. Most checks take the text after the last dot as the extension and
 * lower-case it with the root locale, so results do not depend on the device language. classify
 * turns a name into a MediaEntryKind, while the document helpers return a MIME type or a yes/no
 * answer. isSystemEntry also looks at the name's first character and its whole lower-cased form.
 * No method touches the file system or keeps state, so the methods can be called in any order.
 */
package com.evtalor.tv.media

import java.util.Locale

/** Recognition rules for media types, junk entries and document MIME types. */
object MediaFileTypes {
    /** Extensions (lower-case, no dot) treated as video. */
    private val videoExtensions: Set<String> = setOf(
        "3gp", "avi", "flv", "m2ts", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "mts", "ts", "webm",
    )

    /** Extensions (lower-case, no dot) treated as audio. */
    private val audioExtensions: Set<String> = setOf(
        "aac", "ac3", "aiff", "alac", "flac", "m4a", "mp3", "ogg", "opus", "wav", "wma",
    )

    /** Extensions (lower-case, no dot) treated as images. */
    private val imageExtensions: Set<String> = setOf(
        "bmp", "gif", "heic", "jpeg", "jpg", "png", "webp",
    )

    /** Lower-case names of system/junk entries. */
    private val systemEntryNames: Set<String> = setOf(
        "#recycle", "#snapshot", "\$recycle.bin", "system volume information",
        "lost+found", "found.000", "thumbs.db", "desktop.ini",
    )

    /** Companion file extensions (subtitles/metadata). */
    private val companionExtensions: Set<String> = setOf(
        "srt", "ass", "ssa", "sub", "idx", "vtt", "sup", "nfo", "torrent",
    )

    /** Document extensions with their MIME types. */
    private val documentMimeTypes: Map<String, String> = mapOf(
        "txt" to "text/plain",
        "log" to "text/plain",
        "csv" to "text/csv",
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    )

    private val plainTextExtensions: Set<String> = setOf(
        "txt", "log", "csv", "md", "ini", "conf", "json", "xml",
    )

    fun classify(fileName: String, isDirectory: Boolean): MediaEntryKind {
        if (isDirectory) return MediaEntryKind.DIRECTORY
        // A name with no dot gives an empty extension, which matches no set, so "README" becomes
        // OTHER, while "Movie.MKV" gives "mkv" and becomes VIDEO.
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when (ext) {
            in videoExtensions -> MediaEntryKind.VIDEO
            in audioExtensions -> MediaEntryKind.AUDIO
            in imageExtensions -> MediaEntryKind.IMAGE
            else -> MediaEntryKind.OTHER
        }
    }

    fun documentMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return documentMimeTypes[ext] ?: "*/*"
    }

    fun isDocument(fileName: String): Boolean =
        fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) in documentMimeTypes

    fun isPlainText(fileName: String): Boolean =
        fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) in plainTextExtensions

    fun isSystemEntry(name: String): Boolean {
        if (name.startsWith(".") || name.startsWith("@")) return true
        if (name.lowercase(Locale.ROOT) in systemEntryNames) return true
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return ext in companionExtensions
    }
}
