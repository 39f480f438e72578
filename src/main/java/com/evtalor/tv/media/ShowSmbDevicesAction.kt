/*
 * Rebuilds the SMB dialog's device list. It cancels any running scan, clears the result rows and
 * adds one button per stored device address. Choosing a button passes that address and all of the
 * dialog state to browseSmbShares. The scan job, the generation counter, the device list and
 * showDevices are Ref holders shared with other code, so changes made here are visible to anyone
 * holding the same refs.
 */
package com.evtalor.tv.media

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.evtalor.tv.R
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Used as a no-argument callback and can run any number of times, because each call rebuilds the
 * list from scratch.
 */
internal class ShowSmbDevicesAction(
    private val scanJob: Ref.ObjectRef<Job?>,
    private val scanGeneration: Ref.IntRef,
    private val browse: Button,
    /** 结果行容器。 */
    private val results: LinearLayout,
    /** 对话框内的状态文本。 */
    private val scanStatus: TextView,
    /** 扫描找到的设备地址。 */
    private val devices: Ref.ObjectRef<List<String>>,
    /** SMB 服务器主机输入框。 */
    private val host: EditText,
    private val fragment: MediaBrowserFragment,
    private val name: EditText,
    private val share: EditText,
    /** 匿名 SMB 开关。 */
    private val anonymous: CheckBox,
    private val username: EditText,
    private val domain: EditText,
    private val port: EditText,
    private val existing: SmbConnection?,
    private val password: EditText,
    private val showDevices: Ref.ObjectRef<(() -> Unit)?>,
    /** 对话框内容视图。 */
    private val content: View,
    private val dialog: AlertDialog,
) : () -> Unit {

    override fun invoke() {
        // Stop any scan still running so its work does not continue alongside the rebuilt list.
        scanJob.element?.cancel()
        // Incrementing gives the counter a value that differs from any value captured before this
        // call.
        scanGeneration.element++
        browse.isEnabled = true
        // Clearing first keeps repeated calls from stacking duplicate rows.
        results.removeAllViews()
        // An empty device list shows the no-devices message, and any other list shows a prompt to
        // pick a device.
        scanStatus.setText(
            if (devices.element.isEmpty()) {
                R.string.media_smb_scan_none
            } else {
                R.string.media_smb_pick_device
            }
        )
        // Buttons follow the order of devices.element, one per entry, including any repeated
        // addresses.
        for (device in devices.element) {
            // Each lambda captures its own device, so a button browses the address it was created
            // for.
            MediaBrowserFragment.addSmbResultButton(results, content, device) {
                MediaBrowserFragment.browseSmbShares(
                    host,
                    fragment,
                    scanJob,
                    scanGeneration,
                    results,
                    scanStatus,
                    browse,
                    name,
                    share,
                    anonymous,
                    username,
                    domain,
                    port,
                    existing,
                    password,
                    showDevices,
                    content,
                    dialog,
                    device,
                )
            }
        }
    }
}
