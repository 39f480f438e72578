package com.evtalor.tv;

/**
 * One Runnable class for several deferred MainActivity actions, chosen by step.
 */
public final class MainActivityRunnable implements Runnable {
    public final int step;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Steps 0 to 6 each name a handler. Any other value, including 7, runs
        // onIntentForegroundEntry, so a mistyped step silently lands there.
        switch (this.step) {
            case 0:
                MainActivity.onActivationRevokedLater(this.activity);
                return;
            case 1:
                MainActivity.postHandlePhoneRemoteBack(this.activity);
                return;
            case 2:
                MainActivity.hideBannerNow(this.activity);
                return;
            case 3:
                MainActivity.onStartForegroundEntry(this.activity);
                return;
            case 4:
                MainActivity.postShowHomePage(this.activity);
                return;
            case 5:
                MainActivity.postShowPhoneRemotePage(this.activity);
                return;
            case 6:
                MainActivity.onMediaIntentRequested(this.activity);
                return;
            default:
                MainActivity.onIntentForegroundEntry(this.activity);
                return;
        }
    }
}
