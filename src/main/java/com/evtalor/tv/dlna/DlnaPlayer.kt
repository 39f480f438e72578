/*
 * Drives a single Android MediaPlayer for a DLNA renderer and reports its state with
 * AVTransport-style strings. Public methods record the request (URI, play intent, volume, mute)
 * under a shared lock and post the MediaPlayer work to a dedicated handler thread, which later
 * runs the prepare, error and completion callbacks. Callers are expected to call setUri first;
 * play only records its intent until onPrepared runs, and onPrepared then starts playback. Host
 * code learns of changes through onSessionStarted, onSessionEnded and onStateChanged. snapshot
 * briefly syncs with the handler thread to refresh position before copying the state.
 */
package com.evtalor.tv.dlna

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import com.evtalor.tv.util.Logger
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the Android MediaPlayer on its own thread.
 */
internal class DlnaPlayer(
    private val surfaceProvider: () -> Surface?,
    private val onSessionStarted: (String) -> Unit,
    private val onSessionEnded: () -> Unit,
    private val onStateChanged: () -> Unit,
) {
    /**
     * MediaPlayer work is posted to this thread's looper; release() queues cleanup and then quits
     * it.
     */
    private val thread = HandlerThread("EvtaLor-DLNA-Player").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Guards the state fields below, which both callers and the handler thread read and write.
     */
    private val lock = Any()

    /**
     * Created in prepareCurrentUri and cleared in releasePlayerOnly, both on the handler thread.
     */
    private var player: MediaPlayer? = null
    private var currentUri = ""
    private var currentMetadata = ""
    /**
     * Holds one of the companion's state strings, which snapshot reports unchanged.
     */
    private var currentState = NO_MEDIA
    private var currentStatus = "OK"
    private var durationMs = 0L
    private var positionMs = 0L
    private var volume = 100
    private var muted = false
    /**
     * Remembers a play request so onPrepared can start playback if preparation finishes later.
     */
    private var shouldPlay = false
    /**
     * True from onPrepared until the next releasePlayerOnly; play and the clock refresh both check
     * it.
     */
    private var prepared = false

    fun setUri(uri: String, metadata: String) {
        // A URI without a scheme has a null scheme, for which both equals checks return false, so
        // require throws IllegalArgumentException.
        val parsed = URI(uri.trim())
        require(parsed.scheme.equals("http", ignoreCase = true) ||
            parsed.scheme.equals("https", ignoreCase = true)) {
            "DLNA media URI must use HTTP or HTTPS"
        }
        // The length is checked before trimming, so surrounding whitespace counts toward the 4096
        // limit.
        require(uri.length <= MAX_URI_LENGTH) { "DLNA media URI is too long" }
        // Resetting shouldPlay means a new URI does not start until play is called again.
        synchronized(lock) {
            currentUri = uri.trim()
            currentMetadata = metadata.take(MAX_METADATA_LENGTH)
            currentState = TRANSITIONING
            currentStatus = "OK"
            durationMs = 0L
            positionMs = 0L
            prepared = false
            shouldPlay = false
        }
        val displayName = DlnaProtocol.metadataTitle(metadata) ?: parsed.host.orEmpty().ifBlank { "DLNA" }
        onSessionStarted(displayName)
        onStateChanged()
        // Preparation is asynchronous; the state stays TRANSITIONING until onPrepared or an error
        // changes it.
        handler.post { prepareCurrentUri() }
    }

    fun play() {
        // Read under the lock so the URI and metadata come from the same setUri call.
        val displayName = synchronized(lock) {
            shouldPlay = true
            DlnaProtocol.metadataTitle(currentMetadata) ?: runCatching { URI(currentUri).host }
                .getOrNull() ?: "DLNA"
        }
        onSessionStarted(displayName)
        handler.post {
            // Before preparation finishes, nothing starts here; the shouldPlay flag set above
            // makes onPrepared start it.
            val activePlayer = player ?: return@post
            val preparedNow = synchronized(lock) { prepared }
            if (preparedNow) {
                startPrepared(activePlayer)
            }
        }
    }

    fun pause() {
        synchronized(lock) { shouldPlay = false }
        handler.post {
            player?.let { activePlayer ->
                runCatching { if (activePlayer.isPlaying) activePlayer.pause() }
                synchronized(lock) {
                    // Keeps the last stored position if reading it from the player throws.
                    positionMs = runCatching { activePlayer.currentPosition.toLong() }.getOrDefault(positionMs)
                    currentState = PAUSED
                }
                onStateChanged()
            }
        }
    }

    /**
     * Rewinds to 0 but keeps the prepared player, so a later play starts from the beginning
     * without preparing again.
     */
    fun stop() {
        synchronized(lock) { shouldPlay = false }
        handler.post {
            player?.let { activePlayer ->
                runCatching { if (activePlayer.isPlaying) activePlayer.pause() }
                runCatching { activePlayer.seekTo(0) }
            }
            synchronized(lock) {
                positionMs = 0L
                // With no URI loaded the state becomes NO_MEDIA_PRESENT, otherwise STOPPED.
                currentState = if (currentUri.isBlank()) NO_MEDIA else STOPPED
            }
            onSessionEnded()
            onStateChanged()
        }
    }

    fun seek(requestedPositionMs: Long) {
        // Negative positions become 0; values above Int.MAX_VALUE ms are clamped again for seekTo.
        val safePosition = requestedPositionMs.coerceAtLeast(0L)
        handler.post {
            player?.let { activePlayer ->
                runCatching { activePlayer.seekTo(safePosition.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) }
                // Stores the requested position instead of reading it back, since MediaPlayer
                // seeks asynchronously.
                synchronized(lock) { positionMs = safePosition }
                onStateChanged()
            }
        }
    }

    fun setVolume(percent: Int) {
        // Stored as a percent; applyVolume divides it by 100 to get the MediaPlayer gain.
        synchronized(lock) { volume = percent.coerceAtMost(100) }
        handler.post {
            player?.let(::applyVolume)
            onStateChanged()
        }
    }

    fun setMuted(value: Boolean) {
        synchronized(lock) { muted = value }
        handler.post {
            player?.let(::applyVolume)
            onStateChanged()
        }
    }

    fun attachSurface() {
        handler.post {
            // A missing or invalid surface is skipped; prepareCurrentUri, onPrepared and
            // startPrepared reapply it later.
            surfaceProvider()?.takeIf(Surface::isValid)?.let { surface ->
                runCatching { player?.setSurface(surface) }
            }
        }
    }

    fun snapshot(): DlnaPlaybackSnapshot {
        // On the player thread the clock is refreshed directly, because posting and waiting there
        // would block the looper that has to run the task.
        if (Looper.myLooper() == thread.looper) {
            updatePlaybackClock()
        } else {
            // From other threads, waits up to 300 ms for the refresh; after a timeout or a failed
            // post the last stored values are returned.
            val completed = CountDownLatch(1)
            val posted = handler.post {
                updatePlaybackClock()
                completed.countDown()
            }
            if (posted) {
                runCatching { completed.await(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS) }
            }
        }
        return synchronized(lock) {
            DlnaPlaybackSnapshot(
                state = currentState,
                status = currentStatus,
                uri = currentUri,
                metadata = currentMetadata,
                durationMs = durationMs,
                positionMs = positionMs,
                volume = volume,
                muted = muted,
            )
        }
    }

    fun release() {
        // Cleanup is posted before quitSafely, so it runs after tasks already queued.
        handler.post {
            releasePlayerOnly()
            synchronized(lock) {
                currentUri = ""
                currentMetadata = ""
                currentState = NO_MEDIA
                prepared = false
            }
        }
        thread.quitSafely()
    }

    /**
     * The previous player is released first, so at most one MediaPlayer exists at a time.
     */
    private fun prepareCurrentUri() {
        releasePlayerOnly()
        val uri = synchronized(lock) { currentUri }
        // If release() has cleared the URI, a queued prepare creates no player.
        if (uri.isBlank()) return
        val activePlayer = MediaPlayer()
        player = activePlayer
        runCatching {
            activePlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            surfaceProvider()?.takeIf(Surface::isValid)?.let(activePlayer::setSurface)
            applyVolume(activePlayer)
            // Listeners are registered before prepareAsync so no callback is missed.
            activePlayer.setOnPreparedListener { preparedPlayer -> onPrepared(preparedPlayer) }
            activePlayer.setOnCompletionListener { finishedPlayer -> onPlaybackCompleted(finishedPlayer) }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            activePlayer.setOnErrorListener { _, what, extra ->
                Logger.e("DLNA MediaPlayer error what=$what extra=$extra")
                synchronized(lock) {
                    currentState = STOPPED
                    currentStatus = "ERROR_OCCURRED"
                    shouldPlay = false
                }
                onSessionEnded()
                onStateChanged()
                true
            }
            activePlayer.setDataSource(uri)
            activePlayer.prepareAsync()
        }.onFailure { exception ->
            Logger.e("DLNA media setup failed", exception)
            // A setup failure leaves an unusable player, so it is released after the error state
            // is recorded.
            synchronized(lock) {
                currentState = STOPPED
                currentStatus = "ERROR_OCCURRED"
            }
            releasePlayerOnly()
            onSessionEnded()
            onStateChanged()
        }
    }

    private fun onPrepared(preparedPlayer: MediaPlayer) {
        // Ignores callbacks from a player that a later setUri has already replaced.
        if (player !== preparedPlayer) return
        synchronized(lock) {
            prepared = true
            durationMs = runCatching { preparedPlayer.duration.toLong() }.getOrDefault(0L)
            // Prepared media reports STOPPED until startPrepared switches it to PLAYING.
            currentState = STOPPED
            currentStatus = "OK"
        }
        surfaceProvider()?.takeIf(Surface::isValid)?.let { surface ->
            runCatching { preparedPlayer.setSurface(surface) }
        }
        // Starts at once if play was called while preparation was running.
        if (synchronized(lock) { shouldPlay }) startPrepared(preparedPlayer)
        onStateChanged()
    }

    private fun onPlaybackCompleted(finishedPlayer: MediaPlayer) {
        synchronized(lock) {
            currentState = STOPPED
            // The position is set to the duration so the snapshot shows the end of the media.
            positionMs = durationMs
            shouldPlay = false
        }
        onSessionEnded()
        onStateChanged()
    }

    private fun startPrepared(activePlayer: MediaPlayer) {
        runCatching {
            surfaceProvider()?.takeIf(Surface::isValid)?.let(activePlayer::setSurface)
            // An already playing player is not restarted, so repeated play calls keep the current
            // position.
            if (!activePlayer.isPlaying) activePlayer.start()
            synchronized(lock) {
                currentState = PLAYING
                currentStatus = "OK"
                shouldPlay = true
            }
            onStateChanged()
        }.onFailure { exception -> Logger.e("DLNA play failed", exception) }
    }

    /**
     * Before preparation finishes the stored position and duration are left as they are.
     */
    private fun updatePlaybackClock() {
        val activePlayer = player ?: return
        val preparedNow = synchronized(lock) { prepared }
        if (!preparedNow) return
        synchronized(lock) {
            // Each getter falls back to its stored value if the player throws.
            positionMs = runCatching { activePlayer.currentPosition.toLong() }.getOrDefault(positionMs)
            durationMs = runCatching { activePlayer.duration.toLong() }.getOrDefault(durationMs)
        }
    }

    private fun releasePlayerOnly() {
        player?.let { activePlayer ->
            runCatching { activePlayer.stop() }
            runCatching { activePlayer.release() }
        }
        // Cleared even if stop or release threw, so later tasks never reuse a released player.
        player = null
        synchronized(lock) { prepared = false }
    }

    private fun applyVolume(activePlayer: MediaPlayer) {
        val effectiveLevel = synchronized(lock) {
            // Mute overrides the volume; e.g. volume 40 unmuted gives 0.4 on both channels, muted
            // gives 0.
            if (muted) 0f else volume / 100f
        }
        runCatching { activePlayer.setVolume(effectiveLevel, effectiveLevel) }
    }

    companion object {
        /**
         * State strings reported through snapshot.
         */
        const val NO_MEDIA = "NO_MEDIA_PRESENT"
        const val TRANSITIONING = "TRANSITIONING"
        const val PLAYING = "PLAYING"
        const val PAUSED = "PAUSED_PLAYBACK"
        const val STOPPED = "STOPPED"
        /**
         * setUri rejects longer URIs and truncates metadata past 64 KiB.
         */
        private const val MAX_URI_LENGTH = 4096
        private const val MAX_METADATA_LENGTH = 64 * 1024
        /**
         * Longest time snapshot waits for the handler thread before returning stored values.
         */
        private const val SNAPSHOT_TIMEOUT_MS = 300L

        // Entry points of DlnaPlayerRunnable, DlnaTimedRunnable, UpnpServerRunnable and the video
        // listeners.
        @JvmStatic fun runPlay(player: DlnaPlayer) = player.play()
        @JvmStatic fun runRelease(player: DlnaPlayer) = player.release()
        @JvmStatic fun runSetUri(player: DlnaPlayer) = player.prepareCurrentUri()
        @JvmStatic fun runStop(player: DlnaPlayer) = player.stop()
        @JvmStatic fun runPause(player: DlnaPlayer) = player.pause()
        /**
         * Applies the stored volume and mute without changing them; runSetMuted reuses it because
         * applyVolume reads both.
         */
        @JvmStatic fun runSetVolume(player: DlnaPlayer) { player.player?.let(player::applyVolume); player.onStateChanged() }
        @JvmStatic fun runAttachSurface(player: DlnaPlayer) = player.attachSurface()
        @JvmStatic fun runSetMuted(player: DlnaPlayer) = runSetVolume(player)
        @JvmStatic fun runSeek(player: DlnaPlayer, positionMs: Long) = player.seek(positionMs)
        /**
         * Same work snapshot posts: refreshes the clock, then releases the waiting caller through
         * the latch.
         */
        @JvmStatic fun runSnapshot(player: DlnaPlayer, completed: CountDownLatch) { player.updatePlaybackClock(); completed.countDown() }
        @JvmStatic fun onPlayerPrepared(player: DlnaPlayer, mp: MediaPlayer) = player.onPrepared(mp)
        @JvmStatic fun onPlayerCompleted(player: DlnaPlayer, mp: MediaPlayer) = player.onPlaybackCompleted(mp)
    }
}
