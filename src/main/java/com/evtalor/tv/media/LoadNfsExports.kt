/*
 * Lists the NFS exports of one address off the main thread and routes the result into the
 * connection dialog. A single export is applied straight to the form fields through
 * applyNfsExport. Two or more are shown as a pick list through showNfsExports, and none leaves
 * only a status message. Nothing is updated if the dialog closed while the listing ran.
 */
package com.evtalor.tv.media

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evtalor.tv.R
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在后台列出所选地址的 NFS 导出；只有一个时直接使用，多个时列出供选择，没有时提示。 */
suspend fun loadNfsExports(
    dialog: AlertDialog,
    scanStatus: TextView,
    fragment: MediaBrowserFragment,
    address: String,
    export: EditText,
    host: EditText,
    name: EditText,
    showDeviceList: Ref.ObjectRef<(() -> Unit)?>,
    uid: EditText,
    gid: EditText,
    existing: NasConnection?,
    scanResults: LinearLayout,
    content: View,
) {
    // Listing runs on the IO dispatcher, and withContext resumes on the caller's context, so the
    // view updates below happen there.
    val exports = withContext(Dispatchers.IO) { listNfsExports(address) }
    // The dialog may have been dismissed while the listing ran, so stop before touching views that
    // are no longer shown.
    if (!dialog.isShowing) return

    when {
        exports.size == 1 ->
            MediaBrowserFragment.applyNfsExport(
                export,
                fragment,
                host,
                name,
                scanStatus,
                showDeviceList,
                dialog,
                uid,
                gid,
                existing,
                exports.first(),
            )
        // This branch is reached only with two or more exports, because a size of 1 matched the
        // branch above.
        exports.isNotEmpty() -> {
            scanStatus.text = fragment.getString(R.string.media_nfs_exports_header, address)
            MediaBrowserFragment.showNfsExports(
                scanResults,
                fragment,
                scanStatus,
                showDeviceList,
                content,
                export,
                host,
                name,
                dialog,
                uid,
                gid,
                existing,
                exports,
            )
        }
        else -> {
            // An empty result changes only the status text and leaves the form fields as they
            // were.
            scanStatus.setText(R.string.media_nfs_exports_none)
        }
    }
}
