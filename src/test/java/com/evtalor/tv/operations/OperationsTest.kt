package com.evtalor.tv.operations

import com.evtalor.tv.idleUntil
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evtalor.tv.AppResources
import com.evtalor.tv.MainActivity
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import com.evtalor.tv.service.EvtaLorService
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.OperationsServerStandIn

@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("operations").toFile()
    private val standIn = OperationsServerStandIn(dir).also { it.trustInThisProcess() }
    private val defaultUrl = System.setProperty("evtalor.operations.url", standIn.baseUrl)

    @After
    fun tearDown() {
        System.setProperty("evtalor.operations.url", defaultUrl)
        standIn.close()
        dir.deleteRecursively()
    }

    private fun settingsPage(): MainActivity {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun status(activity: MainActivity, row: Int) =
        activity.findViewById<View>(row).findViewById<TextView>(AppResources.id.text_action_status).text.toString()

    @Test
    fun updateIsFoundDownloadedAndCheckedUpToThePackageCheck() {
        // A licence (managed updates) set up through the app's own repository.
        LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "perpetual", 0L, System.currentTimeMillis()))
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        File(dir, "apk").mkdirs()
        File(dir, "apk/evtalor-67.apk").writeBytes(apk)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        File(dir, "release.json").writeText(JSONObject().put("versionCode", 67).put("versionName", "1.8.41")
            .put("apkUrl", "apk/evtalor-67.apk").put("sha256", sha).put("sizeBytes", apk.size).put("notes", "").toString())
        val activity = settingsPage()

        activity.findViewById<View>(AppResources.id.row_check_update).performClick()
        idleUntil { status(activity, AppResources.id.row_check_update) == "发现新版本 1.8.41" }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Size and SHA-256 pass; the host's package manager reads no archive, so the package and
        // signer check refuses it, and the file is not kept.
        idleUntil { status(activity, AppResources.id.row_check_update).startsWith("检查更新失败") }
        assertEquals("检查更新失败：Update APK cannot be read", status(activity, AppResources.id.row_check_update))
        assertFalse(File(app.cacheDir, "updates/evtalor-67.apk").exists())
        assertTrue(activity.findViewById<View>(AppResources.id.row_check_update).isEnabled)
    }

    @Test
    fun feedbackWithLogsUploadsTheLogsThenShowsTheSessionQr() {
        val activity = settingsPage()
        activity.findViewById<View>(AppResources.id.row_feedback).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { latestDialog().findViewById<TextView>(android.R.id.message)?.text == "用手机扫码填写反馈内容" }

        val uploads = File(dir, "uploads")
        val log = uploads.listFiles()!!.single { it.name.startsWith("log-") }
        assertTrue(log.readText().contains("install=${OperationsClient.installId(app)}"))
        val session = JSONObject(uploads.listFiles()!!.single { it.name.startsWith("feedback-") }.readText())
        assertEquals(log.name.removeSuffix(".txt"), session.getString("logTicket"))
        assertEquals("向我们反馈使用中遇到的问题", status(activity, AppResources.id.row_feedback))
    }
}
