/*
 * A dialog click listener whose two constructors fix its mode: 0 for a source menu on a browser
 * item, 1 for confirming a local directory rename. The untyped source and item fields hold
 * different types in each mode.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;
import android.widget.EditText;

public final class MediaBrowserDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MediaBrowserFragment fragment;
    /**
     * Holds a MediaBrowserFragment.Source in mode 0 and the name EditText in mode 1.
     */
    public final Object source;
    /**
     * Holds a MediaBrowserItem in mode 0 and a LocalDirectory in mode 1.
     */
    public final Object item;

    public MediaBrowserDialogListener(
            MediaBrowserFragment fragment,
            MediaBrowserFragment.Source source,
            MediaBrowserItem item) {
        this.mode = 0;
        this.fragment = fragment;
        this.source = source;
        this.item = item;
    }

    public MediaBrowserDialogListener(
            EditText nameField,
            MediaBrowserFragment fragment,
            LocalDirectory directory) {
        // The mode comes from which constructor ran, and the fields are final, so the casts in
        // onClick match the stored types.
        this.mode = 1;
        this.source = nameField;
        this.fragment = fragment;
        this.item = directory;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                MediaBrowserFragment.onSourceMenuItemSelected(
                    fragment,
                    (MediaBrowserFragment.Source) source,
                    (MediaBrowserItem) item,
                    dialogInterface,
                    i
                );
                return;
            default:
                // The argument order mirrors the second constructor, with the EditText first and
                // the fragment second.
                MediaBrowserFragment.onRenameLocalConfirmed(
                    (EditText) source,
                    fragment,
                    (LocalDirectory) item,
                    dialogInterface,
                    i
                );
        }
    }
}
