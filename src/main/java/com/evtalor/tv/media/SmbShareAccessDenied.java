package com.evtalor.tv.media;

import java.io.IOException;

/** Thrown when listing SMB shares is denied. */
public final class SmbShareAccessDenied extends IOException {
    /**
     * This is an IOException, so catch it before any general IOException handler.
     */
    public SmbShareAccessDenied() {
        super("SMB share listing access denied");
    }
}
