package com.evtalor.tv.media;

import android.view.View;

/**
 * Mode 0 handles root view clicks, and every other mode value reaches onViewCreatedClick.
 */
public final class MediaBrowserClickListener
        implements View.OnClickListener {
    public final int mode;
    public final MediaBrowserFragment fragment;

    public MediaBrowserClickListener(
            MediaBrowserFragment fragment,
            int i) {
        this.mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MediaBrowserFragment.onRootViewClicked(this.fragment, view);
                return;
            default:
                MediaBrowserFragment.onViewCreatedClick(this.fragment, view);
                return;
        }
    }
}
