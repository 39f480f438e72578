/*
 * Lists a WebDAV directory with a new client and the password stored for the connection's id.
 */
package com.evtalor.tv.media

internal fun MediaBrowserFragment.listWebDavEntries(
    connection: WebDavConnection,
    normalizedPath: String,
): List<MediaEntry> =
    WebDavMediaClient().list(
        connection = connection,
        password = webDavConnections.password(connection.id),
        path = normalizedPath,
    )
