/*
 * Downloads the entry on the IO dispatcher, then dismisses the progress dialog and either starts
 * installing the file or shows a long toast with a readable error.
 */
package com.evtalor.tv.media

import android.widget.Toast
import com.evtalor.tv.R
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── APK download ──

internal suspend fun MediaBrowserFragment.downloadAndInstallApkOrReport(entry: MediaEntry, progress: AlertDialog) {
    val result = runCatching {
        withContext(Dispatchers.IO) { downloadApkFile(entry, progress) }
    }
    val failure = result.exceptionOrNull()
    // Cancellation is rethrown before the dialog is dismissed, so a cancelled download shows no
    // error toast and leaves the dialog open.
    if (failure is CancellationException) throw failure
    progress.dismiss()
    result.onSuccess { apkFile ->
        startApkInstall(apkFile)
    }.onFailure { error ->
        Toast.makeText(
            requireContext(),
            getString(R.string.media_apk_download_failed, readableError(error)),
            Toast.LENGTH_LONG
        ).show()
    }
}
