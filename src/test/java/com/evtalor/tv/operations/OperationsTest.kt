/*
 * Runs the operations features from the settings page and the mirroring sender button against an
 * OperationsServerStandIn serving files from a temp directory. The system property
 * evtalor.operations.url points the app at that server, and tearDown restores the prior value.
 * Each test writes the JSON files it needs (release.json, sender-release.json) into the directory,
 * drives the UI by clicks, waits with idleUntil for the status text, then checks the files the
 * server received or the dialogs and toasts shown. The update test stops at the package check,
 * because the host's package manager cannot read an archive.
 */
package com.evtalor.tv.operations

import com.evtalor.tv.idleUntil
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.graphics.drawable.BitmapDrawable
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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
import org.robolectric.shadows.ShadowToast
import stubs.OperationsServerStandIn

@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("operations").toFile()
    /**
     * The server serves and stores files under dir; trustInThisProcess must run before any request
     * the app makes to it.
     */
    private val standIn = OperationsServerStandIn(dir).also { it.trustInThisProcess() }
    /**
     * setProperty returns the value it replaces, which tearDown puts back so other tests see the
     * app's usual address.
     */
    private val defaultUrl = System.setProperty("evtalor.operations.url", standIn.baseUrl)

    @After
    fun tearDown() {
        System.setProperty("evtalor.operations.url", defaultUrl)
        standIn.close()
        dir.deleteRecursively()
    }

    /**
     * Registers the created service's binder for EvtaLorService, so MainActivity's bindService
     * connects to this instance, then runs the activity through setup.
     */
    private fun start(): MainActivity {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The click only schedules the page change, so the main looper is idled before the caller
     * looks for settings rows.
     */
    private fun settingsPage(): MainActivity {
        val activity = start()
        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads the status line inside a settings row; the tests compare it with the app's exact
     * Chinese wording.
     */
    private fun status(activity: MainActivity, row: Int) =
        activity.findViewById<View>(row).findViewById<TextView>(AppResources.id.text_action_status).text.toString()

    private fun saveLicence() =
        LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "perpetual", 0L, System.currentTimeMillis()))

    @Test
    fun updateIsFoundDownloadedAndCheckedUpToThePackageCheck() {
        // A licence (managed updates) set up through the app's own repository.
        saveLicence()
        // 200,000 bytes with a pattern that repeats every 251 bytes; its size and SHA-256 are
        // published in release.json so the client's size and digest checks pass.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        File(dir, "apk").mkdirs()
        File(dir, "apk/evtalor-67.apk").writeBytes(apk)
        // Lower-case hex: each byte becomes two digits, so the 32-byte digest gives 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // apkUrl is relative to the server's base; versionCode 67 and versionName 1.8.41 are what
        // the row reports once the check finds the release.
        File(dir, "release.json").writeText(JSONObject().put("versionCode", 67).put("versionName", "1.8.41")
            .put("apkUrl", "apk/evtalor-67.apk").put("sha256", sha).put("sizeBytes", apk.size).put("notes", "").toString())
        val activity = settingsPage()

        activity.findViewById<View>(AppResources.id.row_check_update).performClick()
        // The row shows "new version found" with the versionName once release.json has been
        // fetched and compared.
        idleUntil { status(activity, AppResources.id.row_check_update) == "发现新版本 1.8.41" }
        // Confirming the dialog starts the download and the checks.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Size and SHA-256 pass; the host's package manager reads no archive, so the package and
        // signer check refuses it, and the file is not kept.
        idleUntil { status(activity, AppResources.id.row_check_update).startsWith("检查更新失败") }
        assertEquals("检查更新失败：Update APK cannot be read", status(activity, AppResources.id.row_check_update))
        // A refused update leaves no file in the cache, and the row is enabled again for another
        // try.
        assertFalse(File(app.cacheDir, "updates/evtalor-67.apk").exists())
        assertTrue(activity.findViewById<View>(AppResources.id.row_check_update).isEnabled)
    }

    /**
     * The feedback flow uploads a log file and a feedback session to the server, then shows the
     * session as a QR code.
     */
    @Test
    fun feedbackWithLogsUploadsTheLogsThenShowsTheSessionQr() {
        val activity = settingsPage()
        activity.findViewById<View>(AppResources.id.row_feedback).performClick()
        // Confirms the dialog that offers to send logs with the feedback.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The QR dialog's message ("scan with the phone to fill in feedback") appears only after
        // both uploads have finished.
        idleUntil { latestDialog().findViewById<TextView>(android.R.id.message)?.text == "用手机扫码填写反馈内容" }

        val uploads = File(dir, "uploads")
        // single fails unless exactly one log-* file reached the server.
        val log = uploads.listFiles()!!.single { it.name.startsWith("log-") }
        // The uploaded log names the installation with the same id OperationsClient.installId
        // gives.
        assertTrue(log.readText().contains("install=${OperationsClient.installId(app)}"))
        val session = JSONObject(uploads.listFiles()!!.single { it.name.startsWith("feedback-") }.readText())
        // The session points at the log by its file name without .txt, which links feedback to
        // logs on the server.
        assertEquals(log.name.removeSuffix(".txt"), session.getString("logTicket"))
        // The row's status returns to its normal subtitle once the flow is over.
        assertEquals("向我们反馈使用中遇到的问题", status(activity, AppResources.id.row_feedback))
    }

    @Test
    fun installSenderShowsTheSenderReleaseAsAQrOrSaysTheServerIsUnreachable() {
        saveLicence()
        // sha256 is 64 hex characters, the length of a SHA-256 digest; no APK file is written,
        // since only the link is checked here.
        File(dir, "sender-release.json").writeText(JSONObject().put("versionCode", 3).put("versionName", "1.2.0")
            .put("apkUrl", "apk/sender-3.apk").put("sha256", "ab".repeat(32)).toString())
        val activity = start()
        val button = activity.findViewById<View>(AppResources.id.btn_mirroring_sender)
        button.performClick()
        // The dialog appears only after sender-release.json has been fetched.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("扫码下载手机投屏应用", latestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // The QR image is the first child of the dialog's custom frame.
        val qr = ((latestDialog().findViewById<FrameLayout>(android.R.id.custom).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // ZXing decodes the QR bitmap's pixels back to the text it holds.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // The relative apkUrl is resolved against the server's base URL.
        assertEquals("${standIn.baseUrl}/apk/sender-3.apk", text)

        latestDialog().dismiss()
        // A loopback port where the test expects no server, so the request fails and the app must
        // report the server unreachable.
        System.setProperty("evtalor.operations.url", "https://127.0.0.1:9/evtalor")
        button.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // On failure a toast ("failed to get the phone mirroring app: cannot reach the server")
        // replaces the dialog.
        assertEquals("获取手机投屏应用失败：无法连接到服务器", ShadowToast.getTextOfLatestToast())
    }
}
