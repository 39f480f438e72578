package com.evtalor.tv.media;

import android.view.View;

import com.evtalor.tv.remote.RemoteKeyboardView;

/**
 * fragment is typed Function0, and the same value goes to all modes. Modes 2 and above reach
 * RemoteKeyboardView instead of the fragment.
 */
public final class MediaBrowserActionClickListener implements View.OnClickListener {
    public final int mode;
    public final kotlin.jvm.functions.Function0 fragment;

    public MediaBrowserActionClickListener(kotlin.jvm.functions.Function0 function, int i) {
        this.mode = i;
        this.fragment = function;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MediaBrowserFragment.onNfsAddClick(this.fragment, view);
                return;
            case 1:
                MediaBrowserFragment.onSmbAddClick(this.fragment, view);
                return;
            default:
                RemoteKeyboardView.runAction(this.fragment, view);
        }
    }
}
