package com.evtalor.tv.media

/** Fetches the channels of an IPTV playlist and stores them when there are any. */
internal suspend fun fetchIptvChannels(playlist: IptvPlaylist, fragment: MediaBrowserFragment): List<IptvChannel> {
    val channels = IptvPlaylistRepository.fetch(playlist.url)
    if (channels.isNotEmpty()) fragment.iptvPlaylists.storeChannels(playlist.id, channels)
    return channels
}
