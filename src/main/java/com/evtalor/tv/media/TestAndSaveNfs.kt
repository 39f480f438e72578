/*
 * Tests an NFS connection off the main thread. Only if the test returns without throwing does it
 * save the connection, close the dialog and open the root path "/".
 */
package com.evtalor.tv.media

import android.content.DialogInterface
import android.widget.Toast
import com.evtalor.tv.R
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 测试 NFS 连接，成功后保存并打开根目录；失败时重新启用按钮并提示错误。 */
internal suspend fun testAndSaveNfs(
    fragment: MediaBrowserFragment,
    connection: NasConnection,
    dialog: AlertDialog,
) {
    try {
        // Any exception thrown here skips the save, the dismissal and the navigation below.
        withContext(Dispatchers.IO) { NfsTestAction(NfsMediaClient(), connection).invoke() }
        fragment.nasConnections.save(connection)
        dialog.dismiss()
        fragment.focusListAfterLoad = true
        fragment.openNfs(connection, "/")
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the coroutine still ends, rather than being reported as
        // a connection failure.
        throw e
    } catch (e: Exception) {
        // Re-enabling the button lets it be pressed again, and the safe call skips this if the
        // button is absent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.media_nfs_connection_failed, fragment.readableError(e)),
            Toast.LENGTH_LONG,
        ).show()
    }
}
