/*
 * Holds at most one streaming AudioTrack: configure releases any previous track, builds a 16-bit
 * PCM track for the given rate and channel count and starts it, play writes bytes to it, and
 * release stops and drops it. Before configure or after release, play writes nothing.
 */
package com.evtalor.tv.androidmirror

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.evtalor.tv.util.Logger

/** Plays the sender's 16-bit PCM audio through a streaming AudioTrack. */
internal class AndroidMirrorAudioPlayer {
    private var track: AudioTrack? = null

    fun configure(config: AndroidMirrorAudioConfig) {
        release()
        // A channel count of 1 is mono; every other count is played as stereo.
        val channelMask =
            if (config.channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // The minimum size is raised to at least 4096 and then doubled, so 3528 becomes 8192, as
        // does a negative error code.
        val bufferSize = AudioTrack.getMinBufferSize(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(config.sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize.coerceAtLeast(4096) * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { play() }
        Logger.i("Android mirror audio started ${config.sampleRate} Hz, ${config.channelCount} ch")
    }

    fun play(pcm: ByteArray) {
        // A streaming write that blocks until all the bytes are queued.
        track?.write(pcm, 0, pcm.size)
    }

    fun release() {
        // Stop or release errors are ignored, so release is harmless to call repeatedly.
        track?.let { current ->
            runCatching { current.stop() }
            runCatching { current.release() }
        }
        track = null
    }
}
