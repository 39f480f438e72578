package com.evtalor.tv.airplay

/** Returns 0 for any input. */
class ZeroLongMapper : (Long) -> Int {
    override fun invoke(p1: Long): Int = 0
}
