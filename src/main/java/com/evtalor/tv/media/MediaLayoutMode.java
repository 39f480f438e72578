/*
 * Two layout choices, grid or list, plus a Kotlin EnumEntries view of them cached in the static
 * initializer.
 */
package com.evtalor.tv.media;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MediaLayoutMode {
    GRID,
    LIST;

    private static final EnumEntries<MediaLayoutMode> entries;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<MediaLayoutMode> getEntries() {
        return entries;
    }
}
