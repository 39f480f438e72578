package com.evtalor.tv.media;

import h0.d_2;

/**
 * Sort orders offered in the browser's sort dialog.
 */
public enum MediaSortOrder {
    NAME_ASC,
    NAME_DESC,
    TIME_DESC,
    TIME_ASC;

    private static final N2.a_2 entries;

    static {
        // Follows declaration order, the same order values() returns.
        entries = d_2.g(values());
    }

    public static N2.a_2 getEntries() {
        return entries;
    }
}
