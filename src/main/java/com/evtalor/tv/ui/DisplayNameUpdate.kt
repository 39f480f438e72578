/*
 * Copies the given settings, replacing displayName with the constructor's newName and keeping
 * every other field.
 */
package com.evtalor.tv.ui

import com.evtalor.tv.settings.AppSettings

class DisplayNameUpdate(private val newName: String) : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings): AppSettings {
        return settings.copy(displayName = newName)
    }
}
