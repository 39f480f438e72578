package com.evtalor.tv.remote

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * [AlertDialog.Builder] that registers the dialog with [RemoteUiDispatcher]. Everything else is
 * inherited.
 */
class RemoteAwareAlertBuilder(context: Context) : AlertDialog.Builder(context) {

  /**
   * show() calls create() internally, so a shown dialog is tracked twice.
   */
  override fun create(): AlertDialog = super.create().also { RemoteUiDispatcher.trackDialog(it) }

  override fun show(): AlertDialog = super.show().also { RemoteUiDispatcher.trackDialog(it) }
}
