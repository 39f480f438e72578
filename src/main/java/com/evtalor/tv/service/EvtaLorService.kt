/*
 * Keeps a foreground Android service that starts, stops and restarts the casting receivers
 * (AirPlay, Android mirror, Cast, DLNA) and the phone-remote server. Which ones run depends on the
 * saved settings and the evaluated license, and their status is exposed as StateFlows to clients
 * bound through LocalBinder. Each onStartCommand action runs on the IO coroutine scope inside
 * receiverLifecycleCoordinator.run, and a trial license arms a timer that later restarts
 * everything. Receiver callbacks write per-protocol state plus the shared activeConnection, photo,
 * now-playing and pairing-PIN flows, ask MainActivity to come to the front once per session, and
 * refresh the ongoing notification. Phone-remote commands pass a per-command license check and
 * then a chain of dispatch paths, and network callbacks rebind the remote server when the local
 * IPv4 address changes.
 */
package com.evtalor.tv.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface

import androidx.core.app.NotificationCompat

import com.evtalor.tv.MainActivity
import com.evtalor.tv.R
import com.evtalor.tv.airplay.AirPlayReceiver
import com.evtalor.tv.airplay.NowPlayingInfo
import com.evtalor.tv.airplay.StreamStats
import com.evtalor.tv.androidmirror.AndroidMirrorReceiver
import com.evtalor.tv.cast.CastReceiver
import com.evtalor.tv.dlna.DlnaRenderer
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.media.MediaPlaybackBridge
import com.evtalor.tv.remote.KeyInjector
import com.evtalor.tv.remote.PhoneRemoteInfo
import com.evtalor.tv.remote.PhoneRemotePairing
import com.evtalor.tv.remote.RemoteAccessibilityBridge
import com.evtalor.tv.remote.RemoteAction
import com.evtalor.tv.remote.RemoteCommand
import com.evtalor.tv.remote.RemoteCommandParser
import com.evtalor.tv.remote.RemoteCommandResult
import com.evtalor.tv.remote.RemoteControlServer
import com.evtalor.tv.remote.RemoteKeyRelay
import com.evtalor.tv.remote.RemoteKeyboardBridge
import com.evtalor.tv.remote.RemoteUiDispatcher
import com.evtalor.tv.settings.AppSettings
import com.evtalor.tv.settings.SettingsRepository
import com.evtalor.tv.util.Logger
import com.evtalor.tv.util.NetworkUtils

import java.io.FileDescriptor
import java.io.PrintWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Clients get this instance through LocalBinder, read the StateFlows below, and push in a video
 * surface provider and a UI command handler through the public setters at the end.
 */
class EvtaLorService : Service() {

    /**
     * Intent actions read by onStartCommand; ACTION_STOP and ACTION_RESTART are also the targets
     * of the two notification buttons built in buildNotification.
     */
    companion object {
        const val ACTION_START = "com.evtalor.tv.action.START"
        const val ACTION_STOP = "com.evtalor.tv.action.STOP"
        const val ACTION_RESTART = "com.evtalor.tv.action.RESTART"
        const val ACTION_REFRESH_LICENSE = "com.evtalor.tv.action.REFRESH_LICENSE"

        /**
         * Shared by startForeground and updateNotification, so every status update replaces the
         * foreground notification instead of posting a second one.
         */
        const val NOTIFICATION_ID = 1001
        /**
         * Launched by showTvHome when homeKeyOpensHuoleHome is true and this package has a launch
         * intent.
         */
        private const val HUOLE_HOME_PACKAGE = "com.evtalor.home"
        const val CHANNEL_ID = "evtalor_service_channel"
        /**
         * Wait after a network callback before refreshPhoneRemoteNetwork reads the local address;
         * each callback schedules its own delayed refresh.
         */
        private const val PHONE_REMOTE_NETWORK_SETTLE_MS = 750L
        /**
         * How long requestStreamingUi waits before logging whether MainActivity actually became
         * visible.
         */
        private const val FOREGROUND_VERIFY_DELAY_MS = 2_000L
    }

    /**
     * Returned by every onBind call, so all bound clients share one LocalBinder.
     */
    private val binder = LocalBinder()

    /**
     * A SupervisorJob keeps one failing child (settings collector, license timer, network refresh,
     * visibility check) from cancelling the others; onDestroy cancels it to end them all.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    /**
     * Lifecycle actions chosen in onStartCommand run inside its run block.
     */
    private val receiverLifecycleCoordinator = ReceiverLifecycleCoordinator()

    /**
     * A non-null reference means that receiver was started; each start method returns early when
     * its field is set, and stopCastingReceiversInternal nulls all four after stopping them.
     */
    private var airPlayReceiver: AirPlayReceiver? = null
    private var androidMirrorReceiver: AndroidMirrorReceiver? = null
    private var castReceiver: CastReceiver? = null
    private var dlnaRenderer: DlnaRenderer? = null
    /**
     * Pending trial-expiry restart; scheduleLicenseExpiry replaces it on each startReceivers, and
     * stopReceivers cancels it so a stopped service is not restarted later.
     */
    private var licenseExpiryJob: Job? = null
    /**
     * Null when no phone-remote server is listening; startPhoneRemote and
     * refreshPhoneRemoteNetwork use it both as the running flag and to compare the bound address.
     */
    private var remoteControlServer: RemoteControlServer? = null
    /**
     * Receivers get a lambda that reads this field on each call, so a provider set later through
     * setVideoSurfaceProvider reaches receivers that were already started.
     */
    @Volatile private var videoSurfaceProvider: (() -> Surface?)? = null
    /** UI handler that gets D-pad and back commands first; accessibility is only a fallback. */
    @Volatile private var remoteUiCommandHandler: ((RemoteAction) -> Boolean)? = null
    /**
     * Music-stream level saved when the phone remote mutes by volume; null when nothing was saved
     * or a later volume set above zero cleared it. toggleMute and volumeStatus both treat non-null
     * as muted.
     */
    @Volatile private var volumeBeforeMute: Int? = null
    /**
     * Latch so requestStreamingUi asks for the activity once per session; cleared whenever an
     * AirPlay, Android mirror or DLNA receiver reports ADVERTISING, DISABLED or ERROR, and when
     * casting receivers stop.
     */
    @Volatile private var streamingUiLaunchRequested = false
    /**
     * Copied from settings by the collector started in onCreate; true until the first settings
     * value arrives.
     */
    @Volatile internal var homeKeyOpensHuoleHome = true

