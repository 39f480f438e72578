package com.evtalor.tv.remote

import android.view.KeyEvent

data class RemoteCommand(
  val action: RemoteAction,
  val text: String? = null,
) {
  /** Key code to inject; a digit that cannot be read falls back to [KeyEvent.KEYCODE_0]. */
  val keyCode: Int
    get() {
      if (action != RemoteAction.DIGIT) return action.toKeyCode()
      // Digit key codes are consecutive, so "7" gives KEYCODE_0 + 7, which is KEYCODE_7; empty or
      // non-digit text gives KEYCODE_0.
      val digit = text?.singleOrNull()?.digitToIntOrNull() ?: 0
      return KeyEvent.KEYCODE_0 + digit
    }
}
