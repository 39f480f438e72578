/*
 * A long-click listener that forwards to a source-card handler or an adapter item handler. It
 * returns that handler's boolean, which tells Android whether the long click was consumed.
 */
package com.evtalor.tv.media;

import android.view.View;

public final class MediaBrowserLongClickListener implements View.OnLongClickListener {
    public final int mode;

    public final Object owner;

    public final Object extra;

    public MediaBrowserLongClickListener(int mode, Object owner, Object extra) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Mode 0 expects a fragment and a SourceCard; any other mode expects an adapter and a
        // MediaBrowserItem.
        switch (mode) {
            case 0:
                return MediaBrowserFragment.onSourceCardLongClicked((MediaBrowserFragment) owner, (MediaBrowserFragment.SourceCard) extra, view);
            default:
                return MediaBrowserAdapter.Holder.invokeLongClick((MediaBrowserAdapter) owner, (MediaBrowserItem) extra, view);
        }
    }
}
