/*
 * Runs the TV app's settings screen. Each layout row is bound either to a stored setting or to an
 * action, and user changes go back through SettingsRepository. After the view is created, rows get
 * their labels, the stored settings are read once to set every switch, and only then are click
 * listeners attached. Toggle rows flip their switch and hand a settings transform to save or
 * saveAndRestart. Action rows run log upload, feedback, update and license work in the view
 * lifecycle scope, while guard flags and disabled rows keep one request of each kind in flight.
 * pendingUpdateApk carries a downloaded update across a trip to the unknown-sources permission
 * screen.
 */
package com.evtalor.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

import com.evtalor.tv.BuildConfig
import com.evtalor.tv.MainActivity
import com.evtalor.tv.R
import com.evtalor.tv.licensing.LicenseApiException
import com.evtalor.tv.licensing.LicenseClient
import com.evtalor.tv.licensing.LicenseEvaluation
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseState
import com.evtalor.tv.operations.AppUpdater
import com.evtalor.tv.operations.FeedbackSession
import com.evtalor.tv.operations.InstallRequest
import com.evtalor.tv.operations.OperationsClient
import com.evtalor.tv.operations.ReleaseManifest
import com.evtalor.tv.remote.RemoteAwareSystemAlertBuilder
import com.evtalor.tv.service.ServiceController
import com.evtalor.tv.settings.AppSettings
import com.evtalor.tv.settings.SettingsRepository
import com.evtalor.tv.util.Logger

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Created through newInstance so the activation flag travels in the arguments bundle. Every
 * coroutine here runs in viewLifecycleOwner.lifecycleScope, so it is cancelled when the view is
 * destroyed even if the fragment itself lives on.
 */
