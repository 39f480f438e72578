/*
 * Downloads the sender APK that a release manifest points to and checks it before returning the
 * bytes. downloadApk reuses the last accepted download when its digest matches. Otherwise it
 * requires a licence with managed updates, fetches the file with the device token, and streams it
 * while counting and hashing. The shared volatile cache is written only after the length, the
 * digest and verifySenderPackage all pass.
 */
package com.evtalor.tv.operations

import android.content.Context
import com.evtalor.tv.BuildConfig
import com.evtalor.tv.licensing.LicenseRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SenderUpdateService {
    const val SENDER_PACKAGE = "com.evtalor.sender"

    // Last verified download, keyed by its SHA-256.
    @Volatile
    private var cache: Pair<String, ByteArray>? = null

    suspend fun fetchManifest(context: Context): ReleaseManifest? = OperationsClient.fetchLatestSenderRelease(context)

    suspend fun downloadApk(context: Context, manifest: ReleaseManifest): ByteArray = withContext(Dispatchers.IO) {
        // The cache is matched by digest, so a manifest with a different sha256 causes a new
        // download.
        cache?.takeIf { it.first == manifest.sha256 }?.let { return@withContext it.second }
        // This also rejects the -1 that parse gives a missing sizeBytes, and the upper bound lets
        // toInt size the buffer below.
        require(manifest.sizeBytes in 1..8_388_608) { "Sender APK size is outside the relayable range" }
        val url = OperationsClient.resolveApkUrl(manifest.apkUrl)
        val status = LicenseRepository(context).evaluate()
        check(status.featureAccess.managedUpdates) { "在线更新服务需要有效授权" }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            // Because redirects are not followed, a 3xx reply fails the HTTP_OK check.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "EvtaLor-TV/${BuildConfig.VERSION_NAME}")
            setRequestProperty("Authorization", "Bearer ${status.state.deviceToken}")
            setRequestProperty("X-EvtaLor-Install", OperationsClient.installId(context))
            setRequestProperty("X-EvtaLor-Version", BuildConfig.VERSION_NAME)
        }
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Sender APK download returned HTTP ${connection.responseCode}"
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val output = ByteArrayOutputStream(manifest.sizeBytes.toInt())
            var total = 0L
            connection.inputStream.use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Checking after each chunk stops an oversized body as soon as it passes the
                    // declared size.
                    check(total <= manifest.sizeBytes) { "Sender APK is larger than its manifest" }
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
            check(total == manifest.sizeBytes) { "Sender APK size mismatch" }
            // Each byte becomes two lowercase hex digits, matching the lowercased manifest digest.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            check(sha == manifest.sha256) { "Sender APK SHA-256 mismatch" }
            val bytes = output.toByteArray()
            verifySenderPackage(context, bytes)
            cache = Pair(manifest.sha256, bytes)
            bytes
        } finally {
            connection.disconnect()
        }
    }

    private fun verifySenderPackage(context: Context, bytes: ByteArray) {
        // The package manager reads archives from a path, so the bytes go to a temp file that is
        // deleted even when the check throws.
        val file = File.createTempFile("sender-update", ".apk", context.cacheDir)
        try {
            file.writeBytes(bytes)
            val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            check(packageInfo == null || packageInfo.packageName == SENDER_PACKAGE) {
                "Sender APK package name mismatch"
            }
        } finally {
            file.delete()
        }
    }
}
