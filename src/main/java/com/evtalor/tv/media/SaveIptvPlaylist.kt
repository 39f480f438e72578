/*
 * Fetches a playlist's channels on the IO dispatcher. It then either saves and opens the playlist,
 * or reports the problem and leaves the dialog open.
 */
package com.evtalor.tv.media

import android.widget.Toast
import com.evtalor.tv.R
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveIptvPlaylist(
    host: MediaBrowserFragment,
    dialog: AlertDialog,
    playlist: IptvPlaylist,
) {
    try {
        val channels = withContext(Dispatchers.IO) {
            fetchIptvChannels(playlist, host)
        }
        // An empty channel list counts as a failed test: nothing is saved and the dialog stays up.
        if (channels.isEmpty()) {
            host.showTestingDone(dialog)
            Toast.makeText(host.requireContext(), R.string.media_iptv_no_channels, Toast.LENGTH_LONG).show()
        } else {
            // The fetch stored the channels under the playlist's id.
            host.iptvPlaylists.save(playlist)
            dialog.dismiss()
            host.focusListAfterLoad = true
            host.openIptv(playlist, null)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        host.showTestingDone(dialog)
        Toast.makeText(
            host.requireContext(),
            host.getString(R.string.media_iptv_load_failed, host.readableError(error)),
            Toast.LENGTH_LONG,
        ).show()
    }
}
