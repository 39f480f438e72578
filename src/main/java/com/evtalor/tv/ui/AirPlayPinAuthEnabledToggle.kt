package com.evtalor.tv.ui

import com.evtalor.tv.settings.AppSettings

class AirPlayPinAuthEnabledToggle(private val enabled: Boolean) : (AppSettings) -> AppSettings {
    /**
     * Returns a copy with only airPlayPinAuthEnabled changed; other fields are kept.
     */
    override fun invoke(settings: AppSettings): AppSettings {
        return settings.copy(airPlayPinAuthEnabled = enabled)
    }
}
