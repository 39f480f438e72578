package com.evtalor.tv

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * The launcher activity: the navigation panel on the left, the current page in content_container.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var contentContainer: ViewGroup
    private lateinit var navItems: List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.enableShowWhenLocked(this)
            WindowFlags.enableTurnScreenOn(this)
        }
        setContentView(AppResources.layout.activity_main)
        contentContainer = findViewById(AppResources.id.content_container)
        val home = findViewById<View>(AppResources.id.nav_item_home)
        val remote = findViewById<View>(AppResources.id.nav_item_remote)
        val media = findViewById<View>(AppResources.id.nav_item_media)
        val settings = findViewById<View>(AppResources.id.nav_item_settings)
        navItems = listOf(home, remote, media, settings)
        remote.setOnClickListener(MainActivityClickListener(this, 0))
        settings.setOnClickListener(MainActivityClickListener(this, 1))
        home.setOnClickListener(MainActivityClickListener(this, 2))
        media.setOnClickListener(MainActivityClickListener(this, 3))
        showPage(AppResources.layout.fragment_home, home)
        home.requestFocus()
    }

    /** Replaces what content_container shows with the page layout and marks its nav item. */
    private fun showPage(layout: Int, navItem: View) {
        contentContainer.removeAllViews()
        layoutInflater.inflate(layout, contentContainer, true)
        for (item in navItems) item.isSelected = item === navItem
    }

    companion object {
        @JvmStatic
        fun onHomeNavClicked(activity: MainActivity, view: View) {
            activity.showPage(AppResources.layout.fragment_home, view)
        }

        @JvmStatic
        fun onRemoteNavClicked(activity: MainActivity, view: View) {
            activity.showPage(AppResources.layout.fragment_remote, view)
        }

        @JvmStatic
        fun onMediaNavClicked(activity: MainActivity, view: View) {
            // The media page (MediaBrowserFragment) joins with its own issue.
        }

        @JvmStatic
        fun onSettingsNavClicked(activity: MainActivity, view: View) {
            // The settings page (SettingsFragment) joins with its own issue.
        }

        @JvmStatic
        fun onHomeNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        @JvmStatic
        fun onMediaNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        @JvmStatic
        fun onRemoteNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        @JvmStatic
        fun onSettingsNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        /** A focused nav item is drawn in the selected colour. */
        private fun onNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) {
            val color = if (hasFocus) AppResources.color.nav_item_selected else AppResources.color.nav_item_normal
            (view as TextView).setTextColor(ContextCompat.getColor(activity, color))
        }
    }
}
