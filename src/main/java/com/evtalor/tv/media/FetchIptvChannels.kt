package com.evtalor.tv.media

private fun fetchIptvChannels(playlist: IptvPlaylist, fragment: MediaBrowserFragment): List<IptvChannel> {
    val channels = IptvPlaylistRepository.fetch(playlist.url)
    if (channels.isNotEmpty()) fragment.iptvPlaylists.storeChannels(playlist.id, channels)
    return channels
}
