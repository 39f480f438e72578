/*
 * Accepts a Float argument and discards it; calling it changes nothing.
 */
package com.evtalor.tv.airplay

class NoOpRateConsumer : (Float) -> Unit {
    override fun invoke(p1: Float) {
    }
}
