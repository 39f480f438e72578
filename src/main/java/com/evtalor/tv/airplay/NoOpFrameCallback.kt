/*
 * Takes a byte array and a PhotoImageType, and ignores both.
 */
package com.evtalor.tv.airplay

class NoOpFrameCallback : (ByteArray, PhotoImageType) -> Unit {
    override fun invoke(
        p1: ByteArray,
        p2: PhotoImageType,
    ) {
    }
}
