/*
 * Accepts a Double and ignores it; each call has no effect.
 */
package com.evtalor.tv.airplay

class NoOpDoubleConsumer : (Double) -> Unit {
    override fun invoke(p1: Double) {
    }
}
