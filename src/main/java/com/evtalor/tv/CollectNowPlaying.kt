/*
 * Feeds each now-playing value into setNowPlaying, which accepts null; collectLatest drops an
 * update once a newer value arrives.
 */
package com.evtalor.tv

import com.evtalor.tv.service.EvtaLorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectNowPlaying(svc: EvtaLorService) {
    svc.nowPlaying.collectLatest { info ->
        setNowPlaying(info)
    }
}
