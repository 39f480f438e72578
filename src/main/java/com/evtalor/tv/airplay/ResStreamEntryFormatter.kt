/*
 * Produces key=value text for an entry with untyped key and value.
 */
package com.evtalor.tv.airplay

class ResStreamEntryFormatter : (Map.Entry<*, *>) -> CharSequence {
    override fun invoke(p1: Map.Entry<*, *>): CharSequence {
        val k = p1.key
        val v = p1.value
        // Only ByteArray and List are shortened, so a map value prints in full.
        val s = when (v) {
            is ByteArray -> "${v.size}B"
            is List<*> -> "list[${v.size}]"
            else -> v.toString()
        }
        return "$k=$s"
    }
}
