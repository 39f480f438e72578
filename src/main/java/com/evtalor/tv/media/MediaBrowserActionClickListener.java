/*
 * Passes a stored Function0 and the clicked view to one of three static click handlers chosen by
 * mode. The action is never invoked here, only handed on.
 */
package com.evtalor.tv.media;

import android.view.View;

import com.evtalor.tv.remote.RemoteKeyboardView;

/**
 * The same action goes to all modes. Modes 2 and above reach
 * RemoteKeyboardView instead of the fragment.
 */
public final class MediaBrowserActionClickListener implements View.OnClickListener {
    public final int mode;
    public final kotlin.jvm.functions.Function0 action;

    public MediaBrowserActionClickListener(kotlin.jvm.functions.Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Negative modes also fall to the default branch and reach RemoteKeyboardView.runAction.
        switch (mode) {
            case 0:
                MediaBrowserFragment.onNfsResultClick(this.action, view);
                return;
            case 1:
                MediaBrowserFragment.onSmbResultClick(this.action, view);
                return;
            default:
                RemoteKeyboardView.runAction(this.action, view);
        }
    }
}
