/*
 * Drives the settings page in MainActivity with a bound EvtaLorService: the DLNA row shows its
 * stored value, and a click on any toggle row flips that setting in SettingsRepository. Service
 * starts are read back as intent actions, so a changed receiver setting must send ACTION_RESTART.
 * A second test confirms the compatibility-rendering dialog and then checks that
 * MediaPlayerActivity's PlayerView draws on a TextureView.
 */
package com.evtalor.tv.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.media3.ui.PlayerView
import com.evtalor.tv.AppResources
import com.evtalor.tv.MainActivity
import com.evtalor.tv.media.MediaPlayerActivity
import com.evtalor.tv.service.EvtaLorService
import com.evtalor.tv.settings.AppSettings
import com.evtalor.tv.settings.SettingsRepository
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

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Drains every start recorded so far and returns their actions; a later call sees only starts
     * made after this one.
     */
    private fun startedActions() = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test
    fun settingsPageShowsStoredSettingsAndSavesAToggleThenRestartsTheService() {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dlna = activity.findViewById<View>(AppResources.id.row_dlna)
        assertEquals("DLNA", dlna.findViewById<TextView>(AppResources.id.text_setting_label).text.toString())
        // Stored settings have DLNA on here, so the switch starts checked.
        assertTrue(dlna.findViewById<SwitchCompat>(AppResources.id.switch_setting).isChecked)
        assertTrue(activity.findViewById<View>(AppResources.id.nav_item_settings).isSelected)
        // Clears the starts made while the activity came up, so the check after the click sees
        // only the restart.
        startedActions()

        dlna.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SettingsRepository(app).read().dlnaEnabled)
        assertTrue(EvtaLorService.ACTION_RESTART in startedActions())
        // Every other toggle row saves its own setting.
        mapOf(AppResources.id.row_airplay to AppSettings::airPlayEnabled, AppResources.id.row_miracast to AppSettings::miracastEnabled, AppResources.id.row_cast to AppSettings::castEnabled,
            AppResources.id.row_mirror_audio to AppSettings::mirrorAudioEnabled, AppResources.id.row_pin_auth to AppSettings::airPlayPinAuthEnabled,
            AppResources.id.row_start_on_boot to AppSettings::startOnBoot, AppResources.id.row_home_key to AppSettings::homeKeyOpensHuoleHome,
            AppResources.id.row_debug_overlay to AppSettings::showDebugOverlay, AppResources.id.row_force_high_res to AppSettings::forceHighResolution).forEach { (row, setting) ->
            val before = setting(SettingsRepository(app).read())
            activity.findViewById<View>(row).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // "row <id>" in the message tells which row failed.
            assertEquals("row $row", !before, setting(SettingsRepository(app).read()))
        }

        // Home again: the settings page leaves content_container.
        activity.findViewById<View>(AppResources.id.nav_item_home).performClick()
        // After going home, the settings rows are no longer in the view tree.
        assertEquals(null, activity.findViewById<View>(AppResources.id.row_dlna))
    }

    @Test
    fun compatibilityRenderingIsStoredAndThePlayerDrawsOnATextureView() {
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(AppResources.id.nav_item_settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(AppResources.id.row_mirror_compat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The confirmation warns that the interface will reload.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("界面将重新加载"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming stores compatibility_rendering in the mirror_rendering preferences.
        assertTrue(app.getSharedPreferences("mirror_rendering", 0).getBoolean("compatibility_rendering", false))

        // The file URI need not exist; only the view type the player is built with is checked.
        val player = Robolectric.buildActivity(MediaPlayerActivity::class.java, Intent(app, MediaPlayerActivity::class.java)
            .putExtra("media_uri", "file:///nowhere/clip.mp4")).setup().get()
        assertTrue(player.findViewById<PlayerView>(AppResources.id.media_player_view).videoSurfaceView is TextureView)
    }
}
