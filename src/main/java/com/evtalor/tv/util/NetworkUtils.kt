package com.evtalor.tv.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID

object NetworkUtils {
    /**
     * The first IPv4 address of an interface that is up and not loopback, or null off the network.
     */
    fun getLocalIpv4Address(): InetAddress? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLinkLocalAddress }
    }.getOrNull()

    /**
     * A UUID made once and kept in the app's preferences, so receivers keep their identity.
     */
    fun getPersistentUuid(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        return preferences.getString("uuid", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("uuid", it).apply()
        }
    }

    /**
     * The name the system gives the TV, else its model.
     */
    fun getDeviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() }
            ?: Build.MODEL
}
