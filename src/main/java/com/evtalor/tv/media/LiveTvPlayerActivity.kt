package com.evtalor.tv.media

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.evtalor.tv.AppResources
import com.evtalor.tv.R
import com.evtalor.tv.remote.RemoteAwareAlertBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live TV over a saved playlist's channels: UP / DOWN zap, digits pick a channel number, OK opens
 * the channel list; the info panel shows the channel and its current programme from the EPG.
 */
@UnstableApi
class LiveTvPlayerActivity : AppCompatActivity() {
    private lateinit var player: ExoPlayer
    private var channels: List<IptvChannel> = emptyList()
    private var current = 0
    private var digits = ""
    private val hideInfo = LiveTvPlayerRunnable(this, 1)
    private val applyDigits = LiveTvPlayerRunnable(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.activity_live_tv_player)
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
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { loadEpgRepository(this@LiveTvPlayerActivity) }
            showInfo()
        }
        play(intent.getIntExtra("channel_index", 0).coerceIn(channels.indices))
    }

    private fun play(index: Int) {
        current = (index + channels.size) % channels.size
        findViewById<View>(AppResources.id.live_error).visibility = View.GONE
        showInfo()
        // HLS needs media3-exoplayer-hls, which this build does not have (not on Maven Central).
        runCatching { player.setMediaItem(MediaItem.fromUri(channels[current].url)) }.onFailure {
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
        findViewById<TextView>(AppResources.id.live_now_playing).text = EpgRepository.now(channel.name) ?: getString(R.string.live_epg_empty)
        val info = findViewById<View>(AppResources.id.live_info)
        info.visibility = View.VISIBLE
        info.removeCallbacks(hideInfo)
        info.postDelayed(hideInfo, 5000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> play(current - 1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> play(current + 1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> RemoteAwareAlertBuilder(this).setTitle(R.string.live_channel_list_title)
                .setItems(channels.mapIndexed { i, c -> "${i + 1}  ${c.name}" }.toTypedArray(), DialogActionClickListener(this, 0)).show()
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                digits += (keyCode - KeyEvent.KEYCODE_0).toString()
                val view = findViewById<TextView>(AppResources.id.live_digits)
                view.text = digits
                view.visibility = View.VISIBLE
                view.removeCallbacks(applyDigits)
                view.postDelayed(applyDigits, 1500)
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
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
            val number = activity.digits.toIntOrNull()
            activity.digits = ""
            activity.findViewById<View>(AppResources.id.live_digits).visibility = View.GONE
            if (number != null && number in 1..activity.channels.size) activity.play(number - 1)
        }

        /** Mode 1 of MediaDialogClickListener: a group is picked and its first channel plays (the picker itself is the live-TV issue's). */
        @JvmStatic
        fun onGroupPicked(groups: List<*>, activity: LiveTvPlayerActivity, di: android.content.DialogInterface, which: Int) {
            val first = activity.channels.indexOfFirst { it.group == groups[which] }
            if (first >= 0) activity.play(first)
        }

        @JvmStatic
        fun onChannelPicked(activity: LiveTvPlayerActivity, di: android.content.DialogInterface, which: Int) = activity.play(which)
    }
}
