/*
 * Always returns null; the Nothing? return type admits no other value.
 */
package com.evtalor.tv.airplay

class NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? {
        return null
    }
}
