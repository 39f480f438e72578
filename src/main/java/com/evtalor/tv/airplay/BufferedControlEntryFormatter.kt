/*
 * Renders one map entry as key=value text.
 */
package com.evtalor.tv.airplay

class BufferedControlEntryFormatter : (Map.Entry<String, Any?>) -> CharSequence {
    override fun invoke(p1: Map.Entry<String, Any?>): CharSequence {
        val k = p1.key
        val v = p1.value
        // Arrays and lists show only sizes: 16 bytes under k gives k=16B.
        val s = when (v) {
            is ByteArray -> "${v.size}B"
            is List<*> -> "list[${v.size}]"
            else -> v.toString()
        }
        return "$k=$s"
    }
}
