/*
 * Holds the connected accessibility service through a weak reference so that key codes can be
 * injected through it. It also reads and sets the service's state in secure settings and the
 * package manager. The service calls attach when it connects and detach when it goes away, and
 * dispatch reaches whichever instance is attached. restoreIfGranted re-enables the component only
 * while settings still list the service.
 */
package com.evtalor.tv.remote

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.evtalor.tv.util.Logger
import java.lang.ref.WeakReference

/**
 * Holds [RemoteAccessibilityService] while it is connected and manages the service's component
 * state.
 */
object RemoteAccessibilityBridge {
  /**
   * Weak, so a destroyed service is not kept alive here; isConnected turns false once the
   * reference is cleared or collected.
   */
  @Volatile
  private var serviceRef: WeakReference<RemoteAccessibilityService> = WeakReference(null)

  /** Package last reported as in the foreground by the service. */
  @Volatile
  var foregroundPackage: String? = null
    private set

  val isConnected: Boolean get() = serviceRef.get() != null

  internal fun attach(service: RemoteAccessibilityService) {
    serviceRef = WeakReference(service)
  }

  internal fun detach(service: RemoteAccessibilityService) {
    // Only the attached instance can clear the reference, so a late detach from an old service
    // cannot drop a newer one.
    if (serviceRef.get() === service) serviceRef.clear()
  }

  internal fun noteForeground(packageName: String) {
    foregroundPackage = packageName
  }

  /** False when the service is gone or the key was rejected. */
  fun dispatch(keyCode: Int): Boolean {
    val service = serviceRef.get() ?: return false
    // An exception from the service is logged and reported as false, the same as a rejected key.
    return runCatching { service.performKey(keyCode) }
      .onFailure { Logger.w("Accessibility key $keyCode failed: ${it.message}") }
      .getOrDefault(false)
  }

  fun isEnabledInSettings(context: Context): Boolean {
    val component = ComponentName(context, RemoteAccessibilityService::class.java)
    // The setting is a colon-separated list of component names, compared in short form on both
    // sides; a missing setting matches nothing.
    return Settings.Secure
      .getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
      .orEmpty()
      .split(':')
      .any { ComponentName.unflattenFromString(it)?.flattenToShortString() == component.flattenToShortString() }
  }

  fun isComponentEnabled(context: Context): Boolean {
    val component = ComponentName(context, RemoteAccessibilityService::class.java)
    return runCatching {
      val state = context.packageManager.getComponentEnabledSetting(component)
      state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }.getOrDefault(false)
  }

  /**
   * Enables the service component unless it already is. False when it was already enabled,
   * true when enabling was attempted.
   */
  fun enableComponent(context: Context): Boolean {
    val component = ComponentName(context, RemoteAccessibilityService::class.java)
    val packageManager = context.packageManager
    // A component still in its default state does not count as enabled here, so it is set
    // explicitly.
    if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
      return false
    }
    runCatching {
      packageManager.setComponentEnabledSetting(
        component,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP,
      )
      Logger.i("Accessibility component enabled; now ${packageManager.getComponentEnabledSetting(component)}")
    }.onFailure {
      Logger.w("Could not enable the accessibility component: ${it.message}")
    }
    return true
  }

  fun restoreIfGranted(context: Context) {
    val granted = isEnabledInSettings(context)
    val enabled = isComponentEnabled(context)
    Logger.i("Accessibility restore: grantedInSettings=$granted componentEnabled=$enabled")
    if (granted) enableComponent(context)
  }
}
