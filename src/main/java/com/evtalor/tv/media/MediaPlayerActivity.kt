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
import androidx.media3.common.TrackSelectionOverride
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
 * Plays one entry of a media source through [MediaDataSourceFactory] (SMB, NFS, WebDAV, HTTP or
 * local), with sidecar subtitles, speed, subtitle track and size, resume from the playback history,
 * and control from the phone remote through [MediaPlaybackBridge].
 */
@UnstableApi
class MediaPlayerActivity : AppCompatActivity() {
    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    private lateinit var history: PlaybackHistoryRepository
    private lateinit var mediaId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val compatibility = getSharedPreferences("mirror_rendering", MODE_PRIVATE).getBoolean("compatibility_rendering", false)
        setContentView(if (compatibility) AppResources.layout.activity_media_player_texture else AppResources.layout.activity_media_player)
        val uri = Uri.parse(intent.getStringExtra("media_uri") ?: return finish())
        mediaId = intent.getStringExtra("media_id") ?: uri.toString()
        val title = intent.getStringExtra("media_title").orEmpty()
        val path = intent.getStringExtra("media_path") ?: uri.path.orEmpty()
        findViewById<TextView>(AppResources.id.media_player_title).text = title
        history = PlaybackHistoryRepository(this)
        player = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(MediaDataSourceFactory(this))).build()
        playerView = findViewById(AppResources.id.media_player_view)
        playerView.player = player
        // The controller's settings button opens the app's settings dialog, not the library's menu.
        playerView.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.setOnClickListener(MediaPlayerControlClickListener(this, 0))
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                findViewById<TextView>(AppResources.id.media_player_error).apply {
                    text = getString(R.string.media_playback_failed) + ": " + (error.cause?.message ?: error.errorCodeName)
                    visibility = View.VISIBLE
                }
            }
        })
        MediaPlaybackBridge.attach(player)
        val requested = intent.getLongExtra("media_start_position", -1L)
        val start = if (requested < 0) history.position(mediaId) else requested
        val entry = MediaEntry(mediaId, title, MediaFileTypes.classify(title, false), uri, path)
        lifecycleScope.launch {
            val subtitles = withContext(Dispatchers.IO) { SubtitleSidecars.collect(this@MediaPlayerActivity, entry) }
            player.setMediaItem(MediaItem.Builder().setUri(uri).setSubtitleConfigurations(subtitles).build(), start)
            player.prepare()
            player.playWhenReady = true
            if (start > 0) {
                val resume = findViewById<View>(AppResources.id.media_player_resume)
                resume.visibility = View.VISIBLE
                resume.postDelayed({ hideResumeView(this@MediaPlayerActivity) }, 4000)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) { onSettingsButtonClick(this, playerView); return true }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        if (::player.isInitialized && player.duration > 0) history.save(mediaId, player.currentPosition, player.duration)
    }

    override fun onDestroy() {
        if (::player.isInitialized) { MediaPlaybackBridge.detach(player); player.release() }
        super.onDestroy()
    }

    companion object {
        private val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        private val subtitleSizes = floatArrayOf(0.8f, 1f, 1.3f)

        @JvmStatic
        fun hideResumeView(activity: MediaPlayerActivity) {
            activity.findViewById<View>(AppResources.id.media_player_resume).visibility = View.GONE
        }

        @JvmStatic
        fun onSettingsButtonClick(activity: MediaPlayerActivity, view: View) {
            RemoteAwareAlertBuilder(activity).setTitle(R.string.player_settings_title)
                .setItems(arrayOf(activity.getString(R.string.player_setting_speed), activity.getString(R.string.player_setting_subtitle_track),
                    activity.getString(R.string.player_setting_subtitle_size)), DialogActionClickListener(activity, 2))
                .show()
        }

        @JvmStatic
        fun onPlayerSettingChosen(activity: MediaPlayerActivity, di: android.content.DialogInterface, which: Int) {
            val builder = RemoteAwareAlertBuilder(activity)
            when (which) {
                0 -> builder.setTitle(R.string.player_setting_speed).setItems(speeds.map { if (it == 1f) activity.getString(R.string.player_speed_normal) else "${it}x" }.toTypedArray(), MediaPlayerChoiceDialogListener(activity, speeds, 1))
                1 -> {
                    val groups = activity.player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
                    if (groups.isEmpty()) builder.setTitle(R.string.player_no_subtitle_tracks)
                    else builder.setTitle(R.string.player_setting_subtitle_track)
                        .setItems((listOf(activity.getString(R.string.player_subtitle_off)) + groups.map { it.getTrackFormat(0).label ?: it.getTrackFormat(0).language ?: "?" }).toTypedArray()) { _, i ->
                            val params = activity.player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, i == 0)
                            if (i > 0) params.setOverrideForType(TrackSelectionOverride(groups[i - 1].mediaTrackGroup, 0))
                            activity.player.trackSelectionParameters = params.build()
                        }
                }
                else -> builder.setTitle(R.string.player_setting_subtitle_size).setItems(arrayOf(activity.getString(R.string.player_subtitle_size_small),
                    activity.getString(R.string.player_subtitle_size_normal), activity.getString(R.string.player_subtitle_size_large)), MediaPlayerChoiceDialogListener(activity, subtitleSizes, 0))
            }
            builder.show()
        }

        @JvmStatic
        fun onSpeedChosen(activity: MediaPlayerActivity, speeds: FloatArray, di: android.content.DialogInterface, which: Int) {
            activity.player.setPlaybackSpeed(speeds[which])
        }

        @JvmStatic
        fun onSubtitleSizeChosen(activity: MediaPlayerActivity, sizes: FloatArray, di: android.content.DialogInterface, which: Int) {
            activity.playerView.subtitleView?.setFractionalTextSize(0.0533f * sizes[which])
        }
    }
}
