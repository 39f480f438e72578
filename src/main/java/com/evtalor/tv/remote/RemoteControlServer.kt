/*
 * Serves a small HTTP/1.1 phone remote over the local network. start binds a server socket, an
 * accept loop hands each connection to a fixed worker pool, and handle parses one request that
 * route answers before the connection closes. Each connection must come from a local peer address
 * and stay under a per-address request rate, and every path needs the pairing token, taken from a
 * custom header or a token query parameter. GET / returns an embedded HTML page with the token
 * written into its script, and that page calls the status, screenshot and command endpoints. The
 * constructor's lambdas supply command handling, status data and screenshots.
 */
package com.evtalor.tv.remote

import android.util.Base64
import com.evtalor.tv.util.Logger
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the listening socket, worker pool and rate table for one token. statusProvider's map is
 * turned into JSON by JSONObject, so its values should be types JSONObject can hold.
 * commandHandler and screenshotProvider run on worker threads, one call per request.
 */
class RemoteControlServer(
    private val localAddress: InetAddress,
    private val token: String = randomToken(),
    private val commandHandler: (RemoteCommand) -> RemoteCommandResult,
    private val statusProvider: () -> Map<String, Any>,
    /** Returns the current screen as PNG bytes, or null when taking one is not possible. */
    private val screenshotProvider: () -> ByteArray? = { null }
) {
    // One fixed rate window per peer: when it started and how many requests it has counted. It is
    // immutable, so allowRequest replaces it inside ConcurrentHashMap.compute instead of mutating
    // it, which keeps each update atomic per key.
    data class RateWindow(val startedAt: Long, val count: Int)

    // Null before start and after stop, and port reads 0 in both states.
    private var serverSocket: ServerSocket? = null
    // Set in start and cleared in stop, and the accept loop checks it on each pass. It also tells
    // the loop whether a failing accept is worth logging.
    private val running = AtomicBoolean(false)
    // The accept loop takes one of these threads for as long as it runs, so at most MAX_WORKERS -
    // 1 requests are handled at once and further connections wait in the pool's queue.
    private val workers = Executors.newFixedThreadPool(MAX_WORKERS)
    // Peer host address to its current rate window. Only stop clears it.
    private val attempts = ConcurrentHashMap<String, RateWindow>()

    // A second call while running returns at once, because compareAndSet only succeeds from false.
    fun start() {
        if (!running.compareAndSet(false, true)) return
        // reuseAddress is set before bind, because it only affects binding. It lets a restart
        // reuse the preferred port while the old socket lingers in TIME_WAIT.
        val socket = ServerSocket().apply { reuseAddress = true }
        // Fall back to any free port when the preferred one is taken.
        val error = runCatching { socket.bind(InetSocketAddress(localAddress, PREFERRED_PORT)) }
            .recoverCatching { socket.bind(InetSocketAddress(localAddress, 0)) }
            .exceptionOrNull()
        // Only when both binds failed. error is then the failure of the port-0 bind, which asks
        // the system for any free port.
        if (error != null) {
            // Reset first, so a later start can try again.
            running.set(false)
            runCatching { socket.close() }
            throw error
        }
        serverSocket = socket
        workers.execute { acceptLoop() }
        // The logged URL keeps the host and port but cuts off the query, so the token never
        // reaches the log.
        Logger.i("Phone remote listening at ${remoteUrl.substringBefore("?token=")}")
    }

    // Closing the server socket makes the blocking accept throw, which ends the accept loop.
    // shutdownNow then interrupts the workers.
    fun stop() {
        running.set(false)
        runCatching { serverSocket?.close() }
        serverSocket = null
        workers.shutdownNow()
        attempts.clear()
    }

    // The port actually bound: the preferred one, or the one the system picked after the fallback.
    val port: Int get() = serverSocket?.localPort ?: 0

    val boundAddress: InetAddress get() = localAddress

    // Carries the token in the query, so opening this URL passes the token check on GET / and
    // loads the page.
    val remoteUrl: String get() = "http://${localAddress.hostAddress}:$port/?token=$token"

    private fun acceptLoop() {
        try {
            while (running.get()) {
                // Blocks until a client connects. A null socket after stop ends the loop.
                val client = serverSocket?.accept() ?: break
                // Each connection gets its own task, so a slow client does not hold up the next
                // accept.
                workers.execute { handle(client) }
            }
        } catch (error: Exception) {
            // An exception after stop is the expected result of closing the socket, so it is only
            // logged while still running.
            if (running.get()) Logger.e("Phone remote accept loop failed", error)
        }
    }

    // Reads one request and writes one response. client.use closes the socket on every path,
    // including the early returns.
    private fun handle(client: Socket) {
        client.use { socket ->
            socket.soTimeout = SOCKET_TIMEOUT_MS
            val output = BufferedOutputStream(socket.getOutputStream())
            // Both rejections are written before any byte of the request is read.
            if (!isLocalPeer(socket.inetAddress)) {
                respond(output, 403, "Forbidden", "text/plain", "Local network only")
                return
            }
            // Counted per host address. Every accepted connection uses up one request of the
            // window, even one that later fails the token check.
            if (!allowRequest(socket.inetAddress.hostAddress.orEmpty())) {
                respond(output, 429, "Too Many Requests", "application/json", json(false, "Too many requests"))
                return
            }

            try {
                val input = BufferedInputStream(socket.getInputStream())
                // Splits into method, target and version. For example, "GET /api/status HTTP/1.1"
                // gives three parts. A line with fewer than three parts is rejected.
                val requestLine = readLine(input).split(" ", limit = 3)
                require(requestLine.size == 3) { "Invalid request line" }
                val method = requestLine[0].uppercase(Locale.ROOT)
                val target = requestLine[1]
                // Rejects absolute-form or empty targets and any target longer than 2048
                // characters.
                require(target.startsWith('/') && target.length <= MAX_TARGET_BYTES) { "Invalid target" }

                val headers = linkedMapOf<String, String>()
                while (true) {
                    val line = readLine(input)
                    // The blank line ends the header block.
                    if (line.isEmpty()) break
                    val separator = line.indexOf(':')
                    // A line with no colon, or a colon in the first position (no name), is
                    // rejected.
                    require(separator > 0) { "Invalid header" }
                    // Names are lowercased, so lookups such as "content-length" and the token
                    // header match any case the client sent. A repeated header keeps its last
                    // value.
                    headers[line.substring(0, separator).trim().lowercase(Locale.ROOT)] =
                        line.substring(separator + 1).trim()
                    // Checked after the insert, so 32 distinct names pass and a 33rd throws.
                    require(headers.size <= MAX_HEADERS) { "Too many headers" }
                }
                // A missing or non-numeric Content-Length counts as 0, so no body is read. A
                // negative value fails the range check on the next line.
                val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                require(contentLength in 0..MAX_BODY_BYTES) { "Invalid body size" }
                val body = ByteArray(contentLength)
                var read = 0
                // read may return fewer bytes than asked, so this loops until the body is full.
                // End of stream before that is treated as a bad request.
                while (read < body.size) {
                    val count = input.read(body, read, body.size - read)
                    if (count <= 0) throw IllegalArgumentException("Truncated body")
                    read += count
                }
                route(output, method, target, headers, String(body, StandardCharsets.UTF_8))
            } catch (error: Throwable) {
                Logger.w("Phone remote request rejected: ${error.message}")
                // Wrapped because the peer may already be gone. A failed write here must not
                // escape the worker task.
                runCatching { respond(output, 400, "Bad Request", "application/json", json(false, "Bad request")) }
            }
        }
    }

    private fun isLocalPeer(address: InetAddress): Boolean {
        // True for private IPv4 ranges such as 192.168.x.x and 10.x.x.x, for link-local and for
        // loopback addresses, as InetAddress defines them. Any other source gets 403.
        return address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress
    }

    // Fixed-window limit: up to 240 requests per address within 60 s of the window's first
    // request. For example, the 241st request at 30 s is refused. The first one at 60 s or later
    // opens a new window with count 1.
    private fun allowRequest(key: String): Boolean {
        val now = System.currentTimeMillis()
        val window = attempts.compute(key) { _, existing ->
            if (existing == null || now - existing.startedAt >= RATE_WINDOW_MS) {
                RateWindow(now, 1)
            } else {
                existing.copy(count = existing.count + 1)
            }
        } ?: return false
        return window.count <= MAX_REQUESTS_PER_WINDOW
    }

    // MessageDigest.isEqual compares the whole arrays, including their lengths, without stopping
    // at the first differing byte. A missing token never matches.
    private fun validToken(presented: String?): Boolean {
        if (presented == null) return false
        return MessageDigest.isEqual(
            token.toByteArray(StandardCharsets.US_ASCII),
            presented.toByteArray(StandardCharsets.US_ASCII)
        )
    }

    // Token rules come before routing. Only GET / answers an unauthenticated request, with a
    // plain-text page, and every other path, even an unknown one, gets 401 JSON before reaching
    // the 404 branch.
    private fun route(
        output: BufferedOutputStream,
        method: String,
        target: String,
        headers: Map<String, String>,
        body: String
    ) {
        // For "/api/screenshot?token=abc&t=123", path is "/api/screenshot" and queryTokens is
        // ["abc"]. Other parameters are ignored.
        val path = target.substringBefore('?')
        val queryTokens = target.substringAfter('?', "")
            .split("&")
            .mapNotNull {
                val pair = it.split("=", limit = 2)
                if (pair.size == 2 && pair[0] == "token") {
                    // Percent-decoded, so a token sent through encodeURIComponent compares equal
                    // to the raw token.
                    URLDecoder.decode(pair[1], "UTF-8")
                } else null
            }
        // The header wins over the query. Only the first token parameter counts. The page's fetch
        // calls use the header, and the screenshot link uses the query because window.open cannot
        // set headers.
        val presentedToken = headers["x-evtalor-token"] ?: queryTokens.firstOrNull()
        if (method == "GET" && path == "/") {
            if (!validToken(presentedToken)) {
                respond(
                    output, 401, "Unauthorized", "text/plain; charset=utf-8",
                    "二维码已失效，请重新扫描电视上的二维码。"
                )
            } else {
                // The page gets the server's own token embedded, so its later API calls
                // authenticate without the query.
                respond(output, 200, "OK", "text/html; charset=utf-8", remoteHtml(token))
            }
            return
        }
        if (!validToken(presentedToken)) {
            respond(output, 401, "Unauthorized", "application/json", json(false, "配对码不匹配，请在电视的「遥控器」页重新扫码配对"))
            return
        }
        if (method == "GET" && path == "/api/status") {
            // The provider's map is copied into a JSONObject, and "ok" is added or overwritten as
            // true.
            val payload = JSONObject(statusProvider()).put("ok", true).toString()
            respond(output, 200, "OK", "application/json", payload)
        } else if (method == "GET" && path == "/api/screenshot") {
            val png = screenshotProvider()
            // A null screenshot is reported as 409 rather than an error, so the page can show the
            // reason.
            if (png == null) {
                respond(
                    output, 409, "Conflict", "text/plain; charset=utf-8",
                    "截图需要在电视「遥控器」页开启「全局遥控」"
                )
            } else {
                respondBytes(output, 200, "OK", "image/png", png)
            }
        } else if (method == "POST" && path == "/api/command") {
            // The raw UTF-8 body is parsed into a command. Any exception from parsing or handling
            // falls through to the 400 reply in handle.
            val result = commandHandler(RemoteCommandParser.parse(body))
            respond(
                output,
                if (result.accepted) 200 else 409,
                if (result.accepted) "OK" else "Conflict",
                "application/json",
                json(result.accepted, result.message)
            )
        } else {
            respond(output, 404, "Not Found", "text/plain", "Not found")
        }
    }

    // Builds the small {"ok":…,"message":…} body that the page reads as data.message.
    private fun json(ok: Boolean, message: String) = JSONObject().put("ok", ok).put("message", message).toString()

    // Returns one line without its line ending. CR bytes are dropped wherever they appear, and LF
    // ends the line. End of stream throws, and more than 4096 kept bytes in one line throws.
    private fun readLine(stream: BufferedInputStream): String {
        val bytes = ArrayList<Byte>()
        while (true) {
            val value = stream.read()
            if (value < 0) throw IllegalArgumentException("Unexpected end of stream")
            if (value == '\n'.code) break
            // Bytes are kept as-is and decoded as US-ASCII at the end, so any non-ASCII byte
            // decodes to a replacement character.
            if (value != '\r'.code) bytes.add(value.toByte())
            require(bytes.size <= MAX_LINE_BYTES) { "Line is too long" }
        }
        return String(bytes.toByteArray(), StandardCharsets.US_ASCII)
    }

    private fun respond(output: BufferedOutputStream, status: Int, reason: String, type: String, body: String) {
        // Text is encoded to UTF-8 before the header is built, so Content-Length counts bytes. A
        // Chinese character takes 3 bytes, so a 10-character message declares 30.
        respondBytes(output, status, reason, type, body.toByteArray(StandardCharsets.UTF_8))
    }

    private fun respondBytes(output: OutputStream, status: Int, reason: String, type: String, bytes: ByteArray) {
        // Every response closes the connection, which matches handle serving exactly one request
        // per socket.
        val header = "HTTP/1.1 $status $reason\r\n" +
            "Content-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            // Keep responses out of caches and restrict what the page may load.
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "Content-Security-Policy: default-src 'self' 'unsafe-inline'; " +
            "connect-src 'self'; img-src 'self' data:\r\n" +
            "Connection: close\r\n\r\n"
        output.write(header.toByteArray(StandardCharsets.US_ASCII))
        output.write(bytes)
        // Flushed here because the buffered stream is never closed on its own; client.use only
        // closes the socket.
        output.flush()
    }

    companion object {
        /**
         * Tried first by start. If it is taken, any free port is used instead.
         */
        private const val PREFERRED_PORT = 7260
        private const val MAX_WORKERS = 6
        /**
         * Together with RATE_WINDOW_MS, four requests per second on average, with bursts allowed
         * inside the window.
         */
        private const val MAX_REQUESTS_PER_WINDOW = 240
        private const val RATE_WINDOW_MS = 60_000L
        private const val SOCKET_TIMEOUT_MS = 5_000
        private const val MAX_BODY_BYTES = 8 * 1024
        private const val MAX_LINE_BYTES = 4 * 1024
        private const val MAX_HEADERS = 32
        private const val MAX_TARGET_BYTES = 2048
        /**
         * 24 random bytes encode to exactly 32 Base64 characters, since every 3 bytes become 4
         * characters and no padding is needed.
         */
        private const val TOKEN_BYTES = 24

        /**
         * The URL-safe alphabet uses only letters, digits, '-' and '_', all ASCII. So the token
         * survives the US-ASCII comparison, needs no escaping in a query, and can sit inside the
         * page's quoted script string. NO_WRAP keeps a newline out of the result.
         */
        fun randomToken(): String {
            val bytes = ByteArray(TOKEN_BYTES)
            SecureRandom().nextBytes(bytes)
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        /** The accept loop of [server], as the worker pool runs it. */
        @JvmStatic
        fun runAcceptLoop(server: RemoteControlServer) = server.acceptLoop()

        /** One rate window step of allowRequest: [update] applied to the peer key and its window. */
        @JvmStatic
        fun computeRateWindow(update: (Any?, Any?) -> Any?, key: Any?, existing: Any?): Any? = update(key, existing)

        /**
         * Every occurrence of the placeholder is replaced. The page keeps the token in a
         * JavaScript constant.
         */
        internal fun remoteHtml(token: String): String = REMOTE_HTML.replace("__TOKEN__", token)

        /**
         * The page script posts {action, text} as JSON with the token header. After volume actions
         * it refreshes /api/status and maps volume to the slider as volume/max*100 (6 of 15 shows
         * 40, and max defaults to 15). Slider moves are sent 120 ms after input stops. Held
         * direction, backspace and volume buttons repeat every 180 ms. Reboot and shutdown ask for
         * confirmation first.
         */
        private val REMOTE_HTML = """
<!doctype html>
<html lang="zh-CN"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,viewport-fit=cover"><meta name="apple-mobile-web-app-capable" content="yes"><title>活了TV 遥控器</title>
<style>
:root{color-scheme:dark;--bg:#111318;--card:#1d2129;--key:#303743;--accent:#8ab4f8;--muted:#aeb7c4}
*{box-sizing:border-box}html,body{height:100%}body{margin:0;background:var(--bg);color:#fff;font-family:system-ui,-apple-system,sans-serif;touch-action:manipulation;overflow:hidden}
.app{height:100%;max-width:480px;margin:auto;padding:calc(10px + env(safe-area-inset-top)) 14px calc(10px + env(safe-area-inset-bottom));display:flex;flex-direction:column;gap:10px}
.top{display:flex;align-items:center;gap:8px}.top h1{font-size:16px;margin:0;flex:none}.top #status{flex:1;font-size:12px;color:var(--muted);min-height:16px;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.icons{display:flex;gap:6px;flex:none}.icons .key{width:40px;min-height:40px;font-size:18px;border-radius:12px}
.key{border:0;border-radius:16px;background:var(--key);color:#fff;font-size:17px;min-height:52px;-webkit-tap-highlight-color:transparent;-webkit-user-select:none;user-select:none;-webkit-touch-callout:none;padding:0}
.key:active{background:var(--accent);color:#10141a}
.notice{display:none;font-size:12px;line-height:1.5;color:var(--muted);background:var(--card);border-radius:12px;padding:8px 12px}
.card{background:var(--card);border-radius:18px;padding:10px 12px}
.vol{display:flex;align-items:center;gap:8px}.vol .key{width:46px;min-height:44px;font-size:22px;flex:none}.vol .mute{width:52px;font-size:18px}
.vol input[type=range]{-webkit-appearance:none;appearance:none;flex:1;height:44px;background:transparent;margin:0;touch-action:none}
.vol input[type=range]::-webkit-slider-runnable-track{height:12px;border-radius:6px;background:#3c4655}.vol input[type=range]::-webkit-slider-thumb{-webkit-appearance:none;width:34px;height:34px;border-radius:50%;background:var(--accent);margin-top:-11px;box-shadow:0 2px 8px rgba(0,0,0,.5)}
.vol input[type=range]::-moz-range-track{height:12px;border-radius:6px;background:#3c4655}.vol input[type=range]::-moz-range-thumb{width:34px;height:34px;border:0;border-radius:50%;background:var(--accent)}
#volText{font-size:11px;color:var(--muted);text-align:center;margin-top:4px}
.spacer{flex:1}
.dpad{position:relative;width:min(78vw,300px);height:min(78vw,300px);margin:0 auto;border-radius:50%;background:var(--key);overflow:hidden}
.dpad .key{position:absolute;background:transparent;border-radius:0;font-size:30px;width:50%;height:50%}
.dpad .key:active{background:var(--accent)}
.dpad .up{left:25%;top:0;clip-path:polygon(0 0,100% 0,50% 100%)}.dpad .down{left:25%;bottom:0;clip-path:polygon(50% 0,100% 100%,0 100%)}
.dpad .left{left:0;top:25%;clip-path:polygon(0 0,100% 50%,0 100%)}.dpad .right{right:0;top:25%;clip-path:polygon(100% 0,100% 100%,0 50%)}
.dpad .ok{left:50%;top:50%;width:40%;height:40%;margin:-20% 0 0 -20%;border-radius:50%;background:var(--card);font-size:19px;font-weight:700;box-shadow:inset 0 0 0 2px #3c4655}
.dpad .ok:active{background:var(--accent)}
.row{display:grid;grid-template-columns:repeat(3,1fr);gap:8px}.row.four{grid-template-columns:repeat(4,1fr)}.row.two{grid-template-columns:repeat(2,1fr)}
.bar .key{background:#262c36;font-size:22px}.bar .key.p{background:var(--accent);color:#10141a}
.sheet{position:fixed;left:0;right:0;bottom:0;max-width:480px;margin:auto;background:var(--card);border-radius:22px 22px 0 0;padding:14px 16px calc(16px + env(safe-area-inset-bottom));transform:translateY(105%);transition:transform .2s;box-shadow:0 -10px 40px rgba(0,0,0,.5);z-index:5}
.sheet.open{transform:none}.sheet h2{font-size:14px;margin:0 0 10px;display:flex;justify-content:space-between;align-items:center}.sheet h2 button{background:none;border:0;color:var(--muted);font-size:20px}
textarea{width:100%;min-height:90px;border:1px solid #3c4655;border-radius:14px;background:#12151b;color:#fff;padding:12px;font-size:18px;resize:vertical}
.primary{background:var(--accent);color:#10141a;font-weight:700}.wide{width:100%;margin-top:8px}.hint{font-size:12px;color:var(--muted);line-height:1.5;margin:8px 2px 0}
.sheet .list .key{width:100%;margin-top:8px;font-size:16px}.danger{color:#ff8a80}
.dim{position:fixed;inset:0;background:rgba(0,0,0,.45);display:none;z-index:4}.dim.on{display:block}
</style></head>
<body><main class="app">
<div class="top"><h1>活了TV</h1><div id="status">正在连接电视…</div><div class="icons"><button class="key" id="openText" title="文字输入">⌨</button><button class="key" id="shot" title="截图">📷</button><button class="key" id="openPower" title="电源">⏻</button></div></div>
<div class="notice" id="globalNotice">方向键目前只在活了TV 和桌面里有效。要操作其他应用，请在电视上「遥控器」页开启「全局遥控」。</div>
<section class="card"><div class="vol"><button class="key" data-action="VOLUME_DOWN">−</button><input type="range" id="vol" min="0" max="100" value="0" aria-label="音量"><button class="key" data-action="VOLUME_UP">＋</button><button class="key mute" id="mute" data-action="MUTE">🔈</button></div><div id="volText">音量 –</div></section>
<div class="spacer"></div>
<div class="dpad"><button class="key up" data-action="UP">▲</button><button class="key left" data-action="LEFT">◀</button><button class="key right" data-action="RIGHT">▶</button><button class="key down" data-action="DOWN">▼</button><button class="key ok" data-action="OK">确定</button></div>
<div class="row"><button class="key" data-action="BACK">↩ 返回</button><button class="key" data-action="HOME">🏠 主页</button><button class="key" data-action="APP_HOME">📺 活了TV</button><button class="key" data-action="MEDIA">🎬 媒体</button></div>
<div class="row four bar"><button class="key" data-action="SEEK_BACK">⏪</button><button class="key p" data-action="PLAY_PAUSE">⏯</button><button class="key" data-action="SEEK_FORWARD">⏩</button><button class="key" data-action="STOP">■</button></div>
</main>
<div class="dim" id="dim"></div>
<div class="sheet" id="textSheet"><h2>文字输入<button data-close="textSheet">✕</button></h2><textarea id="text" placeholder="在这里输入，也可点手机键盘上的麦克风说话…"></textarea><button class="key primary wide" id="send">发送到电视</button><div class="row two" style="margin-top:8px"><button class="key" data-action="BACKSPACE">⌫ 退格</button><button class="key" data-action="ENTER">⏎ 确认输入</button></div><p class="hint">文字会送到电视上当前选中的输入框；「确认输入」相当于按回车。需先在电视「遥控器」页启用手机文字输入。</p></div>
<div class="sheet" id="powerSheet"><h2>电源<button data-close="powerSheet">✕</button></h2><div class="list"><button class="key" data-action="POWER">⏻ 待机 / 唤醒</button><button class="key" data-action="REBOOT" data-confirm="确定要重启电视吗？">🔄 重启电视</button><button class="key danger" data-action="SHUTDOWN" data-confirm="确定要关闭电视吗？">⏼ 关机</button></div><p class="hint">需要在电视「遥控器」页开启「全局遥控」；截图也走同一通道，正在播放的视频画面会是黑的。</p></div>
<script>
const token='__TOKEN__',statusEl=document.getElementById('status'),textEl=document.getElementById('text');
async function command(action,text){try{const r=await fetch('/api/command',{method:'POST',headers:{'Content-Type':'application/json','X-EvtaLor-Token':token},body:JSON.stringify({action:action,text:text})});const data=await r.json();const volumeAction=['MUTE','VOLUME_UP','VOLUME_DOWN','VOLUME_SET'].includes(action);if(!volumeAction)statusEl.textContent=data.message||'已发送';if(!r.ok)throw new Error(data.message);if(volumeAction)refreshStatus()}catch(e){statusEl.textContent='未发送：'+e.message}}
const volEl=document.getElementById('vol'),volText=document.getElementById('volText'),muteEl=document.getElementById('mute');let volTimer,volBusy=false;
function showVolume(s){if(typeof s.volume!=='number')return;const max=s.volumeMax||15;if(!volBusy)volEl.value=Math.round(s.volume/max*100);volText.textContent=(s.muted?'已静音 · ':'')+'音量 '+s.volume+'/'+max;muteEl.textContent=s.muted?'🔇':'🔈'}
function refreshStatus(){return fetch('/api/status',{headers:{'X-EvtaLor-Token':token}}).then(function(r){return r.json()}).then(function(s){showVolume(s);return s})}
volEl.addEventListener('input',function(){volBusy=true;volText.textContent='音量 '+volEl.value+'%';clearTimeout(volTimer);volTimer=setTimeout(function(){command('VOLUME_SET',String(volEl.value))},120)});
volEl.addEventListener('change',function(){volBusy=false;clearTimeout(volTimer);command('VOLUME_SET',String(volEl.value))});
document.querySelectorAll('[data-action]').forEach(function(b){let timer;b.addEventListener('pointerdown',function(e){e.preventDefault();if(b.dataset.confirm&&!window.confirm(b.dataset.confirm))return;command(b.dataset.action);if(['UP','DOWN','LEFT','RIGHT','BACKSPACE','VOLUME_UP','VOLUME_DOWN'].includes(b.dataset.action))timer=setInterval(function(){command(b.dataset.action)},180)});['pointerup','pointercancel','pointerleave'].forEach(function(n){b.addEventListener(n,function(){clearInterval(timer)})})});
const dim=document.getElementById('dim');function openSheet(id){document.getElementById(id).classList.add('open');dim.classList.add('on');if(id==='textSheet')setTimeout(function(){textEl.focus()},220)}function closeSheets(){document.querySelectorAll('.sheet').forEach(function(s){s.classList.remove('open')});dim.classList.remove('on');textEl.blur()}
document.getElementById('openText').onclick=function(){openSheet('textSheet')};document.getElementById('openPower').onclick=function(){openSheet('powerSheet')};dim.onclick=closeSheets;document.querySelectorAll('[data-close]').forEach(function(b){b.onclick=closeSheets});
document.getElementById('shot').onclick=function(){window.open('/api/screenshot?token='+encodeURIComponent(token)+'&t='+Date.now(),'_blank')};
// A computer keyboard drives the page too: arrows and Enter as the D-pad, digits pick a live
// channel, PageUp/PageDown zap, +/- and M for volume, Space toggles playback, Esc goes back.
const keyMap={ArrowUp:'UP',ArrowDown:'DOWN',ArrowLeft:'LEFT',ArrowRight:'RIGHT',Enter:'OK',Escape:'BACK',Backspace:'BACK',PageUp:'CHANNEL_UP',PageDown:'CHANNEL_DOWN','+':'VOLUME_UP','=':'VOLUME_UP','-':'VOLUME_DOWN','_':'VOLUME_DOWN',m:'MUTE',M:'MUTE',' ':'PLAY_PAUSE',Home:'APP_HOME'};
document.addEventListener('keydown',function(e){if(e.metaKey||e.ctrlKey||e.altKey)return;const t=e.target;if(t&&(t.tagName==='TEXTAREA'||t.tagName==='INPUT'))return;if(e.key>='0'&&e.key<='9'){e.preventDefault();if(!e.repeat)command('DIGIT',e.key);return}const a=keyMap[e.key];if(!a)return;e.preventDefault();if(e.repeat&&!['UP','DOWN','LEFT','RIGHT','VOLUME_UP','VOLUME_DOWN','CHANNEL_UP','CHANNEL_DOWN'].includes(a))return;command(a)});
document.getElementById('send').onclick=function(){const value=textEl.value;if(value){command('TEXT',value);textEl.value=''}};
document.querySelectorAll('.key').forEach(function(b){b.addEventListener('contextmenu',function(e){e.preventDefault()})});
refreshStatus().then(function(s){statusEl.textContent=s.keyboardActive?'已连接 · 手机输入法可用':'已连接 · 文字输入需先启用输入法';if(!s.globalRemote&&!s.keyInjection)document.getElementById('globalNotice').style.display='block'}).catch(function(){statusEl.textContent='电视连接失败'});
</script></body></html>
""".trimIndent()
    }
}
