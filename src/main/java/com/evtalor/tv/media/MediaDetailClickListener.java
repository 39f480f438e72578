/*
 * Binds a detail activity and one MediaEntry to a button, and on click calls either the play
 * handler or the restart handler, depending on mode.
 */
package com.evtalor.tv.media;

import android.view.View;

public final class MediaDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final MediaDetailActivity activity;
    public final MediaEntry entry;

    public MediaDetailClickListener(MediaDetailActivity activity, MediaEntry entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 plays; any other value restarts, so a stray mode gives a restart rather than an
        // error.
        switch (mode) {
            case 0:
                MediaDetailActivity.onPlayClick(this.activity, this.entry, view);
                return;
            default:
                MediaDetailActivity.onRestartClick(this.activity, this.entry, view);
                return;
        }
    }
}
