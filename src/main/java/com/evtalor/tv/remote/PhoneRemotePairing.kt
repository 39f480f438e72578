package com.evtalor.tv.remote

import android.content.Context

/** The phone remote's pairing token, made once and kept so that a scanned QR code stays valid. */
object PhoneRemotePairing {
  private const val PREFS = "phone_remote_pairing"
  private const val KEY_TOKEN = "token"

  @Synchronized
  fun token(context: Context): String {
    val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    preferences.getString(KEY_TOKEN, null)?.let { return it }
    return RemoteControlServer.randomToken().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
  }
}
