package com.evtalor.tv.remote

/** The phone remote URL while the remote listens, null otherwise; read by [PhoneRemoteProvider]. */
object PhoneRemoteInfo {
  @Volatile
  var url: String? = null
}
