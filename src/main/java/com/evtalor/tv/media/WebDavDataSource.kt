/*
 * Streams a file from a saved WebDAV connection into Media3 playback. The data URI's host names
 * the connection id and its path names the file. open checks the license, looks up the connection
 * and password, sends one HTTP request with an optional Range header, and keeps the response and
 * its stream. read then drains that stream while counting down bytesRemaining, and close releases
 * both and resets the fields, so the instance can be opened again.
 */
package com.evtalor.tv.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.evtalor.tv.licensing.LicenseRepository
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import okhttp3.Request
import okhttp3.Response

@UnstableApi
class WebDavDataSource(context: Context) : BaseDataSource(true) {
    private val license = LicenseRepository(context)
    private val connections = WebDavConnectionRepository(context)
    private val webDav = WebDavMediaClient()

    private var response: Response? = null
    private var stream: InputStream? = null
    private var openedUri: Uri? = null
    private var bytesRemaining = C.LENGTH_UNSET.toLong()
    /**
     * Set only after transferStarted, so close calls transferEnded once and never for an open that
     * failed.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        if (!license.evaluate().featureAccess.webDavMedia) {
            throw IOException("WebDAV media requires an activated perpetual license")
        }

        val uri = dataSpec.uri
        val id = uri.host ?: throw IOException("WebDAV connection is missing")
        val connection = connections.find(id)
            ?: throw IOException("Saved WebDAV connection was not found")
        // An empty path asks for the connection's root, /.
        val path = uri.path.orEmpty().ifBlank { "/" }

        try {
            val request = Request.Builder()
                .url(webDav.urlFor(connection, path, false))
                .header("Accept-Encoding", "identity")
                .apply {
                    webDav.authorization(connection, connections.password(id))
                        ?.let { header("Authorization", it) }
                    val position = dataSpec.position
                    val requestedLength = dataSpec.length
                    // Examples: position 100 with length 50 sends bytes=100-149; position 100 with
                    // unset length sends bytes=100-; position 0 with unset length sends no Range
                    // and asks for the whole file.
                    if (position > 0L || requestedLength != C.LENGTH_UNSET.toLong()) {
                        val end = if (requestedLength == C.LENGTH_UNSET.toLong()) {
                            ""
                        } else {
                            (position + requestedLength - 1L).toString()
                        }
                        header("Range", "bytes=$position-$end")
                    }
                }
                .build()
            val result = WebDavHttp.client.newCall(request).execute()
            // A 200 answer to a request starting past byte 0 means the server ignored Range and
            // would send from the start, so it is refused.
            if ((result.code != 200 && result.code != 206) ||
                (dataSpec.position > 0L && result.code != 206)
            ) {
                result.close()
                // 3xx codes can arrive here because the shared client does not follow redirects.
                val message = when (result.code) {
                    401, 403 -> "WebDAV username or password was rejected"
                    416 -> "WebDAV read position is beyond the file"
                    in 300..399 -> "WebDAV redirected to another address"
                    else -> "WebDAV media returned HTTP ${result.code}"
                }
                throw IOException(message)
            }

            val body = result.body ?: run {
                result.close()
                throw IOException("WebDAV media returned an empty response")
            }

            response = result
            stream = body.source().inputStream()
            // A length from the DataSpec wins over Content-Length; with neither, reading runs
            // until the stream ends.
            bytesRemaining = when {
                dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
                body.contentLength() >= 0L -> body.contentLength()
                else -> C.LENGTH_UNSET.toLong()
            }
            openedUri = uri
            opened = true
            transferStarted(dataSpec)
            return bytesRemaining
        } catch (error: IOException) {
            close()
            throw error
        } catch (error: Exception) {
            close()
            throw IOException("Unable to open WebDAV media", error)
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) {
            return 0
        }
        if (bytesRemaining == 0L) {
            return C.RESULT_END_OF_INPUT
        }
        val requested = if (bytesRemaining == C.LENGTH_UNSET.toLong()) {
            length
        } else {
            // For example, 10 bytes left and a 4096-byte buffer asks the stream for only 10.
            minOf(length.toLong(), bytesRemaining).toInt()
        }
        val read = stream?.read(buffer, offset, requested) ?: C.RESULT_END_OF_INPUT
        if (read < 0) {
            // An early end is an error only when the remaining length is known.
            return if (bytesRemaining > 0L && bytesRemaining != C.LENGTH_UNSET.toLong()) {
                throw EOFException("WebDAV media ended before the expected length")
            } else {
                C.RESULT_END_OF_INPUT
            }
        }
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
            bytesRemaining -= read
        }
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = openedUri

    override fun getResponseHeaders(): Map<String, List<String>> =
        response?.headers?.let { headers ->
            sortedMapOf<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER).apply {
                for (index in 0 until headers.size) {
                    getOrPut(headers.name(index).lowercase(Locale.US)) { mutableListOf() }
                        .add(headers.value(index))
                }
            }
        } ?: emptyMap()

    override fun close() {
        // Errors while closing are ignored so the fields are always reset, even after a failed
        // open.
        runCatching { stream?.close() }
        runCatching { response?.close() }
        stream = null
        response = null
        openedUri = null
        bytesRemaining = C.LENGTH_UNSET.toLong()
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
