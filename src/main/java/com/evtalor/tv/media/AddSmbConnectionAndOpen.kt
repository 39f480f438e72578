/*
 * Tests an SMB connection on the IO dispatcher and, only if the test succeeds, saves it with its
 * credential, opens its root folder and closes the dialog. On failure the dialog stays open with
 * its rescan, browse and positive buttons re-enabled, and a toast shows the error.
 */
package com.evtalor.tv.media

import android.content.DialogInterface
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediaBrowserFragment.addSmbConnectionAndOpen(
    selected: SmbConnection,
    credential: String,
    dialog: AlertDialog,
    rescan: Button,
    browse: Button
) {
    try {
        withContext(Dispatchers.IO) { testSmbConnection(selected, credential) }
        smbConnections.save(selected, credential)
        focusListAfterLoad = true
        openSmb(selected, "/")
        dialog.dismiss()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, rather than being reported as a
        // failed connection.
        throw exception
    } catch (exception: Exception) {
        rescan.isEnabled = true
        browse.isEnabled = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { isEnabled = true; setText(R.string.media_test_and_save) }
        Toast.makeText(
            requireContext(),
            getString(
                R.string.media_smb_connection_failed,
                readableError(exception)
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
