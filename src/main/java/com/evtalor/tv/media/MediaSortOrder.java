/*
 * Four orders, by name or by time, each ascending or descending. The name orders list ascending
 * first and the time orders list descending first, and entries caches them for Kotlin callers.
 */
package com.evtalor.tv.media;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Sort orders offered in the browser's sort dialog.
 */
public enum MediaSortOrder {
    NAME_ASC,
    NAME_DESC,
    TIME_DESC,
    TIME_ASC;

    private static final EnumEntries<MediaSortOrder> entries;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<MediaSortOrder> getEntries() {
        return entries;
    }
}
