/*
 * Formats an entry of any key and value types as key=value.
 */
package com.evtalor.tv.airplay

class PlayRequestEntryFormatter : (Map.Entry<*, *>) -> CharSequence {
    override fun invoke(p1: Map.Entry<*, *>): CharSequence {
        val k = p1.key
        val v = p1.value
        // The key uses toString too, so a 4-byte array value gives key=4B.
        val s = when (v) {
            is ByteArray -> "${v.size}B"
            is List<*> -> "list[${v.size}]"
            else -> v.toString()
        }
        return "$k=$s"
    }
}
