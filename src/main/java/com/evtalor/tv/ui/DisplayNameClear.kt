/*
 * Copies the given settings, setting displayName to an empty string and keeping every other field.
 */
package com.evtalor.tv.ui

import com.evtalor.tv.settings.AppSettings

class DisplayNameClear : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings): AppSettings {
        return settings.copy(displayName = "")
    }
}
