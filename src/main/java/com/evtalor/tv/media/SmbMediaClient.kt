/*
 * Lists folders, opens files for positional reading, enumerates shares and checks reachability on
 * an SMB server through smbj. Every public call runs its work through withGuestFallback, which
 * passes the guest flag down to the connection code. openSession builds a new client, connection
 * and authenticated session for each call, and connect adds a disk share on top as an SmbRemote.
 * openFileOnce hands the open file and its SmbRemote to an SmbReadHandle, which the caller must
 * close. Paths are kept slash-rooted for ids and URIs and turned into backslash, share-relative
 * form only when sent to the server.
 */
package com.evtalor.tv.media

import android.net.Uri
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.fileinformation.FileStandardInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.io.IOException
import java.util.Arrays
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class SmbMediaClient {

    /**
     * The list is fully built and sorted before use closes the remote, because filter, map and
     * sortedWith are eager.
     */
    fun list(connection: SmbConnection, password: String, path: String): List<MediaEntry> = withGuestFallback(connection) { guest ->
        connect(connection, password, guest).use { remote ->
            val normalized = normalizePath(path)
            // Entries named "." or "..", and names MediaFileTypes treats as system entries, are
            // dropped before mapping.
            remote.share.list(remotePath(normalized)).filter { item ->
                item.fileName !in listOf(".", "..") && !MediaFileTypes.isSystemEntry(item.fileName)
            }.map { item ->
                val isDirectory = (item.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                // For normalized "/" this gives "/movie.mkv", and for "/a" it gives
                // "/a/movie.mkv", so the root never produces a double slash.
                val entryPath = normalizePath("${normalized.trimEnd('/')}/${item.fileName}")
                // The id joins the connection id and the entry path, for example
                // "c1:/a/movie.mkv".
                val entryId = "${connection.id}:${entryPath}"
                MediaEntry(
                    stableId = entryId,
                    name = item.fileName,
                    kind = MediaFileTypes.classify(item.fileName, isDirectory),
                    uri = buildUri(connection.id, entryPath),
                    path = entryPath,
                    sizeBytes = if (isDirectory) 0L else item.endOfFile,
                    modifiedAtEpochMs = item.lastWriteTime.toEpochMillis(),
                )
            }.sortedWith(compareBy<MediaEntry> { !it.isDirectory }.thenBy { it.name.lowercase() })
        }
    }

    /**
     * The returned handle keeps its connection open until the caller closes it.
     */
    fun openFile(
        connection: SmbConnection,
        password: String,
        path: String,
    ): SmbReadHandle = withGuestFallback(connection) { guest ->
        openFileOnce(connection, password, path, guest)
    }

    /**
     * Only a session is opened here, with no share connected.
     */
    fun shares(connection: SmbConnection, password: String): List<String> = withGuestFallback(connection) { guest ->
        openSession(connection, password, guest).use { session -> SmbShareEnumerator.shares(session.session) }
    }

    /**
     * The listing result is discarded; success means no exception was thrown.
     */
    fun test(connection: SmbConnection, password: String) {
        withGuestFallback(connection) { guest ->
            connect(connection, password, guest).use { remote -> remote.share.list(remotePath(connection.path)) }
        }
    }

    private fun connect(connection: SmbConnection, password: String, guest: Boolean): SmbRemote {
        val session = openSession(connection, password, guest)
        try {
            // A share that is not a DiskShare is closed before throwing, and the catch below then
            // closes the session for that failure or any other.
            val share = session.session.connectShare(connection.share)
            if (share !is DiskShare) {
                share.close()
                throw IOException("SMB share is not a disk share")
            }
            return SmbRemote(session, share)
        } catch (error: Exception) {
            runCatching { session.close() }
            throw error
        }
    }

    private fun openFileOnce(
        connection: SmbConnection,
        password: String,
        path: String,
        guest: Boolean,
    ): SmbReadHandle {
        val remote = connect(connection, password, guest)
        try {
            // The file is opened read-only and other clients may still read it. FILE_OPEN fails if
            // the file is missing, and FILE_NON_DIRECTORY_FILE rejects directories.
            val file = remote.share.openFile(
                remotePath(path),
                setOf(AccessMask.GENERIC_READ),
                EnumSet.noneOf(FileAttributes::class.java),
                setOf(SMB2ShareAccess.FILE_SHARE_READ),
                SMB2CreateDisposition.FILE_OPEN,
                setOf(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
            )
            try {
                // The length is the end-of-file value read once at open time.
                return SmbReadHandle(file, remote, file.getFileInformation(FileStandardInformation::class.java).endOfFile)
            } catch (error: Exception) {
                // Only the file is closed here; the outer catch then closes the remote, so both
                // are released on failure.
                runCatching { file.close() }
                throw error
            }
        } catch (error: Exception) {
            remote.close()
            throw error
        }
    }

    private fun openSession(connection: SmbConnection, password: String, guest: Boolean): SmbSession {
        // Connect and socket reads both time out after 20 seconds.
        val client = SMBClient(
            SmbConfig.builder()
                .withTimeout(20, TimeUnit.SECONDS)
                .withSoTimeout(20, TimeUnit.SECONDS)
                .build(),
        )
        // These record how far setup got, so the catch only cleans up what was opened.
        var connected: Connection? = null
        var session: Session? = null
        try {
            val transport = client.connect(connection.host, connection.port)
            connected = transport
            val chars = password.toCharArray()
            val authenticated = try {
                // A non-empty username always wins, so the guest flag only matters for anonymous
                // connections.
                val context = when {
                    connection.username.isNotEmpty() -> AuthenticationContext(
                        connection.username,
                        chars,
                        connection.domain,
                    )
                    guest -> AuthenticationContext.guest()
                    else -> AuthenticationContext.anonymous()
                }
                transport.authenticate(context)
            } finally {
                // The char copy of the password is zeroed whether authentication succeeds or
                // throws.
                Arrays.fill(chars, '\u0000')
            }
            session = authenticated
            return SmbSession(client, transport, authenticated)
        } catch (error: Exception) {
            // Each cleanup step runs inside runCatching, so one failing step neither skips the
            // rest nor replaces the original error.
            session?.let { runCatching { it.logoff() } }
            connected?.let { runCatching { it.close() } }
            runCatching { client.close() }
            throw error
        }
    }

    // Without a username, a refused anonymous attempt is retried once as guest. On SMB 3 a server
    // that flags the anonymous session neither null nor guest leaves smbj no session key to derive
    // the signing key from ("derivationKey is null"); a guest session has one.
    private fun <T> withGuestFallback(connection: SmbConnection, block: (Boolean) -> T): T = try {
        block(false)
    } catch (error: Exception) {
        // A NullPointerException counts only if some frame of its stack trace is in a method named
        // deriveKey.
        val shouldFallback = when (error) {
            is SMBApiException -> error.status in setOf(NtStatus.STATUS_LOGON_FAILURE, NtStatus.STATUS_ACCESS_DENIED)
            is NullPointerException -> error.stackTrace.any { it.methodName == "deriveKey" }
            else -> error is SmbShareAccessDenied
        }
        // With a username, or for any other error, the first error is rethrown unchanged.
        // Otherwise one guest retry runs, and its errors propagate.
        if (connection.username.isNotEmpty() || !shouldFallback) throw error
        block(true)
    }

    companion object {
        const val URI_SCHEME = "smb"

        fun buildUri(connectionId: String, path: String): Uri = Uri.Builder()
            .scheme(URI_SCHEME)
            .authority(connectionId)
            .apply { normalizePath(path).trim('/').split('/').filter(String::isNotEmpty).forEach { appendPath(it) } }
            .build()

        /**
         * Backslashes become slashes and empty segments are dropped, so "\a\\b/" gives "/a/b" and
         * an empty path gives "/". Any "." or ".." segment, or a NUL character, throws
         * IllegalArgumentException.
         */
        fun normalizePath(path: String): String {
            val parts = path.replace('\\', '/').trim('/').split('/').filter(String::isNotEmpty)
            require(parts.none { it == "." || it == ".." || "\u0000" in it }) { "Invalid SMB path" }
            return "/" + parts.joinToString("/")
        }

        /**
         * "/a/b" becomes "a\b", and the root becomes an empty string.
         */
        private fun remotePath(path: String): String = normalizePath(path).trim('/').replace('/', '\\')
    }
}
