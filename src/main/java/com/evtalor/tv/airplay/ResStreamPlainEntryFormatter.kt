/*
 * Formats an entry as key=value, shortening only byte arrays.
 */
package com.evtalor.tv.airplay

class ResStreamPlainEntryFormatter : (Map.Entry<*, *>) -> CharSequence {
    override fun invoke(p1: Map.Entry<*, *>): CharSequence {
        val k = p1.key
        val v = p1.value
        // Lists have no branch here, so their full toString appears.
        val s = when (v) {
            is ByteArray -> "${v.size}B"
            else -> v.toString()
        }
        return "$k=$s"
    }
}
