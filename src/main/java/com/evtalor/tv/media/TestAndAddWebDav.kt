/*
 * Checks the WebDAV license, then tests the connection with the typed password on the IO
 * dispatcher. On success it saves the connection, clears the password field, closes the dialog and
 * opens the root folder. Without a license, the dialog closes and the license prompt appears
 * instead. A failed test restores the dialog through showTestingDone and shows a toast.
 */
package com.evtalor.tv.media

import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediaBrowserFragment.testAndAddWebDav(
    dialog: AlertDialog,
    connection: WebDavConnection,
    password: EditText
) {
    try {
        if (!hasWebDavLicense()) {
            dialog.dismiss()
            showWebDavLicenseRequired()
            return
        }
        withContext(Dispatchers.IO) {
            WebDavMediaClient().test(connection, password.text.toString())
        }
        webDavConnections.save(connection, password.text.toString())
        password.text?.clear()
        dialog.dismiss()
        focusListAfterLoad = true
        openWebDav(connection, "/")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        showTestingDone(dialog)
        Toast.makeText(
            requireContext(),
            getString(R.string.media_webdav_connection_failed, readableError(exception)),
            Toast.LENGTH_LONG
        ).show()
    }
}
