/*
 * Keeps saved SMB sources as a JSON array in private shared preferences, with their passwords held
 * apart in a secret store keyed by connection id. The create method validates and normalizes user
 * input into a new connection with a random id but persists nothing. Calling save stores the
 * password first, then rewrites the list with that connection in place of any entry sharing its
 * id. The list method re-parses the stored JSON on each call, so find, save and delete each work
 * from the current stored state.
 */
package com.evtalor.tv.media

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SmbConnectionRepository(
    context: Context,
    private val secrets: WebDavSecretStore = AndroidKeystoreWebDavSecretStore(
        context,
        "evtalor_smb_secrets",
        "evtalor_smb_credentials_v1"
    )
) {
    private val preferences =
        context.applicationContext.getSharedPreferences("evtalor_smb_connections", Context.MODE_PRIVATE)

    /**
     * If the stored JSON is malformed or any entry lacks id, name, host or share, the whole list
     * comes back empty instead of throwing; missing optional fields fall back to empty strings,
     * port 445 and path "/".
     */
    fun list(): List<SmbConnection> = runCatching {
        JSONArray(preferences.getString("connections", "[]")).let { array ->
            List(array.length()) { index ->
                array.getJSONObject(index).run {
                    SmbConnection(
                        getString("id"), getString("name"), getString("host"),
                        getString("share"), optString("username"), optString("domain"), optInt("port", SmbLanScanner.SMB_PORT), optString("path", "/")
                    )
                }
            }
        }
    }.getOrDefault(emptyList())

    fun create(
        name: String,
        host: String,
        share: String,
        username: String,
        domain: String = "",
        port: Int = SmbLanScanner.SMB_PORT
    ): SmbConnection {
        val normalizedHost = host.trim().removePrefix("smb://").trimEnd('/')
        // The host field takes a bare hostname or address; ports, paths and credentials are rejected.
        if (normalizedHost.isBlank() || normalizedHost.any { it.isWhitespace() || it in "/\\@:?#" }) {
            throw IllegalArgumentException("Enter the NAS hostname or IPv4 address; put the port in its own field")
        }
        // Example: "/Movies/" becomes "Movies", but "Media/Movies" still holds an inner slash and
        // is rejected.
        val normalizedShare = share.trim().trim('/', '\\')
        if (normalizedShare.isBlank() || normalizedShare.any { it == '/' || it == '\\' } ||
            normalizedShare == "." || normalizedShare == "..") {
            throw IllegalArgumentException("Enter the SMB share name, for example Movies (not an NFS path)")
        }
        if (port !in 1..65535) throw IllegalArgumentException("SMB port must be between 1 and 65535")
        // A blank display name falls back to the share name, and path keeps its default "/".
        return SmbConnection(id = UUID.randomUUID().toString(), name = name.trim().ifBlank {
            normalizedShare
        }, host = normalizedHost, share = normalizedShare, username = username.trim(),
            domain = domain.trim(), port = port)
    }

    fun save(connection: SmbConnection, password: String) {
        // Passwords are stored with an "smb:" prefix in the shared secret store.
        secrets.put(connection.id, "smb:$password")
        // The entry with the same id is dropped and the new one appended, so an edited source
        // moves to the end of the list.
        write(list().filterNot { it.id == connection.id } + connection)
    }

    fun delete(id: String) { write(list().filterNot { it.id == id }); secrets.delete(id) }
    fun find(id: String) = list().firstOrNull { it.id == id }

    /**
     * With no stored secret, a source without a username, or an unknown id, gets an empty
     * password; a source that has a username throws instead.
     */
    fun password(id: String) = secrets.get(id)?.removePrefix("smb:") ?: if (find(id)?.username.isNullOrEmpty()) "" else {
        throw IllegalStateException("SMB password unavailable; edit and save this source again")
    }

    private fun write(values: List<SmbConnection>) {
        val array = JSONArray()
        values.forEach { connection ->
            array.put(JSONObject().put("id", connection.id).put("name", connection.name)
                .put("host", connection.host).put("share", connection.share)
                .put("username", connection.username).put("domain", connection.domain)
                .put("port", connection.port).put("path", connection.path))
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next list call already sees this array.
        preferences.edit().putString("connections", array.toString()).apply()
    }

}