    /**
     * Stopped until startReceivers runs, Restarting during the gap in restartReceivers, and
     * Running after startReceivers even when the license keeps casting off.
     */
    private val _serviceState = MutableStateFlow<ServiceState>(ServiceState.Stopped)
    val serviceState: StateFlow<ServiceState> = _serviceState.asStateFlow()

    private val _airPlayState = MutableStateFlow(ProtocolState.DISABLED)
    val airPlayState: StateFlow<ProtocolState> = _airPlayState.asStateFlow()

    private val _miracastState = MutableStateFlow(ProtocolState.DISABLED)
    val miracastState: StateFlow<ProtocolState> = _miracastState.asStateFlow()

    private val _castState = MutableStateFlow(ProtocolState.DISABLED)
    val castState: StateFlow<ProtocolState> = _castState.asStateFlow()

    private val _dlnaState = MutableStateFlow(ProtocolState.DISABLED)
    val dlnaState: StateFlow<ProtocolState> = _dlnaState.asStateFlow()

    /**
     * URL the phone remote is reachable at, kept in step with PhoneRemoteInfo.url; null whenever
     * no server is bound.
     */
    private val _phoneRemoteUrl = MutableStateFlow<String?>(null)
    val phoneRemoteUrl: StateFlow<String?> = _phoneRemoteUrl.asStateFlow()

    /**
     * Shared by the AirPlay, Android mirror and DLNA callbacks; each receiver clears it only when
     * the stored protocol is its own, so one receiver going idle does not erase another's session.
     * The Cast receiver never sets it.
     */
    private val _activeConnection = MutableStateFlow<ActiveConnection?>(null)
    val activeConnection: StateFlow<ActiveConnection?> = _activeConnection.asStateFlow()

    /**
     * Last photo pushed by an AirPlay sender; cleared by a new AirPlay connection, by the sender,
     * or when casting stops.
     */
    private val _photoFrame = MutableStateFlow<PhotoFrame?>(null)
    val photoFrame: StateFlow<PhotoFrame?> = _photoFrame.asStateFlow()

    /**
     * Audio metadata from the AirPlay receiver; null when nothing is playing or casting has
     * stopped.
     */
    private val _nowPlaying = MutableStateFlow<NowPlayingInfo?>(null)
    val nowPlaying: StateFlow<NowPlayingInfo?> = _nowPlaying.asStateFlow()

    /**
     * Written by both AirPlay and Android mirror, so whichever receiver last reports a PIN or null
     * decides the value.
     */
    private val _pairingPin = MutableStateFlow<String?>(null)
    val pairingPin: StateFlow<String?> = _pairingPin.asStateFlow()

