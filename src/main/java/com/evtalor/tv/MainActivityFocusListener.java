package com.evtalor.tv;

import android.view.View;

import com.evtalor.tv.media.MediaBrowserAdapter;

/**
 * Shared focus listener for the navigation buttons and for media browser rows.
 */
public final class MainActivityFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public MainActivityFocusListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Kinds 0 to 3 (home, media, remote, settings) require target to be a MainActivity. Any
        // other kind requires a MediaBrowserAdapter.Holder. A mismatch throws ClassCastException
        // only when focus changes.
        switch (this.kind) {
            case 0:
                MainActivity.onHomeNavFocusChanged((MainActivity) this.target, view, hasFocus);
                return;
            case 1:
                MainActivity.onMediaNavFocusChanged((MainActivity) this.target, view, hasFocus);
                return;
            case 2:
                MainActivity.onRemoteNavFocusChanged((MainActivity) this.target, view, hasFocus);
                return;
            case 3:
                MainActivity.onSettingsNavFocusChanged((MainActivity) this.target, view, hasFocus);
                return;
            default:
                MediaBrowserAdapter.Holder.invokeFocusChange((MediaBrowserAdapter.Holder) this.target, view, hasFocus);
                return;
        }
    }
}
