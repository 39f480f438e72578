package com.evtalor.tv.airplay

/**
 * Action whose invocation does nothing, so repeated calls are harmless.
 */
class NoOpAction3 : () -> Unit {
    override fun invoke() {
    }
}
