/*
 * Persists private entries as a JSON array string and a password record in one private preferences
 * file. The password record is a Base64 salt and a Base64 digest joined by a colon. The keys field
 * caches entry keys in memory so isPrivate never parses JSON, and write refreshes it after each
 * change. add and remove read the whole list, rebuild it, and write it back.
 */
package com.evtalor.tv.media

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the list of private entries and a salted PBKDF2 password hash in app preferences. */
class PrivateMediaRepository(context: Context) {
    private companion object {
        const val PREFERENCES = "evtalor_private_media"
        const val KEY_PASSWORD = "password"
        const val KEY_ENTRIES = "entries"
        /**
         * The round count is not saved with the salt, so changing it makes every stored password
         * fail verify.
         */
        const val ITERATIONS = 20_000
    }

    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Volatile so a write on one thread is seen by isPrivate on others. The initializer calls
     * list(), so it must stay declared after preferences.
     */
    @Volatile
    private var keys: Set<String> = list().map { it.key }.toSet()

    fun hasPassword(): Boolean = preferences.contains(KEY_PASSWORD)

    fun setPassword(password: String) {
        // A fresh 16-byte salt on each call means the same password gives a different stored
        // record each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val digest = derive(password, salt)
        preferences.edit()
            .putString(KEY_PASSWORD, "${encode(salt)}:${encode(digest)}")
            .apply()
    }

    fun verify(password: String): Boolean {
        val stored = preferences.getString(KEY_PASSWORD, null) ?: return false
        // Base64 output has no colon, so with limit 2 the first colon cleanly separates salt from
        // digest.
        val parts = stored.split(':', limit = 2)
        if (parts.size != 2) return false
        val salt = Base64.decode(parts[0], Base64.NO_WRAP)
        val expected = Base64.decode(parts[1], Base64.NO_WRAP)
        val actual = derive(password, salt)
        // Constant-time comparison
        var diff = expected.size xor actual.size
        // A length mismatch has already made diff nonzero, and the loop visits every shared byte
        // without stopping early.
        for (i in 0 until minOf(expected.size, actual.size)) {
            diff = diff or (expected[i].toInt() xor actual[i].toInt())
        }
        return diff == 0
    }

    fun isPrivate(key: String): Boolean = key in keys

    fun list(): List<PrivateEntry> {
        // A missing record parses as an empty array. Malformed JSON, or any element lacking key or
        // type, makes the whole result empty rather than throwing.
        val json = preferences.getString(KEY_ENTRIES, "[]") ?: ""
        return runCatching {
            val array = JSONArray(json)
            List(array.length()) { i ->
                val o = array.getJSONObject(i)
                PrivateEntry(
                    key = o.getString("key"),
                    type = o.getString("type"),
                    sourceId = o.optString("sourceId"),
                    sourceName = o.optString("sourceName"),
                    path = o.optString("path"),
                    name = o.optString("name"),
                    isDirectory = o.optBoolean("isDirectory"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun add(entry: PrivateEntry) {
        // Any entry with the same key is dropped first, so the new one replaces it and moves to
        // the end.
        write(list().filter { it.key != entry.key } + entry)
    }

    fun remove(key: String) {
        write(list().filter { it.key != key })
    }

    private fun write(entries: List<PrivateEntry>) {
        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("key", entry.key)
                    .put("type", entry.type)
                    .put("sourceId", entry.sourceId)
                    .put("sourceName", entry.sourceName)
                    .put("path", entry.path)
                    .put("name", entry.name)
                    .put("isDirectory", entry.isDirectory),
            )
        }
        // apply saves to disk in the background, while keys below changes at once for callers on
        // this process.
        preferences.edit().putString(KEY_ENTRIES, array.toString()).apply()
        keys = entries.map { it.key }.toSet()
    }

    private fun derive(password: String, salt: ByteArray): ByteArray {
        // Derives a 256-bit value, stored as 32 bytes.
        val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
