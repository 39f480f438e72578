package com.evtalor.tv.media

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single IPTV channel: its name, stream URL, group and logo.
 *
 * [fromJson] / [toJson] keep the JSON round-trip in one place; missing keys read as "".
 */
data class IptvChannel(val name: String, val url: String, val group: String = "", val logo: String = "") {

    fun toJson(): JSONObject =
        JSONObject().put("name", name).put("url", url).put("group", group).put("logo", logo)

    companion object {
        // optString yields "" for missing keys, so absent fields never become null.
        fun fromJson(value: JSONObject): IptvChannel = IptvChannel(
            name = value.optString("name"),
            url = value.optString("url"),
            group = value.optString("group"),
            logo = value.optString("logo"),
        )

        fun encode(channels: List<IptvChannel>): String =
            JSONArray().apply { channels.forEach { put(it.toJson()) } }.toString()

        // Malformed JSON or any non-object element discards the whole list, not just that entry.
        fun decode(raw: String): List<IptvChannel> = runCatching {
            val array = JSONArray(raw)
            List(array.length()) { i -> fromJson(array.getJSONObject(i)) }
        }.getOrDefault(emptyList())
    }
}
