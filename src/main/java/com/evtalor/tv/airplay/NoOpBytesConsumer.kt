/*
 * Accepts a byte array and discards it without reading it.
 */
package com.evtalor.tv.airplay

class NoOpBytesConsumer : (ByteArray) -> Unit {
    override fun invoke(p1: ByteArray) {
    }
}
