package com.evtalor.tv.media

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved M3U playlists as one JSON array in private preferences. */
class IptvPlaylistRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("evtalor_iptv_playlists", Context.MODE_PRIVATE)

    fun list(): List<IptvPlaylist> = runCatching {
        val array = JSONArray(preferences.getString(KEY, "[]").orEmpty())
        (0 until array.length()).map { array.getJSONObject(it).let { o -> IptvPlaylist(o.getString("id"), o.getString("name"), o.getString("url")) } }
    }.getOrDefault(emptyList())

    fun save(playlist: IptvPlaylist) = write(list().filterNot { it.id == playlist.id } + playlist)

    fun delete(id: String) = write(list().filterNot { it.id == id })

    private fun write(items: List<IptvPlaylist>) {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("url", it.url)) }
        preferences.edit().putString(KEY, array.toString()).apply()
    }

    private companion object { const val KEY = "playlists" }
}
