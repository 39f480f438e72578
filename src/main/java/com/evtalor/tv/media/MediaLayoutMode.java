package com.evtalor.tv.media;

import h0.d_2;

/**
 * GRID and LIST keep ordinals 0 and 1 only while this order holds.
 */
public enum MediaLayoutMode {
    GRID,
    LIST;

    private static final N2.a_2 entries;

    static {
        entries = d_2.g(values());
    }

    public static N2.a_2 getEntries() {
        return entries;
    }
}
