package com.evtalor.tv.airplay;

public final class SdpDefaults {
    /**
     * Default audio format: two channels at 44100 samples per second.
     */
    static final int DEFAULT_CHANNELS = 2;
    static final int DEFAULT_SAMPLE_RATE = 44100;
}
