/*
 * Runs one posted task: run() switches on an integer kind, casts the stored target to the type
 * that kind expects and passes it to a static helper on a remote-control, media or DLNA class.
 * Kinds 9 to 15 each have one branch, and any other kind does nothing.
 */
package app.dispatch

import com.evtalor.tv.dlna.UpnpHttpServer
import com.evtalor.tv.media.MediaBrowserFragment
import com.evtalor.tv.media.MediaPlayerActivity
import com.evtalor.tv.remote.RemoteControlServer
import com.evtalor.tv.remote.RemoteKeyboardBridge
import com.evtalor.tv.remote.RemoteKeyboardService
import com.evtalor.tv.remote.RemoteUiDispatcher
import android.app.Dialog
import android.view.View

/**
 * Runnable that performs one of several posted tasks on [target], selected by [kind].
 */
class RunnableDispatcher(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        // A null or mismatched target makes the branch's cast throw instead of running the task.
        when (kind) {

            15 -> {
                RemoteUiDispatcher.pressBackOnDialog(target as Dialog)
                return
            }

            14 -> {
                RemoteKeyboardBridge.requestHideKeyboard(target as RemoteKeyboardService)
                return
            }

            13 -> {
                RemoteControlServer.runAcceptLoop(target as RemoteControlServer)
                return
            }

            12 -> {
                MediaPlayerActivity.hideResumeView(target as MediaPlayerActivity)
                return
            }

            11 -> {
                MediaBrowserFragment.focusFirstItem(target as MediaBrowserFragment)
                return
            }

            10 -> {
                // Kind 10 passes a plain View rather than the fragment itself.
                MediaBrowserFragment.onAddSourceChooserClicked(target as View)
                return
            }

            9 -> {
                UpnpHttpServer.runServer(target as UpnpHttpServer)
                return
            }

        }
    }
}
