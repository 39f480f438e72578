package com.evtalor.tv.ui

import com.evtalor.tv.settings.AppSettings

class AirPlayEnabledToggle(private val enabled: Boolean) : (AppSettings) -> AppSettings {
    /**
     * Returns a copy with only airPlayEnabled changed; the input is untouched.
     */
    override fun invoke(settings: AppSettings): AppSettings {
        return settings.copy(airPlayEnabled = enabled)
    }
}
