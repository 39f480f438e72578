/*
 * Feeds each AirPlay state into setAirPlayOverlayState; collectLatest cancels an unfinished update
 * when a newer state arrives.
 */
package com.evtalor.tv

import com.evtalor.tv.service.EvtaLorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectAirPlayState(svc: EvtaLorService) {
    svc.airPlayState.collectLatest { state ->
        setAirPlayOverlayState(state)
    }
}
