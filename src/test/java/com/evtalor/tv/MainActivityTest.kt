package com.evtalor.tv

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun navItemsSwitchThePageInContentContainer() {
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
