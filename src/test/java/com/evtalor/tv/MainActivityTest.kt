package com.evtalor.tv

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import com.evtalor.tv.service.EvtaLorService
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

        activity.findViewById<View>(AppResources.id.nav_item_home).performClick()
        assertNull(container.findViewById<View>(AppResources.id.remote_page_url))
        assertTrue(activity.findViewById<View>(AppResources.id.nav_item_home).isSelected)
    }
}
