/*
 * A click listener that, for mode 0, casts target to MediaPlayerActivity and calls its settings
 * button handler.
 */
package com.evtalor.tv.media;

import android.view.View;

public final class MediaPlayerControlClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public MediaPlayerControlClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The switch has no default branch, so for any mode other than 0 the click does nothing.
        switch (mode) {
            case 0:
                MediaPlayerActivity.onSettingsButtonClick((MediaPlayerActivity) this.target, view);
                return;
        }
    }
}
