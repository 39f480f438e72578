package com.evtalor.tv.media

import android.os.Handler
import android.os.Looper

import g0.O_2
import g0.e_2

import n0.B_2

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
    private var playerRef: WeakReference<O_2> = WeakReference(null)
    /**
     * Non-null means muted and holds the volume to restore.
     */
    @Volatile
    private var volumeBeforeMute: Float? = null

    fun attach(player: O_2) {
        playerRef = WeakReference(player)
        // Any saved volume belonged to the previous player, so a new attach starts unmuted.
        volumeBeforeMute = null
    }

    fun detach(player: O_2) {
        // A late detach from an older player must not clear a newer attached one.
        if (playerRef.get() == player) {
            playerRef.clear()
            volumeBeforeMute = null
        }
    }

    val isPlaying: Boolean get() = playerRef.get() != null

    fun togglePlayPause(): Boolean = onPlayer {
        val player = it as B_2
        val next = !player.C()
        player.b0()
        player.Y(1, next)
    }

    fun stop(): Boolean = onPlayer {
        val player = it as e_2
        player.h()
        // Rewind to the start so a later play begins from the beginning.
        player.j(5, 0L)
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
                    // Remember the current volume so unmuting can restore it.
                    val exoPlayer = player as B_2
                    exoPlayer.b0()
                    val current = exoPlayer.c0
                    // A zero volume is saved as 1f so that unmuting never restores silence.
                    volumeBeforeMute = current.takeIf { it > 0f } ?: 1f
                    exoPlayer.W(0f)
                } else {
                    (player as B_2).W(previous ?: 1f)
                }
            }
        }
        // Reports the intended state; the change runs later, and failures there are swallowed.
        return nowMuted
    }

    /** Seeks relative to the current position; clamps to [0, duration]. */
    fun seekBy(deltaMs: Long): Boolean = onPlayer {
        val player = it as B_2
        val currentMs = player.w() + deltaMs
        // Example: position 3000 ms with delta -10000 gives -7000, clamped to 0.
        val clamped = currentMs.coerceAtLeast(0L)
        val durationMs = player.B()
        // A non-positive duration means no upper bound is applied.
        val target = if (durationMs > 0L) clamped.coerceAtMost(durationMs) else clamped
        (it as e_2).j(5, target)
    }

    /**
     * True means the action was queued, not that it succeeded; its exceptions are discarded.
     */
    private fun onPlayer(action: (O_2) -> Unit): Boolean {
        val player = playerRef.get() ?: return false
        mainHandler.post {
            runCatching { action(player) }
        }
        return true
    }
}
