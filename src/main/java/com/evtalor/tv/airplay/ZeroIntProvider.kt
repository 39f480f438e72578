/*
 * Supplies a constant for callers that expect an Int-producing function.
 */
package com.evtalor.tv.airplay

/** Returns 0 unconditionally. */
class ZeroIntProvider : () -> Int {
    override fun invoke(): Int = 0
}
