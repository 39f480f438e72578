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
    private val standIn = LicenseServerStandIn().also { it.trustInThisProcess() }
    private val defaultUrl = System.setProperty("evtalor.license.url", standIn.baseUrl)

    @After
    fun tearDown() {
        System.setProperty("evtalor.license.url", defaultUrl)
        standIn.close()
    }

    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun trialAtLaunchAndATypedKeyAreRefusedAndTheDeviceStaysUnlicensed() {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(AppResources.string.trial_auto_start_failed) }
        assertEquals(listOf("/evtalor/api/v1/licenses/trial"), LicenseServerStandIn.paths.toList())

        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val row = activity.findViewById<View>(AppResources.id.row_license)
        row.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val input = latestDialog()
        editText(input.window!!.decorView)!!.setText("ABCD-EFGH-IJKL")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val status = row.findViewById<TextView>(AppResources.id.text_action_status)
        idleUntil { status.text.startsWith("激活失败") }
        assertEquals("激活失败：授权服务拒绝了请求", status.text.toString())
        assertEquals("/evtalor/api/v1/licenses/activate", LicenseServerStandIn.paths.last())
        assertFalse(LicenseRepository(app).evaluate().state.hasActivation)
        assertTrue(row.isEnabled)
    }
}
