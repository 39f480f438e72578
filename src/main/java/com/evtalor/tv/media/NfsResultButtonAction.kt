/*
 * Wraps one scanned NFS address and the add-connection dialog's views as a no-argument callback. A
 * scan result button can then hand the chosen address to MediaBrowserFragment.onDeviceChosen when
 * it is pressed.
 */
package com.evtalor.tv.media

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class NfsResultButtonAction(
    private val address: String,
    private val host: EditText,
    private val name: EditText,
    private val fragment: MediaBrowserFragment,
    private val scanStatus: TextView,
    private val dialog: AlertDialog,
    private val export: EditText,
    private val showDeviceList: Ref.ObjectRef<(() -> Unit)?>,
    private val uid: EditText,
    private val gid: EditText,
    private val existing: NasConnection?,
    private val scanResults: LinearLayout,
    private val content: View,
) : () -> Unit {
    override fun invoke() {
        // Every captured field is passed through, with the address moved to the last argument. The
        // order must match onDeviceChosen's parameters, because several of them share the same
        // type.
        MediaBrowserFragment.onDeviceChosen(
            host,
            name,
            fragment,
            scanStatus,
            dialog,
            export,
            showDeviceList,
            uid,
            gid,
            existing,
            scanResults,
            content,
            address,
        )
    }
}
