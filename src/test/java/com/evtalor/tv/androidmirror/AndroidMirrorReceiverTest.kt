/*
 * Tests that play a sender against AndroidMirrorReceiver on port 7250. Each frame carries a fixed
 * int marker, a version byte of 1, a type byte, an int length and the payload, and the two frame()
 * extensions read and write that layout. During pairing the sender sends type 1 with its name. The
 * receiver answers type 2 with a 16-byte salt and hands a six-digit PIN to its callback, and the
 * sender returns type 3 holding HMAC-SHA256 of the salt keyed by that PIN. Success is answered
 * with type 4 and failure with an empty type 5. The codec and AudioTrack shadows put what the
 * receiver feeds them on queues, which the test thread polls with 5 s timeouts.
 */
package com.evtalor.tv.androidmirror

import android.app.Application
import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidMirrorReceiverTest {
    /**
     * Each queue is filled on the receiver's threads and drained on the test thread, so blocking
     * queues with timed polls are used.
     */
    private val pins = LinkedBlockingQueue<String>()
    private val commands = LinkedBlockingQueue<String>()
    private val formats = LinkedBlockingQueue<MediaFormat>()
    private val decoded = LinkedBlockingQueue<ByteArray>()
    private val audio = LinkedBlockingQueue<ByteArray>()
    private lateinit var receiver: AndroidMirrorReceiver

    @Before
    fun setUp() {
        // Registers an AVC decoder whose process() records the bytes of each input buffer and
        // whose onConfigured() records the format the receiver configured.
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(65536, 65536, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    decoded.add(ByteArray(input.remaining()).also { input.get(it) })
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    formats.add(format)
                }
            }),
        )
        // Records every PCM chunk the receiver writes to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> audio.add(data) }
        val surface = Surface(SurfaceTexture(0))
        // Only non-null PINs are queued. The command handler records the JSON and answers accepted
        // with the message "ok".
        receiver = AndroidMirrorReceiver(
            RuntimeEnvironment.getApplication(), "TV", { surface }, {}, { pin -> pin?.let(pins::add) }, {},
            { json -> commands.add(json); true to "ok" },
        )
        receiver.start()
    }

    @After
    fun tearDown() = receiver.stop()

    @Test
    fun pairedSenderStreamsVideoAndAudioAndSendsRemoteCommands() {
        val (input, output) = pair(proof = { pin, salt -> hmac(pin, salt) })
        // A type 4 frame holding the single byte 3 marks successful pairing.
        assertFrame(input, 4, byteArrayOf(3))

        val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42)
        val pps = byteArrayOf(0, 0, 0, 1, 0x68, 0x01)
        // Type 10 carries width, height, then the SPS and PPS, each with an int length before it:
        // 4+4+4+6+4+6 = 28 bytes.
        val config = ByteBuffer.allocate(28).putInt(1280).putInt(720).putInt(6).put(sps).putInt(6).put(pps).array()
        output.frame(10, config)
        val picture = byteArrayOf(0, 0, 0, 1, 0x65, 0x11, 0x22)
        // Type 11 carries a long, an int 0 and then the picture bytes, so the buffer is 12 bytes
        // plus the picture.
        output.frame(11, ByteBuffer.allocate(12 + picture.size).putLong(40_000).putInt(0).put(picture).array())
        // Type 20 sets up audio with two ints, 48000 and 2, before the type 21 PCM frame.
        output.frame(20, ByteBuffer.allocate(8).putInt(48_000).putInt(2).array())
        val pcm = ByteArray(64) { it.toByte() }
        output.frame(21, pcm)
        output.frame(50, """{"action":"home"}""".toByteArray())

        // The first frame after pairing must be the type 51 answer to the type 50 command, built
        // from the handler's result.
        val reply = input.frame()
        assertEquals(51, reply.type)
        val json = JSONObject(String(reply.payload))
        assertTrue(json.getBoolean("accepted"))
        assertEquals("ok", json.getString("message"))
        assertEquals("""{"action":"home"}""", commands.poll(5, TimeUnit.SECONDS))
        val format = formats.poll(5, TimeUnit.SECONDS)!!
        assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH))
        // csd-0 must hold the SPS bytes exactly, start code included.
        assertEquals(ByteBuffer.wrap(sps), format.getByteBuffer("csd-0"))
        // The decoder may get other buffers before the picture, so polls continue until a match is
        // found or a 5 s poll returns null, which ends the sequence.
        assertTrue(generateSequence { decoded.poll(5, TimeUnit.SECONDS) }.any { it.contentEquals(picture) })
        assertArrayEquals(pcm, audio.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun wrongProofFailsPairing() {
        // A proof of HMAC length that was not computed from the PIN must be refused with an empty
        // type 5.
        val (input, _) = pair(proof = { _, _ -> ByteArray(32) })
        assertFrame(input, 5, ByteArray(0))
    }

    @Test
    fun anUnpairedNewcomerLeavesTheSessionAndARestartListensAgain() {
        val (input, output) = pair(proof = { pin, salt -> hmac(pin, salt) })
        assertFrame(input, 4, byteArrayOf(3))
        // A second sender that fails to pair is refused, while the first session keeps answering
        // commands.
        val (newcomer, _) = pair(proof = { _, _ -> ByteArray(32) })
        assertFrame(newcomer, 5, ByteArray(0))
        output.frame(50, "{}".toByteArray())
        assertEquals(51, input.frame().type)

        receiver.stop()
        receiver.start()
        // After stop() and start(), the receiver listens again and pairs a new sender.
        assertFrame(pair(proof = { pin, salt -> hmac(pin, salt) }).first, 4, byteArrayOf(3))
    }

    private fun pair(proof: (String, ByteArray) -> ByteArray): Pair<DataInputStream, DataOutputStream> {
        val socket = connect()
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        output.frame(1, "Phone".toByteArray())
        val salt = input.frame()
        assertEquals(2, salt.type)
        assertEquals(16, salt.payload.size)
        // The PIN reaches the callback around the time the salt is sent, so it is awaited for up
        // to 5 s.
        val pin = pins.poll(5, TimeUnit.SECONDS)!!
        assertTrue(pin.matches(Regex("\\d{6}")))
        output.frame(3, proof(pin, salt.payload))
        return input to output
    }

    private fun connect(): Socket {
        repeat(50) {
            // The return inside runCatching leaves connect() on the first successful socket. The
            // 10 s read timeout makes a missing frame fail the test rather than hang it.
            runCatching { return Socket("127.0.0.1", 7250).apply { soTimeout = 10_000 } }
            Thread.sleep(100)
        }
        error("receiver did not listen on 7250")
    }

    private fun hmac(pin: String, salt: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(pin.toByteArray(), "HmacSHA256")) }.doFinal(salt)

    private fun assertFrame(input: DataInputStream, type: Int, payload: ByteArray) {
        val frame = input.frame()
        assertEquals(type, frame.type)
        assertArrayEquals(payload, frame.payload)
    }

    private class Frame(val type: Int, val payload: ByteArray)

    private fun DataInputStream.frame(): Frame {
        assertEquals(0x4D4E5354, readInt())
        assertEquals(1, readUnsignedByte())
        val type = readUnsignedByte()
        /**
         * readFully blocks until the whole declared length has arrived.
         */
        return Frame(type, ByteArray(readInt()).also(::readFully))
    }

    private fun DataOutputStream.frame(type: Int, payload: ByteArray) {
        writeInt(0x4D4E5354)
        writeByte(1)
        writeByte(type)
        writeInt(payload.size)
        write(payload)
        flush()
    }
}
