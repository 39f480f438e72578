package com.evtalor.tv.remote

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.Window
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes phone remote keys to this app's foreground activity, or to the top dialog shown over it
 * (dialogs register through the remote-aware alert builders). Callers may be on any thread; the
 * keys are delivered on the main thread.
 */
object RemoteUiDispatcher : Application.ActivityLifecycleCallbacks {
  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  private var foreground: WeakReference<Activity> = WeakReference(null)
  private val dialogs = CopyOnWriteArrayList<WeakReference<Dialog>>()

  fun register(application: Application) {
    application.registerActivityLifecycleCallbacks(this)
  }

  fun trackDialog(dialog: Dialog) {
    // A dialog tracked twice (show() calls create()) is kept once, at the top.
    dialogs.removeAll { it.get() == null || it.get() === dialog }
    dialogs.add(WeakReference(dialog))
  }

  /** False when no activity of this app is in the foreground. */
  fun dispatch(keyCode: Int): Boolean {
    val dialog = topDialog()
    val window = dialog?.window ?: foreground.get()?.window ?: return false
    mainHandler.post { deliver(window, keyCode) }
    return true
  }

  /** False when no tracked dialog is showing. */
  fun dismissTopDialog(): Boolean {
    val dialog = topDialog() ?: return false
    mainHandler.post { pressBackOnDialog(dialog) }
    return true
  }

  fun pressBackOnDialog(dialog: Dialog) {
    if (dialog.isShowing) dialog.onBackPressed()
  }

  private fun topDialog(): Dialog? {
    dialogs.removeAll { it.get() == null }
    return dialogs.asReversed().firstNotNullOfOrNull { ref -> ref.get()?.takeIf { it.isShowing } }
  }

  /**
   * The key goes down and up through the window's callback (the activity or the dialog); an arrow
   * nobody consumed moves the focus, as the system does for a real remote.
   */
  private fun deliver(window: Window, keyCode: Int) {
    val callback = window.callback ?: return
    val now = SystemClock.uptimeMillis()
    val down = KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0)
    val handled = callback.dispatchKeyEvent(down)
    callback.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
    if (handled) return
    val direction = when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
      KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
      KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
      else -> return
    }
    val focused = window.currentFocus
    if (focused == null) window.decorView.requestFocus(direction) else focused.focusSearch(direction)?.requestFocus(direction)
  }

  override fun onActivityResumed(activity: Activity) {
    foreground = WeakReference(activity)
  }

  override fun onActivityPaused(activity: Activity) {
    if (foreground.get() === activity) foreground = WeakReference(null)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
  override fun onActivityStarted(activity: Activity) {}
  override fun onActivityStopped(activity: Activity) {}
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  override fun onActivityDestroyed(activity: Activity) {}
}
