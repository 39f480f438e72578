/*
 * Holds the WebDAV form's four text fields, the fragment, a WebDavConnection and the dialog. On
 * click, it forwards them with the clicked view to MediaBrowserFragment.onAddWebDavClicked.
 */
package com.evtalor.tv.media;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class WebDavClickListener implements View.OnClickListener {
    public final MediaBrowserFragment fragment;
    public final AlertDialog dialog;
    public final EditText nameField;
    public final EditText urlField;
    public final EditText usernameField;
    public final WebDavConnection connection;
    public final EditText passwordField;

    public WebDavClickListener(EditText nameField, EditText urlField, EditText usernameField, EditText passwordField, MediaBrowserFragment fragment, WebDavConnection connection, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.nameField = nameField;
        this.urlField = urlField;
        this.usernameField = usernameField;
        this.connection = connection;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(View view) {
        // The call puts fragment and dialog first and moves passwordField after connection. With
        // four EditText values in play, a misordered field still compiles, so match each name to
        // its parameter.
        MediaBrowserFragment.onAddWebDavClicked(this.fragment, this.dialog, this.nameField, this.urlField, this.usernameField, this.connection, this.passwordField, view);
    }
}
