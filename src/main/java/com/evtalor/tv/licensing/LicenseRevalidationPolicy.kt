/*
 * Marks a non-trial activation as due for re-verification once 24 hours have passed since
 * lastVerifiedAt.
 */
package com.evtalor.tv.licensing

object LicenseRevalidationPolicy {
    const val INTERVAL_MS: Long = 24L * 60L * 60L * 1_000L

    fun shouldRevalidate(state: LicenseState, nowEpochMs: Long): Boolean {
        return state.hasActivation &&
            !state.isTrial &&
            nowEpochMs - state.lastVerifiedAt >= INTERVAL_MS
    }
}
