/*
 * Records the DLNA state on the activity, then calls updateOverlay.
 */
package com.evtalor.tv

import com.evtalor.tv.service.ProtocolState

internal suspend fun MainActivity.setDlnaOverlayState(state: ProtocolState) {
    currentDlnaState = state
    updateOverlay()
}
