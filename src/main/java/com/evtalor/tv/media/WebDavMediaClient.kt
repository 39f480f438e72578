package com.evtalor.tv.media

import android.net.Uri
import java.io.IOException
import java.io.StringReader
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * WebDAV over [WebDavHttp.client]: PROPFIND with depth 1 lists a directory; entries get
 * webdav://<connection id>/<path> URIs, which WebDavDataSource reads.
 */
class WebDavMediaClient {

    fun authorization(connection: WebDavConnection, password: String): String? =
        if (connection.username.isEmpty()) null else Credentials.basic(connection.username, password, Charsets.UTF_8)

    /** The base URL with each segment of [path] appended; directories end with a slash. */
    fun urlFor(connection: WebDavConnection, path: String, directory: Boolean): HttpUrl {
        val builder = connection.baseUrl.toHttpUrl().newBuilder()
        val segments = path.split('/').filter(String::isNotEmpty)
        segments.forEach { builder.addPathSegment(it) }
        if (directory && segments.isNotEmpty()) builder.addPathSegment("")
        return builder.build()
    }

    fun test(connection: WebDavConnection, password: String) {
        list(connection, password, "/")
    }

    fun list(connection: WebDavConnection, password: String, path: String): List<MediaEntry> {
        val url = urlFor(connection, path, true)
        val request = Request.Builder().url(url)
            .method("PROPFIND", PROPFIND_BODY.toRequestBody("application/xml; charset=utf-8".toMediaType()))
            .header("Depth", "1")
            .apply { authorization(connection, password)?.let { header("Authorization", it) } }
            .build()
        val body = WebDavHttp.client.newCall(request).execute().use { response ->
            if (response.code != 207) throw IOException("WebDAV HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
        val basePath = connection.baseUrl.toHttpUrl().encodedPath.trimEnd('/')
        return parse(body).mapNotNull { (href, isDirectory, size) ->
            val hrefPath = Uri.decode(Uri.parse(href).path.orEmpty()).trimEnd('/')
            val relative = Uri.decode(basePath).let { if (hrefPath.startsWith(it)) hrefPath.substring(it.length) else hrefPath }
            val name = relative.substringAfterLast('/')
            // The listed directory itself comes back first; it is not one of its entries.
            if (name.isEmpty() || relative.trim('/') == path.trim('/')) return@mapNotNull null
            val entryPath = "/" + relative.trim('/')
            MediaEntry(
                stableId = "${connection.id}:$entryPath",
                name = name,
                kind = MediaFileTypes.classify(name, isDirectory),
                uri = Uri.Builder().scheme("webdav").authority(connection.id)
                    .apply { entryPath.split('/').filter(String::isNotEmpty).forEach { appendPath(it) } }.build(),
                path = entryPath,
                sizeBytes = size,
            )
        }.filterNot { MediaFileTypes.isSystemEntry(it.name) }
    }

    /** href, collection or not, and content length of every response in a multistatus body. */
    private fun parse(xml: String): List<Triple<String, Boolean, Long>> {
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        parser.setInput(StringReader(xml))
        val result = mutableListOf<Triple<String, Boolean, Long>>()
        var href = ""
        var collection = false
        var size = 0L
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when {
                parser.eventType == XmlPullParser.START_TAG && parser.name == "response" -> { href = ""; collection = false; size = 0L }
                parser.eventType == XmlPullParser.START_TAG && parser.name == "href" -> href = parser.nextText().trim()
                parser.eventType == XmlPullParser.START_TAG && parser.name == "collection" -> collection = true
                parser.eventType == XmlPullParser.START_TAG && parser.name == "getcontentlength" -> size = parser.nextText().trim().toLongOrNull() ?: 0L
                parser.eventType == XmlPullParser.END_TAG && parser.name == "response" -> result += Triple(href, collection, size)
            }
        }
        return result
    }

    private companion object {
        const val PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>" +
            "<d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>"
    }
}
