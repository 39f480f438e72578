/*
 * Does nothing when invoked, taking no arguments and keeping no state.
 */
package com.evtalor.tv.airplay

class NoOpStopAction : () -> Unit {
    override fun invoke() {
    }
}
