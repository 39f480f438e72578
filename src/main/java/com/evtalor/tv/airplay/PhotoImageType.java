package com.evtalor.tv.airplay;

/**
 * Image formats accepted for photos, each paired with its MIME type.
 */
public enum PhotoImageType {
    JPEG("image/jpeg"),
    PNG("image/png");

    private static final kotlin.enums.EnumEntries<PhotoImageType> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    private final String mimeType;

    PhotoImageType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static kotlin.enums.EnumEntries<PhotoImageType> getEntries() {
        return ENTRIES;
    }

    /**
     * Returns the exact MIME string, for example "image/png" for PNG.
     */
    public final String getMimeType() {
        return this.mimeType;
    }
}
