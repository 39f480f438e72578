/*
 * Stand-in, not a Cast receiver: a Google Cast receiver needs Google-issued device certificates
 * and a registered receiver app id (BuildConfig.CAST_APP_ID is empty), which cannot be had here.
 * It starts nothing and reports the protocol unavailable (ERROR, error_cast_unavailable).
 */
package com.evtalor.tv.cast

import android.content.Context
import com.evtalor.tv.R
import com.evtalor.tv.service.ProtocolState
import com.evtalor.tv.util.Logger

class CastReceiver(context: Context, private val onStateChanged: (ProtocolState) -> Unit) {
    private val appContext = context.applicationContext

    fun start() {
        Logger.w(appContext.getString(R.string.error_cast_unavailable))
        onStateChanged(ProtocolState.ERROR)
    }

    fun stop() {
        onStateChanged(ProtocolState.DISABLED)
    }
}
