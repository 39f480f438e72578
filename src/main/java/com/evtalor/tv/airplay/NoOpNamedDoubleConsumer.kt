/*
 * Takes a String and a Double, ignores both, and returns nothing.
 */
package com.evtalor.tv.airplay

class NoOpNamedDoubleConsumer : (String, Double) -> Unit {
    override fun invoke(p1: String, p2: Double) {
    }
}
