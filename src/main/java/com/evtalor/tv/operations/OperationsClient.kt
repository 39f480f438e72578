/*
 * Talks to the operations server over HTTPS to fetch release manifests, open feedback sessions and
 * upload diagnostic logs, tagging each request with a stable per-install id. Each public network
 * call moves to Dispatchers.IO, opens a connection through open, adds its own headers and body,
 * then reads the reply with readResponse before checking the status, so error text ends up in the
 * exception message. The two release fetches first require a license whose feature access allows
 * managed updates, and send its device token as a bearer credential. The install id is computed
 * once and then cached in the "operations" shared preferences, so later calls reuse it.
 */
package com.evtalor.tv.operations

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.evtalor.tv.BuildConfig
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.util.LogFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream

object OperationsClient {
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 30_000
    /**
     * Caps the reply at 131,072 characters; readResponse throws once a body is longer than that.
     */
    private const val MAX_RESPONSE_CHARS = 128 * 1024
    // 历史问题设备返回的固定 ANDROID_ID，不能用作设备标识。
    private const val LEGACY_BROKEN_ANDROID_ID = "9774d56d682e549c"

    /**
     * Returns the cached id when one exists. Otherwise it builds a name-based UUID from the
     * package name and ANDROID_ID, so the same package on the same device yields the same id again
     * after the preference is cleared. A missing, blank or known-bad ANDROID_ID falls back to a
     * random UUID that lasts only as long as the stored preference.
     */
    @SuppressLint("HardwareIds")
    fun installId(context: Context): String {
        val preferences = context.getSharedPreferences("operations", Context.MODE_PRIVATE)
        preferences.getString("install_id", null)?.let { return it }

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val value = if (androidId.isNullOrBlank() || androidId == LEGACY_BROKEN_ANDROID_ID) {
            UUID.randomUUID().toString()
        } else {
            UUID.nameUUIDFromBytes(
                "${context.packageName}:$androidId".toByteArray(Charsets.UTF_8)
            ).toString()
        }
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // value, so an immediate second call returns it.
        preferences.edit().putString("install_id", value).apply()
        return value
    }

    /**
     * The trailing slash makes relative paths resolve under the base path: base path /evtalor/
     * plus "builds/app.apk" gives /evtalor/builds/app.apk. A path starting with "/" replaces the
     * whole path. Absolute URLs pass only if they keep HTTPS and the base host.
     */
    fun resolveApkUrl(pathOrUrl: String): URL {
        val base = URL(BuildConfig.serverUrl("evtalor.operations.url", "https://updates.example/evtalor") + "/")
        val apkUrl = URL(base, pathOrUrl)
        require(apkUrl.protocol == "https") { "Update URL must use HTTPS" }
        require(apkUrl.host == base.host) { "Update URL host does not match update server" }
        return apkUrl
    }

