/*
 * Checks that MediaPlaybackBridge, once given an ExoPlayer, drives it on the remote's behalf:
 * toggleMute returns the new mute state, and togglePlayPause and stop return true; the test runs
 * the main looper before each check on the player.
 */
package com.evtalor.tv.media

import android.app.Application
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The remote's play/pause, mute and stop reach the attached ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaPlaybackBridgeTest {
    @Test
    fun remoteCommandsDriveTheAttachedPlayer() {
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        // The start volume is not the default 1.0, so the second toggleMute must put back 0.4
        // rather than a fixed level.
        player.volume = 0.4f
        MediaPlaybackBridge.attach(player)
        val main = shadowOf(Looper.getMainLooper())

        // true means now muted: the volume goes to 0 and, on the next toggle (false), back to 0.4.
        assertEquals(true, MediaPlaybackBridge.toggleMute())
        main.idle()
        assertEquals(0f, player.volume)
        assertEquals(false, MediaPlaybackBridge.toggleMute())
        main.idle()
        assertEquals(0.4f, player.volume)

        assertTrue(MediaPlaybackBridge.togglePlayPause())
        main.idle()
        assertTrue(player.playWhenReady)
        assertTrue(MediaPlaybackBridge.stop())
        main.idle()
        assertFalse(player.playWhenReady)

        // Detach before release so the bridge no longer holds the released player.
        MediaPlaybackBridge.detach(player)
        player.release()
    }
}
