/*
 * Stores the now-playing info, null included, then calls updateOverlay.
 */
package com.evtalor.tv

import com.evtalor.tv.airplay.NowPlayingInfo

internal suspend fun MainActivity.setNowPlaying(info: NowPlayingInfo?) {
    currentNowPlaying = info
    updateOverlay()
}