    suspend fun fetchLatestRelease(context: Context): ReleaseManifest = withContext(Dispatchers.IO) {
        val access = LicenseRepository(context).evaluate()
        val license = access.state
        // Throws IllegalStateException before any network work when the evaluated license does not
        // grant managed updates.
        check(access.featureAccess.managedUpdates) { "在线更新服务需要有效授权" }
        val connection = open("/api/v1/releases/latest", "GET").apply {
            setRequestProperty("Authorization", "Bearer ${license.deviceToken}")
            setRequestProperty("X-EvtaLor-Install", installId(context))
            setRequestProperty("X-EvtaLor-Version", BuildConfig.VERSION_NAME)
        }
        try {
            // The body is read before the status check, so the text of a non-200 reply is included
            // in the exception.
            val body = readResponse(connection)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Update server returned HTTP ${connection.responseCode}: $body")
            }
            ReleaseManifest.parse(body)
        } finally {
            // disconnect runs on success and on every failure, including manifest parse errors.
            connection.disconnect()
        }
    }

    /**
     * Same flow as fetchLatestRelease, but against the sender release endpoint.
     */
    suspend fun fetchLatestSenderRelease(context: Context): ReleaseManifest = withContext(Dispatchers.IO) {
        val access = LicenseRepository(context).evaluate()
        val license = access.state
        check(access.featureAccess.managedUpdates) { "在线更新服务需要有效授权" }
        val connection = open("/api/v1/releases/sender/latest", "GET").apply {
            setRequestProperty("Authorization", "Bearer ${license.deviceToken}")
            setRequestProperty("X-EvtaLor-Install", installId(context))
            setRequestProperty("X-EvtaLor-Version", BuildConfig.VERSION_NAME)
        }
        try {
            val body = readResponse(connection)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Update server returned HTTP ${connection.responseCode}: $body")
            }
            ReleaseManifest.parse(body)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun createFeedbackSession(context: Context, logTicket: String? = null): FeedbackSession =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("productSlug", "evtalor-tv")
                .put("installationId", installId(context))
                .put(
                    "deviceName",
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                )
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("platformVersion", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                .put("source", "device")
                .apply {
                    // The ticket is sent only when it is non-blank, so a null or empty ticket
                    // leaves the key out of the JSON.
                    if (!logTicket.isNullOrBlank()) put("logTicket", logTicket)
                }
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            val connection = open("/api/v1/feedback/sessions", "POST").apply {
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                // Fixed-length mode uses the UTF-8 byte count rather than the string length, so
                // the declared length matches what is written.
                setFixedLengthStreamingMode(body.size)
            }
            try {
                // The body must be fully written before readResponse reads responseCode, which
                // completes the request.
                connection.outputStream.use { it.write(body) }
                val response = readResponse(connection)
                // Only 201 Created counts as success; a 200 reply is treated as a failure.
                if (connection.responseCode != HttpURLConnection.HTTP_CREATED) {
                    throw IllegalStateException("Feedback server returned HTTP ${connection.responseCode}: $response")
                }
                FeedbackSession.parse(response)
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Returns the "ticket" field of a 201 reply; if that field is missing, getString throws
     * JSONException. No license check is made here.
     */
    suspend fun uploadLogs(context: Context): String = withContext(Dispatchers.IO) {
        val bundle = buildDiagnosticBundle(context)
        val connection = open("/api/v1/logs", "POST").apply {
            setRequestProperty("Content-Type", "application/gzip")
            setRequestProperty("Content-Encoding", "gzip")
            setRequestProperty("X-EvtaLor-Version", BuildConfig.VERSION_NAME)
            setRequestProperty("X-EvtaLor-Install", installId(context))
            doOutput = true
            setFixedLengthStreamingMode(bundle.size)
        }
        try {
            connection.outputStream.use { it.write(bundle) }
            val body = readResponse(connection)
            if (connection.responseCode != HttpURLConnection.HTTP_CREATED) {
                throw IllegalStateException("Log server returned HTTP ${connection.responseCode}: $body")
            }
            JSONObject(body).getString("ticket")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes header lines, then each LogFileStore snapshot entry under a "===== name ====="
     * separator, through a UTF-8 writer into an in-memory gzip stream.
     */
    private fun buildDiagnosticBundle(context: Context): ByteArray {
        val output = ByteArrayOutputStream()
        GZIPOutputStream(output).bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.appendLine("Example Screens diagnostic bundle")
            // The value is epoch milliseconds, not a formatted time.
            writer.appendLine("createdUtc=${System.currentTimeMillis()}")
            writer.appendLine("version=${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            writer.appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            writer.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            writer.appendLine("install=${installId(context)}")
            LogFileStore.snapshot().forEach { (name, bytes) ->
                writer.appendLine()
                writer.appendLine("===== $name =====")
                // Log bytes are decoded as UTF-8 and appended as they are, with no newline added
                // after them.
                writer.append(bytes.toString(Charsets.UTF_8))
            }
        }
        // This runs only after use has closed the writer, so the gzip trailer has been flushed and
        // the size passed to setFixedLengthStreamingMode is final.
        return output.toByteArray()
    }

    private fun open(path: String, method: String): HttpURLConnection {
        val base = BuildConfig.serverUrl("evtalor.operations.url", "https://updates.example/evtalor")
        // The endpoint path starts with "/" and is appended by plain string concatenation, so a
        // configured base ending in "/" would produce "//".
        require(base.startsWith("https://")) { "Operations server must use HTTPS" }
        val url = URL(base + path)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "EvtaLor-TV/${BuildConfig.VERSION_NAME}")
        }
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Reading responseCode sends the request if it has not been sent yet. Error replies come
        // from errorStream, which may be null, and a null stream gives an empty body.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
        // The limit counts characters, not bytes, and is checked after the whole body has been
        // read.
        if (body.length > MAX_RESPONSE_CHARS) {
            throw IllegalStateException("Server response is too large")
        }
        return body
    }
}
