/*
 * Decodes AVC video frames onto a surface that is fetched on demand, using one Android MediaCodec
 * held in a single field. configure must run first. It waits for a valid surface, builds the
 * decoder from the stream's SPS and PPS, and records the resolution in StreamStats. Each decode
 * call then feeds one frame and renders every output buffer that is already ready. release tears
 * the decoder down and clears the stats.
 */
package com.evtalor.tv.androidmirror

import avcstream.AvcConfig
import avcstream.VideoFrame
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.evtalor.tv.airplay.StreamStats
import com.evtalor.tv.util.Logger
import java.nio.ByteBuffer

internal class AndroidMirrorVideoDecoder(
    private val surfaceProvider: () -> Surface?
) {
    private var codec: MediaCodec? = null

    fun configure(config: AvcConfig) {
        // Releasing first means a reconfigure never leaks the previous codec, and StreamStats is
        // reset before the new values are written.
        release()
        val surface = awaitSurface() ?: error("TV video surface did not become available")

        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            config.width,
            config.height
        )
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config.sps))
        // The PPS is added as csd-1 only when the sender supplied one, while the SPS always goes
        // in as csd-0.
        if (config.pps.isNotEmpty()) {
            format.setByteBuffer("csd-1", ByteBuffer.wrap(config.pps))
        }

        val nextCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // A codec that rejects the sender's format is released here, since it is never stored.
        runCatching {
            nextCodec.configure(format, surface, null, 0)
            nextCodec.start()
        }.onFailure { nextCodec.release() }.getOrThrow()
        codec = nextCodec
        StreamStats.videoWidth = config.width
        StreamStats.videoHeight = config.height
        StreamStats.videoRes = "${config.width}x${config.height}"
        Logger.i("Android mirror decoder started ${config.width}x${config.height}")
    }

    fun decode(frame: VideoFrame) {
        // Frames that arrive before configure or after release are silently ignored.
        val activeCodec = codec ?: return
        val inputIndex = activeCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (inputIndex >= 0) {
            val input = activeCodec.getInputBuffer(inputIndex)
            val bytes = frame.data
            if (input != null) {
                input.clear()
                if (input.remaining() < bytes.size) {
                    // A dequeued input slot must be handed back to the codec, so an empty buffer
                    // is queued to return it before the oversized frame is dropped.
                    activeCodec.queueInputBuffer(inputIndex, 0, 0, frame.timestampUs, 0)
                    Logger.w("Android mirror frame exceeds codec input buffer; dropped")
                    return
                }
                input.put(bytes)
            }
            // When bit 0x04 of the frame's flags is set, this input is marked as end of stream.
            val flags = if ((frame.flags and 0x04) != 0) {
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            } else {
                0
            }
            activeCodec.queueInputBuffer(inputIndex, 0, bytes.size, frame.timestampUs, flags)
        }

        val info = MediaCodec.BufferInfo()
        // This drains the output without waiting. Each ready buffer is rendered to the surface,
        // and any negative index, including format-change notices, ends the loop.
        while (true) {
            val outputIndex = activeCodec.dequeueOutputBuffer(info, 0)
            if (outputIndex < 0) break
            activeCodec.releaseOutputBuffer(outputIndex, true)
        }
    }

    fun release() {
        codec?.let { activeCodec ->
            runCatching { activeCodec.stop() }
            runCatching { activeCodec.release() }
        }
        codec = null
        StreamStats.resetStreams()
    }

    private fun awaitSurface(): Surface? {
        // This polls up to 50 times at 100 ms, about five seconds, then checks once more. An
        // interrupt returns null, which makes configure fail.
        repeat(SURFACE_WAIT_TRIES) {
            val surface = surfaceProvider()
            if (surface != null && surface.isValid) return surface
            try {
                Thread.sleep(SURFACE_WAIT_MS)
            } catch (_: InterruptedException) {
                return null
            }
        }
        val surface = surfaceProvider()
        return if (surface != null && surface.isValid) surface else null
    }

    private companion object {
        const val INPUT_TIMEOUT_US = 5_000L
        const val SURFACE_WAIT_MS = 100L
        const val SURFACE_WAIT_TRIES = 50
    }
}
