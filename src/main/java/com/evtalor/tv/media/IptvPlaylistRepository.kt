/*
 * Keeps the saved playlists as one JSON array string in a private SharedPreferences file, and each
 * playlist's last fetched channels under a key built from its id. Every change rewrites the whole
 * array from a fresh list(). fetch downloads and parses a playlist and does not touch storage.
 */
package com.evtalor.tv.media

import android.content.Context
import java.io.IOException
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Saved M3U playlists as one JSON array in private preferences. */
class IptvPlaylistRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("evtalor_iptv_playlists", Context.MODE_PRIVATE)

    /**
     * Missing or malformed JSON, or any entry lacking id, name or url, yields an empty list
     * instead of an error.
     */
    fun list(): List<IptvPlaylist> = runCatching {
        val array = JSONArray(preferences.getString(KEY, "[]").orEmpty())
        (0 until array.length()).map { array.getJSONObject(it).let { o -> IptvPlaylist(o.getString("id"), o.getString("name"), o.getString("url")) } }
    }.getOrDefault(emptyList())

    /**
     * An existing entry with the same id is removed and the new one appended, so saving moves the
     * playlist to the end.
     */
    fun save(playlist: IptvPlaylist) = write(list().filterNot { it.id == playlist.id } + playlist)

    fun delete(id: String) {
        write(list().filterNot { it.id == id })
        // Also drops the cached channels, so a deleted playlist leaves no channel data behind.
        preferences.edit().remove(CHANNELS + id).apply()
    }

    /** The channels last fetched for a playlist, kept for when the playlist URL is unreachable. */
    fun storeChannels(id: String, channels: List<IptvChannel>) =
        preferences.edit().putString(CHANNELS + id, IptvChannel.encode(channels)).apply()

    fun channels(id: String): List<IptvChannel> = IptvChannel.decode(preferences.getString(CHANNELS + id, "[]").orEmpty())

    private fun write(items: List<IptvPlaylist>) {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url)) }
        preferences.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        private const val KEY = "playlists"
        private const val CHANNELS = "channels_"

        /** Downloads and parses an M3U (or plain text) playlist; blocking. */
        fun fetch(url: String): List<IptvChannel> {
            val request = Request.Builder().url(url).build()
            return WebDavHttp.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                M3uParser.parse(response.body?.string().orEmpty())
            }
        }
    }
}
