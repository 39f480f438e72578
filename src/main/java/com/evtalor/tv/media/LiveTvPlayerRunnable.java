/*
 * A Runnable that runs one of three static LiveTvPlayerActivity helpers on the stored activity,
 * chosen by the mode fixed at construction.
 */
package com.evtalor.tv.media;

public final class LiveTvPlayerRunnable implements Runnable {
    public final int mode;
    public final LiveTvPlayerActivity activity;

    public LiveTvPlayerRunnable(LiveTvPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Every mode other than 0 and 1, negatives included, runs applyTypedDigits.
        switch (mode) {
            case 0:
                LiveTvPlayerActivity.loadEpgRepository(activity);
                return;
            case 1:
                LiveTvPlayerActivity.hideInfoPanel(activity);
                return;
            default:
                LiveTvPlayerActivity.applyTypedDigits(activity);
                return;
        }
    }
}
