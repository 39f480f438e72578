package com.evtalor.tv.media;

import h0.d_2;

public enum MediaEntryKind {
    DIRECTORY,
    VIDEO,
    AUDIO,
    IMAGE,
    OTHER;

    private static final N2.a_2 entries;

    static {
        // Built once from values(), so reordering constants reorders entries and ordinals.
        entries = d_2.g(values());
    }

    public static N2.a_2 getEntries() {
        return entries;
    }
}
