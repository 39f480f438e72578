/*
 * The show-time counterpart of WebDavClickListener: it keeps the same seven references and passes
 * them, with the shown dialog, to MediaBrowserFragment.onAddWebDavDialogShow.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class WebDavDialogShowListener
        implements DialogInterface.OnShowListener {
    public final EditText nameField;
    public final EditText urlField;
    public final EditText usernameField;
    public final EditText passwordField;
    public final MediaBrowserFragment fragment;
    public final WebDavConnection connection;
    public final AlertDialog dialog;

    /**
     * Takes the same parameter order as WebDavClickListener's constructor, so both listeners can
     * be built from one argument list.
     */
    public WebDavDialogShowListener(
            EditText nameField,
            EditText urlField,
            EditText usernameField,
            EditText passwordField,
            MediaBrowserFragment fragment,
            WebDavConnection connection,
            AlertDialog dialog) {
        this.dialog = dialog;
        this.fragment = fragment;
        this.nameField = nameField;
        this.urlField = urlField;
        this.usernameField = usernameField;
        this.connection = connection;
        this.passwordField = passwordField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Unlike the constructor, this call starts with dialog and fragment and places
        // passwordField after connection, the same order WebDavClickListener uses minus the view.
        MediaBrowserFragment.onAddWebDavDialogShow(
                this.dialog,
                this.fragment,
                this.nameField,
                this.urlField,
                this.usernameField,
                this.connection,
                this.passwordField,
                dialogInterface);
    }
}
