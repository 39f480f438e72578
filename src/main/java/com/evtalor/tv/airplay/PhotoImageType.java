package com.evtalor.tv.airplay;

import h0.d_2;

/**
 * Image formats accepted for photos, each paired with its MIME type.
 */
public enum PhotoImageType {
    JPEG("image/jpeg"),
    PNG("image/png");

    private static final N2.a_2 $ENTRIES = d_2.g(values());
    private final String mimeType;

    PhotoImageType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static N2.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * Returns the exact MIME string, for example "image/png" for PNG.
     */
    public final String getMimeType() {
        return this.mimeType;
    }
}
