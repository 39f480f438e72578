/*
 * Scans SDP lines in order, starting from the default format and overwriting codec, rate and
 * channels as rtpmap and fmtp lines supply them; an AES key line marks the stream encrypted.
 */
package com.evtalor.tv.airplay

/**
 * Audio format an ANNOUNCE body describes; encrypted when it carries an AES key.
 */
internal class SdpFormat(
    val codec: AudioCodec,
    val channels: Int,
    val sampleRate: Int,
    val encrypted: Boolean,
)

internal object SdpParser {
    fun parse(sdp: String): SdpFormat {
        var codec = AudioCodec.UNKNOWN
        var channels = SdpDefaults.DEFAULT_CHANNELS
        var sampleRate = SdpDefaults.DEFAULT_SAMPLE_RATE
        var encrypted = false
        // Order matters: an fmtp line is read only after an rtpmap line has set ALAC.
        for (line in sdp.lines().map(String::trim)) {
            when {
                // "a=rtpmap:96 AppleLossless" or "a=rtpmap:96 mpeg4-generic/44100/2".
                line.startsWith("a=rtpmap:") -> {
                    // "mpeg4-generic/44100/2" gives AAC_ELD, 44100 Hz and 2 channels; a missing or
                    // non-numeric field keeps the earlier value.
                    val format = line.substringAfter(' ').split('/')
                    codec = when (format[0]) {
                        "AppleLossless" -> AudioCodec.ALAC
                        "mpeg4-generic" -> AudioCodec.AAC_ELD
                        else -> AudioCodec.UNKNOWN
                    }
                    format.getOrNull(1)?.toIntOrNull()?.let { sampleRate = it }
                    format.getOrNull(2)?.toIntOrNull()?.let { channels = it }
                }
                // ALAC: "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100", channels 7th, rate 11th.
                line.startsWith("a=fmtp:") && codec == AudioCodec.ALAC -> {
                    val fields = line.substringAfter(' ').split(' ')
                    // In the example above, index 6 holds "2" and index 10 holds "44100".
                    fields.getOrNull(6)?.toIntOrNull()?.let { channels = it }
                    fields.getOrNull(10)?.toIntOrNull()?.let { sampleRate = it }
                }
                line.startsWith("a=rsaaeskey:") || line.startsWith("a=fpaeskey:") -> encrypted = true
            }
        }
        return SdpFormat(codec, channels, sampleRate, encrypted)
    }
}
