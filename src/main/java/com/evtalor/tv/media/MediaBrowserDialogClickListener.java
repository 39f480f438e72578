/*
 * Maps a mode number to one of eight MediaBrowserFragment dialog handlers. Each handler gets the
 * stored fragment plus the clicked dialog and the button or item index.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;

public final class MediaBrowserDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MediaBrowserFragment fragment;

    public MediaBrowserDialogClickListener(MediaBrowserFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 to 2 serve the media license prompt and 3 to 5 the WebDAV one, in different
        // orders. Media goes cancel, confirm, website, while WebDAV goes confirm, cancel, website,
        // so the offsets between the groups do not line up.
        switch (mode) {
            case 0:
                MediaBrowserFragment.onMediaLicenseRequiredCancel(this.fragment, dialog, which);
                return;
            case 1:
                MediaBrowserFragment.onMediaLicenseRequiredConfirm(this.fragment, dialog, which);
                return;
            case 2:
                MediaBrowserFragment.onMediaLicenseRequiredWebsite(this.fragment, dialog, which);
                return;
            case 3:
                MediaBrowserFragment.onWebDavLicenseRequiredConfirm(this.fragment, dialog, which);
                return;
            case 4:
                MediaBrowserFragment.onWebDavLicenseRequiredCancel(this.fragment, dialog, which);
                return;
            case 5:
                MediaBrowserFragment.onWebDavLicenseRequiredWebsite(this.fragment, dialog, which);
                return;
            case 6:
                MediaBrowserFragment.onViewOptionItemClicked(this.fragment, dialog, which);
                return;
            default:
                // Reached by mode 7 and by any value outside 0 to 6.
                MediaBrowserFragment.onNasProtocolChosen(this.fragment, dialog, which);
                return;
        }
    }
}
