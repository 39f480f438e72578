// Stand-in for the operations server (outside: releases, feedback pages, log intake). It does the
// real work from the files given to it in `dir`: serves `release.json` (the app's release manifest)
// and `sender-release.json` if present, serves the files the manifests' apkUrl names (relative to
// the base URL, from `dir`), and takes feedback sessions (201, stored as uploads/feedback-N.json,
// the session's page on the feedback host) and gzip log bundles (201, stored unzipped as
// uploads/log-N.txt, ticket log-N). Started by the tests on 127.0.0.1; the app reaches it through
// the system property evtalor.operations.url = baseUrl.
package stubs

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class OperationsServerStandIn(dir: File) : LoopbackHttps({ exchange ->
    val path = exchange.requestURI.path.removePrefix("/evtalor/")
    val uploads = File(dir, "uploads").apply { mkdirs() }
    when {
        exchange.requestMethod == "POST" && path == "api/v1/logs" -> {
            val n = count.incrementAndGet()
            File(uploads, "log-$n.txt").writeBytes(GZIPInputStream(exchange.requestBody).readBytes())
            reply(exchange, 201, """{"ticket":"log-$n"}""".toByteArray())
        }
        exchange.requestMethod == "POST" && path == "api/v1/feedback/sessions" -> {
            val n = count.incrementAndGet()
            File(uploads, "feedback-$n.json").writeBytes(exchange.requestBody.readBytes())
            reply(exchange, 201, """{"feedbackUrl":"https://www.tvhost.example/evtalor/feedback/$n",
                "expiresAt":"2099-01-01T00:00:00Z","productName":"EvtaLor TV"}""".toByteArray())
        }
        else -> {
            val name = when (path) {
                "api/v1/releases/latest" -> "release.json"
                "api/v1/releases/sender/latest" -> "sender-release.json"
                else -> path
            }
            val file = File(dir, name).canonicalFile
            if (exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(dir.canonicalPath + File.separator)) {
                reply(exchange, 200, file.readBytes(), if (name.endsWith(".json")) "application/json" else "application/octet-stream")
            } else {
                reply(exchange, 404, """{"error":"not_found"}""".toByteArray())
            }
        }
    }
}) {
    companion object {
        private val count = AtomicInteger()
    }
}
