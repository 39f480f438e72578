package com.evtalor.tv.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evtalor.tv.settings.SettingsRepository

/**
 * Starts EvtaLorService after the TV boots when the startOnBoot setting is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && SettingsRepository(context).read().startOnBoot) {
            ServiceController.start(context)
        }
    }
}
