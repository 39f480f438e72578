/*
 * Takes two String arguments, ignores both, and has no effect.
 */
package com.evtalor.tv.airplay

class NoOpStringPairConsumer : (String, String) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
    ) {
    }
}
