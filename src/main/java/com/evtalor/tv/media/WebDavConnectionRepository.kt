/*
 * Keeps saved WebDAV connections as a JSON array in private shared preferences, with each password
 * held apart in a secret store keyed by the connection id. create only builds a record with a
 * random id and a normalized base URL, and nothing is stored until save. Every read goes through
 * list, which parses the whole stored array again, so find, save and delete each start from a
 * fresh copy.
 */
package com.evtalor.tv.media

import android.content.Context
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class WebDavConnectionRepository(
    context: Context,
    private val secrets: WebDavSecretStore = AndroidKeystoreWebDavSecretStore(context),
) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun create(name: String, baseUrl: String, username: String): WebDavConnection {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val fallbackName = normalizedBaseUrl.toHttpUrlOrNull()?.host ?: "WebDAV"
        return WebDavConnection(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { fallbackName },
            baseUrl = normalizedBaseUrl,
            username = username.trim(),
        )
    }

    fun find(id: String): WebDavConnection? = list().find { it.id == id }

    fun list(): List<WebDavConnection> {
        val raw = preferences.getString(KEY_CONNECTIONS, "[]").orEmpty()
        // A missing id or name, or a stored base URL that now fails normalizeBaseUrl, throws
        // inside this block and makes the whole list come back empty, not just the bad entry.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        WebDavConnection(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            baseUrl = normalizeBaseUrl(item.getString("baseUrl")),
                            username = item.optString("username"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns an empty string when the store has no value for the id.
     */
    fun password(id: String): String = secrets.get(id).orEmpty()

    fun save(connection: WebDavConnection, password: String) {
        secrets.put(connection.id, password)
        // Removing any record with the same id before appending makes save an insert or replace; a
        // replaced record moves to the end of the list.
        val updated = list().filterNot { it.id == connection.id } + connection
        preferences.edit()
            .putString(KEY_CONNECTIONS, encode(updated).toString())
            .apply()
    }

    fun delete(id: String) {
        val updated = list().filterNot { it.id == id }
        preferences.edit()
            .putString(KEY_CONNECTIONS, encode(updated).toString())
            .apply()
        secrets.delete(id)
    }

    private fun encode(connections: List<WebDavConnection>): JSONArray =
        JSONArray().also { array ->
            connections.forEach { connection ->
                array.put(
                    JSONObject()
                        .put("id", connection.id)
                        .put("name", connection.name)
                        .put("baseUrl", connection.baseUrl)
                        .put("username", connection.username),
                )
            }
        }

    companion object {
        private const val KEY_CONNECTIONS = "connections"
        private const val PREFERENCES = "evtalor_webdav_connections"

        fun normalizeBaseUrl(value: String): String {
            val normalized = value.trim()
            val parsed = normalized.toHttpUrlOrNull()
                ?: throw IllegalArgumentException("WebDAV address is invalid")
            require(parsed.isHttps) {
                "WebDAV requires an HTTPS address"
            }
            require(parsed.username.isEmpty() && parsed.password.isEmpty()) {
                "Put the username and password in their separate fields"
            }
            require(parsed.query == null && parsed.fragment == null) {
                "WebDAV address cannot contain a query or fragment"
            }
            return if (parsed.encodedPath.endsWith("/")) {
                parsed.toString()
            } else {
                parsed.newBuilder()
                    .addPathSegments("")
                    .build()
                    .toString()
            }
        }
    }
}
