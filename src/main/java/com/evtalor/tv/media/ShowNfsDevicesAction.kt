/*
 * Rebuilds the NFS scan result panel from the devices found so far, one button per address. Each
 * button is wired to put its address into the add-connection dialog. The device list lives in a
 * shared Ref, so each call reads whatever it holds at that moment.
 */
package com.evtalor.tv.media

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evtalor.tv.R
import kotlin.jvm.internal.Ref

/**
 * Holds the dialog's fields only to pass them on to each result button's action.
 */
internal class ShowNfsDevicesAction(
    private val scanResults: LinearLayout,
    private val devices: Ref.ObjectRef<List<String>>,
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
    private val content: View,
) : () -> Unit {
    override fun invoke() {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        scanResults.removeAllViews()
        // An empty list leaves the panel blank and says so; otherwise the subnet heads the list.
        scanStatus.text = if (devices.element.isEmpty()) fragment.getString(R.string.media_nfs_scan_none)
        else fragment.getString(R.string.media_nfs_scan_section) + " " + NfsLanScanner.localSubnetPrefix().orEmpty() + "*"
        // Each button gets its own NfsResultButtonAction holding that candidate address, so
        // pressing it forwards exactly that host to onDeviceChosen.
        devices.element.forEach { candidate: String ->
            scanResults.addView(
                MediaBrowserFragment.createNfsResultButton(
                    content,
                    candidate,
                    NfsResultButtonAction(
                        candidate,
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
                    ),
                ),
            )
        }
    }
}
