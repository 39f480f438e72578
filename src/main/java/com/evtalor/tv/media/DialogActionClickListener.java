/*
 * Routes a dialog button or item click, with its index, to one of three static handlers chosen by
 * mode. The untyped target is cast to the type that handler expects.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;

public final class DialogActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    /**
     * Its runtime type must match mode: LiveTvPlayerActivity for 0, Function0 for 1, and
     * MediaPlayerActivity for any other value, or onClick throws ClassCastException.
     */
    public final Object target;

    public DialogActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (mode) {
            case 0:
                LiveTvPlayerActivity.onChannelPicked((LiveTvPlayerActivity) target, di, i);
                return;
            case 1:
                MediaBrowserFragment.onRemoveConfirmed((kotlin.jvm.functions.Function0) target, di, i);
                return;
            default:
                MediaPlayerActivity.onPlayerSettingChosen((MediaPlayerActivity) target, di, i);
                return;
        }
    }
}
