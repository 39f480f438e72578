/*
 * Robolectric tests that drive MainActivity in a simulated app. start() creates EvtaLorService
 * without starting it and registers its binder with the shadow application, so the bindService
 * call the activity makes during setup() connects to that instance. saveTrial writes a licence
 * result into LicenseRepository, and it must run before start() because the launch check reads
 * that result while the activity is created. The tests cover switching pages from the navigation
 * items, the trial banner and its timed hide, the expired-trial dialog, and the accessibility
 * remote component being enabled again when the application starts.
 */
package com.evtalor.tv

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import com.evtalor.tv.remote.RemoteAccessibilityService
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
    private val app = RuntimeEnvironment.getApplication()

    /** MainActivity binds EvtaLorService, as Android would do (created, not started). */
    private fun start(): MainActivity {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        // Without this mapping, the shadow application would have no binder to return for the
        // activity's bind request.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        // setup() runs the whole lifecycle through resume, so the layout, the bind and the licence
        // check have all happened by the time the test gets the activity.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A trial saved as the licence server's answer at [verifiedAt] (the server's time) would be. */
    private fun saveTrial(expiresAt: Long, verifiedAt: Long) =
        LicenseRepository(app).save(LicenseResult(true, "device", "trial-activation", "", 1, "trial", expiresAt, verifiedAt))

    @Test
    fun navItemsSwitchThePageInContentContainer() {
        val activity = start()
        val container = activity.findViewById<ViewGroup>(AppResources.id.content_container)
        // On first launch the content container holds no remote page.
        assertNull(container.findViewById<View>(AppResources.id.remote_page_url))

        activity.findViewById<View>(AppResources.id.nav_item_remote).performClick()
        // The click inflates the remote page into the same container and marks its nav item
        // selected.
        assertNotNull(container.findViewById<View>(AppResources.id.remote_page_url))
        assertTrue(activity.findViewById<View>(AppResources.id.nav_item_remote).isSelected)

        // The global remote is switched on in the system's accessibility settings.
        container.findViewById<View>(AppResources.id.remote_page_enable_global).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs any work the button posted, so the settings intent has been recorded before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        activity.findViewById<View>(AppResources.id.nav_item_home).performClick()
        // Going home removes the remote page's views from the container, so pages replace each
        // other rather than stacking up.
        assertNull(container.findViewById<View>(AppResources.id.remote_page_url))
        assertTrue(activity.findViewById<View>(AppResources.id.nav_item_home).isSelected)
    }

    @Test
    fun aTrialShowsItsDaysLeftInTheBannerWhichHidesItself() {
        val now = System.currentTimeMillis()
        // Expiry is set 60 s short of two full days (1 day 23 h 59 min), yet the banner must read
        // 2, so the remaining partial day counts as a whole one.
        saveTrial(now + 2 * 86_400_000L - 60_000, now)
        val activity = start()
        val banner = activity.findViewById<TextView>(AppResources.id.trial_status_banner)
        assertEquals("试用期剩余 2 天", banner.text.toString())
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(ContextCompat.getColor(app, AppResources.color.status_transitioning), (banner.background as GradientDrawable).color!!.defaultColor)
        // A trial that is still running shows only the banner and raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast())

        // Ten seconds of virtual time on the main looper must be enough to run the banner's
        // delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun theLaunchCheckJudgesTheTrialByTheTrustedClock() {
        // At the last verify the server's time was already past the trial's end; this device's clock is not.
        val now = System.currentTimeMillis()
        // The expiry is one day past this device's clock but one day before verifiedAt, so the
        // trial counts as over only if the check compares against the server's time from the last
        // verify.
        saveTrial(now + 86_400_000L, now + 2 * 86_400_000L)
        val activity = start()
        assertEquals(View.GONE, activity.findViewById<View>(AppResources.id.trial_status_banner).visibility)
        // The banner stays hidden, and the dialog's message view holds the expired-trial text.
        assertEquals(activity.getString(AppResources.string.setting_trial_expired_message),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun theGlobalRemoteComesBackAtStartWhileItsGrantIsListed() {
        val component = ComponentName(app, RemoteAccessibilityService::class.java)
        // Listing the remote service in the secure setting stands for the user having granted it
        // before the app starts.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component.flattenToString())
        // Running Application.onCreate again repeats the start-up logic, which must then switch
        // the component on.
        app.onCreate()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))
    }
}
