/*
 * Captures a password dialog's two text fields, the fragment, the dialog and a follow-up
 * Function0. On show, it passes them with the shown dialog to
 * MediaBrowserFragment.onPasswordDialogShow.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * first and second are both EditText, so the compiler cannot catch a swapped argument.
 */
public final class PasswordDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog builder;
    public final EditText first;
    public final MediaBrowserFragment fragment;
    public final EditText second;
    public final kotlin.jvm.functions.Function0 then;

    public PasswordDialogShowListener(kotlin.jvm.functions.Function0 then, EditText first, EditText second, MediaBrowserFragment fragment, AlertDialog builder) {
        this.builder = builder;
        this.first = first;
        this.fragment = fragment;
        this.second = second;
        this.then = then;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The call order is builder, first, fragment, second, then. The constructor instead starts
        // with then and ends with builder.
        MediaBrowserFragment.onPasswordDialogShow(this.builder, this.first, this.fragment, this.second, this.then, dialogInterface);
    }
}
