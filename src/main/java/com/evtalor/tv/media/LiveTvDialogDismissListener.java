/*
 * A stateless dialog click listener that forwards the dialog and the clicked index to
 * LiveTvPlayerActivity.dismissProgrammeGuide.
 */
package com.evtalor.tv.media;

import android.content.DialogInterface;

public final class LiveTvDialogDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface di, int i) {
        LiveTvPlayerActivity.dismissProgrammeGuide(di, i);
    }
}
