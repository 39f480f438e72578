package com.evtalor.tv.airplay;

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
    private static final kotlin.enums.EnumEntries<AudioCodec> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<AudioCodec> getEntries() {
        return ENTRIES;
    }
}
