package com.evtalor.tv.remote

import android.content.Context
import android.os.Handler
import android.view.KeyEvent

/**
 * Relays a remote key through the app's keyboard to the window it is bound to, which may belong
 * to another app; the system then handles it as a key from the remote.
 */
object RemoteKeyRelay {
  /** False when the keyboard is not running or not bound to a window. */
  fun dispatch(context: Context, keyCode: Int): Boolean {
    val keyboard = RemoteKeyboardBridge.service ?: return false
    val connection = keyboard.currentInputConnection ?: return false
    Handler(context.mainLooper).post {
      connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
      connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
    return true
  }
}
