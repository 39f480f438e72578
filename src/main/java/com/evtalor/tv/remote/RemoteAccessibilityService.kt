package com.evtalor.tv.remote

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The global remote: while the user has it on in the accessibility settings, phone remote keys
 * reach any app on the TV through [RemoteAccessibilityBridge].
 */
class RemoteAccessibilityService : AccessibilityService() {

  override fun onServiceConnected() {
    super.onServiceConnected()
    RemoteAccessibilityBridge.attach(this)
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
      event.packageName?.let { RemoteAccessibilityBridge.noteForeground(it.toString()) }
    }
  }

  override fun onInterrupt() {}

  override fun onUnbind(intent: Intent?): Boolean {
    RemoteAccessibilityBridge.detach(this)
    return super.onUnbind(intent)
  }

  override fun onDestroy() {
    RemoteAccessibilityBridge.detach(this)
    super.onDestroy()
  }

  /** False for keys it cannot perform, or when the system refused. */
  fun performKey(keyCode: Int): Boolean {
    when (keyCode) {
      KeyEvent.KEYCODE_BACK -> return performGlobalAction(GLOBAL_ACTION_BACK)
      KeyEvent.KEYCODE_HOME -> return performGlobalAction(GLOBAL_ACTION_HOME)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val action = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> GLOBAL_ACTION_DPAD_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> GLOBAL_ACTION_DPAD_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> GLOBAL_ACTION_DPAD_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> GLOBAL_ACTION_DPAD_RIGHT
        KeyEvent.KEYCODE_DPAD_CENTER -> GLOBAL_ACTION_DPAD_CENTER
        else -> return false
      }
      return performGlobalAction(action)
    }
    // Before Android 13 there are no D-pad actions: move the input focus node by node instead.
    val focused = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
    val direction = when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
      KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
      KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
      KeyEvent.KEYCODE_DPAD_CENTER -> return focused.performAction(AccessibilityNodeInfo.ACTION_CLICK)
      else -> return false
    }
    return focused.focusSearch(direction)?.performAction(AccessibilityNodeInfo.ACTION_FOCUS) == true
  }
}
