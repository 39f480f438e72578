/*
 * Feeds each Miracast state into setMiracastOverlayState, which records it as
 * currentAndroidMirrorState.
 */
package com.evtalor.tv

import com.evtalor.tv.service.EvtaLorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectMiracastState(svc: EvtaLorService) {
    svc.miracastState.collectLatest { state ->
        setMiracastOverlayState(state)
    }
}
