package com.evtalor.tv.media

import java.io.IOException

internal object HlsPlaylistSanitizer {
  private const val TS2HLS_MARKER = "fmt=ts2hls"
  private const val DISCONTINUITY = "#EXT-X-DISCONTINUITY"

  @Throws(IOException::class)
  fun sanitize(uri: String, playlist: String): String {
    if (!shouldStrip(uri, playlist)) return playlist
    return playlist.lineSequence().filter { it.trim() != DISCONTINUITY }.joinToString("\n")
  }

  fun shouldStrip(uri: String, playlist: String): Boolean {
    var discontinuities = 0
    var segments = 0
    playlist.lineSequence().forEach { line ->
      val tag = line.trim()
      when {
        tag == DISCONTINUITY -> discontinuities++
        tag.startsWith("#EXTINF") -> segments++
      }
    }
    if (discontinuities == 0) return false
    // ts2hls URIs are stripped on any discontinuity.
    if (uri.contains(TS2HLS_MARKER)) return true
    // Otherwise there must be at least 3 discontinuities and at least one per two segments. For
    // example, 3 with 6 segments strips and 3 with 7 does not.
    return discontinuities >= 3 && discontinuities * 2 >= segments
  }
}
