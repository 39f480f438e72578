/*
 * Holds a DLNA action's output values, or its error code and description.
 */
package com.evtalor.tv.dlna

data class DlnaActionResult(
    val values: Map<String, String> = emptyMap(),
    val errorCode: Int? = null,
    val errorDescription: String = ""
)
