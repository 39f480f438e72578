/*
 * Forwards a click to MediaBrowserFragment.onAddSmbClicked, passing on the dialog widgets, the
 * shared scan holders, the optional existing connection captured at construction, and the clicked
 * view.
 */
package com.evtalor.tv.media

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Each field is only handed on unchanged; the Ref types are mutable holders, so anything the
 * handler writes to them lands in the same cells the creator of this listener holds.
 */
class SmbConnectClickListener(
    val fragment: MediaBrowserFragment,
    val scanJob: Ref.ObjectRef<*>,
    val scanGeneration: Ref.IntRef,
    val rescanButton: Button,
    val browseButton: Button,
    val dialog: AlertDialog,
    val devices: Ref.ObjectRef<*>,
    val hostInput: EditText,
    val portInput: EditText,
    val userInput: EditText,
    val anonymousCheck: CheckBox,
    val passwordInput: EditText,
    val shareInput: EditText,
    val domainInput: EditText,
    val connection: SmbConnection?,
    val pathInput: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        MediaBrowserFragment.onAddSmbClicked(
            fragment,
            scanJob,
            scanGeneration,
            rescanButton,
            browseButton,
            dialog,
            devices,
            hostInput,
            portInput,
            userInput,
            anonymousCheck,
            passwordInput,
            shareInput,
            domainInput,
            connection,
            pathInput,
            view
        )
    }
}
