package com.evtalor.tv.airplay;

import h0.d_2;

/**
 * Audio codecs an AirPlay session may report; UNKNOWN is the catch-all.
 */
public enum AudioCodec {
    ALAC,
    AAC_ELD,
    UNKNOWN;

    /**
     * Built once from values() at class load; getEntries returns this same object every call.
     */
    private static final N2.a_2 $ENTRIES = d_2.g(values());

    public static N2.a_2 getEntries() {
        return $ENTRIES;
    }
}
