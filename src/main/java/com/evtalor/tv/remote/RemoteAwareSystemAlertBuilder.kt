package com.evtalor.tv.remote

import android.app.AlertDialog
import android.content.Context

/**
 * The framework twin of [RemoteAwareAlertBuilder]: registers the dialog with
 * [RemoteUiDispatcher].
 */
class RemoteAwareSystemAlertBuilder(context: Context) : AlertDialog.Builder(context) {

  override fun create(): AlertDialog = super.create().also { RemoteUiDispatcher.trackDialog(it) }

  /**
   * As in the androidx builder, show() calls create(), so a shown dialog is tracked twice.
   */
  override fun show(): AlertDialog = super.show().also { RemoteUiDispatcher.trackDialog(it) }
}
