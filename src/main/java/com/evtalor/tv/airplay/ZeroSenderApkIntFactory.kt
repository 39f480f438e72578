/*
 * Ignores all four Int arguments and returns the pair (0, 0) on every call.
 */
package com.evtalor.tv.airplay

class ZeroSenderApkIntFactory : (Int, Int, Int, Int) -> Pair<Int, Int> {
    override fun invoke(
        p1: Int,
        p2: Int,
        p3: Int,
        p4: Int,
    ): Pair<Int, Int> {
        return Pair(0, 0)
    }
}