    /**
     * Assigned first thing in onCreate; startReceivers and the settings collector depend on it.
     */
    private lateinit var settingsRepository: SettingsRepository
    /**
     * All three events funnel into the same delayed refresh; since refreshPhoneRemoteNetwork
     * returns early when the bound address is unchanged, repeated events for one change cost only
     * a comparison.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            schedulePhoneRemoteRefresh()
        }

        override fun onLost(network: Network) {
            schedulePhoneRemoteRefresh()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            schedulePhoneRemoteRefresh()
        }
    }

    /**
     * Same-process clients cast the IBinder from onBind to this type and call getService() to
     * reach the flows and setters directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): EvtaLorService = this@EvtaLorService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Order matters: settingsRepository must exist before the collector starts, and the
     * notification channel must exist before onStartCommand calls startForeground on Android O and
     * later.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.i("EvtaLorService created")
        settingsRepository = SettingsRepository(applicationContext)
        createNotificationChannel()
        // Lives until serviceJob is cancelled in onDestroy, keeping homeKeyOpensHuoleHome current
        // without a restart.
        serviceScope.launch {
            settingsRepository.settingsFlow.collect { settings ->
                homeKeyOpensHuoleHome = settings.homeKeyOpensHuoleHome
            }
        }
        // A failed registration is only logged; the phone remote then keeps its first address and
        // is not rebound on network changes.
        runCatching {
            val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivity.registerDefaultNetworkCallback(networkCallback)
        }.onFailure { Logger.w("Could not monitor network changes for phone remote: ${it.message}") }
    }

    /**
     * Stops receivers and the phone remote before cancelling the scope; unregistering is wrapped
     * because registration in onCreate may have failed.
     */
    override fun onDestroy() {
        Logger.i("EvtaLorService destroying")
        stopAllReceiversInternal()
        runCatching {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(networkCallback)
        }
        // Cancels the settings collector, any license timer, pending network refreshes and
        // visibility checks.
        serviceJob.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task leaves the receivers and the foreground notification running.
        Logger.i("App task removed — foreground receiver service remains active")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * startForeground runs synchronously with a stopped-status notification before any coroutine
     * work, so the service is in the foreground at once; startReceivers later switches the text to
     * running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification(running = false))
        serviceScope.launch {
            receiverLifecycleCoordinator.run {
                // A null intent, which START_STICKY delivers when the system recreates the
                // service, has no action and so takes the startReceivers branch;
                // ACTION_REFRESH_LICENSE shares the restart path so the license is evaluated
                // again.
                when (intent?.action) {
                    ACTION_STOP -> stopReceivers()
                    ACTION_RESTART, ACTION_REFRESH_LICENSE -> restartReceivers()
                    else -> startReceivers()
                }
            }
        }
        // Asks the system to recreate the service after it is killed; see the null-intent case
        // above.
        return START_STICKY
    }

    // ─── Receiver lifecycle ───────────────────────────────────────────────

    internal suspend fun startReceivers() {
        // Reads one settings snapshot with first(); later settings changes take effect only on the
        // next start or restart.
        val settings = settingsRepository.settingsFlow.first()
        // The license is evaluated afresh on every start, so a restart is how a license change
        // reaches the receivers.
        val licensing = LicenseRepository(applicationContext).evaluate()
        val license = licensing.state
        val access = licensing.featureAccess
        Logger.i(
            "Starting receivers: licensedCasting=${access.localCasting}, AirPlay=${settings.airPlayEnabled}, " +
            "Android=${settings.miracastEnabled}, " +
            "Cast=${settings.castEnabled}, DLNA=${settings.dlnaEnabled}"
        )
        // Set before the license check, so the service reports Running and the phone remote can
        // run even while casting stays disabled.
        _serviceState.value = ServiceState.Running
        updateNotification(running = true)
        // The phone-remote server is started only when remoteTextInput access is granted; each
        // command is checked again in handlePhoneRemoteCommand.
        if (access.remoteTextInput) startPhoneRemote()
        // Only trial licenses get an expiry; passing null for any other license cancels a timer
        // left from an earlier start. Example: an expiry 3,600,000 ms after trustedNow arms a
        // one-hour delay before restartReceivers.
        scheduleLicenseExpiry(
            expiresAtEpochMs = license.expiresAtEpochMs.takeIf { license.isTrial },
            trustedNowEpochMs = licensing.trustedNowEpochMs,
        )
        // Without localCasting access, receivers left from an earlier start are stopped and none
        // are started; this also resets the shared session flows.
        if (!access.localCasting) {
            stopCastingReceiversInternal()
            Logger.i("Casting receivers remain disabled until a trial or paid license is active")
            return
        }
        // Each start method ignores a receiver that is already running, so calling startReceivers
        // twice does not duplicate receivers.
        if (settings.airPlayEnabled) startAirPlay(settings)
        if (settings.miracastEnabled) startMiracast(settings)
        if (settings.castEnabled) startCast()
        if (settings.dlnaEnabled) startDlna(settings)
    }

    /**
     * Always cancels the previous timer first, so at most one expiry restart is pending.
     */
    private fun scheduleLicenseExpiry(expiresAtEpochMs: Long?, trustedNowEpochMs: Long) {
        licenseExpiryJob?.cancel()
        licenseExpiryJob = null
        if (expiresAtEpochMs == null) return
        // Measured against the license's trusted time, not the device clock. Example: an expiry
        // 5,000 ms after trusted now gives remainingMs 5000; an expiry at or before now gives 0 or
        // less and arms nothing.
        val remainingMs = expiresAtEpochMs - trustedNowEpochMs
        if (remainingMs <= 0L) return
        // Restarts rather than stops, so the next license evaluation decides which receivers
        // remain.
        licenseExpiryJob = serviceScope.launch {
            delay(remainingMs)
            restartReceivers()
        }
    }

    /**
     * The overlay flag is set before the duplicate check, so a repeated start still applies the
     * current debug setting.
     */
    private fun startAirPlay(settings: AppSettings) {
        // Let the stream stats overlay follow the debug setting.
        StreamStats.overlayEnabled = settings.showDebugOverlay

        // Skip if a receiver is already running.
        if (airPlayReceiver != null) {
            Logger.i("AirPlay receiver already running — skipping duplicate start")
            return
        }

        // Captured by the callbacks below and overwritten by onSenderNameChanged; CONNECTED uses
        // whatever name was last reported, or this default.
        var senderName = "AirPlay Sender"
        // The photo callback stores its own copy of the bytes, so later writes to the receiver's
        // buffer cannot change the shown frame. Photo, now-playing and pairing-PIN events each
        // request the streaming UI when they carry a value, while null values only clear their
        // flow.
        val receiver = AirPlayReceiver(
            context = applicationContext,
            displayName = settings.effectiveDisplayName,
            mirrorWidth = settings.mirrorWidth,
            mirrorHeight = settings.mirrorHeight,
            mirrorAudioEnabled = settings.mirrorAudioEnabled,
            pinProtected = settings.airPlayPinAuthEnabled,
            videoSurfaceProvider = { videoSurfaceProvider?.invoke() },
            onStateChanged = { state ->
                _airPlayState.value = state
                when (state) {
                    // Sets the shared connection, brings the UI forward once per session and puts
                    // the sender name in the notification.
                    ProtocolState.CONNECTED -> {
                        // A new casting session replaces any photo still shown.
                        _photoFrame.value = null
                        _activeConnection.value = ActiveConnection(senderName, Protocol.AIRPLAY)
                        requestStreamingUi("airplay-connected")
                        updateNotification(running = true, senderName = senderName)
                    }
                    ProtocolState.ADVERTISING,
                    ProtocolState.DISABLED,
                    ProtocolState.ERROR -> {
                        // Clears only an AirPlay connection, so a session reported by another
                        // receiver is not erased.
                        if (_activeConnection.value?.protocol == Protocol.AIRPLAY) _activeConnection.value = null
                        // Re-arms requestStreamingUi so the next connection can bring the activity
                        // forward again.
                        streamingUiLaunchRequested = false
                        // ADVERTISING keeps the running text; DISABLED and ERROR show the stopped
                        // text even if other receivers are still up.
                        updateNotification(running = state != ProtocolState.DISABLED && state != ProtocolState.ERROR)
                    }
                    else -> {}
                }
            },
            onSenderNameChanged = { name -> senderName = name },
            onPhotoReceived = { bytes, type ->
                _photoFrame.value = PhotoFrame(
                    bytes = bytes.copyOf(),
                    mimeType = type.mimeType,
                )
                requestStreamingUi("photo")
                updateNotification(running = true)
            },
            onPhotoCleared = { _photoFrame.value = null },
            onNowPlayingChanged = { info ->
                _nowPlaying.value = info
                if (info != null) requestStreamingUi("audio")
            },
            onPairingPinChanged = { pin ->
                _pairingPin.value = pin
                if (pin != null) requestStreamingUi("pairing-pin")
            },
        )
        // The field is assigned only after start() returns, so a start that throws leaves it null
        // and a later startReceivers tries again.
        receiver.start()
        airPlayReceiver = receiver
        Logger.d("AirPlay receiver started (displayName='${settings.effectiveDisplayName}')")
    }

    /**
     * Follows startAirPlay for the Android mirror receiver, which is switched by the
     * miracastEnabled setting and reports as Protocol.MIRACAST; it has no photo or now-playing
     * callbacks.
     */
    private fun startMiracast(settings: AppSettings) {
        if (androidMirrorReceiver != null) return
        var senderName = "Android"
        // Remote commands arriving over the mirror connection are parsed by RemoteCommandParser
        // and run through the same handlePhoneRemoteCommand as the phone remote; the accepted flag
        // and message come back as a pair.
        val receiver = AndroidMirrorReceiver(
            context = applicationContext,
            deviceName = settings.effectiveDisplayName,
            surfaceProvider = { videoSurfaceProvider?.invoke() },
            onSenderNameChanged = { name -> senderName = name },
            onPinChanged = {
                _pairingPin.value = it
                if (it != null) requestStreamingUi("android-pairing-pin")
            },
            onStateChanged = { state ->
                _miracastState.value = state
                when (state) {
                    ProtocolState.CONNECTED -> {
                        _activeConnection.value = ActiveConnection(senderName, Protocol.MIRACAST)
                        requestStreamingUi("android-connected")
                        updateNotification(running = true, senderName = senderName)
                    }
                    ProtocolState.ADVERTISING, ProtocolState.DISABLED, ProtocolState.ERROR -> {
                        if (_activeConnection.value?.protocol == Protocol.MIRACAST) _activeConnection.value = null
                        streamingUiLaunchRequested = false
                        updateNotification(running = state != ProtocolState.DISABLED && state != ProtocolState.ERROR)
                    }
                    else -> {}
                }
            },
            onRemoteCommand = {
                val result = handlePhoneRemoteCommand(RemoteCommandParser.parse(it))
                result.accepted to result.message
            },
        )
        receiver.start()
        androidMirrorReceiver = receiver
        Logger.i("EvtaLor Android receiver started")
    }

    /**
     * ADVERTISING is published before start() so the state shows at once; Cast state changes go
     * only to _castState and never touch activeConnection, the notification or the streaming UI.
     */
    private fun startCast() {
        if (castReceiver != null) return
        _castState.value = ProtocolState.ADVERTISING
        val receiver = CastReceiver(applicationContext) { state ->
            _castState.value = state
        }
        receiver.start()
        castReceiver = receiver
        Logger.d("Cast receiver started")
    }

    /**
     * Same pattern as the other receivers, with Protocol.DLNA; setVideoSurfaceProvider can attach
     * a new surface to this renderer after it has started.
     */
    private fun startDlna(settings: AppSettings) {
        if (dlnaRenderer != null) return
        var senderName = "DLNA"
        val renderer = DlnaRenderer(
            context = applicationContext,
            friendlyName = settings.effectiveDisplayName,
            videoSurfaceProvider = { videoSurfaceProvider?.invoke() },
            onSenderNameChanged = { name -> senderName = name },
            onStateChanged = { state ->
                _dlnaState.value = state
                when (state) {
                    ProtocolState.CONNECTED -> {
                        _activeConnection.value = ActiveConnection(senderName, Protocol.DLNA)
                        requestStreamingUi("dlna-connected")
                        updateNotification(running = true, senderName = senderName)
                    }
                    ProtocolState.ADVERTISING,
                    ProtocolState.DISABLED,
                    ProtocolState.ERROR -> {
                        if (_activeConnection.value?.protocol == Protocol.DLNA) _activeConnection.value = null
                        streamingUiLaunchRequested = false
                        updateNotification(running = state != ProtocolState.DISABLED && state != ProtocolState.ERROR)
                    }
                    else -> Unit
                }
            },
        )
        renderer.start()
        dlnaRenderer = renderer
        Logger.i("DLNA MediaRenderer started")
    }

    /**
     * Synchronized on the service so receivers calling from different threads cannot both pass the
     * latch check. Example: an AirPlay CONNECTED followed at once by a photo sends one activity
     * request; the photo call finds the latch set and only logs.
     */
    @Synchronized
    private fun requestStreamingUi(reason: String) {
        if (!StreamingUiLaunchPolicy.shouldRequest(
                foregroundVisible = MainActivity.isForegroundVisible,
                alreadyLaunched = streamingUiLaunchRequested,
            )
        ) {
            if (MainActivity.isForegroundVisible) {
                Logger.i("Streaming UI already visible; no foreground request needed (reason=$reason)")
            } else {
                Logger.d("Streaming UI foreground request already sent (reason=$reason)")
            }
            return
        }
        streamingUiLaunchRequested = true

        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity and hands it the SHOW_INCOMING_STREAM action
        // instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "com.evtalor.tv.action.SHOW_INCOMING_STREAM"
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        try {
            startActivity(intent)
            Logger.i("Incoming session requested EvtaLor foreground UI (reason=$reason)")
        } catch (error: Exception) {
            // The receivers keep running even if the activity could not be brought to the front.
            Logger.e("Incoming session could not request foreground UI (reason=$reason)", error)
            // On failure the method returns before scheduling the visibility check.
            return
        }
        // Check later whether the activity actually came to the front.
        serviceScope.launch {
            // The check only logs; it neither retries the request nor clears the latch.
            delay(FOREGROUND_VERIFY_DELAY_MS)
            if (!MainActivity.isForegroundVisible && streamingUiLaunchRequested) {
                Logger.w("Foreground UI request was not made visible; use the service notification to open EvtaLor")
            } else {
                Logger.i("Foreground UI request verified visible")
            }
        }
    }

    /**
     * Cancels the license timer first so a stopped service is not restarted by a trial expiry. It
     * then stops the casting receivers and the phone remote and publishes Stopped.
     */
    internal fun stopReceivers() {
        Logger.i("Stopping all receivers")
        licenseExpiryJob?.cancel()
        licenseExpiryJob = null
        stopAllReceiversInternal()
        _serviceState.value = ServiceState.Stopped
        _activeConnection.value = null
        updateNotification(running = false)
    }

    /**
     * Publishes Restarting with the stopped notification, stops everything, and waits 500 ms. It
     * then runs the full start, which re-reads settings and the license and re-arms the expiry
     * timer.
     */
    internal suspend fun restartReceivers() {
        Logger.i("Restarting all receivers")
        _serviceState.value = ServiceState.Restarting
        updateNotification(running = false)
        stopAllReceiversInternal()
        delay(500)
        startReceivers()
    }

    /**
     * Unlike stopReceivers, it leaves serviceState and the license timer alone; onDestroy and
     * restartReceivers call it directly.
     */
    private fun stopAllReceiversInternal() {
        stopCastingReceiversInternal()
        try { remoteControlServer?.stop() } catch (e: Exception) {
            Logger.e("Phone remote stop error", e)
        }
        // Clearing the URL in the flow and in PhoneRemoteInfo lets both kinds of reader see that
        // no server is listening.
        remoteControlServer = null
        _phoneRemoteUrl.value = null
        PhoneRemoteInfo.url = null
    }

    /**
     * Each stop has its own try, so one receiver throwing does not keep the rest running;
     * references, protocol states and all shared session flows are reset afterwards regardless.
     */
    private fun stopCastingReceiversInternal() {
        try { airPlayReceiver?.stop() } catch (e: Exception) { Logger.e("AirPlay stop error", e) }
        try { androidMirrorReceiver?.stop() } catch (e: Exception) { Logger.e("Android mirror stop error", e) }
        try { castReceiver?.stop() } catch (e: Exception) { Logger.e("Cast stop error", e) }
        try { dlnaRenderer?.stop() } catch (e: Exception) { Logger.e("DLNA stop error", e) }
        airPlayReceiver = null
        androidMirrorReceiver = null
        castReceiver = null
        dlnaRenderer = null
        _airPlayState.value = ProtocolState.DISABLED
        _miracastState.value = ProtocolState.DISABLED
        _castState.value = ProtocolState.DISABLED
        _dlnaState.value = ProtocolState.DISABLED
        _photoFrame.value = null
        _nowPlaying.value = null
        _pairingPin.value = null
        _activeConnection.value = null
        streamingUiLaunchRequested = false
    }

    // ─── Phone remote ─────────────────────────────────────────────────────

    @Synchronized
    private fun startPhoneRemote() {
        // Returns when a server already exists; being @Synchronized on the service, it cannot
        // interleave with refreshPhoneRemoteNetwork.
        if (remoteControlServer != null) return
        val address = NetworkUtils.getLocalIpv4Address()
        // With no IPv4 address the server is not created and the keyboard bridge is told the phone
        // remote is unreachable; a later network callback can start it.
        if (address == null) {
            Logger.w("Phone remote cannot start without a local IPv4 address")
            _phoneRemoteUrl.value = null
            PhoneRemoteInfo.url = null
            RemoteKeyboardBridge.phoneRemoteReachable = false
            return
        }
        // A failure in construction or start() is caught below and leaves every URL field null.
        runCatching {
            // Takes the bound address, the pairing token, the command handler, a status supplier
            // and a screenshot supplier. The status lambda is re-evaluated each time the server
            // calls it, including a fresh license evaluation.
            val server = RemoteControlServer(
                address,
                PhoneRemotePairing.token(applicationContext),
                ::handlePhoneRemoteCommand,
                {
                    // NONE is reported when no casting session is active.
                    val protocolName = _activeConnection.value?.protocol?.name ?: "NONE"
                    // volumeStatus() is merged in, adding the volume, volumeMax and muted keys.
                    mapOf(
                        "keyboardActive" to RemoteKeyboardBridge.isActive,
                        "serviceRunning" to (_serviceState.value is ServiceState.Running),
                        "activeProtocol" to protocolName,
                        "globalRemote" to RemoteAccessibilityBridge.isConnected,
                        "globalRemoteComponent" to RemoteAccessibilityBridge.isComponentEnabled(applicationContext),
                        "globalRemoteGranted" to RemoteAccessibilityBridge.isEnabledInSettings(applicationContext),
                        "keyInjection" to KeyInjector.isEnabled(applicationContext),
                        "licensed" to LicenseRepository(applicationContext).evaluate().featureAccess.phoneRemote,
                    ) + volumeStatus()
                },
                { KeyInjector.screenshot(applicationContext) },
            )
            server.start()
            // Fields are set only after start() succeeds, so a failed start never publishes a URL.
            remoteControlServer = server
            _phoneRemoteUrl.value = server.remoteUrl
            PhoneRemoteInfo.url = server.remoteUrl
            RemoteKeyboardBridge.phoneRemoteReachable = true
        }.onFailure {
            Logger.e("Phone remote failed to start", it)
            remoteControlServer = null
            _phoneRemoteUrl.value = null
            PhoneRemoteInfo.url = null
        }
    }

    private fun schedulePhoneRemoteRefresh() {
        serviceScope.launch {
            delay(PHONE_REMOTE_NETWORK_SETTLE_MS)
            refreshPhoneRemoteNetwork()
        }
    }

    /** Rebinds the phone remote when the local IPv4 address has changed. */
    @Synchronized
    private fun refreshPhoneRemoteNetwork() {
        // Does nothing unless the service is Running, so a network change does not bring back a
        // stopped service.
        if (_serviceState.value !is ServiceState.Running) return
        val address = NetworkUtils.getLocalIpv4Address()
        // Equal addresses skip the rebind, including both being null, so with no server and no
        // address nothing is retried. Example: the server is bound to address A and the network
        // now reports B, so the server is stopped, the URL fields are cleared and a new server is
        // started on B.
        if (remoteControlServer?.boundAddress == address) return
        runCatching { remoteControlServer?.stop() }
        remoteControlServer = null
        _phoneRemoteUrl.value = null
        PhoneRemoteInfo.url = null
        startPhoneRemote()
    }

    /** Tries each dispatch path in turn until one of them accepts the command. */
    internal fun handlePhoneRemoteCommand(command: RemoteCommand): RemoteCommandResult {
        // The license is evaluated on every command. Text actions need remoteTextInput and every
        // other action needs phoneRemote; for example, TEXT is refused when only phoneRemote is
        // granted, and UP is refused when only remoteTextInput is granted.
        val access = LicenseRepository(applicationContext).evaluate().featureAccess
        val textActions = listOf(RemoteAction.TEXT, RemoteAction.BACKSPACE, RemoteAction.ENTER)
        val isTextAction = command.action in textActions
        if ((!isTextAction && !access.phoneRemote) || (isTextAction && !access.remoteTextInput)) {
            return RemoteCommandResult(false, getString(R.string.remote_command_requires_license))
        }
        // Set only by the volume-set and mute branches, whose helpers return their own status
        // text.
        var message: String? = null
        // A when expression over RemoteAction must cover every action, so a new action needs a
        // branch here; chained branches use || so the first path returning true ends the chain.
        val accepted = when (command.action) {
            // D-pad order: an open remote keyboard takes navigation first, then the registered UI
            // handler, then the in-app dispatcher, the key relay, key injection and finally the
            // accessibility bridge.
            RemoteAction.UP,
            RemoteAction.DOWN,
            RemoteAction.LEFT,
            RemoteAction.RIGHT,
            RemoteAction.OK ->
                RemoteKeyboardBridge.dispatchDpadToKeyboard(command.action.toKeyCode()) ||
                    remoteUiCommandHandler?.invoke(command.action) == true ||
                    RemoteUiDispatcher.dispatch(command.action.toKeyCode()) ||
                    RemoteKeyRelay.dispatch(applicationContext, command.action.toKeyCode()) ||
                    KeyInjector.dispatch(applicationContext, command.action.toKeyCode()) ||
                    RemoteAccessibilityBridge.dispatch(command.action.toKeyCode())
            // Back first closes the remote keyboard or the top dialog, then falls through to the
            // same key paths as the D-pad.
            RemoteAction.BACK ->
                RemoteKeyboardBridge.hideKeyboardIfShown() ||
                    RemoteUiDispatcher.dismissTopDialog() ||
                    remoteUiCommandHandler?.invoke(command.action) == true ||
                    RemoteUiDispatcher.dispatch(command.action.toKeyCode()) ||
                    RemoteKeyRelay.dispatch(applicationContext, command.action.toKeyCode()) ||
                    KeyInjector.dispatch(applicationContext, command.action.toKeyCode()) ||
                    RemoteAccessibilityBridge.dispatch(command.action.toKeyCode())
            // Reports whatever showTvHome managed, so a failed launch is not accepted.
            RemoteAction.HOME -> showTvHome()
            // Always accepted, because showAppScreen only logs a failed launch.
            RemoteAction.APP_HOME -> {
                showAppHome()
                true
            }
            RemoteAction.MEDIA -> {
                showAppScreen("com.evtalor.tv.action.SHOW_MEDIA")
                true
            }
            // In-app playback gets the first try; DLNA is used only while the renderer is
            // CONNECTED, AirPlay only while the active connection is AirPlay, and the system media
            // key is the last resort.
            RemoteAction.PLAY_PAUSE ->
                MediaPlaybackBridge.togglePlayPause() ||
                    dlnaPlaybackCommand { toggleDlnaPlayback() } ||
                    airPlayCommand("playpause") ||
                    dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            RemoteAction.STOP ->
                MediaPlaybackBridge.stop() ||
                    dlnaPlaybackCommand { stopDlnaPlayback() } ||
                    dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_STOP)
            // Seeks 10 s back; the forward branch below seeks 30 s. AirPlay gets the beginrew and
            // beginff commands instead of a time offset.
            RemoteAction.SEEK_BACK ->
                MediaPlaybackBridge.seekBy(-10_000L) ||
                    dlnaPlaybackCommand { seekDlnaBy(-10_000L) } ||
                    airPlayCommand("beginrew") ||
                    dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND)
            RemoteAction.SEEK_FORWARD ->
                MediaPlaybackBridge.seekBy(30_000L) ||
                    dlnaPlaybackCommand { seekDlnaBy(30_000L) } ||
                    airPlayCommand("beginff") ||
                    dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            // These use the key code carried by the parsed command rather than mapping the action,
            // and never reach the accessibility bridge.
            RemoteAction.CHANNEL_UP,
            RemoteAction.CHANNEL_DOWN,
            RemoteAction.DIGIT ->
                RemoteUiDispatcher.dispatch(command.keyCode) ||
                    RemoteKeyRelay.dispatch(applicationContext, command.keyCode) ||
                    KeyInjector.dispatch(applicationContext, command.keyCode)
            // Volume steps are always reported as accepted.
            RemoteAction.VOLUME_DOWN -> adjustSystemVolume(AudioManager.ADJUST_LOWER)
            RemoteAction.VOLUME_UP -> adjustSystemVolume(AudioManager.ADJUST_RAISE)
            RemoteAction.VOLUME_SET -> {
                // Missing or non-numeric text becomes 0, which sets the volume to zero.
                val (changed, volumeMessage) = setSystemVolume(command.text?.toIntOrNull() ?: 0)
                message = volumeMessage
                changed
            }
            RemoteAction.MUTE -> {
                val (changed, muteMessage) = toggleMute()
                message = muteMessage
                changed
            }
            // A null text commits an empty string.
            RemoteAction.TEXT -> RemoteKeyboardBridge.commitText(command.text ?: "")
            RemoteAction.BACKSPACE -> RemoteKeyboardBridge.backspace()
            RemoteAction.ENTER -> RemoteKeyboardBridge.enter()
            // Power goes only through key injection; reboot and shutdown try a second shell
            // command when the first returns false.
            RemoteAction.POWER -> KeyInjector.dispatch(applicationContext, KeyEvent.KEYCODE_POWER)
            RemoteAction.REBOOT ->
                KeyInjector.shell(applicationContext, "svc power reboot") ||
                    KeyInjector.shell(applicationContext, "reboot")
            RemoteAction.SHUTDOWN ->
                KeyInjector.shell(applicationContext, "svc power shutdown") ||
                    KeyInjector.shell(applicationContext, "reboot -p")
        }
        // Accepted commands return the branch's own message or a fixed default. Refused ones get a
        // fixed hint chosen by action group: the power group varies with whether key injection is
        // enabled, and the navigation group with whether the accessibility bridge is connected.
        val resultMessage = if (accepted) {
            message ?: "\u5df2\u53d1\u9001"
        } else when (command.action) {
            in textActions ->
                "\u8bf7\u5148\u5728\u7535\u89c6\u8bbe\u7f6e\u4e2d\u542f\u7528\u5e76\u9009\u62e9EvtaLor TV\u624b\u673a\u8f93\u5165\u6cd5"
            in listOf(RemoteAction.POWER, RemoteAction.REBOOT, RemoteAction.SHUTDOWN) ->
                if (KeyInjector.isEnabled(applicationContext)) {
                    "\u7535\u89c6\u6ca1\u6709\u54cd\u5e94\uff0c\u8bf7\u68c0\u67e5 ADB \u8c03\u8bd5\u662f\u5426\u4ecd\u5f00\u542f"
                } else {
                    "\u7535\u6e90\u64cd\u4f5c\u9700\u8981\u5148\u5728\u7535\u89c6\u300c\u9065\u63a7\u5668\u300d\u9875\u5f00\u542f\u300c\u5168\u5c40\u9065\u63a7\u300d"
                }
            in listOf(RemoteAction.CHANNEL_UP, RemoteAction.CHANNEL_DOWN, RemoteAction.DIGIT) ->
                "\u8bf7\u5148\u6253\u5f00EvtaLor\u76f4\u64ad\u7684\u64ad\u653e\u753b\u9762"
            in listOf(
                RemoteAction.UP, RemoteAction.DOWN, RemoteAction.LEFT, RemoteAction.RIGHT,
                RemoteAction.OK, RemoteAction.BACK, RemoteAction.APP_HOME,
            ) ->
                if (RemoteAccessibilityBridge.isConnected) {
                    "\u7535\u89c6\u5f53\u524d\u754c\u9762\u6ca1\u6709\u54cd\u5e94"
                } else {
                    "\u8bf7\u5148\u6253\u5f00EvtaLor TV\u754c\u9762\uff0c\u6216\u5728\u9065\u63a7\u5668\u9875\u5f00\u542f\u300c\u5168\u5c40\u9065\u63a7\u300d"
                }
            else -> "\u5f53\u524d\u64ad\u653e\u65b9\u5f0f\u4e0d\u652f\u6301\u6b64\u547d\u4ee4"
        }
        return RemoteCommandResult(accepted, resultMessage)
    }

    /**
     * True means the command was handed to the AirPlay receiver while AirPlay is the active
     * connection, not that the sender acted on it.
     */
    private fun airPlayCommand(command: String): Boolean {
        if (_activeConnection.value?.protocol != Protocol.AIRPLAY) return false
        sendAirPlayRemoteCommand(command)
        return true
    }

    /**
     * Gated on _dlnaState being CONNECTED rather than on activeConnection; returns true once the
     * lambda runs, whatever the renderer did.
     */
    private fun dlnaPlaybackCommand(command: () -> Unit): Boolean {
        if (_dlnaState.value != ProtocolState.CONNECTED) return false
        command()
        return true
    }

    /**
     * Sends a down and an up event with the same timestamp and no repeat, as a single press; any
     * exception from AudioManager yields false so the chain reports failure.
     */
    private fun dispatchMediaKey(keyCode: Int): Boolean {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        val now = SystemClock.uptimeMillis()
        return runCatching {
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
            true
        }.getOrElse {
            Logger.w("Media key $keyCode rejected: ${it.message}")
            false
        }
    }

    /**
     * When the setting is on and that package has a launch intent, it is opened first; if the
     * setting is off, the package has no launch intent, or the launch fails, the standard HOME
     * intent is used. Returns false only when the HOME intent fails.
     */
    private fun showTvHome(): Boolean {
        if (homeKeyOpensHuoleHome) {
            val launchIntent = packageManager.getLaunchIntentForPackage(HUOLE_HOME_PACKAGE)
            if (launchIntent != null) {
                val opened = runCatching {
                    startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                }.getOrElse {
                    Logger.w("Could not open EvtaLor\u684c\u9762: ${it.message}")
                    false
                }
                if (opened) return true
            }
        }
        return runCatching {
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            true
        }.getOrElse {
            Logger.w("Could not reach the TV home screen: ${it.message}")
            false
        }
    }

    /**
     * Opens MainActivity with the SHOW_HOME action through showAppScreen.
     */
    private fun showAppHome() {
        showAppScreen("com.evtalor.tv.action.SHOW_HOME")
    }

    /**
     * Uses the same reuse flags as requestStreamingUi, so MainActivity receives the action on its
     * existing instance; a non-Exception Throwable is wrapped so Logger.e receives an Exception.
     */
    private fun showAppScreen(screenAction: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = screenAction
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        runCatching { startActivity(intent) }
            .onFailure {
                Logger.e("Could not show $screenAction for phone remote", it as? Exception ?: Exception(it))
            }
    }

    // ─── Volume / mute ────────────────────────────────────────────────────

    private fun adjustSystemVolume(delta: Int): Boolean {
        // delta is ADJUST_LOWER or ADJUST_RAISE, moving the music stream one step with the system
        // volume panel shown; the result is always true.
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        audio.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            delta,
            AudioManager.FLAG_SHOW_UI,
        )
        return true
    }

    /** Sets the music stream to [percent] of its maximum. */
    private fun setSystemVolume(percent: Int): Pair<Boolean, String> {
        // maxVolume is at least 1. Example: percent 50 with a maximum of 15 gives 7.5, rounded to
        // 8 and reported as 8 / 15; percent 150 is capped to 100 and gives 15.
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val level = Math.round(percent.coerceAtMost(100) / 100f * maxVolume)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_SHOW_UI)
        // A level above zero forgets the saved pre-mute volume, so the next mute press mutes
        // instead of restoring.
        if (level > 0) volumeBeforeMute = null
        return true to "\u97f3\u91cf $level / $maxVolume"
    }

    private fun toggleMute(): Pair<Boolean, String> {
        // A non-null result means the in-app player handled mute itself and the system stream is
        // left untouched.
        val appMuted = MediaPlaybackBridge.toggleMute()
        if (appMuted != null) {
            Logger.i("Phone remote ${if (appMuted) "muted" else "unmuted"} app playback")
            return true to if (appMuted) "\u5df2\u9759\u97f3" else "\u5df2\u6062\u590d\u58f0\u97f3"
        }
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        val savedVolume = volumeBeforeMute
        // Unmute is chosen when a saved level exists, the stream is muted, or its volume is 0;
        // volumeStatus uses the same test for its muted flag.
        val unmute = savedVolume != null ||
            audio.isStreamMute(AudioManager.STREAM_MUSIC) ||
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        val nowMuted = runCatching {
            if (unmute) {
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
                // After ADJUST_UNMUTE, a stream still at 0 is set to the saved level or to a third
                // of the maximum, at least 1. Example: a maximum of 15 with nothing saved restores
                // 5.
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    val restored = savedVolume
                        ?: (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3).coerceAtLeast(1)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, restored, AudioManager.FLAG_SHOW_UI)
                } else {
                    // ADJUST_SAME leaves the level as it is and only shows the volume panel.
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                }
                volumeBeforeMute = null
            } else {
                val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                // Saves the level only when it is above zero, so unmuting from 0 falls back to the
                // third-of-maximum default.
                volumeBeforeMute = current.takeIf { it > 0 }
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
                // If the system ignored ADJUST_MUTE and sound is still audible, the volume is
                // forced to 0; otherwise the panel is just shown.
                if (!audio.isStreamMute(AudioManager.STREAM_MUSIC) && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI)
                } else {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                }
            }
            // The block's result is whether the stream ends up muted or silent; an exception
            // anywhere in it makes nowMuted null.
            audio.isStreamMute(AudioManager.STREAM_MUSIC) || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        }.onFailure {
            Logger.w("Mute toggle rejected by the system: ${it.message}")
        }.getOrNull()
        Logger.i(
            "Phone remote mute: wanted=${!unmute} nowMuted=$nowMuted volume=" +
                "${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
        )
        // Maps the outcome: null reports a refusal, muted reports success, a requested unmute that
        // left sound on reports success, and a requested mute that left sound on reports failure;
        // each message is a fixed string.
        return when {
            nowMuted == null -> false to "\u7535\u89c6\u7cfb\u7edf\u4e0d\u5141\u8bb8\u9065\u63a7\u9759\u97f3"
            nowMuted -> true to "\u5df2\u9759\u97f3"
            unmute -> true to "\u5df2\u6062\u590d\u58f0\u97f3"
            else -> false to "\u7535\u89c6\u5ffd\u7565\u4e86\u9759\u97f3\u6307\u4ee4\uff0c\u8bf7\u7528\u7535\u89c6\u9065\u63a7\u5668"
        }
    }

    /**
     * Reported through the phone-remote status map; muted counts a saved pre-mute level, a muted
     * stream or a zero volume.
     */
    private fun volumeStatus(): Map<String, Any> {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val muted = volumeBeforeMute != null ||
            audio.isStreamMute(AudioManager.STREAM_MUSIC) ||
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        return mapOf(
            "volume" to volume,
            "volumeMax" to volumeMax,
            "muted" to muted,
        )
    }

    // ─── Notification ─────────────────────────────────────────────────────

    private fun buildNotification(running: Boolean, senderName: String? = null): Notification {
        // Distinct request codes 0, 1 and 2 are used for the launch, stop and restart
        // PendingIntents; FLAG_IMMUTABLE keeps holders from altering the intents.
        val launchIntent = Intent(this, MainActivity::class.java)
        val pendingLaunch = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The stop and restart buttons send the service its own ACTION_STOP and ACTION_RESTART,
        // which onStartCommand handles.
        val stopIntent = Intent(this, EvtaLorService::class.java).apply { action = ACTION_STOP }
        val pendingStop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val restartIntent = Intent(this, EvtaLorService::class.java).apply { action = ACTION_RESTART }
        val pendingRestart = PendingIntent.getService(
            this, 2, restartIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A sender name takes precedence over the running flag. Example: running false with a
        // sender name still shows the streaming text.
        val statusText = when {
            senderName != null -> getString(R.string.notification_status_streaming, senderName)
            running -> getString(R.string.notification_status_running)
            else -> getString(R.string.notification_status_stopped)
        }

        // Ongoing and not auto-cancelled, and tapping it opens MainActivity.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingLaunch)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(R.drawable.ic_stop, getString(R.string.action_stop), pendingStop)
            .addAction(R.drawable.ic_restart, getString(R.string.action_restart), pendingRestart)
            .build()
    }

    /**
     * Channels exist only from Android O on; creating an existing channel ID again does not
     * duplicate it, so calling this on every onCreate is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = getString(R.string.notification_channel_description)
            }
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Posting with NOTIFICATION_ID replaces the current foreground notification in place; the
     * PendingIntents are rebuilt each time.
     */
    private fun updateNotification(running: Boolean, senderName: String? = null) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(running, senderName))
    }

    // ─── Public API ───────────────────────────────────────────────────────

    fun setVideoSurfaceProvider(provider: () -> Surface?) {
        // Receivers read this field through their own lambdas, so the new provider is used on
        // their next surface request.
        videoSurfaceProvider = provider
        // Let an already-running DLNA renderer pick up the new surface.
        dlnaRenderer?.attachSurface()
    }

    /**
     * Pass null to remove the handler; a handler that returns true has consumed the action, which
     * ends the D-pad and back chains.
     */
    fun setRemoteUiCommandHandler(handler: ((RemoteAction) -> Boolean)?) {
        remoteUiCommandHandler = handler
    }

    /**
     * Does nothing when no AirPlay receiver is running.
     */
    fun sendAirPlayRemoteCommand(command: String) {
        airPlayReceiver?.sendRemoteCommand(command)
    }

    /**
     * These three return null when no DLNA renderer is running; dlnaPlaybackCommand calls them
     * only while DLNA is CONNECTED.
     */
    fun seekDlnaBy(deltaMs: Long) = dlnaRenderer?.seekBy(deltaMs)

    fun stopDlnaPlayback() = dlnaRenderer?.stopPlayback()

    fun toggleDlnaPlayback() = dlnaRenderer?.playPause()

    /**
     * Writes the service state class name and the phone-remote URL for a dumpsys request; a null
     * writer prints nothing.
     */
    override fun dump(fd: FileDescriptor, writer: PrintWriter?, args: Array<out String>?) {
        val output = writer ?: return
        output.println("state: ${_serviceState.value::class.simpleName}")
        output.println("phoneRemoteUrl: ${_phoneRemoteUrl.value ?: "(not listening)"}")
    }
}
