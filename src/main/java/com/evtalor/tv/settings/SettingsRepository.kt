package com.evtalor.tv.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * AppSettings kept in shared preferences; every instance sees the same values, and settingsFlow
 * emits the current settings, then each change.
 */
class SettingsRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val settingsFlow: Flow<AppSettings> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(read()) }
        trySend(read())
        preferences.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    @Synchronized
    fun read(): AppSettings {
        val d = AppSettings.DEFAULT
        return AppSettings(
            displayName = preferences.getString("display_name", d.displayName) ?: d.displayName,
            airPlayEnabled = preferences.getBoolean("airplay_enabled", d.airPlayEnabled),
            miracastEnabled = preferences.getBoolean("miracast_enabled", d.miracastEnabled),
            castEnabled = preferences.getBoolean("cast_enabled", d.castEnabled),
            dlnaEnabled = preferences.getBoolean("dlna_enabled", d.dlnaEnabled),
            airPlayPinAuthEnabled = preferences.getBoolean("airplay_pin_auth", d.airPlayPinAuthEnabled),
            startOnBoot = preferences.getBoolean("start_on_boot", d.startOnBoot),
            homeKeyOpensHuoleHome = preferences.getBoolean("home_key_opens_home", d.homeKeyOpensHuoleHome),
            showDebugOverlay = preferences.getBoolean("show_debug_overlay", d.showDebugOverlay),
            forceHighResolution = preferences.getBoolean("force_high_resolution", d.forceHighResolution),
            mirrorAudioEnabled = preferences.getBoolean("mirror_audio_enabled", d.mirrorAudioEnabled),
        )
    }

    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings) = write(transform(read()))

    fun resetToDefaults() = write(AppSettings.DEFAULT)

    private fun write(s: AppSettings) {
        preferences.edit()
            .putString("display_name", s.displayName.take(AppSettings.DISPLAY_NAME_MAX_LENGTH))
            .putBoolean("airplay_enabled", s.airPlayEnabled)
            .putBoolean("miracast_enabled", s.miracastEnabled)
            .putBoolean("cast_enabled", s.castEnabled)
            .putBoolean("dlna_enabled", s.dlnaEnabled)
            .putBoolean("airplay_pin_auth", s.airPlayPinAuthEnabled)
            .putBoolean("start_on_boot", s.startOnBoot)
            .putBoolean("home_key_opens_home", s.homeKeyOpensHuoleHome)
            .putBoolean("show_debug_overlay", s.showDebugOverlay)
            .putBoolean("force_high_resolution", s.forceHighResolution)
            .putBoolean("mirror_audio_enabled", s.mirrorAudioEnabled)
            .commit()
    }

    companion object {
        private const val PREFS_NAME = "evtalor_settings"
    }
}
