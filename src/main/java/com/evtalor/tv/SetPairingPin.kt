/*
 * Stores the pairing PIN, null included, then calls updateOverlay.
 */
package com.evtalor.tv

internal suspend fun MainActivity.setPairingPin(pin: String?) {
    currentPin = pin
    updateOverlay()
}
