/*
 * Accepts a String argument and discards it; calling it changes nothing.
 */
package com.evtalor.tv.airplay

class NoOpStringConsumer : (String) -> Unit {
    override fun invoke(p1: String) {
    }
}
