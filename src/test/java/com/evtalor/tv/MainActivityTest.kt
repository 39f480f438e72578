package com.evtalor.tv

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import java.time.Duration
import com.evtalor.tv.service.EvtaLorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun navItemsSwitchThePageInContentContainer() {
        // MainActivity binds EvtaLorService, as Android would do (created, not started).
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val container = activity.findViewById<ViewGroup>(AppResources.id.content_container)
        assertNull(container.findViewById<View>(AppResources.id.remote_page_url))

        activity.findViewById<View>(AppResources.id.nav_item_remote).performClick()
        assertNotNull(container.findViewById<View>(AppResources.id.remote_page_url))
        assertTrue(activity.findViewById<View>(AppResources.id.nav_item_remote).isSelected)

        // The global remote is switched on in the system's accessibility settings.
        container.findViewById<View>(AppResources.id.remote_page_enable_global).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        activity.findViewById<View>(AppResources.id.nav_item_home).performClick()
        assertNull(container.findViewById<View>(AppResources.id.remote_page_url))
        assertTrue(activity.findViewById<View>(AppResources.id.nav_item_home).isSelected)
    }

    @Test
    fun aTrialShowsItsDaysLeftInTheBannerWhichHidesItself() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        LicenseRepository(app).save(LicenseResult(true, "device", "trial-activation", "", 1, "trial", now + 2 * 86_400_000L - 60_000, now))
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = activity.findViewById<TextView>(AppResources.id.trial_status_banner)
        assertEquals("试用期剩余 2 天", banner.text.toString())
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(ContextCompat.getColor(app, AppResources.color.status_transitioning), (banner.background as GradientDrawable).color!!.defaultColor)
        assertNull(ShadowToast.getTextOfLatestToast())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, banner.visibility)
    }
}
