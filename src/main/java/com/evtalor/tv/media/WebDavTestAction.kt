/*
 * Callback that tests a WebDAV connection through the given client, with the password looked up by
 * id at invoke time.
 */
package com.evtalor.tv.media

internal class WebDavTestAction(
    private val client: WebDavMediaClient,
    private val connection: WebDavConnection,
    private val fragment: MediaBrowserFragment
) : () -> Unit {
    override fun invoke() {
        client.test(connection, fragment.webDavConnections.password(connection.id))
    }
}
