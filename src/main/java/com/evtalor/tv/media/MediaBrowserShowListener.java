/*
 * When a dialog is shown, passes the dialog, the fragment and a view to either the add-source
 * chooser setup or the private dialog setup, chosen by mode.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class MediaBrowserShowListener
        implements DialogInterface.OnShowListener {
    public final int mode;
    public final AlertDialog builder;
    public final MediaBrowserFragment fragment;
    /**
     * A plain View in mode 0. In every other mode it must be an EditText, since onShow casts it.
     */
    public final View view;

    public MediaBrowserShowListener(
            AlertDialog builder,
            MediaBrowserFragment fragment,
            View view,
            int mode) {
        this.mode = mode;
        this.builder = builder;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                MediaBrowserFragment.onAddSourceChooserShow(this.builder, this.fragment, this.view, dialogInterface);
                return;
            default:
                // The cast runs on each show, so a wrong view type fails only when the dialog
                // appears, not when the listener is built.
                MediaBrowserFragment.onPrivateDialogShow(this.builder, this.fragment, (EditText) this.view, dialogInterface);
                return;
        }
    }
}
