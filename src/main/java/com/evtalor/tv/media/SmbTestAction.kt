/*
 * No-argument callback that tests an SMB connection with a new client, looking up its password by
 * id when invoked.
 */
package com.evtalor.tv.media

internal class SmbTestAction(
    private val connection: SmbConnection,
    private val fragment: MediaBrowserFragment
) : () -> Unit {
    override fun invoke() {
        SmbMediaClient().test(connection, fragment.smbConnections.password(connection.id))
    }
}
