/*
 * Forwards a choice dialog click to MediaPlayerActivity's subtitle size handler or its playback
 * speed handler, chosen by mode. The array of offered float values is passed along with the click.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;

public final class MediaPlayerChoiceDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MediaPlayerActivity activity;
    /**
     * Passed by reference to the handler together with the clicked index i.
     */
    public final float[] choices;

    public MediaPlayerChoiceDialogListener(MediaPlayerActivity activity, float[] choices, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (mode) {
            case 0:
                MediaPlayerActivity.onSubtitleSizeChosen(this.activity, this.choices, di, i);
                return;
            default:
                MediaPlayerActivity.onSpeedChosen(this.activity, this.choices, di, i);
                return;
        }
    }
}
