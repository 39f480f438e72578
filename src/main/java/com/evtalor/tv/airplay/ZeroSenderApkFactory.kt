/*
 * Takes three byte arrays, an InetAddress and an Int, ignores them all, and returns a zero pair.
 */
package com.evtalor.tv.airplay

import java.net.InetAddress

class ZeroSenderApkFactory : (ByteArray, ByteArray, ByteArray, InetAddress, Int) -> Pair<Int, Int> {
    override fun invoke(
        p1: ByteArray,
        p2: ByteArray,
        p3: ByteArray,
        p4: InetAddress,
        p5: Int,
    ): Pair<Int, Int> {
        return Pair(0, 0)
    }
}
