/*
 * Removes #EXT-X-DISCONTINUITY lines from HLS playlists before media3 parses them, but only when
 * shouldStrip judges them excessive. shouldStrip counts discontinuity tags and #EXTINF segment
 * lines, and sanitize filters only when it agrees. The factory wraps media3's default parsers so
 * that every playlist text passes through sanitize first.
 */
package com.evtalor.tv.media

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.IOException

internal object HlsPlaylistSanitizer {
  private const val TS2HLS_MARKER = "fmt=ts2hls"
  private const val DISCONTINUITY = "#EXT-X-DISCONTINUITY"

  @Throws(IOException::class)
  fun sanitize(uri: String, playlist: String): String {
    if (!shouldStrip(uri, playlist)) return playlist
    // Tags are matched after trimming, so indented ones are removed too. The remaining lines are
    // rejoined with "\n".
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
    // For URIs with the marker, a single discontinuity is enough to strip.
    if (uri.contains(TS2HLS_MARKER)) return true
    // For other URIs, 3 discontinuities over 6 segments gives 6 >= 6, so they are stripped. Over 7
    // segments they are kept, and 2 discontinuities are always kept.
    return discontinuities >= 3 && discontinuities * 2 >= segments
  }
}

/** media3's playlist parsers, each reading the playlist through [HlsPlaylistSanitizer] first. */
@UnstableApi
internal class SanitizingHlsPlaylistParserFactory : HlsPlaylistParserFactory {
  private val parsers = DefaultHlsPlaylistParserFactory()

  override fun createPlaylistParser() = sanitizing(parsers.createPlaylistParser())

  override fun createPlaylistParser(multivariantPlaylist: HlsMultivariantPlaylist, previousMediaPlaylist: HlsMediaPlaylist?) =
    sanitizing(parsers.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist))

  /**
   * The whole input is read into a string and re-encoded as UTF-8 bytes before the wrapped parser
   * sees it.
   */
  private fun sanitizing(parser: ParsingLoadable.Parser<HlsPlaylist>) = ParsingLoadable.Parser { uri, input ->
    parser.parse(uri, HlsPlaylistSanitizer.sanitize(uri.toString(), input.bufferedReader().readText()).byteInputStream())
  }
}
