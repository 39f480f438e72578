/*
 * Finds hosts on the local IPv4 subnets that accept TCP connections on a port, NFS 2049 by
 * default. localIpv4Prefixes collects the site-local addresses of active, non-loopback interfaces
 * with their prefix lengths. candidateAddresses expands each one into host addresses. scan probes
 * those hosts concurrently with a short connect timeout and returns the ones that answer, in
 * candidate order.
 */
package com.evtalor.tv.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket

/**
 * 局域网扫描 NFS（TCP 2049）。
 */
object NfsLanScanner {

    const val NFS_PORT = 2049

    private const val CONNECT_TIMEOUT_MS = 400

    /** 前缀短于 /24 的网段按 /24 扫描（最多 254 个主机），/24 及更小网段全覆盖。 */
    private const val MIN_PREFIX = 24

    private const val MAX_CONCURRENT_PROBES = 48

    internal fun localIpv4Prefixes(): List<Pair<Inet4Address, Int>> =
        runCatching {
            NetworkInterface.getNetworkInterfaces().iterator()
                .asSequence()
                .filter { nif -> nif.isUp && !nif.isLoopback }
                .flatMap { nif -> nif.interfaceAddresses.asSequence() }
                .mapNotNull { interfaceAddress ->
                    val address = interfaceAddress.address as? Inet4Address ?: return@mapNotNull null
                    // Only private site-local addresses are kept, so public networks are never
                    // swept.
                    if (!address.isSiteLocalAddress) return@mapNotNull null
                    Pair(address, interfaceAddress.networkPrefixLength.toInt())
                }
                .toList()
        }.getOrElse { emptyList() }

    fun localSubnetPrefix(): String? =
        localIpv4Prefixes().firstOrNull()?.let { subnetPrefix(it.first) }

    suspend fun scan(port: Int = NFS_PORT): List<String> =
        coroutineScope {
            val candidates = buildList {
                for (prefix in localIpv4Prefixes()) {
                    addAll(candidateAddresses(prefix.first, prefix.second))
                }
            }.distinct()
            val semaphore = Semaphore(MAX_CONCURRENT_PROBES)
            candidates
                .map { candidate ->
                    async(Dispatchers.IO) {
                        semaphore.withPermit {
                            // Each probe holds a permit, so at most 48 connections are attempted
                            // at once.
                            candidate.takeIf { probe(it, port) }
                        }
                    }
                }
                .mapNotNull { it.await() }
        }

    internal fun probe(
        host: String,
        port: Int,
    ): Boolean =
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            }
            // Any exception, such as a timeout, refusal or unresolvable host, counts as false.
            true
        }.getOrElse { false }

    /** 取地址前三个八位组作为 C 类网段前缀，例如 "192.168.1."。 */
    fun subnetPrefix(address: Inet4Address): String {
        val b = address.address
        return "${b[0].toInt() and 0xFF}.${b[1].toInt() and 0xFF}.${b[2].toInt() and 0xFF}."
    }

    fun candidateAddresses(local: Inet4Address, prefix: Int): List<String> {
        val clamped = if (prefix < MIN_PREFIX) MIN_PREFIX else prefix
        // A /31 or /32 network has no host addresses to scan.
        if (clamped > 30) return emptyList()

        val bytes = local.address
        var ip = 0
        // The bytes are packed big-endian, and masking with 0xFF stops sign extension.
        for (b in bytes) ip = (ip shl 8) or (b.toInt() and 0xFF)

        val hostBits = 32 - clamped
        val network = (ip and (-1 shl hostBits))
        val usable = (1 shl hostBits) - 1
        return (1 until usable).asSequence()
            .map { network + it }
            .filter { it != ip }
            .map { formatIpv4(it) }
            .toList()
    }

    /**
     * ushr keeps octets above 127 from turning negative.
     */
    private fun formatIpv4(ip: Int): String =
        "${(ip ushr 24) and 0xFF}" +
            ".${(ip ushr 16) and 0xFF}" +
            ".${(ip ushr 8) and 0xFF}" +
            ".${ip and 0xFF}"
}
