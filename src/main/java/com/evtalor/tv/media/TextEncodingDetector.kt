/*
 * Turns raw subtitle bytes into text by guessing the encoding: a byte order mark selects UTF-8 or
 * UTF-16, otherwise bytes passing a UTF-8 structure check are UTF-8 and the rest GB18030. decode
 * strips that mark before decoding.
 */
package com.evtalor.tv.media

import java.nio.charset.Charset

object TextEncodingDetector {
    /**
     * Falls back to UTF-8 when the runtime lacks GB18030.
     */
    private val GB18030: Charset = runCatching { Charset.forName("GB18030") }.getOrDefault(Charsets.UTF_8)

    fun decode(bytes: ByteArray): String {
        val charset = detect(bytes)
        val bom = bomLength(bytes)
        return String(bytes, bom, bytes.size - bom, charset)
    }

    fun detect(bytes: ByteArray): Charset = when {
        bomLength(bytes) == 3 -> Charsets.UTF_8
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
        // Empty or plain ASCII input passes this check and decodes as UTF-8.
        isValidUtf8(bytes) -> Charsets.UTF_8
        else -> GB18030
    }

    fun bomLength(bytes: ByteArray): Int = when {
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() -> 3
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> 2
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> 2
        else -> 0
    }

    // A multi-byte sequence cut off at the end of the data is accepted.
    internal fun isValidUtf8(bytes: ByteArray): Boolean {
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt() and 0xff
            // Continuation bytes implied by the lead byte; 0x80 to 0xC1 and 0xF5 upward cannot
            // start a sequence.
            val extra = when {
                b <= 0x7f -> 0
                b in 0xc2..0xdf -> 1
                b in 0xe0..0xef -> 2
                b in 0xf0..0xf4 -> 3
                else -> -1
            }
            if (extra < 0) return false
            if (i + extra >= bytes.size) return true
            // Example: C3 A9 gives extra 1, and A9 masked with 0xC0 is 0x80, so it passes and i
            // moves to 2.
            for (j in 1..extra) if ((bytes[i + j].toInt() and 0xc0) != 0x80) return false
            i += extra + 1
        }
        return true
    }
}
