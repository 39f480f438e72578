package com.evtalor.tv.ui

import com.evtalor.tv.AppResources

// Reports download progress back to the UI. Posted through
// view.post so the TextView is only touched on the main thread.
class DownloadProgressListener(private val fragment: SettingsFragment) : (Int) -> Unit {
    /**
     * Called with the raw progress value; it is formatted into the string resource as given, with
     * no clamping to a range.
     */
    override fun invoke(progress: Int) {
        updateDownloadProgress(fragment, progress)
    }

    companion object {
        private fun updateDownloadProgress(fragment: SettingsFragment, progress: Int) {
            // Posting defers the write to the TextView's main-thread queue, so this may be invoked
            // from any thread.
            fragment.textUpdateStatus.post {
                fragment.textUpdateStatus.text =
                    fragment.getString(AppResources.string.setting_update_downloading, progress)
            }
        }
    }
}
