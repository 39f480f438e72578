/*
 * Runs the app's main screen. onCreate inflates the layout, wires the four nav items to the
 * companion's handlers, shows the home page, then starts and binds EvtaLorService. Once the
 * service is bound, child coroutines collect its flows into the current* fields and call
 * updateOverlay or updateRemotePage, which redraw from those fields alone, so the fields are the
 * state shared between the flows and the views. streamingShown decides whether streaming_container
 * covers the page: updateOverlay turns it on for a new session, and BACK or the companion's entry
 * points change it. Every page switch goes through showPage, and each page-bound updater returns
 * early when its page is not inflated.
 */
package com.evtalor.tv

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evtalor.tv.airplay.NowPlayingInfo
import com.evtalor.tv.airplay.StreamStats
import com.evtalor.tv.licensing.LicenseApiException
import com.evtalor.tv.licensing.LicenseClient
import com.evtalor.tv.licensing.LicenseRevalidationPolicy
import com.evtalor.tv.licensing.TrialExpiryPromptPolicy
import com.evtalor.tv.licensing.TrialLaunchAction
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.media.MediaBrowserFragment
import com.evtalor.tv.miracast.SystemMirroringDetector
import com.evtalor.tv.operations.OperationsClient
import com.evtalor.tv.operations.SenderUpdateService
import com.evtalor.tv.remote.KeyInjector
import com.evtalor.tv.remote.QrCodeRenderer
import com.evtalor.tv.remote.RemoteAccessibilityBridge
import com.evtalor.tv.remote.RemoteAction
import com.evtalor.tv.remote.RemoteAwareSystemAlertBuilder
import com.evtalor.tv.service.ActiveConnection
import com.evtalor.tv.service.EvtaLorService
import com.evtalor.tv.service.PhotoFrame
import com.evtalor.tv.service.ProtocolState
import com.evtalor.tv.service.ServiceController
import com.evtalor.tv.service.ServiceState
import com.evtalor.tv.settings.SettingsRepository
import com.evtalor.tv.ui.SettingsFragment
import com.evtalor.tv.util.Logger
import com.evtalor.tv.util.NetworkUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The launcher activity: the navigation panel on the left, the current page in content_container,
 * and over both the streaming UI (streaming_container) while a sender casts. It starts and binds
 * EvtaLorService and shows what the service reports.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Holds the current page, either an inflated layout or a fragment the fragment manager placed
     * there; it is set in onCreate before any listener or posted step can read it.
     */
    private lateinit var contentContainer: ViewGroup
    /**
     * The nav views in the order home, remote, media, settings; showPage marks exactly one of them
     * selected by identity.
     */
    private lateinit var navItems: List<View>
    /**
     * Drawn over content_container; only updateOverlay changes its visibility.
     */
    private lateinit var streamingContainer: ViewGroup

    /**
     * Per-protocol states read by updateHomePage to bind the four protocol cards; each stays
     * DISABLED until a value is stored.
     */
    internal var currentAirPlayState = ProtocolState.DISABLED
    internal var currentAndroidMirrorState = ProtocolState.DISABLED
    internal var currentCastState = ProtocolState.DISABLED
    internal var currentDlnaState = ProtocolState.DISABLED
    /**
     * Picks the home page's service text and dot colour in updateHomePage.
     */
    internal var currentServiceState: ServiceState = ServiceState.Stopped
    /**
     * updateOverlay counts any non-null one of connection, photo, now-playing or PIN as content,
     * and compares connection, photo and PIN with sessionParts to detect a new session.
     */
    internal var currentConnection: ActiveConnection? = null
    /**
     * Null until the service reports an address; the remote page then shows a waiting text and no
     * QR code.
     */
    internal var currentRemoteUrl: String? = null
    internal var currentNowPlaying: NowPlayingInfo? = null
    internal var currentPin: String? = null
    internal var currentPhotoFrame: PhotoFrame? = null

    /**
     * Set when the binding connects and cleared on disconnect; onDestroy uses it to drop the
     * remote handler.
     */
    private var service: EvtaLorService? = null
    /**
     * Parent of all the collectors; cancelling it stops every child at once. lifecycleScope also
     * cancels it when the activity is destroyed, because unbindService does not call
     * onServiceDisconnected.
     */
    private var serviceCollectors: Job? = null
    /** The streaming UI is up; BACK takes it down until the next session brings it back. */
    private var streamingShown = false
    /**
     * Whether the previous updateOverlay had any content; a change from false to true counts as a
     * new session.
     */
    private var sessionContent = false
    /** Re-reads StreamStats for the debug overlay while the streaming UI is up. */
    private val debugRefresh = Runnable { updateDebugOverlay() }
    /** The connection, photo and PIN last shown: a new one is a new session. */
    private var sessionParts = listOf<Any?>(null, null, null)
    /**
     * Created disabled and enabled by updateOverlay only while streamingShown is true, so at other
     * times BACK falls through to the dispatcher's default handling.
     */
    private val streamingBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // sessionParts already match the current fields, so the updateOverlay call below does
            // not turn this back on; it hides the container and disables the callback.
            streamingShown = false
            updateOverlay()
        }
    }

    /**
     * Runs on the main thread when binding connects; it hands the service its view hooks, then
     * starts the collectors.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast holds only for the in-process LocalBinder this activity binds to.
            val svc = (binder as EvtaLorService.LocalBinder).getService()
            service = svc
            val surface = findViewById<SurfaceView>(R.id.streaming_surface)
            // The lambda runs each time the service asks, so it returns the holder's current
            // surface only while that surface is valid, and null before creation or after
            // destruction.
            svc.setVideoSurfaceProvider { surface.holder.surface?.takeIf { it.isValid } }
            // The phone remote's BACK, while this screen shows, goes back here; other keys go to the
            // window.
            svc.setRemoteUiCommandHandler { action ->
                (action == RemoteAction.BACK && isForegroundVisible).also {
                    // The handler returns true only for BACK while the activity is visible; the
                    // step is posted to the UI thread's queue instead of running inside the
                    // service's call.
                    if (it) streamingContainer.post(MainActivityRunnable(this@MainActivity, 1))
                }
            }
            // Each flow gets its own child coroutine, because collect suspends until its flow
            // ends; collecting them in sequence would keep every later flow from being read.
            serviceCollectors = lifecycleScope.launch {
                launch { collectAirPlayState(svc) }
                launch { collectDlnaState(svc) }
                launch { collectMiracastState(svc) }
                launch { collectNowPlaying(svc) }
                launch { collectPairingPin(svc) }
                launch { collectPhotoFrame(svc) }
                // The cast state is stored here directly, and updateOverlay then redraws the cards
                // if the home page is shown.
                launch { svc.castState.collect { currentCastState = it; updateOverlay() } }
                launch { svc.serviceState.collect { currentServiceState = it; updateOverlay() } }
                launch { svc.activeConnection.collect { currentConnection = it; updateOverlay() } }
                // The remote URL affects only the remote page, so it triggers updateRemotePage and
                // not the overlay.
                launch { svc.phoneRemoteUrl.collect { currentRemoteUrl = it; updateRemotePage() } }
            }
        }

        // Called only when the service is lost unexpectedly; it stops the collectors so they no
        // longer write fields from a dead binding.
        override fun onServiceDisconnected(name: ComponentName?) {
            serviceCollectors?.cancel()
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both window calls are made only on API 27 (O_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WindowFlags.enableShowWhenLocked(this)
            WindowFlags.enableTurnScreenOn(this)
        }
        // The layout must be set before any findViewById below.
        setContentView(AppResources.layout.activity_main)
        contentContainer = findViewById(AppResources.id.content_container)
        streamingContainer = findViewById(AppResources.id.streaming_container)
        // Registered with this activity as owner, so the dispatcher removes the callback when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, streamingBack)
        val home = findViewById<View>(AppResources.id.nav_item_home)
        val remote = findViewById<View>(AppResources.id.nav_item_remote)
        val media = findViewById<View>(AppResources.id.nav_item_media)
        val settings = findViewById<View>(AppResources.id.nav_item_settings)
        navItems = listOf(home, remote, media, settings)
        // The numbers passed here are not in navItems order and differ between click and focus
        // listeners: clicks use remote 0, settings 1, home 2, media 3, and focus uses home 0,
        // media 1, remote 2, settings 3. Keep each view paired with its own number when editing.
        remote.setOnClickListener(MainActivityClickListener(this, 0))
        settings.setOnClickListener(MainActivityClickListener(this, 1))
        home.setOnClickListener(MainActivityClickListener(this, 2))
        media.setOnClickListener(MainActivityClickListener(this, 3))
        home.onFocusChangeListener = MainActivityFocusListener(this, 0)
        media.onFocusChangeListener = MainActivityFocusListener(this, 1)
        remote.onFocusChangeListener = MainActivityFocusListener(this, 2)
        settings.onFocusChangeListener = MainActivityFocusListener(this, 3)
        // showPage runs updateOverlay; with no session yet, streamingShown stays false and the
        // streaming UI stays hidden.
        showPage(AppResources.layout.fragment_home, home)
        home.requestFocus()
        // Starting the service as well as binding it keeps the service running after unbindService
        // in onDestroy.
        ServiceController.start(this)
        bindService(Intent(this, EvtaLorService::class.java), serviceConnection, BIND_AUTO_CREATE)
        // The launch intent uses stream step 3, while onNewIntent passes 7 for the same action.
        postIntentStep(intent, 3)
        // Runs on the main thread in lifecycleScope, so the work is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch { checkLicenseOnLaunch() }
    }

    /**
     * At launch: a device without an activation starts its trial; a running trial tells its days
     * left in the banner; an expired one gets the licence prompt; a licence not verified for a day
     * is verified. The evaluation's trusted time decides, as it does for the service.
     */
    private suspend fun checkLicenseOnLaunch() {
        // One evaluation feeds both the policy choice and the trusted time passed to the policies.
        val repository = LicenseRepository(this)
        val evaluation = repository.evaluate()
        val now = evaluation.trustedNowEpochMs
        // Exactly one branch runs per launch; only NONE can lead to a network verification.
        when (TrialExpiryPromptPolicy.actionFor(evaluation.state, now)) {
            // runCatching also catches CancellationException, so the failure handler rethrows it
            // to keep coroutine cancellation working; every other failure only logs and shows a
            // toast.
            TrialLaunchAction.START_TRIAL -> runCatching { LicenseClient.startTrial(applicationContext) }
                .onSuccess { repository.save(it); onLicenseSaved() }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    Logger.w("Trial start failed: ${e.message}")
                    Toast.makeText(this, AppResources.string.trial_auto_start_failed, Toast.LENGTH_LONG).show()
                }
            // Shows the days left as evaluated; nothing is saved here.
            TrialLaunchAction.SHOW_REMAINING -> showTrialBanner(evaluation.remainingDays)
            TrialLaunchAction.SHOW_EXPIRED -> showLicensePrompt()
            // A licence already in force is checked online only when the revalidation policy asks;
            // otherwise nothing happens.
            TrialLaunchAction.NONE -> if (LicenseRevalidationPolicy.shouldRevalidate(evaluation.state, now)) {
                runCatching { LicenseClient.verify(applicationContext, evaluation.state) }
                    .onSuccess { repository.save(it); onLicenseSaved() }
                    .onFailure { e ->
                        if (e is CancellationException) throw e
                        Logger.w("Licence verification failed: ${e.message}")
                        // Only a LicenseApiException with revokesActivation drops the stored
                        // licence; any other failure keeps it unchanged.
                        if (e is LicenseApiException && e.revokesActivation) onActivationRevoked(e)
                    }
            }
        }
    }

    /** The trial's days left, in the warning colour near the expiry; step 2 hides it after a while. */
    private fun showTrialBanner(days: Int) {
        val banner = findViewById<TextView>(AppResources.id.trial_status_banner)
        // days is passed twice: the first picks the plural form and the second fills the format
        // argument.
        banner.text = resources.getQuantityString(AppResources.plurals.trial_remaining_notice, days, days)
        // With TRIAL_WARNING_DAYS at 3, days 3 or fewer gets the warning background and 4 or more
        // the normal one.
        banner.setBackgroundResource(if (days <= TRIAL_WARNING_DAYS) AppResources.drawable.trial_status_banner_warning_background
            else AppResources.drawable.trial_status_banner_background)
        banner.visibility = View.VISIBLE
        // The step is posted to run TRIAL_BANNER_MS (10 s) later.
        banner.postDelayed(MainActivityRunnable(this, 2), TRIAL_BANNER_MS)
    }

    /**
     * The service re-reads the licence first, and updateOverlay then redraws the protocol cards
     * from the new evaluation.
     */
    private fun onLicenseSaved() {
        ServiceController.refreshLicense(this)
        updateOverlay()
    }

    /** The expired trial's prompt: licence key, WeChat support or the website. */
    private fun showLicensePrompt() {
        // Each button gets a LicenseDialogClickListener numbered 0, 1 or 2, in the order positive,
        // neutral, negative.
        RemoteAwareSystemAlertBuilder(this)
            .setTitle(AppResources.string.trial_expiry_prompt_title)
            .setMessage(AppResources.string.setting_trial_expired_message)
            .setPositiveButton(AppResources.string.license_gate_enter_key, LicenseDialogClickListener(this, 0))
            .setNeutralButton(AppResources.string.trial_expiry_wechat_support, LicenseDialogClickListener(this, 1))
            .setNegativeButton(AppResources.string.trial_expiry_open_website, LicenseDialogClickListener(this, 2))
            .show()
    }

    /** Customer service's WeChat QR code. */
    internal fun showCustomerServiceQr() = showQr(AppResources.string.trial_expiry_wechat_support,
        AppResources.string.trial_expiry_wechat_qr_message, BitmapFactory.decodeResource(resources, AppResources.drawable.wechat_support_qr),
        AppResources.string.trial_expiry_wechat_qr_description)

    /**
     * description defaults to the title; a null qr, for example a failed decode, leaves the
     * ImageView empty.
     */
    private fun showQr(title: Int, message: Int, qr: Bitmap?, description: Int = title) {
        val image = ImageView(this).apply {
            setImageBitmap(qr)
            contentDescription = getString(description)
        }
        // The OK button has no listener, so it only dismisses the dialog.
        RemoteAwareSystemAlertBuilder(this).setTitle(title).setMessage(message).setView(image)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** The website in a browser; a TV without one offers the website's QR code instead. */
    internal fun openPurchaseWebsite() {
        // An ACTION_VIEW intent for the URL; with no activity able to handle it, startActivity
        // throws ActivityNotFoundException.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, AppResources.string.trial_expiry_browser_missing, Toast.LENGTH_LONG).show()
            // Reuses the companion's dialog handler; its dialog and which arguments are unused, so
            // null and 0 are passed.
            onPurchaseFromQrClicked(this, null, 0)
        }
    }

    /**
     * setIntent makes later getIntent calls return this newest intent instead of the one that
     * launched the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        postIntentStep(intent, 7)
    }

    /**
     * Read by the remote handler and by the service through the companion property.
     */
    override fun onStart() {
        super.onStart()
        isForegroundVisible = true
    }

    /**
     * Cleared before super.onStop, so a remote BACK arriving during the stop is already refused.
     */
    override fun onStop() {
        isForegroundVisible = false
        super.onStop()
    }

    /**
     * The handler lambda captures this activity, so it is cleared before unbinding to keep the
     * service from holding or calling into a destroyed activity.
     */
    override fun onDestroy() {
        service?.setRemoteUiCommandHandler(null)
        unbindService(serviceConnection)
        super.onDestroy()
    }

    /** The service's SHOW_* intents run their step once the activity is up. */
    private fun postIntentStep(intent: Intent?, streamStep: Int) {
        // Maps the action to a step number: for example ACTION_SHOW_MEDIA gives 6. A null intent
        // or any other action returns without posting anything.
        val step = when (intent?.action) {
            ACTION_SHOW_INCOMING_STREAM -> streamStep
            ACTION_SHOW_HOME -> 4
            ACTION_SHOW_MEDIA -> 6
            else -> return
        }
        // Posting defers the step until the current message, such as onCreate, has finished.
        contentContainer.post(MainActivityRunnable(this, step))
    }

    /**
     * Called when the licence server revoked this device's activation: the stored licence is gone
     * before this returns (an expired trial is kept, marked expired); step 0 then tells the user.
     */
    internal fun onActivationRevoked(error: LicenseApiException) {
        // Example: code "license_expired" on a stored trial marks the trial expired; the same code
        // on a paid licence, or any other code, clears the stored licence.
        val repository = LicenseRepository(this)
        if (error.code == "license_expired" && repository.get().isTrial) repository.markTrialExpired() else repository.clear()
        contentContainer.post(MainActivityRunnable(this, 0))
    }

    /**
     * Redraws what the service's states show: the streaming UI (video surface, waiting screen,
     * photo, now-playing and pairing-PIN overlays) and, when it is the page shown, the home page.
     */
    internal fun updateOverlay() {
        // Any one present source is enough: a PIN alone, with no connection, counts as content.
        val content = currentConnection != null || currentPhotoFrame != null || currentNowPlaying != null || currentPin != null
        // A new session (connection, photo, PIN) brings the streaming UI up, also when the service did not need to ask.
        val parts = listOf(currentConnection, currentPhotoFrame, currentPin)
        // Reads as (content and not sessionContent) or a changed part. Example: parts were [A,
        // null, null] and a PIN "1234" arrives, giving [A, null, "1234"]; index 2 is non-null and
        // new, so the UI comes back up even after BACK. A part becoming null never triggers, and a
        // new now-playing alone does not either. This line only ever sets the flag to true.
        if (content && !sessionContent || parts.indices.any { parts[it] != null && parts[it] != sessionParts[it] }) streamingShown = true
        sessionContent = content
        sessionParts = parts
        // BACK is intercepted only while the streaming UI is up.
        streamingBack.isEnabled = streamingShown
        val wasShown = streamingContainer.visibility == View.VISIBLE
        streamingContainer.visibility = if (streamingShown) View.VISIBLE else View.GONE
        // Keys go to the streaming UI while it is up, not to the page behind it.
        if (streamingShown && !wasShown) streamingContainer.requestFocus()
        // The waiting screen fills the streaming UI when it is up with nothing to show yet.
        findViewById<View>(R.id.streaming_waiting).visibility = if (content) View.GONE else View.VISIBLE
        val photo = findViewById<ImageView>(R.id.streaming_photo)
        val frame = currentPhotoFrame
        // The photo is decoded again on every call; undecodable bytes give null, which clears the
        // image.
        photo.setImageBitmap(frame?.let { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size) })
        photo.visibility = if (frame != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.streaming_pin_code).text = currentPin
        // The PIN panel follows the PIN alone; its text is set above, including to null.
        findViewById<View>(R.id.streaming_pin).visibility = if (currentPin != null) View.VISIBLE else View.GONE
        val playing = currentNowPlaying
        val connection = currentConnection
        findViewById<TextView>(R.id.streaming_now_playing_title).text = when {
            // Joins the non-null fields: title "Song", artist null, album "LP" gives "Song · LP".
            // If all three are null, the empty result falls back to the generic audio string.
            // Now-playing takes priority over the connection line.
            playing != null -> listOfNotNull(playing.title, playing.artist, playing.album).joinToString(" · ")
                .ifEmpty { getString(AppResources.string.now_playing_audio) }
            // Uses the protocol enum constant's name as it stands in the text.
            connection != null -> "${getString(AppResources.string.now_playing_from)}: ${connection.senderName} (${connection.protocol.name})"
            else -> null
        }
        // The panel shows when either branch above produced text.
        findViewById<View>(R.id.streaming_now_playing).visibility =
            if (playing != null || connection != null) View.VISIBLE else View.GONE
        // Also restarts or stops the debug refresh loop to match streamingShown.
        updateDebugOverlay()
        updateHomePage()
    }

    /** With the debug overlay on (StreamStats.overlayEnabled, as the service sets it), the stream's figures. */
    private fun updateDebugOverlay() {
        // The text is set even when the view ends up hidden.
        val debug = findViewById<TextView>(R.id.streaming_debug)
        debug.text = getString(R.string.streaming_debug_resolution, StreamStats.videoRes)
        // Visible only with the overlay on and a non-empty resolution.
        debug.visibility = if (StreamStats.overlayEnabled && StreamStats.videoRes.isNotEmpty()) View.VISIBLE else View.GONE
        // Removing any pending refresh first keeps at most one queued, so the loop repeats once a
        // second while the UI is up and the overlay is on, and stops when either turns off.
        debug.removeCallbacks(debugRefresh)
        if (streamingShown && StreamStats.overlayEnabled) debug.postDelayed(debugRefresh, 1_000)
    }

    private fun updateHomePage() {
        // Returns unless the home layout is inflated; on the other pages there is nothing to bind.
        val cards = contentContainer.findViewById<View>(AppResources.id.protocol_cards_row) ?: return
        val settings = SettingsRepository(this).read()
        contentContainer.findViewById<TextView>(AppResources.id.text_device_name).text =
            settings.effectiveDisplayName.ifEmpty { NetworkUtils.getDeviceName(this) }
        // Exhaustive over ServiceState, so a new state must be given a text and colour here.
        val (serviceText, serviceColor) = when (currentServiceState) {
            ServiceState.Running -> AppResources.string.service_state_running to AppResources.color.status_running
            ServiceState.Restarting -> AppResources.string.service_state_restarting to AppResources.color.status_transitioning
            ServiceState.Stopped -> AppResources.string.service_state_stopped to AppResources.color.status_stopped
            is ServiceState.Error -> AppResources.string.service_state_error to AppResources.color.status_stopped
        }
        contentContainer.findViewById<TextView>(AppResources.id.text_service_state).setText(serviceText)
        tintDot(contentContainer.findViewById(AppResources.id.dot_service_state), serviceColor)
        // Without a licence for casting the receivers stay off, whatever their settings say.
        val licensing = LicenseRepository(this).evaluate()
        // Null when local casting is allowed. Otherwise: non-trial gives unlicensed, a trial
        // awaiting verification gives pending, an expired trial gives expired, and any other trial
        // gives unlicensed.
        val unlicensedDetail = when {
            !licensing.state.isTrial -> AppResources.string.protocol_detail_unlicensed
            licensing.requiresOnlineVerification -> AppResources.string.protocol_detail_verification_pending
            licensing.isExpired -> AppResources.string.protocol_detail_trial_expired
            else -> AppResources.string.protocol_detail_unlicensed
        }.takeUnless { licensing.featureAccess.localCasting }
        bindCard(cards.findViewById(AppResources.id.card_airplay), AppResources.drawable.ic_airplay, AppResources.string.protocol_airplay,
            currentAirPlayState, settings.airPlayEnabled, AppResources.string.protocol_detail_error, unlicensedDetail)
        bindCard(cards.findViewById(AppResources.id.card_miracast), AppResources.drawable.ic_miracast, AppResources.string.protocol_miracast,
            currentAndroidMirrorState, settings.miracastEnabled, AppResources.string.protocol_detail_error, unlicensedDetail)
        // Only the Cast card uses its own error detail string.
        bindCard(cards.findViewById(AppResources.id.card_cast), AppResources.drawable.ic_cast, AppResources.string.protocol_cast,
            currentCastState, settings.castEnabled, AppResources.string.error_cast_unavailable, unlicensedDetail)
        bindCard(cards.findViewById(AppResources.id.card_dlna), AppResources.drawable.ic_dlna, AppResources.string.protocol_dlna,
            currentDlnaState, settings.dlnaEnabled, AppResources.string.protocol_detail_error, unlicensedDetail)
    }

    private fun bindCard(card: View, icon: Int, name: Int, state: ProtocolState, enabled: Boolean, errorDetail: Int, unlicensedDetail: Int?) {
        card.findViewById<ImageView>(AppResources.id.img_protocol_icon).setImageResource(icon)
        card.findViewById<TextView>(AppResources.id.text_protocol_name).setText(name)
        // The first match wins. Example: a CONNECTED card with unlicensedDetail set shows
        // unlicensed. Any state not listed, enabled or not, shows disabled; its detail is empty
        // when the setting is on and the disabled detail when it is off.
        val (text, detail, color) = when {
            unlicensedDetail != null -> Triple(AppResources.string.protocol_state_unlicensed, unlicensedDetail, AppResources.color.status_stopped)
            state == ProtocolState.ADVERTISING -> Triple(AppResources.string.protocol_state_advertising, AppResources.string.protocol_detail_waiting, AppResources.color.status_running)
            state == ProtocolState.CONNECTED -> Triple(AppResources.string.protocol_state_connected, AppResources.string.protocol_detail_connected, AppResources.color.status_running)
            state == ProtocolState.ERROR -> Triple(AppResources.string.protocol_state_error, errorDetail, AppResources.color.status_stopped)
            else -> Triple(AppResources.string.protocol_state_disabled, if (enabled) null else AppResources.string.protocol_detail_disabled, AppResources.color.status_disabled)
        }
        card.findViewById<TextView>(AppResources.id.text_protocol_state).setText(text)
        // A null detail clears the text.
        card.findViewById<TextView>(AppResources.id.text_protocol_detail).text = detail?.let(::getString)
        tintDot(card.findViewById(AppResources.id.dot_protocol_status), color)
    }

    private fun tintDot(dot: View, color: Int) {
        // Only the background tint changes, so the dot keeps its drawable's shape.
        dot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
    }

    /** The phone remote's address and its QR code, when the Remote page is shown. */
    private fun updateRemotePage() {
        // Returns unless the remote page is inflated.
        val qr = contentContainer.findViewById<ImageView>(AppResources.id.remote_page_qr) ?: return
        val url = currentRemoteUrl
        contentContainer.findViewById<TextView>(AppResources.id.remote_page_url).text = url ?: getString(AppResources.string.phone_remote_waiting)
        // The QR code is rendered at the large dimension; a null URL clears the image.
        qr.setImageBitmap(url?.let { QrCodeRenderer.render(it, resources.getDimensionPixelSize(AppResources.dimen.phone_remote_qr_size_large)) })
    }

    /** The Remote page's buttons: the keyboard and the global remote are switched on in the system's settings. */
    private fun bindRemotePage() {
        // Opens the input-method settings through a confirm dialog.
        contentContainer.findViewById<View>(AppResources.id.remote_page_enable_keyboard).setOnClickListener {
            openSystemSettings(Settings.ACTION_INPUT_METHOD_SETTINGS, AppResources.string.phone_remote_keyboard_enable_title,
                AppResources.string.phone_remote_keyboard_enable_message, AppResources.string.phone_remote_keyboard_open_settings,
                AppResources.string.phone_remote_keyboard_settings_unavailable)
        }
        contentContainer.findViewById<View>(AppResources.id.remote_page_enable_global).setOnClickListener {
            // The component is enabled first; a toast is enough if the accessibility setting is
            // already on, otherwise the user is sent to the settings.
            RemoteAccessibilityBridge.enableComponent(this)
            if (RemoteAccessibilityBridge.isEnabledInSettings(this)) {
                Toast.makeText(this, AppResources.string.phone_remote_global_ready_title, Toast.LENGTH_SHORT).show()
            } else {
                openSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS, AppResources.string.phone_remote_global_enable_title,
                    AppResources.string.phone_remote_global_enable_message, AppResources.string.phone_remote_global_open_settings,
                    AppResources.string.phone_remote_global_no_settings)
            }
        }
        contentContainer.findViewById<View>(AppResources.id.remote_page_enable_injection).setOnClickListener {
            lifecycleScope.launch {
                // The check runs on Dispatchers.IO and resumes on the main thread for the toast;
                // when injection is already on, nothing is shown.
                if (!withContext(Dispatchers.IO) { KeyInjector.isEnabled(this@MainActivity) }) {
                    Toast.makeText(this@MainActivity, AppResources.string.phone_remote_injection_off_message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openSystemSettings(action: String, title: Int, message: Int, button: Int, unavailable: Int) {
        RemoteAwareSystemAlertBuilder(this).setTitle(title).setMessage(message)
            .setPositiveButton(button) { _, _ ->
                try {
                    // Runs only when the user confirms; an intent no activity can handle shows the
                    // unavailable text.
                    startActivity(Intent(action))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, unavailable, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** The home page's buttons and its Android-mirroring panel. */
    private fun bindHomePage() {
        // The three service controls call ServiceController directly; the states they cause come
        // back through the collected flows.
        contentContainer.findViewById<View>(AppResources.id.btn_start).setOnClickListener { ServiceController.start(this) }
        contentContainer.findViewById<View>(AppResources.id.btn_stop).setOnClickListener { ServiceController.stop(this) }
        contentContainer.findViewById<View>(AppResources.id.btn_restart).setOnClickListener { ServiceController.restart(this) }
        contentContainer.findViewById<View>(AppResources.id.btn_mirroring_sender).setOnClickListener {
            // Launched in lifecycleScope because fetching the release suspends.
            lifecycleScope.launch { showSenderQr() }
        }
        // Detected once, when the home page is bound; changes appear on the next showPage for
        // home.
        val found = SystemMirroringDetector.findReceivers(this).isNotEmpty()
        contentContainer.findViewById<TextView>(AppResources.id.text_system_mirroring).setText(
            if (found) AppResources.string.android_mirroring_system_found else AppResources.string.android_mirroring_system_not_found)
        val open = contentContainer.findViewById<View>(AppResources.id.btn_system_mirroring)
        // The open button shows only when a system receiver was found.
        open.visibility = if (found) View.VISIBLE else View.GONE
        open.setOnClickListener {
            if (!SystemMirroringDetector.openReceiver(this)) {
                Toast.makeText(this, AppResources.string.android_mirroring_open_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The sender app's download (the operations server's sender release) as a QR code, or why there is none. */
    private suspend fun showSenderQr() {
        // A null manifest makes !! throw, so the failure path handles it together with network
        // errors.
        runCatching { OperationsClient.resolveApkUrl(SenderUpdateService.fetchManifest(this)!!.apkUrl).toString() }
            .onSuccess { url ->
                showQr(AppResources.string.android_mirroring_install_sender, AppResources.string.android_mirroring_sender_qr,
                    QrCodeRenderer.render(url, resources.getDimensionPixelSize(AppResources.dimen.phone_remote_qr_size_large)))
            }
            .onFailure { e ->
                if (e is CancellationException) throw e
                Logger.w("Sender release unavailable: ${e.message}")
                // An IOException gets the unreachable text; for any other error its own message is
                // shown, which may be null.
                val reason = if (e is IOException) getString(AppResources.string.media_error_unreachable) else e.message
                Toast.makeText(this, getString(R.string.android_mirroring_sender_failed, reason), Toast.LENGTH_LONG).show()
            }
    }

    /** The settings page; openActivation opens its licence-key dialog. */
    private fun showSettings(navItem: View, openActivation: Boolean) {
        // showPage with 0 clears the container and selects the nav item before the fragment is
        // placed.
        showPage(0, navItem)
        // commitNow places the fragment synchronously, so it is in place when this returns.
        supportFragmentManager.beginTransaction()
            .replace(AppResources.id.content_container, SettingsFragment.newInstance(openActivation)).commitNow()
    }

    /** Replaces what content_container shows with the page layout (0: none) and marks its nav item. */
    private fun showPage(layout: Int, navItem: View) {
        // The removal is committed synchronously before the views are cleared and the new layout
        // inflated, so an old fragment does not outlive its page.
        supportFragmentManager.findFragmentById(AppResources.id.content_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        contentContainer.removeAllViews()
        // Layout 0 leaves the container empty for a fragment placed after this call.
        if (layout != 0) layoutInflater.inflate(layout, contentContainer, true)
        // Selection is by identity, so only the view passed in ends up selected.
        for (item in navItems) item.isSelected = item === navItem
        if (layout == AppResources.layout.fragment_home) bindHomePage()
        if (layout == AppResources.layout.fragment_remote) bindRemotePage()
        // Both updaters run so the new page shows the current state at once instead of waiting for
        // the next flow value.
        updateOverlay()
        updateRemotePage()
    }

    /**
     * The action strings must match the intents the service sends.
     */
    companion object {
        const val ACTION_SHOW_INCOMING_STREAM = "com.evtalor.tv.action.SHOW_INCOMING_STREAM"
        const val ACTION_SHOW_HOME = "com.evtalor.tv.action.SHOW_HOME"
        const val ACTION_SHOW_MEDIA = "com.evtalor.tv.action.SHOW_MEDIA"
        /** The product's website, also the feedback pages' host. */
        private const val WEBSITE_URL = "https://www.tvhost.example/evtalor"
        /** The trial banner shows this long, in the warning colour from this many days left. */
        private const val TRIAL_BANNER_MS = 10_000L
        /**
         * Compared with <=, so the warning starts at exactly 3 days left.
         */
        private const val TRIAL_WARNING_DAYS = 3

        /** Between onStart and onStop: the service then needs no intent to bring the UI forward. */
        @Volatile
        @JvmStatic
        var isForegroundVisible = false
            private set

        /** The service re-reads the dropped licence; the user is told, or an expired trial gets its prompt. */
        @JvmStatic
        fun onActivationRevokedLater(activity: MainActivity) {
            // The service re-reads the licence first; the prompt or the toast then depends on
            // whether a trial record is still stored.
            ServiceController.refreshLicense(activity)
            activity.updateOverlay()
            if (LicenseRepository(activity).get().isTrial) activity.showLicensePrompt()
            else Toast.makeText(activity, AppResources.string.license_revoked_notice, Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun postHandlePhoneRemoteBack(activity: MainActivity) {
            // Goes through the dispatcher, so streamingBack handles it only when enabled, and the
            // default BACK handling applies otherwise.
            activity.onBackPressedDispatcher.onBackPressed()
        }

        @JvmStatic
        fun hideBannerNow(activity: MainActivity) {
            // The safe call skips the change when the banner view is absent.
            activity.findViewById<View>(AppResources.id.trial_status_banner)?.visibility = View.GONE
        }

        /** The service started the activity for an incoming session. */
        @JvmStatic
        fun onStartForegroundEntry(activity: MainActivity) = onIntentForegroundEntry(activity)

        /** The running activity got the service's intent for an incoming session. */
        @JvmStatic
        fun onIntentForegroundEntry(activity: MainActivity) {
            // Forces the UI up even when updateOverlay would see no new session.
            activity.streamingShown = true
            activity.updateOverlay()
        }

        @JvmStatic
        fun postShowHomePage(activity: MainActivity) {
            // showPage below runs updateOverlay, which hides the streaming UI.
            activity.streamingShown = false
            onHomeNavClicked(activity, activity.findViewById(AppResources.id.nav_item_home))
        }

        @JvmStatic
        fun postShowPhoneRemotePage(activity: MainActivity) {
            // streamingShown is left unchanged, so an open streaming UI stays over the remote
            // page.
            onRemoteNavClicked(activity, activity.findViewById(AppResources.id.nav_item_remote))
        }

        @JvmStatic
        fun onMediaIntentRequested(activity: MainActivity) {
            // The overlay is hidden before the media page replaces the content.
            activity.streamingShown = false
            activity.updateOverlay()
            onMediaNavClicked(activity, activity.findViewById(AppResources.id.nav_item_media))
        }

        @JvmStatic
        fun onHomeNavClicked(activity: MainActivity, view: View) {
            // The home layout is inflated and bound again on every selection.
            activity.showPage(AppResources.layout.fragment_home, view)
        }

        @JvmStatic
        fun onRemoteNavClicked(activity: MainActivity, view: View) {
            activity.showPage(AppResources.layout.fragment_remote, view)
        }

        @JvmStatic
        fun onMediaNavClicked(activity: MainActivity, view: View) {
            // Clears the container before MediaBrowserFragment is placed synchronously.
            activity.showPage(0, view)
            activity.supportFragmentManager.beginTransaction().replace(AppResources.id.content_container, MediaBrowserFragment()).commitNow()
        }

        /**
         * Opens settings without the licence-key dialog.
         */
        @JvmStatic
        fun onSettingsNavClicked(activity: MainActivity, view: View) = activity.showSettings(view, false)

        /**
         * dialog and which are unused; the settings page opens with its licence-key dialog.
         */
        @JvmStatic
        fun onLicenseKeyClicked(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            activity.showSettings(activity.findViewById(AppResources.id.nav_item_settings), true)

        @JvmStatic
        fun onWechatSupportClicked(activity: MainActivity, dialog: DialogInterface?, which: Int) = activity.showCustomerServiceQr()

        @JvmStatic
        fun onPurchaseClicked(activity: MainActivity, dialog: DialogInterface?, which: Int) = activity.openPurchaseWebsite()

        /**
         * The browser-missing text doubles as the message beside the website's QR code.
         */
        @JvmStatic
        fun onPurchaseFromQrClicked(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            activity.showQr(AppResources.string.trial_expiry_open_website, AppResources.string.trial_expiry_browser_missing,
                QrCodeRenderer.render(WEBSITE_URL, activity.resources.getDimensionPixelSize(AppResources.dimen.phone_remote_qr_size_large)))

        /**
         * Each item's focus handler forwards to the same shared colour logic.
         */
        @JvmStatic
        fun onHomeNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        @JvmStatic
        fun onMediaNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        @JvmStatic
        fun onRemoteNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        @JvmStatic
        fun onSettingsNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) = onNavFocusChanged(activity, view, hasFocus)

        /** A focused nav item is drawn in the selected colour. */
        private fun onNavFocusChanged(activity: MainActivity, view: View, hasFocus: Boolean) {
            // Only the text colour follows focus; the selected state is set separately by
            // showPage.
            val color = if (hasFocus) AppResources.color.nav_item_selected else AppResources.color.nav_item_normal
            (view as TextView).setTextColor(ContextCompat.getColor(activity, color))
        }
    }
}
