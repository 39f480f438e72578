package com.evtalor.tv.media

import android.os.Handler
import android.os.Looper

import androidx.media3.common.BasePlayer
import androidx.media3.common.Player

import androidx.media3.exoplayer.ExoPlayer

import java.lang.ref.WeakReference

/**
 * Lets other components control the most recently attached player on the main thread.
 *
 * Only the most-recently attached player is reachable; if [attach] is not called the bridge
 * methods do nothing.
 */
object MediaPlaybackBridge {
    /**
     * Player work is posted to the main looper, so calls from any thread return immediately.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Weak, so the bridge does not hold the player strongly; volatile because callers may be on
     * other threads.
     */
    @Volatile
    private var playerRef: WeakReference<Player> = WeakReference(null)
    /**
     * Non-null means muted and holds the volume to restore.
     */
    @Volatile
    private var volumeBeforeMute: Float? = null

    fun attach(player: Player) {
        playerRef = WeakReference(player)
        // Any saved volume belonged to the previous player, so a new attach starts unmuted.
        volumeBeforeMute = null
    }

    fun detach(player: Player) {
        // A late detach from an older player must not clear a newer attached one.
        if (playerRef.get() == player) {
            playerRef.clear()
            volumeBeforeMute = null
        }
    }

    val hasPlayer: Boolean get() = playerRef.get() != null

    fun togglePlayPause(): Boolean = onPlayer {
        val player = it as ExoPlayer
        player.playWhenReady = !player.playWhenReady
    }

    fun stop(): Boolean = onPlayer {
        val player = it as BasePlayer
        player.pause()
        // Rewind to the start so a later play begins from the beginning.
        player.seekTo(0L)
    }

    fun isMuted(): Boolean = volumeBeforeMute != null

    /** Toggles mute. Returns the new mute state (`true` = muted), or `null` when no player is active. */
    fun toggleMute(): Boolean? {
        val player = playerRef.get() ?: return null
        val previous = volumeBeforeMute
        val nowMuted = previous == null
        if (nowMuted) {
            // Set before posting so isMuted reports the new state at once; the posted block
            // replaces 1f with the real volume.
            volumeBeforeMute = 1f
        } else {
            volumeBeforeMute = null
        }
        mainHandler.post {
            runCatching {
                if (nowMuted) {
                    // A mute already undone by a later toggle leaves the volume alone.
                    if (volumeBeforeMute == null) return@runCatching
                    // Remember the current volume so unmuting can restore it.
                    val exoPlayer = player as ExoPlayer
                    val current = exoPlayer.volume
                    // A zero volume is saved as 1f so that unmuting never restores silence.
                    volumeBeforeMute = current.takeIf { it > 0f } ?: 1f
                    exoPlayer.volume = 0f
                } else {
                    (player as ExoPlayer).volume = previous ?: 1f
                }
            }
        }
        // Reports the intended state; the change runs later, and failures there are swallowed.
        return nowMuted
    }

    /** Seeks relative to the current position; clamps to [0, duration]. */
    fun seekBy(deltaMs: Long): Boolean = onPlayer {
        val player = it as ExoPlayer
        val currentMs = player.currentPosition + deltaMs
        // Example: position 3000 ms with delta -10000 gives -7000, clamped to 0.
        val clamped = currentMs.coerceAtLeast(0L)
        val durationMs = player.duration
        // A non-positive duration means no upper bound is applied.
        val target = if (durationMs > 0L) clamped.coerceAtMost(durationMs) else clamped
        player.seekTo(target)
    }

    /**
     * True means the action was queued, not that it succeeded; its exceptions are discarded.
     */
    private fun onPlayer(action: (Player) -> Unit): Boolean {
        val player = playerRef.get() ?: return false
        mainHandler.post {
            runCatching { action(player) }
        }
        return true
    }
}
