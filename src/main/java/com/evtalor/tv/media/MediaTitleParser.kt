/*
 * Turns a media file name into a display title, an optional release year and an episode label.
 * parse drops the extension, turns separator and bracket characters into spaces, cuts the text at
 * the first year, then keeps words up to the first quality or language tag.
 */
package com.evtalor.tv.media

object MediaTitleParser {
    data class Parsed(val title: String, val year: Int?)

    fun episodeLabel(fileName: String): String? {
        val name = fileName.substringBeforeLast('.', fileName)
        /**
         * The first pattern carries season and episode, so "Show.S1E5.mkv" becomes "S01E05".
         */
        episodeRegexes[0].find(name)?.let { m ->
            return "S%02dE%02d".format(m.groupValues[1].toInt(), m.groupValues[2].toInt())
        }
        /**
         * The other patterns give only an episode number and are tried in order; the first match
         * wins, so "第12集" gives "E12".
         */
        episodeRegexes.drop(1).forEach { re ->
            re.find(name)?.let { return "E%02d".format(it.groupValues[1].toInt()) }
        }
        return null
    }

    fun parse(fileName: String): Parsed {
        val raw = fileName.substringBeforeLast('.', fileName)
        val cleaned = separators.replace(raw, " ").trim()
        var working = cleaned
        // "Movie.Name.2019.1080p.mkv" is cleaned to "Movie Name 2019 1080p", giving year 2019 and
        // working text "Movie Name".
        val year = yearRegex.find(working)?.let { match ->
            val value = match.value.toInt()
            // A year at the very start keeps the whole text, so the title isn't left empty.
            val prefix = if (match.range.first > 0) working.substring(0, match.range.first) else working
            working = prefix.trim()
            value
        }
        val tokens = working.split(whitespace)
            .filter { it.isNotBlank() }
            .takeWhile { it.lowercase() !in stopTokens }
        // If no words are left, for example when the name starts with "1080p", the cleaned text
        // with collapsed spaces is used instead.
        val title = tokens.joinToString(" ").trim().ifBlank {
            whitespace.replace(cleaned, " ").ifBlank { raw }
        }
        return Parsed(title, year)
    }

    /**
     * The lookarounds stop a year from matching inside a longer run of digits; only 1900 to 2099
     * match.
     */
    private val yearRegex = Regex("(?<![0-9])(19[0-9]{2}|20[0-9]{2})(?![0-9])")
    private val separators = Regex("[._\\[\\]()【】（）]+")
    private val whitespace = Regex("\\s+")
    private val stopTokens = setOf(
        "480p", "576p", "720p", "1080p", "1080i", "2160p", "4k", "8k", "hdr", "hdr10", "dv", "dolby",
        "bluray", "blu-ray", "bdrip", "brrip", "webrip", "web-dl", "webdl", "hdtv", "dvdrip", "remux",
        "x264", "x265", "h264", "h265", "hevc", "avc", "av1", "aac", "ac3", "dts", "truehd", "flac",
        "atmos", "10bit", "8bit", "hq", "uhd", "proper", "repack", "extended", "remastered", "imax",
        "国语", "粤语", "国粤", "中字", "双字", "中英", "英语", "日语", "韩语", "字幕", "内嵌", "外挂",
        "修复版", "未删减", "高清", "蓝光", "合集", "完整版", "无水印"
    )
    private val episodeRegexes = listOf(
        Regex("(?i)S(\\d{1,2})[._ -]?E(\\d{1,3})"),
        Regex("(?i)(?<![A-Za-z])EP?[._ -]?(\\d{1,3})(?![0-9])"),
        Regex("第\\s*(\\d{1,3})\\s*[集话話]")
    )
}
