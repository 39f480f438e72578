/*
 * Image bytes with their MIME type, timestamped when the frame is constructed.
 */
package com.evtalor.tv.service

data class PhotoFrame(
    val bytes: ByteArray,
    val mimeType: String,
    val receivedAtMillis: Long = System.currentTimeMillis(),
)
