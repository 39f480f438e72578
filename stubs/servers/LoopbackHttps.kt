// Stand-in support: an HTTPS server on 127.0.0.1 with a self-signed certificate made by the JDK's
// keytool, for the licence and operations stand-ins (the app speaks only HTTPS to its servers).
// trustInThisProcess() makes this process's HttpsURLConnection trust that certificate.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Serves HTTPS on a free loopback port with an EC key that keytool generates into a temporary
 * PKCS12 store at construction; that store backs both the key and trust managers, so
 * trustInThisProcess makes later HttpsURLConnections accept it, and each exchange closes after its
 * handler.
 */
open class LoopbackHttps(handle: (HttpExchange) -> Unit) : AutoCloseable {
    private val context: SSLContext = sslContext()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(context)
        createContext("/") { exchange -> exchange.use(handle) }
        start()
    }

    /** The base URL the app's server-URL property takes. */
    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/evtalor"

    fun trustInThisProcess() {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    override fun close() = server.stop(0)

    companion object {
        fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.write(body)
        }

        private fun sslContext(): SSLContext {
            val dir = Files.createTempDirectory("standin-tls").toFile()
            val store = File(dir, "standin.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
            dir.deleteRecursively()
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "standin".toCharArray()) }
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, trustManagers.trustManagers, null) }
        }
    }
}
