/*
 * Lists an SMB directory, passing the password stored for this connection's id.
 */
package com.evtalor.tv.media

internal fun MediaBrowserFragment.listSmbEntries(
    connection: SmbConnection,
    normalized: String,
): List<MediaEntry> =
    SmbMediaClient().list(
        connection = connection,
        password = smbConnections.password(connection.id),
        path = normalized,
    )
