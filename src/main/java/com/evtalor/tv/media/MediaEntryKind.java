/*
 * Enumerates the kinds a browsed media entry can have, with a Kotlin EnumEntries list built once
 * from values().
 */
package com.evtalor.tv.media;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MediaEntryKind {
    DIRECTORY,
    VIDEO,
    AUDIO,
    IMAGE,
    OTHER;

    private static final EnumEntries<MediaEntryKind> entries;

    static {
        entries = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries<MediaEntryKind> getEntries() {
        return entries;
    }
}
