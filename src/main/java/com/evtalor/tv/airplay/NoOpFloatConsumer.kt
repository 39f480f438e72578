/*
 * Accepts a Float and ignores it; each call has no effect.
 */
package com.evtalor.tv.airplay

class NoOpFloatConsumer : (Float) -> Unit {
    override fun invoke(p1: Float) {
    }
}
