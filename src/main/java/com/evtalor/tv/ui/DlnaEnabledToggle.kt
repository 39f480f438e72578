package com.evtalor.tv.ui

import com.evtalor.tv.settings.AppSettings

class DlnaEnabledToggle(private val enabled: Boolean) : (AppSettings) -> AppSettings {
    /**
     * Returns a copy with only dlnaEnabled changed; other fields are kept.
     */
    override fun invoke(settings: AppSettings): AppSettings {
        return settings.copy(dlnaEnabled = enabled)
    }
}
