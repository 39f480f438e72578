/*
 * Feeds each DLNA state into setDlnaOverlayState, suspending until the calling coroutine is
 * cancelled.
 */
package com.evtalor.tv

import com.evtalor.tv.service.EvtaLorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectDlnaState(svc: EvtaLorService) {
    svc.dlnaState.collectLatest { state ->
        setDlnaOverlayState(state)
    }
}
