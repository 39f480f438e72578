package com.evtalor.tv.airplay

import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.evtalor.tv.util.Logger

/**
 * Plays the video URL a sender posts to /play on the UI's surface, with Android's MediaPlayer on
 * its own thread.
 */
class AirPlayVideoPlayer(
    private val surfaceProvider: () -> Surface? = NullProvider(),
    private val onStarted: () -> Unit = NoOpPlaybackStartedAction(),
    private val onEnded: () -> Unit = NoOpPlaybackEndedAction(),
) {
    /** All MediaPlayer calls and its callbacks run on this thread. */
    private val thread = HandlerThread("EvtaLor-AirPlay-Player").apply { start() }
    private val handler = Handler(thread.looper)

    @Volatile private var player: MediaPlayer? = null
    @Volatile private var prepared = false
    private var startFraction = 0.0

    /** [startPosition] is the fraction of the duration to start at. */
    fun play(url: String, startPosition: Double) {
        onStarted()
        handler.post {
            releasePlayer()
            startFraction = startPosition
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            runCatching {
                surfaceProvider()?.takeIf(Surface::isValid)?.let(mediaPlayer::setSurface)
                mediaPlayer.setOnPreparedListener(VideoPreparedListener(this, 0))
                mediaPlayer.setOnCompletionListener(VideoCompletionListener(this, 0))
                mediaPlayer.setOnErrorListener(AirPlayErrorListener())
                mediaPlayer.setDataSource(url)
                mediaPlayer.prepareAsync()
            }.onFailure {
                Logger.e("AirPlay video setup failed", it)
                onPlayerCompleted(this, mediaPlayer)
            }
        }
    }

    fun seekTo(seconds: Double) {
        handler.post { player?.takeIf { prepared }?.seekTo((seconds * 1000).toInt()) }
    }

    /** Rate 0 pauses, any other rate plays. */
    fun setRate(rate: Float) {
        handler.post {
            player?.takeIf { prepared }?.let { if (rate == 0f) it.pause() else it.start() }
        }
    }

    fun stop() {
        handler.post {
            if (player != null) {
                releasePlayer()
                onEnded()
            }
        }
    }

    fun positionMs(): Int = player?.takeIf { prepared }?.currentPosition ?: 0

    fun durationMs(): Int = player?.takeIf { prepared }?.duration ?: 0

    fun isPlaying(): Boolean = player?.takeIf { prepared }?.isPlaying ?: false

    fun release() {
        handler.post { releasePlayer() }
        // quitSafely still runs the release posted above.
        thread.quitSafely()
    }

    private fun releasePlayer() {
        prepared = false
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        StreamStats.resetStreams()
    }

    companion object {
        @JvmStatic
        fun onPlayerPrepared(player: AirPlayVideoPlayer, mp: MediaPlayer) {
            // A player that a later play has replaced is ignored.
            if (player.player !== mp) return
            player.prepared = true
            StreamStats.videoWidth = mp.videoWidth
            StreamStats.videoHeight = mp.videoHeight
            StreamStats.videoRes = "${mp.videoWidth}x${mp.videoHeight}"
            // The surface may have come up while preparing.
            player.surfaceProvider()?.takeIf(Surface::isValid)?.let(mp::setSurface)
            val startMs = (mp.duration * player.startFraction).toInt()
            if (startMs > 0) mp.seekTo(startMs)
            mp.start()
        }

        @JvmStatic
        fun onPlayerCompleted(player: AirPlayVideoPlayer, mp: MediaPlayer) {
            if (player.player !== mp) return
            player.releasePlayer()
            player.onEnded()
        }

        @JvmStatic
        fun onPlayerError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            Logger.e("AirPlay MediaPlayer error what=$what extra=$extra")
            // Unhandled, so MediaPlayer calls the completion listener, which ends the session.
            return false
        }
    }
}
