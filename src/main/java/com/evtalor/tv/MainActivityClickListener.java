package com.evtalor.tv;

import android.view.View;

/**
 * One listener class serves all four navigation buttons; index selects the handler.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Index mapping: 0 remote, 1 settings, 2 home, any other value media. This order differs
        // from MainActivityFocusListener's kind numbering.
        switch (this.index) {
            case 0:
                MainActivity.onRemoteNavClicked(this.activity, view);
                return;
            case 1:
                MainActivity.onSettingsNavClicked(this.activity, view);
                return;
            case 2:
                MainActivity.onHomeNavClicked(this.activity, view);
                return;
            default:
                MainActivity.onMediaNavClicked(this.activity, view);
                return;
        }
    }
}
