package com.evtalor.tv.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Sends EvtaLorService its action intents.
 */
object ServiceController {
    fun start(context: Context) = send(context, EvtaLorService.ACTION_START)

    fun stop(context: Context) = send(context, EvtaLorService.ACTION_STOP)

    fun restart(context: Context) = send(context, EvtaLorService.ACTION_RESTART)

    fun refreshLicense(context: Context) = send(context, EvtaLorService.ACTION_REFRESH_LICENSE)

    private fun send(context: Context, action: String) {
        ContextCompat.startForegroundService(context, Intent(context, EvtaLorService::class.java).setAction(action))
    }
}
