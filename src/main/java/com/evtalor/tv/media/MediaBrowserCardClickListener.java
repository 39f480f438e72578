package com.evtalor.tv.media;

import android.view.View;

import g.k_2;

/**
 * Mode decides the types of owner and extra: fragment and card, adapter and item, or for 2 and up,
 * k_2 and T2.a_2.
 */
public final class MediaBrowserCardClickListener implements View.OnClickListener {
    public final int mode;

    public final Object owner;

    public final Object extra;

    public MediaBrowserCardClickListener(int i, Object obj, Object obj2) {
        this.mode = i;
        this.owner = obj;
        this.extra = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MediaBrowserFragment.onSourceCardClicked((MediaBrowserFragment) owner, (MediaBrowserFragment.SourceCard) extra, view);
                return;
            case 1:
                MediaBrowserAdapter.Holder.invokeClick((MediaBrowserAdapter) owner, (MediaBrowserItem) extra, view);
                return;
            default:
                MediaBrowserFragment.onAddSourceOptionClicked((k_2) owner, (T2.a_2) extra, view);
                return;
        }
    }
}
