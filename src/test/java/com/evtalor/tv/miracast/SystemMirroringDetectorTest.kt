/*
 * Checks that SystemMirroringDetector.openReceiver picks the mirroring receiver from a system
 * package over one the user installed. Two leanback launcher entries are registered with
 * Robolectric's package manager, and the activity actually started is read back from the shadow
 * application.
 */
package com.evtalor.tv.miracast

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemMirroringDetectorTest {
    @Test
    fun opensThePreinstalledReceiverOnly() {
        val app = RuntimeEnvironment.getApplication()
        // Makes the package manager resolve a leanback MAIN intent for packageName to an exported
        // activity named packageName.Receiver, whose ApplicationInfo carries appFlags; 0 marks a
        // user install.
        fun offer(packageName: String, appFlags: Int) = shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).setPackage(packageName).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    this.packageName = packageName
                    name = "$packageName.Receiver"
                    exported = true
                    applicationInfo = ApplicationInfo().apply { this.packageName = packageName; flags = appFlags }
                }
            },
        )
        // Listed before the system one, but installed by the user.
        offer("com.amlogic.miracast", 0)
        // FLAG_SYSTEM is the only difference from the entry above, so it alone must decide which
        // receiver is chosen.
        offer("com.rockchip.wfd", ApplicationInfo.FLAG_SYSTEM)

        // openReceiver reports true when it started an activity; the component it started must be
        // the system package's receiver.
        assertTrue(SystemMirroringDetector.openReceiver(app))
        assertEquals(
            ComponentName("com.rockchip.wfd", "com.rockchip.wfd.Receiver"),
            shadowOf(app).nextStartedActivity.component,
        )
    }
}
