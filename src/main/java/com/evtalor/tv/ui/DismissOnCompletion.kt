package com.evtalor.tv.ui

import android.app.AlertDialog

// Dismisses the dialog once the job completes, whether it failed or not.
class DismissOnCompletion(private val dialog: AlertDialog) : (Throwable?) -> Unit {
    /**
     * The throwable is not inspected; null and non-null causes both dismiss.
     */
    override fun invoke(it: Throwable?) {
        dialog.dismiss()
    }
}
