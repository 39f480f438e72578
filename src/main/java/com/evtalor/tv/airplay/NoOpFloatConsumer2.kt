package com.evtalor.tv.airplay

/**
 * Ignores every float it receives; invoking it has no effect.
 */
class NoOpFloatConsumer2 : (Float) -> Unit {
    override fun invoke(p1: Float) {
    }
}
