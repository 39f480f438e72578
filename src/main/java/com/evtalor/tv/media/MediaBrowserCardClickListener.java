/*
 * Dispatches a view click to a source-card handler, an adapter item handler or an add-source
 * option handler. Each gets an owner and an extra whose types depend on mode.
 */
package com.evtalor.tv.media;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Mode decides the types of owner and extra: fragment and card, adapter and item, or for 2 and up,
 * AlertDialog and Function0.
 */
public final class MediaBrowserCardClickListener implements View.OnClickListener {
    public final int mode;

    /**
     * The cast happens at click time, not at construction, so a mismatch with mode surfaces only
     * as a ClassCastException inside onClick.
     */
    public final Object owner;

    public final Object extra;

    public MediaBrowserCardClickListener(int mode, Object owner, Object extra) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MediaBrowserFragment.onSourceCardClicked((MediaBrowserFragment) owner, (MediaBrowserFragment.SourceCard) extra, view);
                return;
            case 1:
                // The adapter case goes through MediaBrowserAdapter.Holder, not
                // MediaBrowserFragment.
                MediaBrowserAdapter.Holder.invokeClick((MediaBrowserAdapter) owner, (MediaBrowserItem) extra, view);
                return;
            default:
                MediaBrowserFragment.onAddSourceOptionClicked((AlertDialog) owner, (kotlin.jvm.functions.Function0) extra, view);
                return;
        }
    }
}
