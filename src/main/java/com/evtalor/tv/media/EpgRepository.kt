package com.evtalor.tv.media

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object EpgRepository {
  // Cached locally as a file and memory-cached in-process.
  private const val EPG_URL = "https://www.huoletv.com/huolelive/epg.json"
  /**
   * 4 h = 14,400,000 ms.
   */
  private const val TTL_MS = 4 * 60 * 60 * 1000L

  data class Programme(val start: Long, val end: Long, val title: String)
  @Volatile private var cache: Map<String, List<Programme>>? = null

  /**
   * For example, "cctv-1 hd" becomes "CCTV1HD".
   */
  private fun norm(s: String) = s.replace("[\\s\\-]".toRegex(), "").uppercase()

  // Fetch (or use fresh cache file), parse into memory. now() and programmes() return nothing
  // until this has loaded.
  fun load(context: Context) {
    // Once parsed, the map is never refreshed in this process, even after the TTL.
    if (cache != null) return
    val file = File(context.cacheDir, "epg.json")
    val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() <= TTL_MS
    // A failed download is ignored. Parsing then uses whatever file exists, stale or not, and
    // cache stays null if nothing parses.
    if (!fresh) runCatching {
      val conn = (URL(com.evtalor.tv.BuildConfig.serverUrl("evtalor.epg.url", EPG_URL)).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 15000 }
      // Copied beside the cache first, so a dropped connection leaves the old file whole.
      val part = File(context.cacheDir, "epg.json.part")
      try { conn.inputStream.use { ins -> part.outputStream().use { ins.copyTo(it) } } } finally { conn.disconnect() }
      part.renameTo(file)
    }
    runCatching {
      val root = JSONObject(file.readText())
      val map = HashMap<String, List<Programme>>()
      for (key in root.keys()) {
        val arr = root.getJSONArray(key)
        val list = ArrayList<Programme>()
        for (i in 0 until arr.length()) {
          val p = arr.getJSONArray(i)
          list.add(Programme(p.getLong(0), p.getLong(1), p.getString(2)))
        }
        map[key] = list
      }
      cache = map
    }
  }

  // Current programme title for a channel, or null if unknown.
  fun now(channelName: String): String? {
    // Programme start and end are compared in epoch seconds.
    val t = System.currentTimeMillis() / 1000
    return programmes(channelName).firstOrNull { t >= it.start && t < it.end }?.title
  }

  // Full schedule for channel, or empty if unknown.
  fun programmes(channelName: String): List<Programme> {
    val map = cache ?: return emptyList()
    val key = norm(channelName)
    // An exact key wins. Otherwise the first key that is a prefix of the name, or has the name as
    // its prefix, is used. HashMap order decides among several matches.
    return map[key] ?: map.keys.firstOrNull { it.startsWith(key) || key.startsWith(it) }?.let { map[it] } ?: emptyList()
  }

}
