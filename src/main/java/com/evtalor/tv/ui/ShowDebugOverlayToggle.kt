package com.evtalor.tv.ui

import com.evtalor.tv.settings.AppSettings

class ShowDebugOverlayToggle(private val enabled: Boolean) : (AppSettings) -> AppSettings {
    /**
     * Returns a copy with only showDebugOverlay changed; other fields are kept.
     */
    override fun invoke(settings: AppSettings): AppSettings {
        return settings.copy(showDebugOverlay = enabled)
    }
}
