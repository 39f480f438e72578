/*
 * Turns playlist text into a list of IptvChannel. parse strips a leading byte-order mark, trims
 * every line and drops blank ones, then picks a mode for the whole input. In M3U mode, an #EXTINF
 * line sets a pending name, logo and group, and the next stream URL line uses them up. In text
 * mode, "name,url" lines become channels, and "name,#genre#" lines set the group for the lines
 * that follow.
 */
package com.evtalor.tv.media

import java.util.Locale

/**
 * Minimal M3U / M3U8 / plain-text channel parser. Understands #EXTINF lines
 * (attributes: group-title, tvg-name, tvg-logo) plus bare stream lines, and a
 * simple "name,url" text fallback. Non-stream URL lines are ignored.
 */
object M3uParser {
    /**
     * A line counts as a stream only if it starts with one of these prefixes, compared without
     * regard to case.
     */
    private val schemes = listOf("http://", "https://", "rtsp://", "rtmp://", "udp://", "rtp://", "mms://")
    /**
     * Captures key="value" pairs, and a value cannot contain a quote: tvg-logo="a.png" gives key
     * tvg-logo and value a.png.
     */
    private val attr = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    private fun isStreamUrl(s: String) = schemes.any { s.startsWith(it, ignoreCase = true) }

    fun parse(text: String): List<IptvChannel> {
        val lines = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
        // A single #EXTINF line anywhere switches the whole input to M3U mode.
        return if (lines.any { it.startsWith("#EXTINF", ignoreCase = true) }) parseM3u(lines) else parseText(lines)
    }

    private fun parseM3u(lines: List<String>): List<IptvChannel> {
        val out = mutableListOf<IptvChannel>()
        var name = ""
        var group = ""
        // The next stream resets name, group and logo, but extGroup stays until the next #EXTGRP
        // line.
        var extGroup = ""
        var logo = ""
        for (line in lines) {
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val body = line.substringAfter(':', "")
                    val attrs = mutableMapOf<String, String>()
                    for (m in attr.findAll(body)) attrs[m.groupValues[1].lowercase(Locale.ROOT)] = m.groupValues[2]
                    // The title is the text after the last comma: #EXTINF:-1
                    // group-title="News",BBC One gives "BBC One".
                    name = body.substringAfterLast(',', "").trim()
                    if (name.isEmpty()) name = attrs["tvg-name"].orEmpty()
                    logo = attrs["tvg-logo"].orEmpty()
                    group = attrs["group-title"].orEmpty()
                }
                line.startsWith("#EXTGRP", ignoreCase = true) -> extGroup = line.substringAfter(':', "").trim()
                // Lines that are not streams, including other directives, leave the pending name,
                // group and logo in place.
                line.startsWith("#") -> { /* other directives */ }
                else -> if (isStreamUrl(line)) {
                    val chName = name.ifEmpty { line.substringAfterLast('/', line).substringBefore('?') }
                    val chGroup = group.ifEmpty { extGroup }
                    out.add(IptvChannel(chName, line, chGroup, logo))
                    name = ""; group = ""; logo = ""
                }
            }
        }
        return out
    }

    private fun parseText(lines: List<String>): List<IptvChannel> {
        val out = mutableListOf<IptvChannel>()
        var group = ""
        for (line in lines) {
            if (line.startsWith("#")) continue
            val comma = line.indexOf(',')
            // A line with no comma, or with a comma at index 0, has no name and is skipped.
            if (comma <= 0) continue
            val name = line.substring(0, comma).trim()
            val rest = line.substring(comma + 1).trim()
            if (rest.endsWith("#genre#")) { group = name; continue }
            for (url in rest.split('#')) {
                val u = url.trim()
                if (isStreamUrl(u)) { out.add(IptvChannel(name, u, group)); break }
            }
        }
        return out
    }
}
