package com.evtalor.tv.airplay;

public final class SdpParserKt {
    /**
     * Default audio format: two channels at 44100 samples per second.
     */
    private static final int DEFAULT_CHANNELS = 2;
    private static final int DEFAULT_SAMPLE_RATE = 44100;
}
