/*
 * Keeps NAS connections as one JSON array string in private shared preferences. create checks and
 * normalizes input into a new connection with a random id, but doesn't store it. save and delete
 * each read the full list again, change it and write the whole array back.
 */
package com.evtalor.tv.media

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class NasConnectionRepository(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun list(): List<NasConnection> {
        val raw = preferences.getString(KEY_CONNECTIONS, "[]").orEmpty()
        // One malformed entry or missing required field makes the whole list empty instead of
        // skipping that entry. A missing uid or gid reads as 0.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        NasConnection(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            host = item.getString("host"),
                            exportPath = normalizeExport(item.getString("exportPath")),
                            uid = item.optInt("uid", 0),
                            gid = item.optInt("gid", 0)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun find(id: String): NasConnection? = list().firstOrNull { it.id == id }

    fun create(name: String, host: String, exportPath: String, uid: Int = 0, gid: Int = 0): NasConnection {
        val normalizedHost = host.trim().removePrefix("nfs://").trimEnd('/')
        require(normalizedHost.isNotBlank()) { "NAS host is required" }
        require(exportPath.trim().isNotBlank()) { "NFS export path is required" }
        return NasConnection(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { normalizedHost },
            host = normalizedHost,
            exportPath = normalizeExport(exportPath),
            uid = uid.coerceAtLeast(0),
            gid = gid.coerceAtLeast(0)
        )
    }

    fun save(connection: NasConnection) {
        // Removing the same id and then appending makes save an insert-or-replace. An edited
        // connection moves to the end of the list.
        val updated = list().filterNot { it.id == connection.id } + connection
        val array = JSONArray()
        updated.forEach { item ->
            array.put(
                JSONObject().put("id", item.id).put("name", item.name)
                    .put("host", item.host).put("exportPath", item.exportPath)
                    .put("uid", item.uid).put("gid", item.gid)
            )
        }
        preferences.edit().putString(KEY_CONNECTIONS, array.toString()).apply()
    }

    fun delete(id: String) {
        val updated = list().filterNot { it.id == id }
        val array = JSONArray()
        updated.forEach { item ->
            array.put(
                JSONObject().put("id", item.id).put("name", item.name)
                    .put("host", item.host).put("exportPath", item.exportPath)
                    .put("uid", item.uid).put("gid", item.gid)
            )
        }
        preferences.edit().putString(KEY_CONNECTIONS, array.toString()).apply()
    }

    companion object {
        private const val PREFERENCES = "evtalor_nas_connections"
        private const val KEY_CONNECTIONS = "connections"

        /**
         * " volume1/media/ " becomes "/volume1/media", and a blank path becomes "/".
         */
        fun normalizeExport(path: String): String = "/" + path.trim().trim('/')
    }
}
