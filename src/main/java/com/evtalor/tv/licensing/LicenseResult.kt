/*
 * Parses a server JSON response into a license result and rejects it when required fields are
 * missing or malformed. active, activationId and keySuffix must be present; the other fields fall
 * back to defaults.
 */
package com.evtalor.tv.licensing

import org.json.JSONException
import org.json.JSONObject

data class LicenseResult(
    val active: Boolean,
    val deviceToken: String,
    val activationId: String,
    val keySuffix: String,
    val maxDevices: Int,
    val licenseType: String,
    val expiresAtEpochMs: Long,
    val verifiedAtEpochMs: Long
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): LicenseResult {
            val jsonObj = JSONObject(json)
            // A positive numeric verifiedAtEpochMs wins; otherwise the verifiedAt string is passed
            // to parseIsoEpochMs.
            val verifiedAt = jsonObj.optLong("verifiedAtEpochMs", 0L)
                .takeIf { it > 0L }
                ?: parseIsoEpochMs(jsonObj.optString("verifiedAt", ""))
            val parsed = LicenseResult(
                active = jsonObj.getBoolean("active"),
                deviceToken = jsonObj.optString("deviceToken", ""),
                activationId = jsonObj.getString("activationId"),
                keySuffix = jsonObj.getString("keySuffix"),
                maxDevices = jsonObj.optInt("maxDevices", 2),
                licenseType = jsonObj.optString("licenseType", "perpetual"),
                expiresAtEpochMs = jsonObj.optLong("expiresAtEpochMs", 0L),
                verifiedAtEpochMs = verifiedAt
            )
            // A failed require throws IllegalArgumentException with the given message.
            require(parsed.activationId.isNotBlank()) { "Missing activation ID" }
            require(parsed.keySuffix.length == 4) { "Invalid license suffix" }
            require(parsed.maxDevices > 0) { "Invalid device allowance" }
            // A trial must carry a positive server time, because the repository stores it as the
            // anchor for later trial clock checks.
            require(parsed.licenseType != "trial" || parsed.verifiedAtEpochMs > 0L) { "Missing trusted server time" }
            return parsed
        }
    }
}
