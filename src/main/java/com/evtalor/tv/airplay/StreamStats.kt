package com.evtalor.tv.airplay

/**
 * Figures of the stream being shown, for the debug overlay.
 */
object StreamStats {
    @Volatile var overlayEnabled = false
    @Volatile var videoWidth = 0
    @Volatile var videoHeight = 0
    @Volatile var videoRes = ""

    fun resetStreams() {
        videoWidth = 0
        videoHeight = 0
        videoRes = ""
    }
}
