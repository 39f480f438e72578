/*
 * Holds the IPTV playlist dialog's two text fields, radio group, playlist, fragment and dialog.
 * When the dialog is shown, it passes all of them with the shown DialogInterface to
 * MediaBrowserFragment.onAddIptvDialogShow.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

public final class IptvDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog builder;
    public final MediaBrowserFragment fragment;
    public final EditText nameField;
    public final EditText pathField;
    public final RadioGroup group;
    public final IptvPlaylist playlist;

    /**
     * The parameter order differs from the field order. nameField and pathField share a type, so
     * swapping them at a call site still compiles.
     */
    public IptvDialogShowListener(EditText nameField, EditText pathField, RadioGroup group, IptvPlaylist playlist, MediaBrowserFragment fragment, AlertDialog builder) {
        this.builder = builder;
        this.fragment = fragment;
        this.nameField = nameField;
        this.pathField = pathField;
        this.group = group;
        this.playlist = playlist;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MediaBrowserFragment.onAddIptvDialogShow(this.builder, this.fragment, this.nameField, this.pathField, this.group, this.playlist, dialogInterface);
    }
}
