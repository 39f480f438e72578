package com.evtalor.tv.licensing

import com.evtalor.tv.idleUntil
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import android.view.ViewGroup
import com.evtalor.tv.AppResources
import com.evtalor.tv.MainActivity
import com.evtalor.tv.service.EvtaLorService
import com.evtalor.tv.ui.QrActivationWaiter
import com.evtalor.tv.ui.SettingsFragment
import kotlinx.coroutines.runBlocking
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
import stubs.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseRefusedTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * paths lives on the companion, so it is shared by every instance; clearing it here means each
     * test's assertions see only its own requests.
     */
    private val standIn = LicenseServerStandIn().also { it.trustInThisProcess(); LicenseServerStandIn.paths.clear() }
    /**
     * System.setProperty returns the previous value, which is kept so tearDown can put the
     * property back after this test.
     */
    private val defaultUrl = System.setProperty("evtalor.license.url", standIn.baseUrl)

    @After
    fun tearDown() {
        System.setProperty("evtalor.license.url", defaultUrl)
        standIn.close()
    }

    /**
     * Searches depth first and returns the first EditText in the tree, or null when the tree has
     * none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun start(): MainActivity {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        // The service's binder is registered before the activity is built, so a bindService for
        // EvtaLorService made during setup gets this service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun trialAtLaunchAndATypedKeyAreRefusedAndTheDeviceStaysUnlicensed() {
        val activity = start()
        // The trial request at launch is refused. The test waits for the failure toast and then
        // checks that this request was the only one sent.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(AppResources.string.trial_auto_start_failed) }
        assertEquals(listOf("/evtalor/api/v1/licenses/trial"), LicenseServerStandIn.paths.toList())

        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val row = activity.findViewById<View>(AppResources.id.row_license)
        row.performClick()
        // The neutral button of the licence dialog opens the key input dialog, which becomes the
        // latest dialog after the looper idles.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = latestDialog()
        editText(input.window!!.decorView)!!.setText("ABCD-EFGH-IJKL")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val status = row.findViewById<TextView>(AppResources.id.text_action_status)
        idleUntil { status.text.startsWith("激活失败") }
        assertEquals("激活失败：授权服务拒绝了请求", status.text.toString())
        assertEquals("/evtalor/api/v1/licenses/activate", LicenseServerStandIn.paths.last())
        // A refused key keeps no activation, and the row stays enabled so the user can try again.
        assertFalse(LicenseRepository(app).evaluate().state.hasActivation)
        assertTrue(row.isEnabled)
    }

    @Test
    fun aDailyVerifyRefusedAtLaunchTellsTheUserAndDropsTheLicence() {
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        // This is a perpetual licence whose last verify was a day ago, so launch sends the daily
        // verify, and the server refuses it.
        LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "perpetual", 0L, dayAgo))
        val activity = start()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(AppResources.string.license_revoked_notice) }
        assertEquals(listOf("/evtalor/api/v1/licenses/verify"), LicenseServerStandIn.paths.toList())
        assertFalse(LicenseRepository(app).evaluate().state.hasActivation)
    }

    @Test
    fun qrActivationStopsPollingAtTheSessionsExpiry() {
        val activity = start()
        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(AppResources.id.content_container) as SettingsFragment
        // The session expires one second from now. The test expects the waiter, run in
        // runBlocking, to stop at expiry without sending any poll request and to show the
        // expired-code message.
        val session = ActivationSession("https://127.0.0.1/activate", "poll-token", System.currentTimeMillis() + 1_000)
        runBlocking { QrActivationWaiter(fragment, session)(this) }
        assertFalse(LicenseServerStandIn.paths.any { it.endsWith("/activation/poll") })
        val status = activity.findViewById<View>(AppResources.id.row_license).findViewById<TextView>(AppResources.id.text_action_status)
        assertEquals("二维码已过期，请重新扫码激活", status.text.toString())
    }
}
