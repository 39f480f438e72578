/*
 * Runs each status probe in its own coroutine on the IO dispatcher, then writes the result, or a
 * timeout fallback, to that probe's card.
 */
package com.evtalor.tv.media

import android.view.View
import com.evtalor.tv.AppResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal fun CoroutineScope.launchSourceProbes(
    probes: List<Pair<View, suspend () -> Pair<String, MediaBrowserFragment.StatusTone>>>,
    fragment: MediaBrowserFragment
) {
    probes.forEach { (card, probe) ->
        launch {
            val next = withContext(Dispatchers.IO) {
                // A probe that throws or runs past 2500 ms yields null, which selects the
                // offline-timeout text with tone OFF.
                withTimeoutOrNull(2500) { runCatching { probe() }.getOrNull() }
            } ?: (fragment.getString(AppResources.string.media_status_offline, fragment.getString(AppResources.string.media_status_timeout)) to MediaBrowserFragment.StatusTone.OFF)
            fragment.bindStatus(card, next.first, next.second)
        }
    }
}
