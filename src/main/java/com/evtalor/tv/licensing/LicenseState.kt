/*
 * Holds the persisted license fields and answers activation, license type, access, expiry and
 * remaining-day questions for a given time.
 */
package com.evtalor.tv.licensing

data class LicenseState(
    val active: Boolean,
    val deviceToken: String,
    val activationId: String,
    val keySuffix: String,
    val maxDevices: Int,
    val lastVerifiedAt: Long,
    val licenseType: String,
    val expiresAtEpochMs: Long
) {
    val hasActivation: Boolean
        get() = deviceToken.isNotBlank() && activationId.isNotBlank()

    val isPerpetual: Boolean
        get() = licenseType == "perpetual"

    val isTrial: Boolean
        get() = licenseType == "trial"

    /**
     * Access needs an active activation, trial allowance for trials, and either no expiry (zero or
     * less) or a time before it.
     */
    fun featureAccess(nowEpochMs: Long, trialAllowed: Boolean = true): FeatureAccess {
        val usable = active && hasActivation && (trialAllowed || !isTrial) && (expiresAtEpochMs <= 0L || nowEpochMs < expiresAtEpochMs)

        // The third and fourth flags are true for every license; the last also requires a
        // perpetual license.
        return FeatureAccess(
            usable,
            usable,
            true,
            true,
            usable,
            usable && isPerpetual
        )
    }

    fun isExpiredAt(nowEpochMs: Long): Boolean = expiresAtEpochMs > 0L && nowEpochMs >= expiresAtEpochMs

    fun remainingDaysAt(nowEpochMs: Long): Int {
        // Non-trials and trials without an expiry report 0.
        if (!isTrial || expiresAtEpochMs <= 0L) return 0
        val remaining = (expiresAtEpochMs - nowEpochMs).coerceAtLeast(0L)
        // Partial days count as a full day.
        return ((remaining + DAY_MS - 1L) / DAY_MS).toInt()
    }

    companion object {
        private const val DAY_MS = 86_400_000L

        val EMPTY: LicenseState = LicenseState(
            active = false,
            deviceToken = "",
            activationId = "",
            keySuffix = "",
            maxDevices = 2,
            lastVerifiedAt = 0L,
            licenseType = "",
            expiresAtEpochMs = 0L
        )
    }
}
