/*
 * Persists license fields in private SharedPreferences and rebuilds them on read. save stores a
 * server result together with the elapsed-realtime clock and boot count at that moment. evaluate
 * later reads these back as a time anchor for active trials, so a trial is anchored only after
 * save has run. clear wipes every key; markTrialExpired leaves an inactive, already expired trial.
 */
package com.evtalor.tv.licensing

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

class LicenseRepository(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences("evtalor_service_license", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to an inactive, empty state with a device allowance of 2.
     */
    fun get(): LicenseState {
        return LicenseState(
            active = preferences.getBoolean(KEY_ACTIVE, false),
            deviceToken = preferences.getString(KEY_DEVICE_TOKEN, "").orEmpty(),
            activationId = preferences.getString(KEY_ACTIVATION_ID, "").orEmpty(),
            keySuffix = preferences.getString(KEY_SUFFIX, "").orEmpty(),
            maxDevices = preferences.getInt(KEY_MAX_DEVICES, 2),
            lastVerifiedAt = preferences.getLong(KEY_LAST_VERIFIED, 0L),
            licenseType = preferences.getString(KEY_LICENSE_TYPE, "").orEmpty(),
            expiresAtEpochMs = preferences.getLong(KEY_EXPIRES_AT, 0L)
        )
    }

    fun evaluate(): LicenseEvaluation {
        val state = get()
        // Anything other than an active, activated trial with a positive expiry uses the device
        // wall clock directly and never asks for online verification.
        if (!state.isTrial || !state.active || !state.hasActivation || state.expiresAtEpochMs <= 0L) {
            return LicenseEvaluation(
                state = state,
                trustedNowEpochMs = System.currentTimeMillis(),
                requiresOnlineVerification = false
            )
        }

        // Active trials are checked against the time anchor stored at the last server verification.
        val serverVerifiedAt = preferences
            .getLong(KEY_SERVER_VERIFIED_AT, 0L)
            .takeIf { it > 0L }
        // With no stored server time the anchor is null; a missing elapsed time or boot count
        // reads as -1.
        val anchor = serverVerifiedAt?.let {
            TrustedTimeAnchor(
                serverEpochMs = it,
                elapsedRealtimeMs = preferences.getLong(KEY_ELAPSED_AT_VERIFY, -1L),
                bootCount = preferences.getInt(KEY_BOOT_COUNT_AT_VERIFY, -1)
            )
        }
        // The policy gets wall clock, elapsed realtime and boot count, and its result supplies the
        // clock value and verification flag used below.
        val trusted = TrustedTimePolicy.INSTANCE.evaluate(
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            currentBootCount(),
            anchor
        )
        return LicenseEvaluation(state, trusted.nowEpochMs, trusted.requiresOnlineVerification)
    }

    fun save(result: LicenseResult) {
        val existing = get()
        // A missing or non-positive server timestamp falls back to the device clock, which then
        // also becomes the stored anchor time.
        val verifiedAt = result.verifiedAtEpochMs.takeIf { it > 0L } ?: System.currentTimeMillis()
        preferences.edit()
            .putBoolean(KEY_ACTIVE, result.active)
            .putString(KEY_DEVICE_TOKEN, result.deviceToken.ifBlank { existing.deviceToken })
            .putString(KEY_ACTIVATION_ID, result.activationId)
            .putString(KEY_SUFFIX, result.keySuffix)
            .putInt(KEY_MAX_DEVICES, result.maxDevices)
            .putLong(KEY_LAST_VERIFIED, verifiedAt)
            .putString(KEY_LICENSE_TYPE, result.licenseType)
            .putLong(KEY_EXPIRES_AT, result.expiresAtEpochMs)
            .putLong(KEY_SERVER_VERIFIED_AT, verifiedAt)
            .putLong(KEY_ELAPSED_AT_VERIFY, SystemClock.elapsedRealtime())
            .putInt(KEY_BOOT_COUNT_AT_VERIFY, currentBootCount())
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Device token and activation ID are kept, so the state still has an activation; an expiry of
     * 1 ms is positive and already past, so isExpiredAt reports true.
     */
    fun markTrialExpired() {
        preferences.edit()
            .putBoolean(KEY_ACTIVE, false)
            .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
            .putString(KEY_LICENSE_TYPE, "trial")
            .putLong(KEY_EXPIRES_AT, 1L)
            .apply()
    }

    private fun currentBootCount(): Int {
        // Returns -1 when the global boot count setting cannot be read.
        return Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }

    private companion object {
        const val KEY_ACTIVE = "active"
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_ACTIVATION_ID = "activation_id"
        const val KEY_SUFFIX = "key_suffix"
        const val KEY_MAX_DEVICES = "max_devices"
        const val KEY_LAST_VERIFIED = "last_verified_at"
        const val KEY_LICENSE_TYPE = "license_type"
        const val KEY_EXPIRES_AT = "expires_at_epoch_ms"
        const val KEY_SERVER_VERIFIED_AT = "server_verified_at_epoch_ms"
        const val KEY_ELAPSED_AT_VERIFY = "elapsed_realtime_at_verify_ms"
        const val KEY_BOOT_COUNT_AT_VERIFY = "boot_count_at_verify"
    }
}
