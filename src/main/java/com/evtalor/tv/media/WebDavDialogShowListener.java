package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * The four EditText fields share one type, so swapping them compiles. The call below passes
 * connection before passwordField, unlike the constructor order.
 */
public final class WebDavDialogShowListener
        implements DialogInterface.OnShowListener {
    public final EditText hostField;
    public final EditText portField;
    public final EditText pathField;
    public final EditText passwordField;
    public final MediaBrowserFragment fragment;
    public final WebDavConnection connection;
    public final AlertDialog builder;

    public WebDavDialogShowListener(
            EditText hostField,
            EditText portField,
            EditText pathField,
            EditText passwordField,
            MediaBrowserFragment fragment,
            WebDavConnection connection,
            AlertDialog builder) {
        this.builder = builder;
        this.fragment = fragment;
        this.hostField = hostField;
        this.portField = portField;
        this.pathField = pathField;
        this.connection = connection;
        this.passwordField = passwordField;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        MediaBrowserFragment.onAddWebDavDialogShow(
                this.builder,
                this.fragment,
                this.hostField,
                this.portField,
                this.pathField,
                this.connection,
                this.passwordField,
                dialog);
    }
}
