package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;

import g.k_2;

/**
 * nameField and pathField are both EditText, so the compiler cannot catch a swapped argument.
 */
public final class MediaBrowserDialogShowListener implements DialogInterface.OnShowListener {
    public final k_2 builder;
    public final EditText nameField;
    public final MediaBrowserFragment fragment;
    public final EditText pathField;
    public final T2.a_2 state;

    public MediaBrowserDialogShowListener(T2.a_2 state, EditText nameField, EditText pathField, MediaBrowserFragment fragment, k_2 builder) {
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
