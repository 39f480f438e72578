package com.evtalor.tv.airplay

/**
 * One RTSP or HTTP request; header names are kept lower-case.
 */
class RtspRequest(
    val method: String,
    val uri: String,
    val protocol: String,
    val headers: Map<String, String>,
    val bodyBytes: ByteArray,
) {
    fun header(name: String): String? = headers[name.lowercase()]

    /** Value of [name] in the query string, for example "value" in /rate?value=0.0. */
    fun query(name: String): String? =
        uri.substringAfter('?', "").split('&').firstOrNull { it.substringBefore('=') == name }?.substringAfter('=')
}
