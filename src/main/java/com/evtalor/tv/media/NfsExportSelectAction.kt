/*
 * Captures one export path together with the connection dialog's views and state, so that the path
 * can be applied later as a plain no-argument callback.
 */
package com.evtalor.tv.media

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/** 从 NFS 服务器导出列表选择某项，并交给连接对话框使用。 */
internal class NfsExportSelectAction(
    private val path: String,
    /** 导出路径输入框。 */
    private val export: EditText,
    private val fragment: MediaBrowserFragment,
    private val host: EditText,
    private val name: EditText,
    private val scanStatus: TextView,
    private val showDeviceList: Ref.ObjectRef<(() -> Unit)?>,
    private val dialog: AlertDialog,
    /** UID 输入框。 */
    private val uid: EditText,
    /** GID 输入框。 */
    private val gid: EditText,
    private val existing: NasConnection?,
) : () -> Unit {

    /**
     * Forwards every captured value, plus path as the chosen export, to applyNfsExport and adds no
     * logic of its own.
     */
    override fun invoke() {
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
            path,
        )
    }
}
