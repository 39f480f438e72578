/*
 * Deletes a saved media source from the store that matches its kind, then redraws the source list.
 */
package com.evtalor.tv.media

internal class RemoveSourceAction(
    private val source: MediaBrowserFragment.Source,
    private val host: MediaBrowserFragment,
) : () -> Unit {
    override fun invoke() {
        // Nfs, Smb, WebDav and Iptv entries are deleted by id and local folders by uri; any other
        // source kind deletes nothing.
        when (source) {
            is MediaBrowserFragment.Source.Nfs -> host.nasConnections.delete(source.connection.id)
            is MediaBrowserFragment.Source.Smb -> host.smbConnections.delete(source.connection.id)
            is MediaBrowserFragment.Source.Local -> host.localDirectories.delete(source.directory.uri)
            is MediaBrowserFragment.Source.WebDav -> host.webDavConnections.delete(source.connection.id)
            is MediaBrowserFragment.Source.Iptv -> host.iptvPlaylists.delete(source.playlist.id)
            else -> Unit
        }
        host.showSources()
    }
}
