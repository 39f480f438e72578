/*
 * Plays the channels cached for one saved playlist in an ExoPlayer, taking the starting channel
 * from the intent and later ones from remote keys. play is the single path for switching channels:
 * it wraps the index, refreshes the info panel and loads the stream, sending HLS through a
 * sanitizing playlist parser. current, digits and listed are state shared by key handling, dialogs
 * and delayed runnables, which reach back in through the static companion methods. The EPG loads
 * off the main thread, and the panel is refreshed when it arrives.
 */
package com.evtalor.tv.media

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.evtalor.tv.AppResources
import com.evtalor.tv.R
import com.evtalor.tv.remote.RemoteAwareAlertBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live TV over a saved playlist's channels: UP / DOWN zap, digits pick a channel number, OK opens
 * the channel list, LEFT / MENU the channel groups, RIGHT / GUIDE the programme guide; the info
 * panel shows the channel and its current programme from the EPG.
 */
@UnstableApi
class LiveTvPlayerActivity : AppCompatActivity() {
    /**
     * Initialised only when the playlist has channels; onDestroy checks isInitialized because
     * onCreate otherwise finishes early.
     */
    private lateinit var player: ExoPlayer
    private var channels: List<IptvChannel> = emptyList()
    private var current = 0
    /**
     * The digits typed so far; applyTypedDigits turns them into a channel number and empties this
     * string.
     */
    private var digits = ""
    /** Channel indices the open channel list shows, in its order. */
    private var listed: List<Int> = emptyList()
    /**
     * Each instance is removed before it is posted again, so at most one pending hide and one
     * pending digit entry exist.
     */
    private val hideInfo = LiveTvPlayerRunnable(this, 1)
    private val applyDigits = LiveTvPlayerRunnable(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The compatibility setting from the mirror_rendering preferences picks the texture
        // layout; both layouts must hold the same view ids.
        val compatibility = getSharedPreferences("mirror_rendering", MODE_PRIVATE).getBoolean("compatibility_rendering", false)
        setContentView(if (compatibility) AppResources.layout.activity_live_tv_player_texture else AppResources.layout.activity_live_tv_player)
        // A missing playlist_id reads the channels stored under an empty id; with no channels, the
        // activity closes before any player exists.
        channels = IptvPlaylistRepository(this).channels(intent.getStringExtra("playlist_id").orEmpty())
        if (channels.isEmpty()) { finish(); return }
        player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(MediaDataSourceFactory(this))).build()
        findViewById<PlayerView>(AppResources.id.live_player_view).player = player
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                findViewById<TextView>(AppResources.id.live_error).apply { setText(R.string.live_playback_failed); visibility = View.VISIBLE }
            }
        })
        MediaPlaybackBridge.attach(player)
        // Resumes on the main thread after the IO load, so showInfo can show the current programme
        // once the guide is in.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { loadEpgRepository(this@LiveTvPlayerActivity) }
            showInfo()
        }
        // A requested index outside the list is clamped; for example, 25 with 10 channels plays
        // index 9.
        play(intent.getIntExtra("channel_index", 0).coerceIn(channels.indices))
    }

    private fun play(index: Int) {
        // Wraps one step past either end: with 10 channels, -1 becomes 9 and 10 becomes 0.
        current = (index + channels.size) % channels.size
        findViewById<View>(AppResources.id.live_error).visibility = View.GONE
        showInfo()
        // If building the media source throws, the error text is shown and the player is neither
        // prepared nor started.
        runCatching {
            val item = MediaItem.fromUri(channels[current].url)
            // HLS playlists are parsed through HlsPlaylistSanitizer.
            if (Util.inferContentType(Uri.parse(channels[current].url)) == C.CONTENT_TYPE_HLS) player.setMediaSource(
                HlsMediaSource.Factory(MediaDataSourceFactory(this)).setPlaylistParserFactory(SanitizingHlsPlaylistParserFactory()).createMediaSource(item))
            else player.setMediaItem(item)
        }.onFailure {
            findViewById<TextView>(AppResources.id.live_error).apply { setText(R.string.live_playback_failed); visibility = View.VISIBLE }
            return
        }
        player.prepare()
        player.playWhenReady = true
    }

    private fun showInfo() {
        val channel = channels[current]
        findViewById<TextView>(AppResources.id.live_channel_number).text = (current + 1).toString()
        findViewById<TextView>(AppResources.id.live_channel_name).text = channel.name
        findViewById<TextView>(AppResources.id.live_channel_group).text = channel.group
        // When EpgRepository.now has nothing for this channel name, the empty-guide text is shown.
        findViewById<TextView>(AppResources.id.live_now_playing).text = EpgRepository.now(channel.name) ?: getString(R.string.live_epg_empty)
        val info = findViewById<View>(AppResources.id.live_info)
        info.visibility = View.VISIBLE
        info.removeCallbacks(hideInfo)
        // Each call restarts the 5-second hide timer.
        info.postDelayed(hideInfo, 5000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // UP moves to the previous, lower-numbered channel, and DOWN to the next.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> play(current - 1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> play(current + 1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> showChannelList(getString(R.string.live_channel_list_title), channels.indices.toList())
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MENU -> {
                // The all-channels label comes first, then each group once, in the order channels
                // first use it; blank groups fall under the other label through groupOf.
                val groups = listOf(getString(R.string.live_group_all)) + channels.map(::groupOf).distinct()
                RemoteAwareAlertBuilder(this).setTitle(R.string.live_group_list_title)
                    .setItems(groups.toTypedArray(), MediaDialogClickListener(1, groups, this)).show()
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_GUIDE -> {
                val times = SimpleDateFormat("HH:mm", Locale.getDefault())
                // Programme start and end are in seconds, so they are multiplied by 1000 for Date
                // and then shown as local HH:mm.
                val guide = EpgRepository.programmes(channels[current].name)
                    .map { "${times.format(Date(it.start * 1000))}-${times.format(Date(it.end * 1000))}  ${it.title}" }
                val builder = RemoteAwareAlertBuilder(this).setTitle(getString(R.string.live_epg_title) + " · " + channels[current].name)
                if (guide.isEmpty()) builder.setMessage(R.string.live_epg_empty) else builder.setItems(guide.toTypedArray(), null)
                builder.setPositiveButton(android.R.string.ok, LiveTvDialogDismissListener()).show()
            }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                // Each digit restarts the 1.5-second timer, so pressing 1 and then 2 within it
                // selects channel 12.
                digits += (keyCode - KeyEvent.KEYCODE_0).toString()
                val view = findViewById<TextView>(AppResources.id.live_digits)
                view.text = digits
                view.visibility = View.VISIBLE
                view.removeCallbacks(applyDigits)
                view.postDelayed(applyDigits, 1500)
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        // Handled keys are consumed; all others go to the default handling above.
        return true
    }

    private fun groupOf(channel: IptvChannel) = channel.group.ifBlank { getString(R.string.media_iptv_group_other) }

    private fun showChannelList(title: String, indices: List<Int>) {
        // Saved so that onChannelPicked can map a row position from the dialog back to a channel
        // index.
        listed = indices
        RemoteAwareAlertBuilder(this).setTitle(title)
            .setItems(indices.map { "${it + 1}  ${channels[it].name}" }.toTypedArray(), DialogActionClickListener(this, 0)).show()
    }

    override fun onDestroy() {
        if (::player.isInitialized) { MediaPlaybackBridge.detach(player); player.release() }
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun loadEpgRepository(activity: LiveTvPlayerActivity) = EpgRepository.load(activity)

        @JvmStatic
        fun hideInfoPanel(activity: LiveTvPlayerActivity) {
            activity.findViewById<View>(AppResources.id.live_info).visibility = View.GONE
        }

        @JvmStatic
        fun applyTypedDigits(activity: LiveTvPlayerActivity) {
            // Numbers outside 1..channel count, including 0, are dropped; a leading zero does no
            // harm, so 05 plays channel 5.
            val number = activity.digits.toIntOrNull()
            activity.digits = ""
            activity.findViewById<View>(AppResources.id.live_digits).visibility = View.GONE
            if (number != null && number in 1..activity.channels.size) activity.play(number - 1)
        }

        @JvmStatic
        fun onChannelPicked(activity: LiveTvPlayerActivity, di: android.content.DialogInterface, which: Int) = activity.play(activity.listed[which])

        /** Channel groups: the first item (全部) lists every channel, the others their group's. */
        @JvmStatic
        fun onGroupPicked(groups: List<*>, activity: LiveTvPlayerActivity, di: android.content.DialogInterface, which: Int) {
            val group = groups[which] as String
            // Matching uses groupOf, so picking the other label also lists the channels with a
            // blank group.
            activity.showChannelList(group, activity.channels.indices.filter { which == 0 || activity.groupOf(activity.channels[it]) == group })
        }

        @JvmStatic
        fun dismissProgrammeGuide(di: android.content.DialogInterface, which: Int) = di.dismiss()
    }
}
