/*
 * Lists the shares of an SMB server on the IO dispatcher and adds one result button per share to
 * the dialog. Picking a share fills the share field, copies it into a blank name field and moves
 * focus to the positive button. The caller's generation is checked against the shared counter
 * before each UI change, so only the latest scan touches the dialog.
 */
package com.evtalor.tv.media

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evtalor.tv.R
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MediaBrowserFragment.loadSmbShares(
    generation: Int,
    scanGeneration: Ref.IntRef,
    scanStatus: TextView,
    browse: Button,
    selected: SmbConnection,
    credential: String,
    share: EditText,
    name: EditText,
    dialog: AlertDialog,
    results: LinearLayout,
    content: View
) {
    try {
        val shares = withContext(Dispatchers.IO) { SmbMediaClient().shares(selected, credential) }
        // Results of a scan that has since been superseded are dropped.
        if (generation == scanGeneration.element) {
            scanStatus.setText(
                if (shares.isEmpty()) R.string.media_smb_shares_empty else R.string.media_smb_pick_share
            )
            shares.forEach { shareName ->
                MediaBrowserFragment.addSmbResultButton(results, content, shareName) {
                    share.setText(shareName)
                    // A name the user already typed is kept.
                    if (name.text.isNullOrBlank()) name.setText(shareName)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus()
                }
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A stale scan's error is dropped as well, so it cannot overwrite the newer scan's status
        // text.
        if (generation == scanGeneration.element) {
            scanStatus.text =
                getString(R.string.media_smb_shares_failed, readableError(exception))
        }
    } finally {
        // Whether the scan succeeds or fails, only the current scan re-enables browse, so a stale
        // scan cannot enable it while a newer one is still running.
        if (generation == scanGeneration.element) browse.isEnabled = true
    }
}
