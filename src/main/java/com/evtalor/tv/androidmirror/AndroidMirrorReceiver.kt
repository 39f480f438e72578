/*
 * Runs a TCP receiver on port 7250 that starts an NSD advertiser, accepts senders and pairs each
 * one with a random six-digit PIN shown through onPinChanged. After pairing, it feeds the sender's
 * video and audio frames into a decoder and an audio player. start() launches acceptLoop on an IO
 * scope, and each accepted socket gets its own coroutine running handleClient. A paired socket
 * becomes clientSocket and closes any earlier paired session. On the same stream, a paired session
 * also answers update checks, relays the sender's update package and forwards remote commands,
 * each reply framed with FRAME_MAGIC, a version byte, a type byte and a length.
 */
package com.evtalor.tv.androidmirror

import android.content.Context
import android.view.Surface

import com.evtalor.tv.operations.ReleaseManifest
import com.evtalor.tv.operations.SenderUpdateService
import com.evtalor.tv.remote.RemoteAccessibilityBridge
import com.evtalor.tv.service.ProtocolState
import com.evtalor.tv.util.Logger

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

class AndroidMirrorReceiver(
    context: Context,
    deviceName: String,
    private val surfaceProvider: () -> Surface?,
    private val onSenderNameChanged: (String) -> Unit,
    private val onPinChanged: (String?) -> Unit,
    private val onStateChanged: (ProtocolState) -> Unit,
    private val onRemoteCommand: (String) -> Pair<Boolean, String>,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failing client coroutine from cancelling the accept loop or other
     * sessions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val advertiser = AndroidMirrorNsdAdvertiser(context, deviceName)
    private val random = SecureRandom()
    /**
     * Checked by both loops; stop() clears it first, so exceptions from the sockets it then closes
     * are treated as shutdown rather than errors.
     */
    @Volatile private var running = false
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var clientSocket: Socket? = null
    /**
     * Sockets accepted but not yet paired. The accept loop adds to this set, client coroutines
     * remove from it and stop() iterates it, so it needs a concurrent set.
     */
    private val pendingSockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    @Volatile private var acceptJob: Job? = null

    fun start() {
        // A second start() while running does nothing.
        if (running) return
        running = true
        // After a stop() the previous loop may still hold port 7250 until its accept() returns;
        // binding waits for it so that a restart does not fail with "Address already in use".
        val previous = acceptJob
        acceptJob = scope.launch {
            // join() waits for the cancelled loop to finish its finally block, which closes the
            // old server socket.
            previous?.join()
            acceptLoop()
        }
    }

    fun stop() {
        running = false
        runCatching { clientSocket?.close() }
        pendingSockets.forEach { runCatching { it.close() } }
        // Closing the server socket makes the blocked accept() throw, which is how acceptLoop
        // actually leaves its loop; cancelling the coroutine alone does not interrupt accept().
        runCatching { serverSocket?.close() }
        clientSocket = null
        serverSocket = null
        advertiser.stop()
        // Clears any PIN still on screen from a pairing in progress.
        onPinChanged(null)
        // Children only, so that a later start() can launch on the same scope.
        scope.coroutineContext.cancelChildren()
        onStateChanged(ProtocolState.DISABLED)
    }

    private fun acceptLoop() {
        var server: ServerSocket? = null
        try {
            server = ServerSocket(7250).apply { reuseAddress = true }
            serverSocket = server
            advertiser.start()
            onStateChanged(ProtocolState.ADVERTISING)
            Logger.i("Android mirror receiver listening on 7250")
            // The condition is only rechecked between accepts; a blocked accept() ends by the
            // exception from stop() closing the socket.
            while (running && scope.isActive) {
                val socket = server.accept().apply {
                    tcpNoDelay = true
                    keepAlive = true
                    receiveBufferSize = 1024 * 1024
                    // This read timeout covers only the hello and auth frames. A sender that
                    // stalls for 60 s gets a SocketTimeoutException, ending its handleClient.
                    // Pairing resets it to 0.
                    soTimeout = AUTH_TIMEOUT_MS
                }
                // Held until the sender pairs, so that stop() also ends a session still pairing.
                pendingSockets += socket
                scope.launch {
                    try {
                        handleClient(socket)
                    } finally {
                        pendingSockets -= socket
                        // Only the session still holding clientSocket reports ADVERTISING. A
                        // session closed by a takeover finds the newer socket there and leaves the
                        // state alone.
                        if (clientSocket === socket) {
                            clientSocket = null
                            if (running) onStateChanged(ProtocolState.ADVERTISING)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // After stop(), the exception from the closed server socket is expected, so it is
            // neither logged nor reported as ERROR.
            if (running) {
                Logger.e("Android mirror receiver failed", e)
                onStateChanged(ProtocolState.ERROR)
            }
        } finally {
            // Also frees the port when the advertiser or accept failed while still running.
            runCatching { server?.close() }
            advertiser.stop()
        }
    }

    private fun handleClient(socket: Socket) {
        // Declared var because message 32 replaces both; the finally block releases whichever
        // instances are current.
        var decoder = AndroidMirrorVideoDecoder(surfaceProvider)
        var audioPlayer = AndroidMirrorAudioPlayer()
        try {
            val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))

            val hello = input.readAndroidMirrorFrame()
            require(hello.type == 1) { "Expected sender hello" }
            val senderName = hello.payload.decodeUtf8()
            // nextInt(1_000_000) yields 0 to 999999, and padding keeps six digits, e.g. 4217
            // becomes "004217".
            val pin = random.nextInt(1_000_000).toString().padStart(6, '0')
            // A fresh salt per connection makes the expected proof differ on every pairing
            // attempt.
            val salt = ByteArray(16).also(random::nextBytes)
            onPinChanged(pin)
            // 配对挑战
            output.writeFrame(2, salt)

            val auth = input.readAndroidMirrorFrame()
            val expected = AndroidMirrorCrypto.authProof(pin, salt)
            // A wrong frame type also counts as failure. MessageDigest.isEqual compares the proofs
            // without stopping at the first differing byte.
            if (auth.type != 3 || !MessageDigest.isEqual(auth.payload, expected)) {
                // 配对失败
                output.writeFrame(5, ByteArray(0))
                Logger.w("Android mirror pairing failed for '$senderName'")
                // Only one attempt per connection: returning runs the finally block, which clears
                // the PIN and closes the socket.
                return
            }
            // 配对成功，附带协议版本
            output.writeFrame(4, byteArrayOf(3))
            // Once paired, reads may block indefinitely, so a paused stream keeps the session.
            socket.soTimeout = 0
            // Only a paired sender takes the session over from the one before it.
            pendingSockets -= socket
            val previous = clientSocket
            // clientSocket is set before the previous socket is closed. The old session's finally
            // then sees a different socket and does not reset the state to ADVERTISING.
            clientSocket = socket
            if (previous != null) {
                // 允许旧发送端被新连接接管。
                Logger.i("Android mirror: a new sender is taking over the session")
                runCatching { previous.close() }
            }
            onPinChanged(null)
            onSenderNameChanged(senderName)
            Logger.i("Android mirror connected from '$senderName'")

            var connectedState = false
            var pendingUpdate: ReleaseManifest? = null
            // Ends on message 30, on stop(), or by a read exception when the socket is closed,
            // e.g. by a takeover.
            while (running && !socket.isClosed) {
                val frame = input.readAndroidMirrorFrame()
                when (frame.type) {
                    // 视频配置
                    10 -> {
                        // CONNECTED is reported once per stream; message 32 clears the flag, so
                        // the next video config reports it again.
                        if (!connectedState) {
                            onStateChanged(ProtocolState.CONNECTED)
                            connectedState = true
                        }
                        decoder.configure(frame.payload.decodeVideoConfig())
                    }
                    // 视频数据
                    11 -> decoder.decode(frame.payload.decodeVideoData())
                    // 音频配置
                    20 -> audioPlayer.configure(frame.payload.decodeAudioConfig())
                    // 音频数据
                    21 -> audioPlayer.play(frame.payload)
                    // 结束会话
                    30 -> break
                    // 停止推流但保留会话，重建解码器和播放器以便再次推流
                    32 -> {
                        Logger.i("Android mirror: streaming stopped, session kept for the remote")
                        decoder.release()
                        audioPlayer.release()
                        decoder = AndroidMirrorVideoDecoder(surfaceProvider)
                        audioPlayer = AndroidMirrorAudioPlayer()
                        onStateChanged(ProtocolState.ADVERTISING)
                        connectedState = false
                    }
                    // 检查更新
                    40 -> pendingUpdate = handleUpdateCheck(
                        currentVersion = frame.payload.decodeVersionCode(),
                        output = output,
                    )
                    // 下载更新
                    42 -> handleUpdateDownload(pendingUpdate, output)
                    // 遥控指令
                    50 -> handleRemoteCommand(frame.payload, output)
                    else -> Logger.w("Ignoring Android mirror message type ${frame.type}")
                }
            }
        } catch (e: Exception) {
            if (running) Logger.e("Android mirror session ended with an error", e)
        } finally {
            // Runs on every exit, including failed pairing, so a shown PIN never outlives its
            // connection.
            onPinChanged(null)
            decoder.release()
            audioPlayer.release()
            runCatching { socket.close() }
            Logger.i("Android mirror session closed")
        }
    }

    /**
     * 发送方远程操作请求：不断开镜像会话，执行后把结果返回给发送方。
     */
    private fun handleRemoteCommand(payload: ByteArray, output: DataOutputStream) {
        // A throwing callback becomes (false, message), so the mirroring session continues.
        val result = runCatching { onRemoteCommand(String(payload, Charsets.UTF_8)) }
            .getOrElse { error ->
                Logger.w("Remote command from sender failed: ${error.message}")
                Pair(false, error.message ?: "遥控指令无法执行")
            }
        val response = JSONObject()
            .put("accepted", result.first)
            .put("message", result.second)
            .put("globalRemote", RemoteAccessibilityBridge.isConnected)
            .toString()
        val bytes = response.toByteArray(Charsets.UTF_8)
        // An oversized reply throws out of this method into handleClient's catch, which ends the
        // session.
        require(bytes.size <= MAX_PAYLOAD) { "Payload too large" }
        // 帧格式：魔数 "MNST"、协议版本、类型、负载长度、负载
        output.writeInt(FRAME_MAGIC)
        output.writeByte(1)
        // Reply type 51 answers command type 50.
        output.writeByte(51)
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
    }

    /**
     * 发送方的版本检查：由电视端获取更新清单，结果通过控制通道返回。
     */
    private fun handleUpdateCheck(currentVersion: Long, output: DataOutputStream): ReleaseManifest? {
        val response = JSONObject()
        var pendingUpdate: ReleaseManifest? = null
        try {
            // runBlocking holds this session's IO thread, so no media frames are read until the
            // fetch finishes.
            val manifest = runBlocking { SenderUpdateService.fetchManifest(appContext) }
            // For example, manifest versionCode 12 against current 11 reports an update; 11 or
            // lower reports none and clears pendingUpdate.
            if (manifest != null && manifest.versionCode > currentVersion) {
                pendingUpdate = manifest
                response
                    .put("available", true)
                    .put("versionCode", manifest.versionCode)
                    .put("versionName", manifest.versionName)
                    .put("sha256", manifest.sha256)
                    .put("sizeBytes", manifest.sizeBytes)
                    .put("notes", manifest.notes)
            } else {
                response.put("available", false)
            }
        } catch (error: Exception) {
            Logger.w("Sender update check failed: ${error.message}")
            // A failed fetch is still answered, with available false and the error text, instead
            // of ending the session.
            response.put("available", false).put("error", error.message ?: "更新服务暂时不可用")
        }
        val bytes = response.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_PAYLOAD) { "Payload too large" }
        output.writeInt(FRAME_MAGIC)
        output.writeByte(1)
        output.writeByte(41)
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
        return pendingUpdate
    }

    private fun handleUpdateDownload(manifest: ReleaseManifest?, output: DataOutputStream) {
        try {
            // Message 42 sent before a successful check lands here and is answered with the error
            // reply below.
            checkNotNull(manifest) { "请先检查更新" }
            val apk = runBlocking { SenderUpdateService.downloadApk(appContext, manifest) }
            // A package larger than MAX_PAYLOAD throws inside the try and is reported to the
            // sender as an error.
            require(apk.size <= MAX_PAYLOAD) { "Payload too large" }
            output.writeInt(FRAME_MAGIC)
            output.writeByte(1)
            output.writeByte(43)
            output.writeInt(apk.size)
            output.write(apk)
            output.flush()
            Logger.i("Relayed Sender update ${manifest.versionName} (${apk.size} bytes)")
        } catch (error: Exception) {
            Logger.w("Sender update relay failed: ${error.message}")
            val response = JSONObject()
                .put("available", false)
                .put("error", error.message ?: "更新下载失败")
                .toString()
            val bytes = response.toByteArray(Charsets.UTF_8)
            require(bytes.size <= MAX_PAYLOAD) { "Payload too large" }
            output.writeInt(FRAME_MAGIC)
            output.writeByte(1)
            // Failures reuse type 41, the update-check reply, so the sender reads them with the
            // same JSON fields.
            output.writeByte(41)
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }

    companion object {
        /**
         * Milliseconds, applied only while a connection is pairing.
         */
        private const val AUTH_TIMEOUT_MS = 60_000
    }
}
