/*
 * Takes three String arguments, ignores all three, and has no effect.
 */
package com.evtalor.tv.airplay

class NoOpStringTripleConsumer : (String, String, String) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
        p3: String,
    ) {
    }
}
