package app.dispatch

import D0.StateHolderRef
import F.TraceConfig
import F0.ConnectionController
import F0.PendingCounter
import G.DelayedMessage
import G0.SurfaceHolderState
import G0.ViewHolderRef
import G2.FontFileReader
import C.TypefaceBuilder
import X1.CountryCodeUtils
import c3.EmojiMetadataRepo
import h0.AudioSessionFactory
import j0.AudioHandlerThreadRef
import j0.AudioSessionTracker
import j0.AudioSessionUpdate
import j0.ClockHolder
import n0.AudioSessionController
import n0.PlaybackListener
import n0.ReceiverHolder
import o0.PlaybackEvent
import o0.PlayerFacade
import p0.PlaybackTicker
import r1.SeekController
import r1.VolumeController
import u0.CountedLatch
import f1.SurfaceController
import g.ActivityHelper
import y.ActivityLifecycleCallback
import y.ActivityRecreateCompat
import C0.ReceiverRegistration
import androidx.activity.j_2
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.ui.PlayerView
import com.evtalor.tv.dlna.UpnpHttpServer
import com.evtalor.tv.media.MediaBrowserFragment
import com.evtalor.tv.media.MediaPlayerActivity
import com.evtalor.tv.remote.RemoteControlServer
import com.evtalor.tv.remote.RemoteKeyboardBridge
import com.evtalor.tv.remote.RemoteKeyboardService
import com.evtalor.tv.remote.RemoteUiDispatcher
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import androidx.activity.ComponentActivity
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runnable that performs one of several posted tasks on [target], selected by [kind].
 */
class RunnableDispatcher(val target: Any?, val kind: Int) : Runnable {
    /** Applies a network type change: refreshes the country code and resets the sampling state. */
    private fun refreshCountryState() {
        val clockHolder = target as ClockHolder
        val state = clockHolder.listenerRef.get() as StateHolderRef?
        if (state != null) {
            val track = clockHolder.networkObserver.currentNetworkType()
            val holder = state.stateHolder
            // Every holder field read and written here is guarded by the holder's monitor.
            synchronized(holder) {
                val old = holder.networkType
                // The type is updated only when none was recorded yet (0) or resets are enabled,
                // and only if the type differs or the country code is still unknown.
                if ((old == 0 || holder.resetOnNetworkChange) && (old != track || holder.countryCode == null)) {
                    holder.networkType = track
                    // Types 0, 1 and 8 store the new type but keep the bitrate estimate and sample
                    // state.
                    if (track != 1 && track != 0 && track != 8) {
                        if (holder.countryCode == null) {
                            val ctx = holder.context
                            val info = AudioSessionTracker.deviceInfo
                            val tm = if (ctx != null) {
                                ctx.getSystemService("phone") as TelephonyManager?
                            } else {
                                null
                            }
                            val iso = tm?.networkCountryIso
                            // The network ISO is used when available. With no context, no
                            // TelephonyManager or an empty ISO, the default locale's country is
                            // used. It is computed only once per holder.
                            holder.countryCode = if (ctx != null && tm != null && !TextUtils.isEmpty(iso)) {
                                CountryCodeUtils.normalizeCountryCode(iso)
                            } else {
                                CountryCodeUtils.normalizeCountryCode(Locale.getDefault().country)
                            }
                        }
                        holder.bitrateEstimate = holder.initialBitrateEstimate(track)
                        holder.clock.javaClass
                        val now = SystemClock.elapsedRealtime()
                        // With no active stream the elapsed time is reported as 0. The difference
                        // is truncated to Int.
                        val elapsed = if (holder.streamCount > 0) {
                            (now - holder.sampleStartTimeMs).toInt()
                        } else {
                            0
                        }
                        // The open sample is reported before the counters below are zeroed, so its
                        // bytes are not lost.
                        holder.notifyBandwidthSample(elapsed, holder.sampleBytesTransferred, holder.bitrateEstimate)
                        holder.sampleStartTimeMs = now
                        holder.sampleBytesTransferred = 0L
                        holder.totalBytesTransferred = 0L
                        holder.totalElapsedTimeMs = 0L
                        // Clearing all four fields returns the sliding percentile to its empty
                        // state for the new network.
                        val dec = holder.slidingPercentile
                        dec.samples.clear()
                        dec.currentSortOrder = -1
                        dec.nextSampleIndex = 0
                        dec.totalWeight = 0
                    }
                }
            }
        }
    }

