/*
 * Rewrites an alert dialog's message to show a download percentage, using a fragment string
 * resource for the text.
 */
package com.evtalor.tv.media

import androidx.appcompat.app.AlertDialog
import com.evtalor.tv.AppResources

internal class DownloadProgressUpdate(
    private val progress: AlertDialog,
    private val fragment: MediaBrowserFragment,
    private val percent: Int
) {
    fun update() {
        // The percent fills the resource's format argument.
        val msg = fragment.getString(AppResources.string.media_apk_downloading, percent)
        progress.setMessage(msg)
    }
}
