// Stand-in for the licence server (outside: it holds the keys and grants licences and trials).
// It refuses every request (activation, trial, QR session and poll, verify, deactivate) with the
// error body the app's LicenseClient reads; it never grants anything. Started by the tests on
// 127.0.0.1; the app reaches it through the system property evtalor.license.url = baseUrl.
package stubs

class LicenseServerStandIn : LoopbackHttps({ exchange ->
    exchange.requestBody.readBytes()
    paths += exchange.requestURI.path
    reply(exchange, 403, """{"error":"activation_not_found","message":"授权服务拒绝了请求"}""".toByteArray())
}) {
    companion object {
        /** The paths asked for, in order. */
        val paths: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
