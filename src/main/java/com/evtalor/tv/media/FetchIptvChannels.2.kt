package com.evtalor.tv.media

/** Fetches the channels of an IPTV playlist. */
internal suspend fun fetchIptvChannels(playlist: IptvPlaylist) =
    IptvPlaylistRepository.fetch(playlist.url)
