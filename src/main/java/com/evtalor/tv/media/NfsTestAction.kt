/*
 * Adapts an NFS client's connection test into a no-argument callback.
 */
package com.evtalor.tv.media

internal class NfsTestAction(
    private val client: NfsMediaClient,
    private val connection: NasConnection
) : () -> Unit {
    override fun invoke() {
        client.test(connection)
    }
}
