/*
 * A dialog click listener whose mode selects one of five handlers, four in MediaBrowserFragment
 * and one in LiveTvPlayerActivity. The owner and extra fields are cast to the types that handler
 * takes.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;

import java.util.List;

public final class MediaDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final Object owner;

    public final Object extra;

    public MediaDialogClickListener(int mode, Object owner, Object extra) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (this.mode) {
            case 0:
                MediaBrowserFragment.onUnhideConfirmed((MediaBrowserFragment) this.owner, (MediaBrowserFragment.PrivatePayload) this.extra, di, i);
                return;
            case 1:
                // Only this mode puts a List in owner and the activity in extra. Every other mode
                // keeps the fragment in owner.
                LiveTvPlayerActivity.onGroupPicked((List) this.owner, (LiveTvPlayerActivity) this.extra, di, i);
                return;
            case 2:
                MediaBrowserFragment.onOfferPrivacyConfirmed((MediaBrowserFragment) this.owner, (PrivateEntry) this.extra, di, i);
                return;
            case 3:
                MediaBrowserFragment.onPromptInstallApk((MediaBrowserFragment) this.owner, (MediaEntry) this.extra, di, i);
                return;
            default:
                // Every mode from 4 up, and any negative mode, reaches the sort handler, so extra
                // must be a MediaSortOrder array in those cases.
                MediaBrowserFragment.onSortOptionSelected((MediaBrowserFragment) this.owner, (MediaSortOrder[]) this.extra, di, i);
                return;
        }
    }
}
