package com.evtalor.tv.androidmirror

import avcstream.AvcConfig
import avcstream.VideoFrame
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

// 帧格式：魔数 "MNST"、协议版本 1、类型、负载长度、负载（最多 8 MiB）
internal const val FRAME_MAGIC = 0x4D4E5354
internal const val MAX_PAYLOAD = 8 * 1024 * 1024

internal class AndroidMirrorFrame(val type: Int, val payload: ByteArray)

internal class AndroidMirrorAudioConfig(val sampleRate: Int, val channelCount: Int)

internal fun DataInputStream.readAndroidMirrorFrame(): AndroidMirrorFrame {
    require(readInt() == FRAME_MAGIC) { "Not an Android mirror frame" }
    require(readUnsignedByte() == 1) { "Unsupported Android mirror protocol version" }
    val type = readUnsignedByte()
    val length = readInt()
    require(length in 0..MAX_PAYLOAD) { "Payload too large" }
    return AndroidMirrorFrame(type, ByteArray(length).also(::readFully))
}

internal fun DataOutputStream.writeFrame(type: Int, payload: ByteArray) {
    require(payload.size <= MAX_PAYLOAD) { "Payload too large" }
    writeInt(FRAME_MAGIC)
    writeByte(1)
    writeByte(type)
    writeInt(payload.size)
    write(payload)
    flush()
}

internal fun ByteArray.decodeUtf8(): String = toString(Charsets.UTF_8)

/** Type 10: int width, int height, int SPS length, SPS, int PPS length, PPS (may be empty). */
internal fun ByteArray.decodeVideoConfig(): AvcConfig {
    val buffer = ByteBuffer.wrap(this)
    val width = buffer.int
    val height = buffer.int
    val sps = ByteArray(buffer.int).also { buffer.get(it) }
    val pps = ByteArray(buffer.int).also { buffer.get(it) }
    return AvcConfig(width, height, sps, pps)
}

/** Type 11: long presentation time in microseconds, int buffer flags, then the access unit. */
internal fun ByteArray.decodeVideoData(): VideoFrame {
    val buffer = ByteBuffer.wrap(this)
    val timestampUs = buffer.long
    val flags = buffer.int
    return VideoFrame(ByteArray(buffer.remaining()).also { buffer.get(it) }, timestampUs, flags)
}

/** Type 20: int sample rate, int channel count; type 21 then carries 16-bit PCM. */
internal fun ByteArray.decodeAudioConfig(): AndroidMirrorAudioConfig {
    val buffer = ByteBuffer.wrap(this)
    return AndroidMirrorAudioConfig(sampleRate = buffer.int, channelCount = buffer.int)
}

/** Type 40: the sender's installed version code as a long. */
internal fun ByteArray.decodeVersionCode(): Long = ByteBuffer.wrap(this).long
