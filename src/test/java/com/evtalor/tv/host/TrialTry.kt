package com.evtalor.tv.host

import com.evtalor.tv.dlna.LoopbackNetworkUtils
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.OperationsServerStandIn

/**
 * A try of the trial (`./run TrialTry`): saves a trial with two days left through the app's own
 * LicenseRepository and gives the operations stand-in a sender release to serve, then starts as
 * LicensedTry does. The trial banner shows; 安装手机投屏应用 shows the release's QR code.
 */
@Config(shadows = [LoopbackNetworkUtils::class], instrumentedPackages = ["com.evtalor.tv.util"])
class TrialTry : TvHost() {
    @Test
    override fun run() {
        val now = System.currentTimeMillis()
        LicenseRepository(app).save(LicenseResult(true, "try-device", "try-trial", "", 1, "trial", now + 2 * 86_400_000L - 60_000, now))
        val dir = Files.createTempDirectory("operations").toFile()
        val apk = "EvtaLor sender (try)".toByteArray()
        File(dir, "apk").mkdirs()
        File(dir, "apk/sender.apk").writeBytes(apk)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        File(dir, "sender-release.json").writeText(JSONObject().put("versionCode", 1).put("versionName", "1.0.0")
            .put("apkUrl", "apk/sender.apk").put("sha256", sha).put("sizeBytes", apk.size).toString())
        val standIn = OperationsServerStandIn(dir).also { it.trustInThisProcess() }
        System.setProperty("evtalor.operations.url", standIn.baseUrl)
        try {
            super.run()
        } finally {
            standIn.close()
            dir.deleteRecursively()
        }
    }
}
