/*
 * Turns a JSON activation response into an immutable session: the URL and poll token are required
 * strings, the expiry is converted to epoch milliseconds, and the built session is then validated
 * before it is returned.
 */
package com.evtalor.tv.licensing

import org.json.JSONException
import org.json.JSONObject

data class ActivationSession(
    val activationUrl: String,
    val pollToken: String,
    val expiresAtEpochMs: Long
) {
    companion object {
        /**
         * Malformed JSON or a missing activationUrl or pollToken key throws JSONException, while a
         * non-HTTPS URL or a blank token throws IllegalArgumentException from require.
         */
        @Throws(JSONException::class)
        fun parse(json: String): ActivationSession {
            val obj = JSONObject(json)
            return ActivationSession(
                activationUrl = obj.getString("activationUrl"),
                pollToken = obj.getString("pollToken"),
                expiresAtEpochMs = parseIsoEpochMs(obj.optString("expiresAt", ""))
            ).also { session ->
                require(session.activationUrl.startsWith("https://")) { "Activation URL must use HTTPS" }
                require(session.pollToken.isNotBlank()) { "Missing activation poll token" }
            }
        }
    }
}
