/*
 * Registers the receiver with the platform's network service discovery, so senders on the local
 * network can find it by the device name and a fixed TCP port. start and stop are synchronized and
 * share the listener field. That field is non-null only after a registration call has returned
 * without throwing, and stop hands that same listener back to unregister.
 */
package com.evtalor.tv.androidmirror

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.evtalor.tv.util.Logger
import com.evtalor.tv.util.NetworkUtils

/** Announces the receiver (port 7250) on the local network through DNS-SD under the TV's name. */
internal class AndroidMirrorNsdAdvertiser(context: Context, deviceName: String) {
    /** A blank name (no display name set) is the system's name for the TV. */
    private val deviceName = deviceName.ifBlank { NetworkUtils.getDeviceName(context) }
    /**
     * Null when the system has no NSD service; start then does nothing, and stop has nothing to
     * undo.
     */
    private val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    @Volatile private var listener: NsdManager.RegistrationListener? = null

    @Synchronized
    fun start() {
        val manager = nsdManager ?: return
        if (listener != null) return
        val info = NsdServiceInfo().apply {
            serviceName = deviceName
            serviceType = SERVICE_TYPE
            port = 7250
        }
        val next = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) =
                Logger.i("Android mirror advertised as '${info.serviceName}'")
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) =
                Logger.w("Android mirror advertising failed: $errorCode")
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        // The listener is kept only if registerService returns without throwing, so a start that
        // threw can simply be called again.
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, next) }
            .onSuccess { listener = next }
            .onFailure { Logger.w("Android mirror advertising failed: ${it.message}") }
    }

    @Synchronized
    fun stop() {
        val current = listener ?: return
        // Cleared before unregistering, so a later start registers afresh even if unregistering
        // throws.
        listener = null
        runCatching { nsdManager?.unregisterService(current) }
    }

    private companion object {
        const val SERVICE_TYPE = "_evtalor-mirror._tcp"
    }
}