    /** Counts down one pending operation; completes at zero and records an error on underflow. */
    private fun decrementPendingCount() {
        val latch = target as CountedLatch
        synchronized(latch.lock) {
            val active = !latch.shutDown
            if (active) {
                val left = --latch.pendingCount
                // Reaching 0 completes the latch. Going below 0 records an IllegalStateException
                // instead. After shutdown nothing changes.
                if (left <= 0L) {
                    if (left < 0L) {
                        val err = IllegalStateException()
                        // Re-entering the same monitor is allowed on the JVM, so this nested lock
                        // does not deadlock.
                        synchronized(latch.lock) {
                            latch.pendingException = err
                        }
                    } else {
                        latch.complete()
                    }
                }
            }
        }
    }

    override fun run() {
        when (kind) {

            27 -> {
                (target as HandlerThread).quit()
                return
            }

            26 -> {
                decrementPendingCount()
                return
            }

            25 -> {
                (target as PlayerView).invalidate()
                return
            }

            24 -> {
                (target as SeekController).sync()
                return
            }

            23 -> {
                (target as VolumeController).setEnabled(false)
                return
            }

            22 -> {
                (target as SurfaceController).update()
                return
            }

            21 -> {
                val ticker = target as PlaybackTicker
                // Flushing waits until at least 300000 ms (5 minutes) have accumulated, then the
                // counter restarts from 0.
                if (ticker.elapsedSinceFlushMs >= 300000L) {
                    ticker.reporter.flush()
                    ticker.elapsedSinceFlushMs = 0L
                }
                return
            }

            20 -> {
                val facade = target as PlayerFacade
                val default = facade.currentEventTime()
                // The event is sent before the listeners are released, so they still receive it.
                facade.sendEvent(default, 1028, PlaybackEvent(default, 1))
                facade.listeners.release()
                return
            }

            19 -> {
                val controller = target as AudioSessionController
                controller.javaClass
                val deviceInfo = AudioSessionTracker.deviceInfo
                val sessionId = AudioSessionFactory.getAudioManager(controller.context)
                    .generateAudioSessionId()
                val tracker = controller.sessionState
                tracker.audioSessionId = sessionId
                val update = AudioSessionUpdate(tracker, sessionId, 0)
                val handlerRef = tracker.eventHandler as AudioHandlerThreadRef?
                if (handlerRef!!.handler.looper.thread.isAlive) {
                    handlerRef.post(update)
                }
                return
            }

            18 -> {
                val rh = target as ReceiverHolder
                if (rh.state.registered) {
                    rh.listener.player.updatePlayWhenReady(3, false)
                }
                return
            }

            17 -> {
                val registration = target as ReceiverRegistration
                val context = registration.context as Context
                context.unregisterReceiver(registration.receiver as ReceiverHolder)
                return
            }

            16 -> {
                refreshCountryState()
                return
            }

            15 -> {
                RemoteUiDispatcher.pressBackOnDialog(target as Dialog)
                return
            }

            14 -> {
                RemoteKeyboardBridge.requestHideKeyboard(target as RemoteKeyboardService)
                return
            }

            13 -> {
                RemoteControlServer.runAcceptLoop(target as RemoteControlServer)
                return
            }

            12 -> {
                MediaPlayerActivity.hideResumeView(target as MediaPlayerActivity)
                return
            }

            11 -> {
                MediaBrowserFragment.runShowItems(target as MediaBrowserFragment)
                return
            }

            10 -> {
                MediaBrowserFragment.onAddSourceChooserClicked(target as View)
                return
            }

            9 -> {
                UpnpHttpServer.runServer(target as UpnpHttpServer)
                return
            }

            8 -> {
                val owner = target as ProcessLifecycleOwner
                val s = owner.resumedCounter
                val reg = owner.registry
                // ON_PAUSE is dispatched only when no activity is resumed. ON_STOP follows only
                // once a pause was sent and nothing is started, which keeps pause before stop.
                if (s == 0) {
                    owner.pauseSent = true
                    reg.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    reg.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
                return
            }

            7 -> {
                // Loads the emoji font and reports the metadata, or the failure, to the callback.
                val loader = target as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                synchronized(loader.mLock) {
                    // Loading is skipped if the callback was already cleared.
                    if (loader.mCallback == null) return
                }
                var failure: Throwable? = null
                var success: EmojiMetadataRepo? = null
                try {
                    val result = loader.retrieveFontInfo()
                    val status = result.resultCode
                    if (status == 2) {
                        synchronized(loader.mLock) {}
                    }
                    // Any non-zero result code becomes an exception and is reported through
                    // onFailed.
                    if (status != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($status)")
                    }
                    try {
                        val traceLevel = TraceConfig.level
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val provider = TypefaceBuilder.impl.createTypeface(
                            loader.mContext,
                            arrayOf(result),
                            0
                        )
                        val buffer = FontFileReader.mapFile(loader.mContext, result.uri)
                        // Both the typeface and the mapped font file are required to build the
                        // metadata.
                        if (buffer == null || provider == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            success = EmojiMetadataRepo(provider, CountryCodeUtils.readMetadata(buffer))
                        } finally {
                            val innerLevel = TraceConfig.level
                            Trace.endSection()
                        }
                    } finally {
                        val outerLevel = TraceConfig.level
                        Trace.endSection()
                    }
                    synchronized(loader.mLock) {
                        // The callback is checked again under the lock because it may have been
                        // cleared while loading.
                        val callback = loader.mCallback
                        if (callback != null) {
                            // An exception thrown from onLoaded is caught below, so onFailed can
                            // follow onLoaded.
                            callback.onLoaded(success!!)
                        }
                    }
                    // cleanUp runs on both the success and failure paths.
                    loader.cleanUp()
                    return
                } catch (t: Throwable) {
                    failure = t
                }
                synchronized(loader.mLock) {
                    val callback = loader.mCallback
                    if (callback != null) {
                        callback.onFailed(failure)
                    }
                }
                loader.cleanUp()
                return
            }

            6 -> {
                val helper = target as ActivityHelper
                ActivityHelper.runPending(helper)
                return
            }

            5 -> {
                val pending = target as j_2
                val r = pending.b
                if (r != null) {
                    // The runnable is cleared only after it runs. If run throws, it stays set.
                    r.run()
                    pending.b = null
                }
                return
            }

            4 -> {
                (target as ComponentActivity).invalidateMenu()
                return
            }

            3 -> {
                val shg = target as SurfaceHolderState
                val surf = shg.surface
                // Video output is detached from every listener's player before the surface is
                // released.
                if (surf != null) {
                    @Suppress("UNCHECKED_CAST")
                    val l = shg.listeners as CopyOnWriteArrayList<PlaybackListener>
                    for (ls in l) {
                        ls.player.setVideoOutput(null)
                    }
                }
                val tex = shg.surfaceTexture
                tex?.release()
                surf?.release()
                // Nulling both fields makes a repeated run release nothing.
                shg.surfaceTexture = null
                shg.surface = null
                return
            }

            2 -> {
                val counter = target as PendingCounter
                counter.pendingCount--
                return
            }

            1 -> {
                val cc = target as ConnectionController
                cc.listener.onChanged()
                return
            }

            0 -> {
                val viewRef = target as ViewHolderRef
                viewRef.javaClass
                return
            }
        }
        // Recreates the activity; on API 26/27 through the reflective relaunch method.
        val host = target as Activity
        // Any kind outside 0 to 27 falls through to here, so the target must then be an Activity.
        // An activity that is already finishing is left alone.
        if (!host.isFinishing) {
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                val threadClass = ActivityRecreateCompat.activityThreadClass
                host.recreate()
            } else {
                run FirstAvailable@{
                    val threadClass = ActivityRecreateCompat.activityThreadClass
                    val legacyVm = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
                    val del = ActivityRecreateCompat.relaunchMethod
                    // On API 26 and 27 the reflective path needs the relaunch method. Below 26
                    // only a stop method is checked. If either check fails, control drops to the
                    // plain recreate below.
                    if (!legacyVm || del != null) {
                        if (ActivityRecreateCompat.stopMethod != null || ActivityRecreateCompat.legacyStopMethod != null) {
                            try {
                                // If either reflected field reads null, the block is left and the
                                // plain recreate below runs instead.
                                val cookie = ActivityRecreateCompat.tokenField.get(host) ?: return@FirstAvailable
                                val token = ActivityRecreateCompat.mainThreadField.get(host) ?: return@FirstAvailable
                                val app = host.application
                                val watcher = ActivityLifecycleCallback(host)
                                app.registerActivityLifecycleCallbacks(watcher)
                                // This is queued on the main handler before relaunching, so it
                                // runs only after the current main-thread message has finished.
                                ActivityRecreateCompat.mainHandler.post(DelayedMessage(2, watcher, cookie))
                                try {
                                    if (legacyVm) {
                                        del!!.invoke(token, cookie, null, null, 0, false, null, null, false, false)
                                    } else {
                                        host.recreate()
                                    }
                                } catch (inner: Throwable) {
                                    // The watcher is unregistered on both the failure and success
                                    // paths. The rethrow reaches the outer catch, which falls back
                                    // to plain recreate.
                                    ActivityRecreateCompat.mainHandler.post(DelayedMessage(3, app, watcher))
                                    throw inner
                                }
                                ActivityRecreateCompat.mainHandler.post(DelayedMessage(3, app, watcher))
                            } catch (outer: Throwable) {
                                return@FirstAvailable
                            }
                            // A successful reflective or direct recreate returns here, so the
                            // fallback recreate is skipped.
                            return
                        }
                    }
                }
                host.recreate()
            }
        }
    }
}
