package com.evtalor.tv.ui

import com.evtalor.tv.licensing.ActivationSession
import kotlinx.coroutines.CoroutineScope

// Suspending wait for the QR flow.
class QrActivationWaiter(private val fragment: SettingsFragment, private val session: ActivationSession) {
    /**
     * Suspends until awaitActivation returns for this session's poll token, at the latest at its expiry.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.awaitActivation(session.pollToken, session.expiresAtEpochMs)
    }
}
