package com.evtalor.tv.remote

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Lets the phone remote reach [RemoteKeyboardService] while the system runs it as the input
 * method. Callers may be on any thread; the keyboard is driven on the main thread.
 */
object RemoteKeyboardBridge {
  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  private var serviceRef: WeakReference<RemoteKeyboardService> = WeakReference(null)

  /** Set by the service while the phone remote listens; the keyboard's hint line shows it. */
  @Volatile
  var phoneRemoteReachable = false

  /** True while the app's keyboard is the running input method. */
  val isActive: Boolean get() = serviceRef.get() != null

  internal val service: RemoteKeyboardService? get() = serviceRef.get()

  internal fun attach(service: RemoteKeyboardService) {
    serviceRef = WeakReference(service)
  }

  internal fun detach(service: RemoteKeyboardService) {
    if (serviceRef.get() === service) serviceRef.clear()
  }

  /** Moves through the keys while the keyboard is shown; false otherwise. */
  fun dispatchDpadToKeyboard(keyCode: Int): Boolean {
    val keyboard = serviceRef.get()?.takeIf { it.isInputViewShown } ?: return false
    mainHandler.post { keyboard.handleDpad(keyCode) }
    return true
  }

  fun hideKeyboardIfShown(): Boolean {
    val keyboard = serviceRef.get()?.takeIf { it.isInputViewShown } ?: return false
    mainHandler.post { requestHideKeyboard(keyboard) }
    return true
  }

  fun requestHideKeyboard(service: RemoteKeyboardService) {
    service.requestHideSelf(0)
  }

  /** False when the keyboard is not bound to a text field. */
  fun commitText(text: String): Boolean = withField { it.commitText(text) }

  fun backspace(): Boolean = withField { it.backspace() }

  fun enter(): Boolean = withField { it.enter() }

  private fun withField(action: (RemoteKeyboardService) -> Unit): Boolean {
    val keyboard = serviceRef.get()?.takeIf { it.currentInputConnection != null } ?: return false
    mainHandler.post { action(keyboard) }
    return true
  }
}
