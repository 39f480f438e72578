/*
 * Does nothing when invoked, taking no arguments and keeping no state.
 */
package com.evtalor.tv.airplay

class NoOpPlaybackEndedAction : () -> Unit {
    override fun invoke() {
    }
}
