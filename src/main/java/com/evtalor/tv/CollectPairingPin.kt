/*
 * Feeds each pairing PIN from the service into setPairingPin, which also accepts null.
 */
package com.evtalor.tv

import com.evtalor.tv.service.EvtaLorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.collectPairingPin(svc: EvtaLorService) {
    svc.pairingPin.collectLatest { pin ->
        setPairingPin(pin)
    }
}
