package com.evtalor.tv.media;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * The four EditText fields share one type, so a swapped argument compiles. connection is passed
 * before passwordField in the call.
 */
public final class WebDavClickListener implements View.OnClickListener {
    public final MediaBrowserFragment fragment;
    public final AlertDialog builder;
    public final EditText hostField;
    public final EditText portField;
    public final EditText pathField;
    public final WebDavConnection connection;
    public final EditText passwordField;

    public WebDavClickListener(EditText hostField, EditText portField, EditText pathField, EditText passwordField, MediaBrowserFragment fragment, WebDavConnection connection, AlertDialog builder) {
        this.fragment = fragment;
        this.builder = builder;
        this.hostField = hostField;
        this.portField = portField;
        this.pathField = pathField;
        this.connection = connection;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(View view) {
        MediaBrowserFragment.onAddWebDavClicked(this.fragment, this.builder, this.hostField, this.portField, this.pathField, this.connection, this.passwordField, view);
    }
}
