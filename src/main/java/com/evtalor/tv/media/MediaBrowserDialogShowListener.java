package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * nameField and pathField are both EditText, so the compiler cannot catch a swapped argument.
 */
public final class MediaBrowserDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog builder;
    public final EditText nameField;
    public final MediaBrowserFragment fragment;
    public final EditText pathField;
    public final kotlin.jvm.functions.Function0 state;

    public MediaBrowserDialogShowListener(kotlin.jvm.functions.Function0 state, EditText nameField, EditText pathField, MediaBrowserFragment fragment, AlertDialog builder) {
        this.builder = builder;
        this.nameField = nameField;
        this.fragment = fragment;
        this.pathField = pathField;
        this.state = state;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        MediaBrowserFragment.onPasswordDialogShow(this.builder, this.nameField, this.fragment, this.pathField, this.state, dialog);
    }
}
