package com.evtalor.tv;

import android.content.DialogInterface;

/**
 * Button handler for the license dialog; kind picks which button's action runs.
 */
public final class LicenseDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public LicenseDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 license key, 1 WeChat support, 2 purchase, anything else purchase from QR. Dialog
        // and button index are passed through unchanged.
        switch (this.kind) {
            case 0:
                MainActivity.onLicenseKeyClicked(this.activity, dialog, which);
                return;
            case 1:
                MainActivity.onWechatSupportClicked(this.activity, dialog, which);
                return;
            case 2:
                MainActivity.onPurchaseClicked(this.activity, dialog, which);
                return;
            default:
                MainActivity.onPurchaseFromQrClicked(this.activity, dialog, which);
                return;
        }
    }
}
