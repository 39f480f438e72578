/*
 * A media browser click listener that calls one of two static MediaBrowserFragment handlers with
 * the stored fragment and the clicked view.
 */
package com.evtalor.tv.media;

import android.view.View;

/**
 * Mode 0 opens the add-source chooser, and every other mode value reaches onViewOptionsClicked.
 */
public final class MediaBrowserClickListener
        implements View.OnClickListener {
    public final int mode;
    public final MediaBrowserFragment fragment;

    public MediaBrowserClickListener(
            MediaBrowserFragment fragment,
            int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Only mode 0 selects onAddSourceClicked. The default catches all other values, negatives
        // included, so an unexpected mode still routes to onViewOptionsClicked.
        switch (this.mode) {
            case 0:
                MediaBrowserFragment.onAddSourceClicked(this.fragment, view);
                return;
            default:
                MediaBrowserFragment.onViewOptionsClicked(this.fragment, view);
                return;
        }
    }
}
