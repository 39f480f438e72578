/*
 * Holds one OkHttp client for WebDAV with fixed timeouts and redirects off, so 3xx answers reach
 * the caller.
 */
package com.evtalor.tv.media

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object WebDavHttp {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}
