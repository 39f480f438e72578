package com.evtalor.tv.remote

import android.content.Context
import com.evtalor.tv.util.Logger
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File

/**
 * Key injection through the TV's own adbd (network debugging on this device), which the user
 * authorises once for the app's key. Where adbd is absent or refuses, every call fails, so
 * [isEnabled] is false and the callers fall back.
 */
object KeyInjector {
  private const val ADB_HOST = "127.0.0.1"
  private const val ADB_PORT = 5555
  private const val CONNECT_TIMEOUT_MS = 1_000
  private const val SOCKET_TIMEOUT_MS = 5_000

  fun isEnabled(context: Context): Boolean = shell(context, "true")

  fun dispatch(context: Context, keyCode: Int): Boolean = shell(context, "input keyevent $keyCode")

  /** True when the command ran and exited with 0. */
  fun shell(context: Context, command: String): Boolean =
    withAdb(context) { it.shell(command).exitCode == 0 } ?: false

  /** The screen as PNG bytes, or null without adbd. */
  fun screenshot(context: Context): ByteArray? =
    withAdb(context) { adb -> adb.open("exec:screencap -p").use { it.source.readByteArray() } }

  @Synchronized
  private fun <T> withAdb(context: Context, block: (Dadb) -> T): T? = runCatching {
    Dadb.create(ADB_HOST, ADB_PORT, keyPair(context), CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS).use(block)
  }.onFailure { Logger.d("adbd not usable: ${it.message}") }.getOrNull()

  /** The app's ADB key, made on first use in its files dir. */
  private fun keyPair(context: Context): AdbKeyPair {
    val privateKey = File(context.filesDir, "adbkey")
    val publicKey = File(context.filesDir, "adbkey.pub")
    if (!privateKey.exists() || !publicKey.exists()) AdbKeyPair.generate(privateKey, publicKey)
    return AdbKeyPair.read(privateKey, publicKey)
  }
}
