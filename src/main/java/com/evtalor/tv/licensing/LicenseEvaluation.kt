/*
 * Pairs a stored license state with a chosen clock reading and derives access, remaining days and
 * expiry at that reading.
 */
package com.evtalor.tv.licensing

data class LicenseEvaluation(
    val state: LicenseState,
    val trustedNowEpochMs: Long,
    val requiresOnlineVerification: Boolean
) {
    /**
     * A trial grants access only when online verification is not required.
     */
    val featureAccess: FeatureAccess
        get() = state.featureAccess(
            nowEpochMs = trustedNowEpochMs,
            trialAllowed = !requiresOnlineVerification
        )

    val remainingDays: Int
        get() = state.remainingDaysAt(trustedNowEpochMs)

    val isExpired: Boolean
        get() = state.isExpiredAt(trustedNowEpochMs)

    val isWithinOfflineGrace: Boolean
        get() = state.active &&
            state.hasActivation &&
            !isExpired &&
            !requiresOnlineVerification &&
            trustedNowEpochMs - state.lastVerifiedAt <= OFFLINE_GRACE_MS

    private companion object {
        /**
         * Thirty days in milliseconds; grace holds while now minus lastVerifiedAt is at most this.
         */
        const val OFFLINE_GRACE_MS: Long = 30L * 24L * 60L * 60L * 1_000L
    }
}
