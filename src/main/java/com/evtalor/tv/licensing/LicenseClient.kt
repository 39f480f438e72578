/*
 * Sends licensing requests to a licensing server as JSON POSTs and turns the responses into result
 * types. Each public suspend call switches to Dispatchers.IO and builds a body with the product
 * slug and, except for polling, the installation id from OperationsClient. Every call then goes
 * through post, which opens one HttpURLConnection, writes the body, reads the reply through
 * readResponse and throws LicenseApiException on a non-2xx status. verify and deactivate first
 * require a LicenseState that already holds an activation, while pollActivation returns null until
 * the server reports an activated entitlement.
 */
package com.evtalor.tv.licensing

import android.os.Build
import com.evtalor.tv.operations.OperationsClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import android.content.Context
import com.evtalor.tv.BuildConfig

object LicenseClient {
    private const val PRODUCT_SLUG = "evtalor-tv"
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 20_000
    /**
     * Upper bound on response length in characters; readResponse throws IllegalStateException when
     * a reply is longer, after the whole text has been read.
     */
    private const val MAX_RESPONSE_CHARS = 32_768

    /**
     * Exchanges a license key for an entitlement; server errors surface as LicenseApiException
     * from post, and only a 2xx body reaches LicenseResult.parse.
     */
    suspend fun activate(context: Context, licenseKey: String): LicenseResult = withContext(Dispatchers.IO) {
        val response = post(
            "/api/v1/licenses/activate",
            JSONObject()
                .put("licenseKey", licenseKey)
                .put("productSlug", PRODUCT_SLUG)
                .put("installationId", OperationsClient.installId(context))
                .put("deviceName", deviceName())
                .put("appVersion", "1.8.40-androidtv")
        )
        LicenseResult.parse(response)
    }

    suspend fun createActivationSession(context: Context): ActivationSession = withContext(Dispatchers.IO) {
        val response = post(
            "/api/v1/activation/sessions",
            JSONObject()
                .put("productSlug", PRODUCT_SLUG)
                .put("installationId", OperationsClient.installId(context))
                .put("deviceName", deviceName())
                .put("appVersion", "1.8.40-androidtv")
        )
        ActivationSession.parse(response)
    }

    /**
     * Returns the server's raw response text unparsed; it throws IllegalStateException before any
     * request when the state has no activation.
     */
    suspend fun deactivate(context: Context, state: LicenseState): String = withContext(Dispatchers.IO) {
        if (!state.hasActivation) error("尚未激活服务授权")
        post(
            "/api/v1/licenses/deactivate",
            JSONObject()
                .put("productSlug", PRODUCT_SLUG)
                .put("deviceToken", state.deviceToken)
                .put("installationId", OperationsClient.installId(context))
        )
    }

    /**
     * Sends only the poll token; it returns null unless status is exactly "activated" and an
     * entitlement object is present, so a caller can poll again.
     */
    suspend fun pollActivation(pollToken: String): LicenseResult? = withContext(Dispatchers.IO) {
        val response = JSONObject(
            post(
                "/api/v1/activation/poll",
                JSONObject().put("pollToken", pollToken)
            )
        )
        val entitlement = response.optJSONObject("entitlement")
        if (response.optString("status") != "activated" || entitlement == null) return@withContext null
        // The entitlement is serialized back to a string so LicenseResult.parse gets the same
        // input form as in the other calls.
        LicenseResult.parse(entitlement.toString())
    }

    suspend fun startTrial(context: Context): LicenseResult = withContext(Dispatchers.IO) {
        val response = post(
            "/api/v1/licenses/trial",
            JSONObject()
                .put("productSlug", PRODUCT_SLUG)
                .put("installationId", OperationsClient.installId(context))
                .put("deviceName", deviceName())
                .put("appVersion", "1.8.40-androidtv")
        )
        LicenseResult.parse(response)
    }

    suspend fun verify(context: Context, state: LicenseState): LicenseResult = withContext(Dispatchers.IO) {
        if (!state.hasActivation) error("尚未激活服务授权")
        val response = post(
            "/api/v1/licenses/verify",
            JSONObject()
                .put("productSlug", PRODUCT_SLUG)
                .put("deviceToken", state.deviceToken)
                .put("installationId", OperationsClient.installId(context))
                .put("appVersion", "1.8.40-androidtv")
        )
        LicenseResult.parse(response)
    }

    private fun post(path: String, body: JSONObject): String {
        val base = BuildConfig.serverUrl("evtalor.license.url", "https://www.license-server.example/evtalor")
        // A base that is not HTTPS is rejected with IllegalArgumentException before any connection
        // is opened.
        require(base.startsWith("https://")) { "Authorization server must use HTTPS" }
        val connection = URL(base + path).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                useCaches = false
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "EvtaLor-TV/1.8.40-androidtv")
            }
            val payload = body.toString().toByteArray(Charsets.UTF_8)
            // Fixed-length mode sets Content-Length to the exact UTF-8 byte count, so the body is
            // streamed rather than buffered or chunked.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }

            val text = connection.readResponse()
            // For a non-2xx reply the body is parsed as JSON when possible; a non-JSON body gives
            // an empty error code, and a blank or missing message falls back to text containing
            // the HTTP status.
            if (connection.responseCode !in 200..299) {
                val json = runCatching { JSONObject(text) }.getOrNull()
                throw LicenseApiException(
                    json?.optString("error").orEmpty(),
                    json?.optString("message")?.takeIf(String::isNotBlank)
                        ?: "授权服务器返回 HTTP ${connection.responseCode}"
                )
            }
            text
        } finally {
            // Runs after success and after any thrown exception, so the connection is released on
            // every path.
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.readResponse(): String {
        // A non-2xx code reads errorStream, which can be null; that case yields an empty string.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use {
            it.readText().also { text ->
                check(text.length <= MAX_RESPONSE_CHARS) { "Authorization response is too large" }
            }
        }.orEmpty()
    }

    /**
     * Joins manufacturer and model with blanks dropped and equal values kept once, so a model
     * equal to the manufacturer appears once. An empty result becomes "Android TV", and the name
     * is capped at 160 characters.
     */
    internal fun deviceName(): String {
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android TV" }
            .take(160)
    }
}
