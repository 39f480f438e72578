package com.evtalor.tv.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evtalor.tv.BuildConfig
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Film metadata for the detail page from the metadata server (system property
 * evtalor.metadata.url): the title and year parsed from the file name are looked up, and the
 * result and its poster file are cached per stable id. A lookup the server answers with no film is
 * remembered as attempted; a failed request is not.
 */
class MediaScraper(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("evtalor_media_scraper", Context.MODE_PRIVATE)
    private val posters = File(context.applicationContext.cacheDir, "posters")

    fun cached(stableId: String): ScrapedMeta? = preferences.getString("meta:$stableId", null)?.let { JSONObject(it).toMeta() }

    fun cachedPoster(stableId: String): File? = posterFile(stableId).takeIf { it.isFile }

    fun attempted(stableId: String): Boolean = preferences.getBoolean(stableId, false)

    /** Calls back on the main thread with the metadata (null when none) and the poster file. */
    fun request(stableId: String, name: String, callback: (ScrapedMeta?, File?) -> Unit) {
        worker.execute {
            val meta = cached(stableId) ?: runCatching {
                val parsed = MediaTitleParser.parse(name)
                val found = get("api/v1/movies/search?title=" + URLEncoder.encode(parsed.title, "UTF-8") + (parsed.year?.let { "&year=$it" } ?: ""))
                    ?.let { JSONObject(String(it)).toMeta() }
                val edit = preferences.edit().putBoolean(stableId, true)
                if (found != null) edit.putString("meta:$stableId", JSONObject().put("title", found.title).put("year", found.year)
                    .put("overview", found.overview).put("posterPath", found.posterPath).put("rating", found.rating).toString())
                edit.apply()
                found
            }.getOrNull()
            val poster = cachedPoster(stableId) ?: meta?.posterPath?.let { path ->
                runCatching { get(path.trimStart('/'))?.let { bytes -> posterFile(stableId).also { posters.mkdirs(); it.writeBytes(bytes) } } }.getOrNull()
            }
            main.post { callback(meta, poster) }
        }
    }

    private fun posterFile(stableId: String) = File(posters, Integer.toHexString(stableId.hashCode()) + ".jpg")

    /** The body of a path under the server's base URL, or null when the server has nothing there (404). */
    private fun get(path: String): ByteArray? {
        val conn = URL(BuildConfig.serverUrl("evtalor.metadata.url", "https://metadata.example/evtalor") + "/" + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        return try { conn.inputStream.use { it.readBytes() } } catch (missing: FileNotFoundException) { null } finally { conn.disconnect() }
    }

    private fun JSONObject.text(key: String) = if (isNull(key)) null else optString(key).ifBlank { null }

    private fun JSONObject.toMeta() = ScrapedMeta(getString("title"), text("year"), text("overview").orEmpty(), text("posterPath"), optDouble("rating", 0.0))

    private companion object {
        val worker = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
    }
}
