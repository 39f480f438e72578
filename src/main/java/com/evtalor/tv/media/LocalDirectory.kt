package com.evtalor.tv.media

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** A document tree the user picked through the system folder picker; uri is the tree URI. */
data class LocalDirectory(val uri: String, val name: String)

/** Keeps the picked trees as one JSON array in private preferences, keyed by tree URI. */
class LocalDirectoryRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("evtalor_local_directories", Context.MODE_PRIVATE)

    fun list(): List<LocalDirectory> = runCatching {
        val array = JSONArray(preferences.getString(KEY, "[]").orEmpty())
        (0 until array.length()).map { array.getJSONObject(it).let { o -> LocalDirectory(o.getString("uri"), o.getString("name")) } }
    }.getOrDefault(emptyList())

    fun save(directory: LocalDirectory) = write(list().filterNot { it.uri == directory.uri } + directory)

    fun delete(uri: String) = write(list().filterNot { it.uri == uri })

    private fun write(items: List<LocalDirectory>) {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("uri", it.uri).put("name", it.name)) }
        preferences.edit().putString(KEY, array.toString()).apply()
    }

    private companion object { const val KEY = "directories" }
}
