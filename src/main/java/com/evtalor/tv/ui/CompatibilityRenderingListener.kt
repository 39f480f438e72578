package com.evtalor.tv.ui

import android.content.Context
import com.evtalor.tv.AppResources
import com.evtalor.tv.remote.RemoteAwareSystemAlertBuilder

// Stores the choice in the shared "mirror_rendering" preference. Since the
// Activity is already alive by the time the user is in Settings, the dialog
// recreates it on confirmation so the change takes effect.
class CompatibilityRenderingListener(private val fragment: SettingsFragment) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // recreated Activity already reads the new value.
        fragment.requireContext().getSharedPreferences("mirror_rendering", Context.MODE_PRIVATE)
            .edit().putBoolean("compatibility_rendering", enabled).apply()
        
        // Not cancelable, so the OK button is the only way out and always triggers recreation.
        RemoteAwareSystemAlertBuilder(fragment.requireContext())
            .setTitle(AppResources.string.setting_mirror_compat)
            .setMessage(AppResources.string.setting_mirror_compat_applied)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // Failures while recreating are ignored.
                runCatching {
                    // requireActivity throws once the fragment is detached; that case is also
                    // swallowed here.
                    fragment.requireActivity().recreate()
                }
            }
            .setCancelable(false)
            .show()
    }
}
