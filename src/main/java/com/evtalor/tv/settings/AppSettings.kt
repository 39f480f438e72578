/*
 * Immutable user settings with defaults; getters derive protocol availability, the trimmed name
 * and mirror resolution from the stored fields.
 */
package com.evtalor.tv.settings

data class AppSettings(
    val displayName: String = "",
    val airPlayEnabled: Boolean = true,
    val miracastEnabled: Boolean = true,
    val castEnabled: Boolean = false,
    val dlnaEnabled: Boolean = true,
    val airPlayPinAuthEnabled: Boolean = false,
    val startOnBoot: Boolean = false,
    val homeKeyOpensHuoleHome: Boolean = true,
    val showDebugOverlay: Boolean = false,
    val forceHighResolution: Boolean = false,
    val mirrorAudioEnabled: Boolean = true,
) {
    /**
     * False only when all four protocol flags are off; the PIN, boot and audio flags are ignored.
     */
    val anyProtocolEnabled: Boolean
        get() = airPlayEnabled || miracastEnabled || castEnabled || dlnaEnabled

    val effectiveDisplayName: String
        get() = displayName.trim()

    /**
     * forceHighResolution picks 2560x1440 over the 1920x1080 default, paired with mirrorHeight.
     */
    val mirrorWidth: Int get() = if (forceHighResolution) 2560 else 1920

    val mirrorHeight: Int get() = if (forceHighResolution) 1440 else 1080

    companion object {
        const val DISPLAY_NAME_MAX_LENGTH = 63

        val DEFAULT = AppSettings()
    }
}
