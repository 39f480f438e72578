/*
 * Turns a JSON release description into a manifest, requiring versionCode, versionName, apkUrl and
 * sha256, and rejecting a non-positive versionCode or a digest that is not 64 hex digits once
 * lowercased.
 */
package com.evtalor.tv.operations

import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject

data class ReleaseManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
) {
    companion object {
        fun parse(json: String): ReleaseManifest {
            val item = JSONObject(json)
            // An absent sizeBytes becomes -1, which the downloader's size range rejects, and
            // absent notes become empty.
            val manifest = ReleaseManifest(
                versionCode = item.getLong("versionCode"),
                versionName = item.getString("versionName"),
                apkUrl = item.getString("apkUrl"),
                sha256 = item.getString("sha256").lowercase(Locale.ROOT),
                sizeBytes = item.optLong("sizeBytes", -1L),
                notes = item.optString("notes", ""),
            )
            require(manifest.versionCode > 0) { "Invalid release versionCode" }
            require(Pattern.compile("[0-9a-f]{64}").matcher(manifest.sha256).matches()) { "Invalid release SHA-256" }
            return manifest
        }
    }
}
