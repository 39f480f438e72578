/*
 * Lists the entries of an NFS directory through a new NfsMediaClient.
 */
package com.evtalor.tv.media

internal fun listNfsEntries(connection: NasConnection, path: String): List<MediaEntry> =
    NfsMediaClient().list(connection, path)
