/*
 * Lists NFS directories, opens files and builds parallel positional readers over an NFSv3 export,
 * one connection at a time. NFS clients live in static maps in the companion object, shared by
 * every instance and keyed by connection id, export, uid and gid. list and openFile go through
 * withClient, which retries once on a replaced client after an IOException. positionalReaders
 * keeps a separate pool of clients per key. test installs a verified client into the shared cache.
 * buildUri and normalizePath give every path one leading slash and no trailing slash, and entry
 * ids use these paths.
 */
package com.evtalor.tv.media

import android.net.Uri
import com.emc.ecs.nfsclient.nfs.io.Nfs3File
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3
import com.emc.ecs.nfsclient.rpc.CredentialUnix
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiFunction

class NfsMediaClient {
    /**
     * Authenticates with AUTH_UNIX using the connection's uid and gid and no supplementary groups,
     * and hands RETRIES to the library.
     */
    private fun newClient(connection: NasConnection): Nfs3 = Nfs3(
        connection.absoluteExport,
        CredentialUnix(connection.uid, connection.gid, emptySet()),
        RETRIES,
    )

    /**
     * Because the export and ids are part of the key, editing a connection's export or uid/gid
     * makes a separate cached client instead of reusing the old one.
     */
    private fun cacheKey(connection: NasConnection): String =
        "${connection.id}:${connection.absoluteExport}:${connection.uid}:${connection.gid}"

    // Runs block with the cached client for this connection; on an IOException the
    // client is replaced and block is retried once.
    private fun <T> withClient(connection: NasConnection, block: (Nfs3) -> T): T {
        val key = cacheKey(connection)
        val client = clients[key]
            ?: newClient(connection).let { created -> clients.putIfAbsent(key, created) ?: created }
        return try {
            block(client)
        } catch (error: IOException) {
            // The two-argument remove drops the entry only if it still holds the failing client,
            // so a fresh client another thread already installed is kept. The second block call is
            // not caught, so a repeated IOException reaches the caller.
            clients.remove(key, client)
            val fresh = clients[key]
                ?: newClient(connection).let { created -> clients.putIfAbsent(key, created) ?: created }
            block(fresh)
        }
    }

    /**
     * Directories sort first, then names compare case-insensitively. For example, file "b",
     * directory "A" and file "a.mkv" come out as A, a.mkv, b.
     */
    fun list(connection: NasConnection, path: String, includeHidden: Boolean = false): List<MediaEntry> = withClient(connection) { client ->
        val normalizedPath = normalizePath(path)
        val directory = Nfs3File(client, normalizedPath)
        // require throws IllegalArgumentException, not IOException, so withClient does not retry a
        // missing directory.
        require(directory.exists() && directory.isDirectory()) { "NFS directory does not exist: $normalizedPath" }
        directory.listFiles()
            .asSequence()
            .filterNot {
                // "." and ".." are always dropped. System entries are dropped only when
                // includeHidden is false.
                it.name == "." || it.name == ".." ||
                    (!includeHidden && MediaFileTypes.isSystemEntry(it.name))
            }
            .map {
                val isDirectory = it.isDirectory
                // Each entry id is "connectionId:/normalized/path", so the same file on two
                // connections gets distinct ids.
                val childPath = normalizePath(it.path)
                MediaEntry(
                    "${connection.id}:$childPath",
                    it.name,
                    MediaFileTypes.classify(it.name, isDirectory),
                    buildUri(connection.id, childPath),
                    childPath,
                    if (isDirectory) 0L else it.lengthEx(),
                    it.lastModified(),
                )
            }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            .toList()
    }

    fun openFile(connection: NasConnection, path: String): Nfs3File = withClient(connection) { client ->
        Nfs3File(client, normalizePath(path)).also {
            require(it.exists() && it.isFile) { "NFS media file does not exist: $path" }
        }
    }

    // Returns count positional readers of one file, each on its own pooled client.
    // The pool for the connection grows to count and is dropped when a read fails.
    internal fun positionalReaders(connection: NasConnection, path: String, count: Int): List<PositionalReader> {
        val key = cacheKey(connection)
        @Suppress("UNCHECKED_CAST")
        val pool = checkNotNull(readerPools.compute(key, CompletionHandlerFunction({ _: Any?, current: Any? ->
            val existing = current as List<Nfs3>?
            if (existing == null || existing.size < count) {
                (existing ?: emptyList()) + List(count - (existing?.size ?: 0)) { newClient(connection) }
            } else {
                existing
            }
        }, 0) as BiFunction<String, List<Nfs3>?, List<Nfs3>?>))
        val normalizedPath = normalizePath(path)
        return pool.take(count).map { client ->
            val file = Nfs3File(client, normalizedPath)
            PositionalReader { position, into, bufferOffset, length ->
                try {
                    file.read(position, length, into, bufferOffset).bytesRead
                } catch (error: IOException) {
                    // Removing the pool makes the next positionalReaders call build new clients.
                    // Readers already handed out keep their captured file objects.
                    readerPools.remove(key)
                    throw error
                }
            }
        }
    }

    /**
     * Checks the export with a fresh client and caches it only after the root lookup and listing
     * succeed, replacing any client cached under the same key.
     */
    fun test(connection: NasConnection) {
        val client = newClient(connection)
        val root = Nfs3File(client, "/")
        require(root.exists() && root.isDirectory()) { "NFS export is not a readable directory" }
        root.list()
        clients[cacheKey(connection)] = client
    }

    companion object {
        private const val RETRIES = 3
        const val URI_SCHEME = "nfs"
        /**
         * Both maps are static, so clients outlive any one NfsMediaClient instance and are shared
         * between instances.
         */
        private val clients = ConcurrentHashMap<String, Nfs3>()
        private val readerPools = ConcurrentHashMap<String, List<Nfs3>>()

        /** The remapping of positionalReaders' pool, as CompletionHandlerFunction runs it. */
        @JvmStatic
        fun computeEntry(update: (Any?, Any?) -> Any?, key: Any?, existing: Any?): Any? = update(key, existing)

        fun buildUri(connectionId: String, path: String): Uri = Uri.Builder()
            .scheme(URI_SCHEME)
            .authority(connectionId)
            .apply {
                normalizePath(path).trim('/').split('/')
                    .filter { it.isNotEmpty() }
                    .forEach { appendPath(it) }
            }
            .build()

        /**
         * Trims whitespace, then slashes, then adds one leading slash. " /a/b/ " becomes "/a/b"
         * and an empty path becomes "/". Inner double slashes stay.
         */
        fun normalizePath(path: String): String = "/" + path.trim().trim('/')
    }
}