class SettingsFragment : Fragment() {
    /**
     * Both repositories are built in onViewCreated from the current Context, so they are only
     * valid after that call and must not be touched earlier.
     */
    private lateinit var settingsRepository: SettingsRepository
    private lateinit var licenseRepository: LicenseRepository
    private lateinit var rowDisplayName: LinearLayout
    private lateinit var textDisplayNameValue: TextView
    private lateinit var rowAirPlay: View
    private lateinit var rowMiracast: View
    private lateinit var rowCast: View
    private lateinit var rowDlna: View
    private lateinit var rowMirrorAudio: View
    private lateinit var rowPinAuth: View
    private lateinit var rowStartOnBoot: View
    private lateinit var rowMirrorCompat: View
    private lateinit var rowHomeKey: View
    private lateinit var rowDebugOverlay: View
    private lateinit var rowForceHighRes: View
    private lateinit var rowUploadLogs: View
    private lateinit var textUploadStatus: TextView
    private lateinit var rowLicense: View
    private lateinit var textLicenseStatus: TextView
    private lateinit var textVersionValue: TextView
    private lateinit var rowAboutSupport: View
    private lateinit var rowFeedback: View
    private lateinit var textFeedbackStatus: TextView
    private lateinit var rowCheckUpdate: View
    internal lateinit var textUpdateStatus: TextView
    private lateinit var rowReset: LinearLayout
    private lateinit var headerDisplay: TextView
    private lateinit var headerProtocols: TextView
    private lateinit var headerAirPlay: TextView
    private lateinit var headerService: TextView
    private lateinit var headerDeveloper: TextView
    private lateinit var headerLicense: TextView
    private lateinit var headerAbout: TextView
    /**
     * True from the moment an upload starts until its coroutine completes or is cancelled;
     * uploadLogs returns early while it is set.
     */
    private var uploadingLogs: Boolean = false
    /**
     * Same guard for the update check; it is set only after the official-build test passes.
     */
    private var checkingUpdate: Boolean = false
    /**
     * Holds a verified APK while the user is away granting the install-unknown-apps permission;
     * onResume picks it up and clears it once installing can proceed.
     */
    private var pendingUpdateApk: File? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_settings, container, false)

    /**
     * The order matters: repositories must exist before loadAndPopulate reads settings, and views
     * must be bound before titles, labels and values are written into them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        settingsRepository = SettingsRepository(requireContext())
        licenseRepository = LicenseRepository(requireContext())
        bindViews(view)
        setSectionTitles()
        setRowLabels()
        loadAndPopulate()
        // The flag is removed once it has been used, so a later view recreation from the same
        // arguments bundle does not open the activation prompt again. view.post defers the dialog
        // until the view is attached and laid out.
        if (arguments?.getBoolean(ARG_OPEN_ACTIVATION) == true) {
            arguments?.remove(ARG_OPEN_ACTIVATION)
            view.post { promptLicenseActivation() }
        }
    }

    /**
     * Runs each time the screen returns to the foreground, including after the permission screen
     * opened by launchInstaller. With no pending APK it does nothing.
     */
    override fun onResume() {
        super.onResume()
        val apk = pendingUpdateApk ?: return
        // Below Android O there is no per-app install permission to check, so the installer is
        // launched at once. On newer systems it waits until canRequestPackageInstalls reports
        // true. If the user came back without granting it, the APK stays pending for the next
        // resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            requireContext().packageManager.canRequestPackageInstalls()
        ) {
            // Cleared before launching so a second resume does not start the installer twice.
            pendingUpdateApk = null
            launchInstaller(apk)
        }
    }

    private fun bindViews(view: View) {
        headerDisplay      = view.findViewById(R.id.header_display)
        headerProtocols    = view.findViewById(R.id.header_protocols)
        headerAirPlay      = view.findViewById(R.id.header_airplay)
        headerService      = view.findViewById(R.id.header_service)
        headerDeveloper    = view.findViewById(R.id.header_developer)
        headerLicense      = view.findViewById(R.id.header_license)
        headerAbout        = view.findViewById(R.id.header_about)
        rowDisplayName     = view.findViewById(R.id.row_display_name)
        textDisplayNameValue = view.findViewById(R.id.text_display_name_value)
        rowAirPlay         = view.findViewById(R.id.row_airplay)
        rowMiracast        = view.findViewById(R.id.row_miracast)
        rowCast            = view.findViewById(R.id.row_cast)
        rowDlna            = view.findViewById(R.id.row_dlna)
        rowMirrorAudio     = view.findViewById(R.id.row_mirror_audio)
        rowPinAuth         = view.findViewById(R.id.row_pin_auth)
        rowStartOnBoot     = view.findViewById(R.id.row_start_on_boot)
        rowMirrorCompat    = view.findViewById(R.id.row_mirror_compat)
        rowHomeKey         = view.findViewById(R.id.row_home_key)
        rowDebugOverlay    = view.findViewById(R.id.row_debug_overlay)
        rowForceHighRes    = view.findViewById(R.id.row_force_high_res)
        rowUploadLogs      = view.findViewById(R.id.row_upload_logs)
        // Every action row reuses the id text_action_status, so each status view is looked up
        // inside its own row; a lookup from the root view would return the same view for all four.
        textUploadStatus   = rowUploadLogs.findViewById(R.id.text_action_status)
        rowLicense         = view.findViewById(R.id.row_license)
        textLicenseStatus  = rowLicense.findViewById(R.id.text_action_status)
        textVersionValue   = view.findViewById(R.id.text_version_value)
        rowAboutSupport    = view.findViewById(R.id.row_about_support)
        rowFeedback        = view.findViewById(R.id.row_feedback)
        textFeedbackStatus = rowFeedback.findViewById(R.id.text_action_status)
        rowCheckUpdate     = view.findViewById(R.id.row_check_update)
        textUpdateStatus   = rowCheckUpdate.findViewById(R.id.text_action_status)
        rowReset           = view.findViewById(R.id.row_reset)
    }

    private fun setSectionTitles() {
        headerDisplay.setText(R.string.settings_section_display)
        headerProtocols.setText(R.string.settings_section_protocols)
        headerAirPlay.setText(R.string.settings_section_airplay)
        headerService.setText(R.string.settings_section_service)
        headerDeveloper.setText(R.string.settings_section_developer)
        headerLicense.setText(R.string.settings_section_license)
        headerAbout.setText(R.string.settings_section_about)
    }

    private fun setRowLabels() {
        configureToggleRow(rowAirPlay, R.string.setting_airplay_enabled, R.string.setting_airplay_subtitle)
        configureToggleRow(rowMiracast, R.string.setting_miracast_enabled, R.string.setting_miracast_subtitle)
        configureToggleRow(rowCast, R.string.setting_cast_enabled, R.string.setting_cast_subtitle)
        configureToggleRow(rowDlna, R.string.setting_dlna_enabled, R.string.setting_dlna_subtitle)
        configureToggleRow(rowMirrorAudio, R.string.setting_mirror_audio, R.string.setting_mirror_audio_subtitle)
        configureToggleRow(rowPinAuth, R.string.setting_pin_auth, R.string.setting_pin_auth_subtitle)
        // A subtitle id of 0 tells configureToggleRow to hide the subtitle view entirely.
        configureToggleRow(rowStartOnBoot, R.string.setting_start_on_boot, 0)
        configureToggleRow(rowMirrorCompat, R.string.setting_mirror_compat, R.string.setting_mirror_compat_hint)
        configureToggleRow(rowHomeKey, R.string.setting_home_key, R.string.setting_home_key_hint)
        configureToggleRow(rowDebugOverlay, R.string.setting_debug_overlay, R.string.setting_debug_overlay_subtitle)
        configureToggleRow(rowForceHighRes, R.string.setting_force_high_res, R.string.setting_force_high_res_subtitle)
        configureActionRow(rowUploadLogs, R.string.setting_upload_logs, R.string.setting_upload_logs_ready)
        configureActionRow(rowLicense, R.string.setting_service_license, R.string.setting_license_not_activated)
        configureActionRow(rowAboutSupport, R.string.setting_about_support, R.string.setting_about_support_summary)
        configureActionRow(rowFeedback, R.string.setting_feedback, R.string.setting_feedback_summary)
        configureActionRow(rowCheckUpdate, R.string.setting_check_update, R.string.setting_check_update_ready)
        // The version label shows the build's version name directly rather than a string resource.
        textVersionValue.text = BuildConfig.VERSION_NAME
    }

    /**
     * The label and subtitle lookups are nullable, so a row layout without them is skipped
     * quietly. A subtitleRes of 0 collapses the subtitle with GONE, so it takes no space.
     */
    private fun configureToggleRow(view: View, labelRes: Int, subtitleRes: Int) {
        view.findViewById<TextView?>(R.id.text_setting_label)?.setText(labelRes)
        val subtitle = view.findViewById<TextView?>(R.id.text_setting_subtitle)
        if (subtitleRes != 0) {
            subtitle?.setText(subtitleRes)
            subtitle?.visibility = View.VISIBLE
        } else {
            subtitle?.visibility = View.GONE
        }
    }

    /**
     * Sets the initial status text of an action row; the flows below later overwrite that same
     * status view with progress or results.
     */
    private fun configureActionRow(view: View, labelRes: Int, statusRes: Int) {
        view.findViewById<TextView>(R.id.text_action_label).setText(labelRes)
        view.findViewById<TextView>(R.id.text_action_status).setText(statusRes)
    }

    private fun loadAndPopulate() {
        // first() takes a single snapshot of the settings flow; later changes made elsewhere do
        // not redraw the screen.
        viewLifecycleOwner.lifecycleScope.launch {
            val settings = settingsRepository.settingsFlow.first()
            populateUI(settings)
            // Runs after the switches are filled so the license row label is set from local data
            // before any network check starts.
            refreshLicenseStatus()
            // Listeners are attached only after the stored values are shown, so a tap before
            // loading finishes does nothing instead of flipping a switch from its layout default.
            setupListeners()
        }
    }

    private fun populateUI(settings: AppSettings) {
        // An empty effective name shows the system-default text; showDisplayNameDialog relies on
        // that exact text to read the name back as empty.
        textDisplayNameValue.text = settings.effectiveDisplayName.ifEmpty {
            getString(R.string.setting_display_name_system_default)
        }
        setToggle(rowAirPlay, settings.airPlayEnabled)
        setToggle(rowMiracast, settings.miracastEnabled)
        setToggle(rowCast, settings.castEnabled)
        setToggle(rowDlna, settings.dlnaEnabled)
        setToggle(rowMirrorAudio, settings.mirrorAudioEnabled)
        setToggle(rowPinAuth, settings.airPlayPinAuthEnabled)
        setToggle(rowStartOnBoot, settings.startOnBoot)
        // This switch is read from the mirror_rendering shared preferences rather than
        // AppSettings, so populateUI rereads it from there even when given AppSettings.DEFAULT.
        setToggle(rowMirrorCompat, mirrorCompatibilityRendering())
        setToggle(rowHomeKey, settings.homeKeyOpensHuoleHome)
        setToggle(rowDebugOverlay, settings.showDebugOverlay)
        setToggle(rowForceHighRes, settings.forceHighResolution)
    }

    private fun mirrorCompatibilityRendering(): Boolean {
        return requireContext()
            .getSharedPreferences("mirror_rendering", Context.MODE_PRIVATE)
            .getBoolean("compatibility_rendering", false)
    }

    private fun setToggle(rowView: View, checked: Boolean) {
        // Setting isChecked in code fires no row click listener, so populating the switches never
        // triggers a save.
        rowView.findViewById<SwitchCompat?>(R.id.switch_setting)?.isChecked = checked
    }

    private fun setupListeners() {
        rowDisplayName.setOnClickListener { showDisplayNameDialog() }
        // Each toggle builds a settings transform from the new switch value and passes it to save.
        // The row click, not the switch, is the trigger.
        setToggleListener(rowAirPlay) { v -> save(AirPlayEnabledToggle(v)) }
        setToggleListener(rowMiracast) { v -> save(MiracastEnabledToggle(v)) }
        setToggleListener(rowCast) { v -> save(CastEnabledToggle(v)) }
        // DLNA, mirror audio and PIN auth use saveAndRestart, so the running service is restarted
        // after the stored value changes; the other toggles only store the value.
        setToggleListener(rowDlna) { v -> saveAndRestart(DlnaEnabledToggle(v)) }
        setToggleListener(rowMirrorAudio) { v -> saveAndRestart(MirrorAudioEnabledToggle(v)) }
        setToggleListener(rowPinAuth) { v -> saveAndRestart(AirPlayPinAuthEnabledToggle(v)) }
        setToggleListener(rowStartOnBoot) { v -> save(StartOnBootToggle(v)) }
        setToggleListener(rowHomeKey) { v -> save(HomeKeyOpensHuoleHomeToggle(v)) }
        // This row takes a listener object built with the fragment itself instead of going through
        // save, matching the separate preference its switch is read from.
        setToggleListener(rowMirrorCompat, CompatibilityRenderingListener(this))
        setToggleListener(rowDebugOverlay) { v -> save(ShowDebugOverlayToggle(v)) }
        setToggleListener(rowForceHighRes) { v -> save(ForceHighResolutionToggle(v)) }
        rowUploadLogs.setOnClickListener { confirmLogUpload() }
        rowLicense.setOnClickListener { showLicenseDialog() }
        rowAboutSupport.setOnClickListener { showAboutSupportDialog() }
        rowFeedback.setOnClickListener { showFeedbackOptions() }
        rowCheckUpdate.setOnClickListener { checkForUpdate() }
        rowReset.setOnClickListener { resetSettings() }
    }

    /**
     * Attaches the click handler to the whole row so a remote's select key on the focused row
     * toggles the setting.
     */
    private fun setToggleListener(rowView: View, onChange: (Boolean) -> Unit) {
        rowView.setOnClickListener {
            // A row without a switch ignores the click.
            val toggle = rowView.findViewById<SwitchCompat?>(R.id.switch_setting) ?: return@setOnClickListener
            // The new value is the inverse of what the switch shows: a switch showing on becomes
            // off, and onChange receives false.
            val newValue = !toggle.isChecked
            toggle.isChecked = newValue
            // The switch is updated before the save is launched, so the screen changes at once
            // while the write finishes in the background.
            onChange(newValue)
        }
    }

    /**
     * The transform receives the current stored settings and returns the settings to keep. Each
     * call launches its own coroutine, and a pending write is dropped if the view is destroyed
     * first.
     */
    private fun save(transform: (AppSettings) -> AppSettings) {
        viewLifecycleOwner.lifecycleScope.launch {
            settingsRepository.update(transform)
            Logger.d("Settings saved")
        }
    }

    /**
     * update is awaited before ServiceController.restart, so the restarted service starts after
     * the new value has been written.
     */
    private fun saveAndRestart(transform: (AppSettings) -> AppSettings) {
        viewLifecycleOwner.lifecycleScope.launch {
            settingsRepository.update(transform)
            ServiceController.restart(requireContext())
            Logger.i("Settings saved — restarting receivers to apply")
        }
    }

    private fun resetSettings() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The screen is redrawn from AppSettings.DEFAULT rather than read back from the
            // repository, so it shows the defaults without waiting for the flow.
            settingsRepository.resetToDefaults()
            populateUI(AppSettings.DEFAULT)
            Logger.i("Settings reset to defaults")
        }
    }

    private fun showDisplayNameDialog() {
        // The shown label is turned back into the stored value: if it equals the system-default
        // text, the editor starts empty. A saved name identical to that text is also read back as
        // empty.
        val current = textDisplayNameValue.text?.toString().orEmpty()
            .let { if (it == getString(R.string.setting_display_name_system_default)) "" else it }

        val input = EditText(requireContext()).apply {
            setText(current)
            hint = getString(R.string.setting_display_name_dialog_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The field stops input at AppSettings.DISPLAY_NAME_MAX_LENGTH characters, so the
            // dialog never hands a longer name to save.
            filters = arrayOf(InputFilter.LengthFilter(AppSettings.DISPLAY_NAME_MAX_LENGTH))
            setSingleLine(true)
            // The cursor goes to the end of the existing name so remote typing appends to it.
            setSelection(current.length)
        }

        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_display_name)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newName = input.text?.toString()?.trim().orEmpty()
                // The name is trimmed first, so whitespace-only input is stored as empty and the
                // label falls back to the system-default text. The label is updated at once; the
                // write runs on its own.
                save { it.copy(displayName = newName) }
                textDisplayNameValue.text = newName.ifEmpty {
                    getString(R.string.setting_display_name_system_default)
                }
                Logger.i("Display name updated to: '${newName.ifEmpty { "(system default)" }}'")
            }
            .setNeutralButton(R.string.setting_display_name_reset) { _, _ ->
                save { it.copy(displayName = "") }
                // The neutral button stores an empty name, which populateUI also shows as the
                // system default.
                textDisplayNameValue.text = getString(R.string.setting_display_name_system_default)
                Logger.i("Display name reset to system default")
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Asks for confirmation first, since uploading sends diagnostic logs off the device.
     */
    private fun confirmLogUpload() {
        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_upload_logs_confirm_title)
            .setMessage(R.string.setting_upload_logs_confirm_message)
            .setPositiveButton(R.string.setting_upload_logs_action) { _, _ -> uploadLogs() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun uploadLogs() {
        // Ignores repeat taps while an upload is running. The flag is cleared after either
        // outcome, and when leaving the screen cancels the upload.
        if (uploadingLogs) return
        // The flag is set on the main thread before the coroutine starts, so a second tap in the
        // same frame already sees it.
        uploadingLogs = true
        textUploadStatus.setText(R.string.setting_upload_logs_uploading)
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching also catches coroutine cancellation, so each onFailure below rethrows
            // CancellationException. The coroutine then ends as cancelled instead of writing a
            // failure message to a destroyed view.
            runCatching {
                OperationsClient.uploadLogs(requireContext().applicationContext)
            }.onSuccess { ticket ->
                val message = getString(R.string.setting_upload_logs_success, ticket)
                textUploadStatus.text = message
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                Logger.i("Diagnostic logs uploaded successfully; ticket=$ticket")
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // When the exception has no message, its simple class name is shown instead; an
                // IOException with a null message appears as IOException.
                val message = getString(
                    R.string.setting_upload_logs_failed,
                    e.message ?: e.javaClass.simpleName,
                )
                textUploadStatus.text = message
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                Logger.e("Diagnostic log upload failed", e)
            }
        }.invokeOnCompletion { uploadingLogs = false }
    }

    private fun showFeedbackOptions() {
        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_feedback_title)
            .setMessage(R.string.setting_feedback_message)
            .setPositiveButton(R.string.setting_feedback_with_logs) { _, _ ->
                createFeedbackSession(includeLogs = true)
            }
            .setNeutralButton(R.string.setting_feedback_without_logs) { _, _ ->
                createFeedbackSession(includeLogs = false)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The row is disabled for the whole request instead of using a flag, which also stops the
     * remote from opening the options dialog again meanwhile.
     */
    private fun createFeedbackSession(includeLogs: Boolean) {
        rowFeedback.isEnabled = false
        textFeedbackStatus.setText(R.string.setting_feedback_creating)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                // With logs, the upload runs first and its result is passed on as the upload id.
                // An upload failure skips session creation and goes straight to onFailure. Without
                // logs, the id is null.
                val uploadId = if (includeLogs) {
                    OperationsClient.uploadLogs(requireContext().applicationContext)
                } else {
                    null
                }
                OperationsClient.createFeedbackSession(
                    requireContext().applicationContext,
                    uploadId,
                )
            }.onSuccess { session ->
                if (isAdded && context != null) {
                    // The status returns to its summary text, and the QR is shown only while the
                    // fragment is still added.
                    textFeedbackStatus.setText(R.string.setting_feedback_summary)
                    showFeedbackQr(session)
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Logger.e("Feedback session creation failed", e)
                if (isAdded && context != null) {
                    textFeedbackStatus.text = getString(
                        R.string.setting_feedback_failed,
                        e.message ?: e.javaClass.simpleName,
                    )
                }
            }
            // If the fragment was removed during the request, the row is left alone.
            if (!isAdded) return@launch
            rowFeedback.isEnabled = true
        }
    }

    /**
     * Renders the session's feedback URL as a QR code in a dialog. The drawing code matches qrView
     * but uses a different content description.
     */
    private fun showFeedbackQr(session: FeedbackSession) {
        // The QR is drawn as a 460 by 460 bitmap and then shown in a 320dp square view, which
        // scales it for the screen density.
        val size = 460
        val dark = 0xFF000000.toInt()
        val light = 0xFFFFFFFF.toInt()
        // encode returns a bit matrix of the requested size, where a set bit is a dark module.
        val matrix = MultiFormatWriter().encode(
            session.feedbackUrl,
            BarcodeFormat.QR_CODE,
            size,
            size,
        )
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Pixels are stored row by row, so the pixel at x 5, y 2 goes to index 2 * 460 + 5
                // = 925.
                pixels[y * size + x] = if (matrix.get(x, y)) dark else light
            }
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            // The stride equals the width because the array has no padding between rows.
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
        val density = resources.displayMetrics.density
        // Padding and image size are given in dp and converted to pixels: at density 2.0, 18dp
        // becomes 36px and 320dp becomes 640px.
        val padding = (18 * density).toInt()
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(ImageView(requireContext()).apply {
                setImageBitmap(bitmap)
                contentDescription = getString(R.string.setting_feedback_qr_title)
                adjustViewBounds = true
            }, LinearLayout.LayoutParams((320 * density).toInt(), (320 * density).toInt()))
        }

        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_feedback_qr_title)
            .setMessage(R.string.setting_feedback_qr_message)
            .setView(container)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showAboutSupportDialog() {
        // The message includes the running version name; both extra buttons go through
        // MainActivity and do nothing when the fragment is hosted by another activity.
        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_about_support)
            .setMessage(getString(R.string.setting_about_support_message, BuildConfig.VERSION_NAME))
            .setPositiveButton(R.string.trial_expiry_wechat_support) { _, _ ->
                (activity as? MainActivity)?.showCustomerServiceQr()
            }
            .setNeutralButton(R.string.setting_about_open_website) { _, _ ->
                (activity as? MainActivity)?.openPurchaseWebsite()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun checkForUpdate() {
        // The unofficial-build test comes before the busy flag, so every tap on such a build just
        // shows the unofficial message and never contacts the server.
        if (!AppUpdater.isOfficialBuild(requireContext())) {
            textUpdateStatus.setText(R.string.setting_check_update_unofficial)
            return
        }
        // Cleared once the check ends, also when leaving the screen cancels it.
        if (checkingUpdate) return
        checkingUpdate = true
        textUpdateStatus.setText(R.string.setting_check_update_checking)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                OperationsClient.fetchLatestRelease(requireContext().applicationContext)
            }.onSuccess { manifest ->
                if (AppUpdater.isNewer(manifest.versionCode)) {
                    textUpdateStatus.text = getString(
                        R.string.setting_check_update_available,
                        manifest.versionName,
                    )
                    showUpdateDialog(manifest)
                } else {
                    textUpdateStatus.setText(R.string.setting_check_update_current)
                }
            }.onFailure { e ->
                if (e is CancellationException) throw e
                textUpdateStatus.text = getString(
                    R.string.setting_check_update_failed,
                    e.message ?: e.javaClass.simpleName,
                )
                Logger.e("Update check failed", e)
            }
        }.invokeOnCompletion { checkingUpdate = false }
    }

    private fun showUpdateDialog(manifest: ReleaseManifest) {
        // Blank release notes fall back to the "update available" text with the version name, so
        // the dialog message is never empty.
        val notes = manifest.notes.ifBlank {
            getString(R.string.setting_check_update_available, manifest.versionName)
        }
        // A size of zero or less is treated as unknown and shown as an em dash.
        val size = if (manifest.sizeBytes > 0) {
            Formatter.formatShortFileSize(requireContext(), manifest.sizeBytes)
        } else {
            "\u2014"
        }
        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(getString(R.string.setting_update_dialog_title, manifest.versionName))
            .setMessage(getString(R.string.setting_update_dialog_message, notes, size))
            .setPositiveButton(R.string.setting_update_download) { _, _ ->
                downloadUpdate(manifest)
            }
            .setNegativeButton(R.string.setting_update_later, null)
            .show()
    }

    /**
     * The check-update row stays disabled from download start until verification succeeds or
     * fails, so a second download cannot start.
     */
    private fun downloadUpdate(manifest: ReleaseManifest) {
        rowCheckUpdate.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                AppUpdater.downloadAndVerify(
                    requireContext().applicationContext,
                    manifest,
                ) { downloaded, total ->
                    whileAttached {
                        val message = when {
                            total > 0 -> {
                                // The multiplication comes before the division so integer division
                                // keeps whole percents: 3,500,000 of 7,000,000 bytes gives
                                // 350,000,000 / 7,000,000 = 50. The clamp keeps the value within 0
                                // to 100 if the count passes the total.
                                val percent = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                                getString(R.string.setting_update_downloading_percent, percent)
                            }
                            // Without a known total, progress is shown in megabytes instead, and
                            // zero bytes so far shows the checking text.
                            downloaded > 0 -> {
                                // Bytes are divided by 1,048,576, so 5,242,880 bytes shows as 5.0
                                // MB.
                                val mb = downloaded / (1024f * 1024f)
                                "Downloading update… %.1f MB".format(mb)
                            }
                            else -> getString(R.string.setting_check_update_checking)
                        }
                        textUpdateStatus.text = message
                    }
                }
            }.onSuccess { apk ->
                textUpdateStatus.setText(R.string.setting_update_verified)
                // The installer step starts only after downloadAndVerify returns a file; any
                // download or verification error skips it.
                launchInstaller(apk)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                textUpdateStatus.text = getString(
                    R.string.setting_check_update_failed,
                    e.message ?: e.javaClass.simpleName,
                )
                Logger.e("Update download or verification failed", e)
            }
            // Re-enabled after either outcome; on cancellation this line is not reached, but the
            // view it belongs to is being destroyed.
            rowCheckUpdate.isEnabled = true
        }
    }

    /**
     * Also called from onResume with the pending APK. The request type returned by AppUpdater
     * decides whether the installer can start now or the install permission must be granted first.
     */
    private fun launchInstaller(apk: File) {
        when (val request = AppUpdater.createInstallRequest(requireContext(), apk)) {
            is InstallRequest.StartInstaller -> {
                if (!startUpdateActivity(request.intent)) {
                    // When no activity accepts the installer intent, the row says installing is
                    // unavailable instead of failing silently.
                    textUpdateStatus.setText(R.string.setting_update_install_unavailable)
                }
            }
            is InstallRequest.GrantUnknownSources -> {
                // The APK is stored before leaving for the permission screen so onResume can
                // continue the install on return.
                pendingUpdateApk = apk
                textUpdateStatus.setText(R.string.setting_update_permission)
                // If the permission screen cannot be opened, the installer intent is tried
                // directly. Only when both fail is the pending APK dropped and the unavailable
                // message shown.
                if (!startUpdateActivity(request.intent) &&
                    !startUpdateActivity(AppUpdater.createInstallerIntent(requireContext(), apk))
                ) {
                    pendingUpdateApk = null
                    textUpdateStatus.setText(R.string.setting_update_install_unavailable)
                }
            }
        }
    }

    /**
     * Returns false only for a missing activity or a denied launch; any other exception from
     * startActivity propagates to the caller.
     */
    private fun startUpdateActivity(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.e("Update activity unavailable on this TV", e)
            false
        } catch (e: SecurityException) {
            Logger.e("Update activity denied by this TV", e)
            false
        }
    }

    /**
     * Shown when no activation exists, offering either a QR code to scan with a phone or typing
     * the key on the TV.
     */
    private fun showActivationChoiceDialog() {
        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_license_activate_title)
            .setMessage(R.string.setting_license_choice_message)
            .setPositiveButton(R.string.setting_license_scan) { _, _ ->
                startQrActivation()
            }
            .setNeutralButton(R.string.setting_license_type_here) { _, _ ->
                showActivationInputDialog()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun startQrActivation() {
        textLicenseStatus.setText(R.string.setting_license_activating)
        // The row is disabled while the session is requested so a second tap cannot start another
        // session.
        rowLicense.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            // A failure is logged and shown, and getOrNull turns it into a null session so the
            // code below can stop.
            val session = runCatching {
                LicenseClient.createActivationSession(
                    requireContext().applicationContext,
                )
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Logger.e("QR activation session failed", e)
                if (isAdded && context != null) {
                    textLicenseStatus.text = getString(
                        R.string.setting_license_activation_failed,
                        e.message ?: e.javaClass.simpleName,
                    )
                }
            }.getOrNull()
            // If the fragment was removed while the request ran, nothing further is touched.
            if (!isAdded) return@launch
            // The row is re-enabled before the null check, so a failed request also leaves it
            // usable.
            rowLicense.isEnabled = true
            if (session == null) return@launch
            // Replaces the "activating" text with the label derived from the stored license.
            refreshLicenseStatus()
            // Building the QR view and showing the dialog are wrapped, so an encoding or display
            // error is reported in the status row instead of ending the coroutine.
            val dialog = runCatching {
                RemoteAwareSystemAlertBuilder(requireContext())
                    .setTitle(R.string.setting_license_scan_title)
                    .setMessage(R.string.setting_license_scan_message)
                    .setView(qrView(session.activationUrl))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }.onFailure { e ->
                if (e is CancellationException) throw e
                Logger.e("QR activation code could not be shown", e)
                if (isAdded && context != null) {
                    textLicenseStatus.text = getString(
                        R.string.setting_license_activation_failed,
                        e.message ?: e.javaClass.simpleName,
                    )
                }
            }.getOrNull() ?: return@launch
            // Polling stops when the dialog closes, and the dialog closes when polling ends.
            val waitingJob = launch { QrActivationWaiter(this@SettingsFragment, session)(this) }
            // The dismiss listener fires however the dialog closes, including the Cancel button
            // and the back key, so every way out stops the waiting job.
            dialog.setOnDismissListener { waitingJob.cancel() }
            waitingJob.invokeOnCompletion { dialog.dismiss() }
        }
    }

    private fun qrView(url: String): LinearLayout {
        val size = 460
        val dark = 0xFF000000.toInt()
        val light = 0xFFFFFFFF.toInt()
        val matrix = MultiFormatWriter().encode(
            url,
            BarcodeFormat.QR_CODE,
            size,
            size,
        )
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                pixels[y * size + x] = if (matrix.get(x, y)) dark else light
            }
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
        val density = resources.displayMetrics.density
        val padding = (18 * density).toInt()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(ImageView(requireContext()).apply {
                setImageBitmap(bitmap)
                contentDescription = getString(R.string.setting_license_scan_title)
                adjustViewBounds = true
            }, LinearLayout.LayoutParams((320 * density).toInt(), (320 * density).toInt()))
        }
    }

    /**
     * Polls every ACTIVATION_POLL_INTERVAL_MS until the session expires (expiresAtEpochMs, 0 for
     * none). It ends on a result, on the first failed request (there is no retry), at the expiry,
     * or on cancellation. A null result means the code has not been scanned yet, so the loop keeps
     * going.
     */
    internal suspend fun awaitActivation(sessionId: String, expiresAtEpochMs: Long) {
        // Each pass waits, checks expiry, and then polls once, so a session ending between polls
        // is noticed before another request is sent.
        while (true) {
            // The delay comes first, so the first poll happens one interval (3 seconds) after the
            // dialog appears, not immediately.
            delay(ACTIVATION_POLL_INTERVAL_MS)
            // An expiry of 0 falls outside 1..now and never expires. A positive expiry at or
            // before the current time ends the wait: with now at 1,000,000 and expiry at 999,000,
            // the session has expired.
            if (expiresAtEpochMs in 1..System.currentTimeMillis()) {
                Logger.w("QR activation session expired")
                whileAttached { textLicenseStatus.setText(R.string.setting_license_scan_expired) }
                return
            }
            // try/catch is used instead of runCatching so cancellation can be rethrown before the
            // catch-all handles other errors.
            val result = try {
                LicenseClient.pollActivation(sessionId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w("QR activation poll stopped: ${e.message}")
                if (isAdded && context != null) {
                    textLicenseStatus.text = getString(
                        R.string.setting_license_activation_failed,
                        e.message ?: e.javaClass.simpleName,
                    )
                }
                return
            }
            // A null result means the code has not been scanned yet, so the loop goes round again.
            if (result != null) {
                val appContext = requireContext().applicationContext
                // The license is stored and the service told before the attachment check; only the
                // label refresh and the confirmation dialog depend on the fragment still being
                // added.
                LicenseRepository(appContext).save(result)
                ServiceController.refreshLicense(appContext)
                if (!isAdded) return
                refreshLicenseStatus()
                try {
                    RemoteAwareSystemAlertBuilder(requireContext())
                        .setTitle(R.string.setting_license_scan_done_title)
                        .setMessage(
                            getString(
                                R.string.setting_license_details,
                                result.keySuffix,
                                result.maxDevices,
                            ),
                        )
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A failure to show the confirmation is only logged, since the activation has
                    // already been saved.
                    Logger.w("Activated, but the confirmation could not be shown: ${e.message}")
                }
                // Returning ends the waiting job, which in turn dismisses the QR dialog through
                // its completion handler.
                return
            }
        }
    }

    /**
     * Manual entry is used from the choice dialog, the trial upgrade button, and the
     * open-activation argument.
     */
    private fun showActivationInputDialog() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.setting_license_hint)
            inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_CLASS_TEXT
            // Input is capped at 40 characters and typed in capitals; blank input is rejected
            // later by activateLicense.
            filters = arrayOf(InputFilter.LengthFilter(40))
            setSingleLine(true)
        }
        RemoteAwareSystemAlertBuilder(requireContext())
            .setTitle(R.string.setting_license_activate_title)
            .setMessage(R.string.setting_license_activate_message)
            .setView(input)
            .setPositiveButton(R.string.setting_license_activate) { _, _ ->
                activateLicense(input.text?.toString().orEmpty())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showLicenseDialog() {
        // The dialog is chosen from the locally stored license alone; no network check runs before
        // it is shown.
        val evaluation = licenseRepository.evaluate()
        val state = evaluation.state
        if (state.hasActivation) {
            if (state.isTrial) {
                RemoteAwareSystemAlertBuilder(requireContext())
                    .setTitle(R.string.setting_trial_title)
                    .setMessage(when {
                        // The checks run in order, so a trial that both needs online verification
                        // and has expired shows the verification message.
                        evaluation.requiresOnlineVerification ->
                            getString(R.string.setting_trial_verification_required_message)
                        evaluation.isExpired ->
                            getString(R.string.setting_trial_expired_message)
                        else -> resources.getQuantityString(
                            R.plurals.setting_trial_details,
                            evaluation.remainingDays,
                            evaluation.remainingDays,
                        )
                    })
                    .setPositiveButton(R.string.setting_license_upgrade) { _, _ ->
                        showActivationInputDialog()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .also { dialog ->
                        if (evaluation.isExpired) {
                            // The support button is added only for an expired trial; also leaves
                            // the builder chain unchanged otherwise.
                            dialog.setNeutralButton(R.string.trial_expiry_wechat_support) { _, _ ->
                                (activity as? MainActivity)?.showCustomerServiceQr()
                            }
                        }
                    }
                    .show()
            } else {
                // A full license shows its key suffix and device limit and offers deactivation.
                RemoteAwareSystemAlertBuilder(requireContext())
                    .setTitle(R.string.setting_service_license)
                    .setMessage(
                        getString(
                            R.string.setting_license_details,
                            state.keySuffix,
                            state.maxDevices,
                        )
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.setting_license_deactivate) { _, _ ->
                        deactivateLicense(state)
                    }
                    .show()
            }
            return
        }

        // Any state without an activation leads to the scan-or-type choice.
        showActivationChoiceDialog()
    }

    private fun deactivateLicense(state: LicenseState) {
        // The row stays disabled until the server answers, so deactivation cannot be requested
        // twice.
        rowLicense.isEnabled = false
        textLicenseStatus.setText(R.string.setting_license_deactivating)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                LicenseClient.deactivate(requireContext().applicationContext, state)
            }.onSuccess {
                // Local license data is cleared only after the server confirms the deactivation;
                // on an ordinary failure it is kept.
                licenseRepository.clear()
                updateLicenseLabel(licenseRepository.evaluate())
                ServiceController.refreshLicense(requireContext().applicationContext)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // An error that revokes the activation is handled as a revocation even during
                // deactivation, instead of being shown as a failure.
                if (e is LicenseApiException && e.revokesActivation) {
                    handleActivationRevoked(e)
                } else {
                    textLicenseStatus.text = getString(
                        R.string.setting_license_activation_failed,
                        e.message ?: e.javaClass.simpleName,
                    )
                    Logger.e("Service license deactivation failed", e)
                }
            }
            rowLicense.isEnabled = true
        }
    }

    private fun activateLicense(code: String) {
        // Blank or whitespace-only input is rejected before any request, and the row is not
        // disabled.
        if (code.isBlank()) {
            textLicenseStatus.setText(R.string.setting_license_invalid)
            return
        }

        rowLicense.isEnabled = false
        textLicenseStatus.setText(R.string.setting_license_activating)
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                LicenseClient.activate(requireContext().applicationContext, code)
            }.onSuccess { result ->
                licenseRepository.save(result)
                // The label is rebuilt from a fresh evaluation of what was just saved, not from
                // the raw server result.
                updateLicenseLabel(licenseRepository.evaluate())
                ServiceController.refreshLicense(requireContext().applicationContext)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                textLicenseStatus.text = getString(
                    R.string.setting_license_activation_failed,
                    e.message ?: e.javaClass.simpleName,
                )
                Logger.e("Service license activation failed", e)
            }
            rowLicense.isEnabled = true
        }
    }

    /**
     * The label is updated from local data at once; the online check that follows can only change
     * it later.
     */
    private fun refreshLicenseStatus() {
        val evaluation = licenseRepository.evaluate()
        updateLicenseLabel(evaluation)
        // Without an activation there is nothing to verify, so no request is made.
        if (!evaluation.state.hasActivation) return

        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                LicenseClient.verify(requireContext().applicationContext, evaluation.state)
            }.onSuccess { result ->
                licenseRepository.save(result)
                updateLicenseLabel(licenseRepository.evaluate())
                ServiceController.refreshLicense(requireContext().applicationContext)
            }.onFailure { e ->
                if (e is CancellationException) throw e
                // A revoking error clears the activation through handleActivationRevoked; other
                // errors keep the stored license.
                if (e is LicenseApiException && e.revokesActivation) {
                    handleActivationRevoked(e)
                } else {
                    // Inside the offline grace period, a failed check that does not require online
                    // verification leaves the current label and is only logged. Outside the grace
                    // period, or when verification is required, the failure message replaces the
                    // label.
                    if (!evaluation.isWithinOfflineGrace || evaluation.requiresOnlineVerification) {
                        textLicenseStatus.text = getString(
                            R.string.setting_license_verify_failed,
                            e.message ?: e.javaClass.simpleName,
                        )
                    }
                    Logger.e("Service license verification failed", e)
                }
            }
        }
    }

    /**
     * Checks run in order and the first match wins. A trial needing verification shows that even
     * if it has also expired, and a non-trial activation shows as active only when state.active is
     * true.
     */
    private fun updateLicenseLabel(evaluation: LicenseEvaluation) {
        val state = evaluation.state
        textLicenseStatus.text = when {
            state.isTrial && evaluation.requiresOnlineVerification ->
                getString(R.string.setting_trial_verification_required)
            state.isTrial && evaluation.isExpired ->
                getString(R.string.setting_trial_expired)
            state.isTrial && state.hasActivation ->
                resources.getQuantityString(
                    R.plurals.setting_trial_active,
                    evaluation.remainingDays,
                    evaluation.remainingDays,
                )
            state.hasActivation && state.active ->
                getString(R.string.setting_license_active, state.keySuffix)
            else -> getString(R.string.setting_license_not_activated)
        }
    }

    /**
     * Runs from a posted callback, so it checks attachment first; focus moves to the license row
     * so the remote lands there after the dialog closes.
     */
    private fun promptLicenseActivation() {
        if (!isAdded) return
        rowLicense.requestFocus()
        showActivationInputDialog()
    }

    /**
     * Inside MainActivity the revocation is handed to the activity. In any other host the local
     * license is cleared and the service refreshed here. Either way the label is then rebuilt from
     * whatever the repository holds.
     */
    private fun handleActivationRevoked(error: LicenseApiException) {
        val activity = activity as? MainActivity
        if (activity != null) {
            activity.onActivationRevoked(error)
        } else {
            licenseRepository.clear()
            ServiceController.refreshLicense(requireContext().applicationContext)
        }
        updateLicenseLabel(licenseRepository.evaluate())
    }

    /**
     * Inline, so the guarded block can use a non-local return and adds no lambda object on the
     * download progress path.
     */
    private inline fun whileAttached(block: () -> Unit) {
        if (isAdded && context != null) {
            block()
        }
    }

    companion object {
        private const val ARG_OPEN_ACTIVATION = "open_activation"
        /**
         * Interval between activation polls in awaitActivation.
         */
        private const val ACTIVATION_POLL_INTERVAL_MS = 3_000L

        /**
         * The flag is always written into the arguments, so false is stored explicitly and
         * onViewCreated sees no prompt request.
         */
        fun newInstance(openActivation: Boolean = false): SettingsFragment {
            return SettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OPEN_ACTIVATION, openActivation)
                }
            }
        }
    }
}
