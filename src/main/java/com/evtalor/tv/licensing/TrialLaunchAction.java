package com.evtalor.tv.licensing;

import N2.a_2;

import h0.d_2;

/**
 * Trial-related action to take at launch; NONE means nothing to show.
 */
public enum TrialLaunchAction {
    START_TRIAL,
    SHOW_REMAINING,
    SHOW_EXPIRED,
    NONE;

    /**
     * Created once at class load, so every getEntries call returns the same object.
     */
    private static final a_2 $ENTRIES = d_2.g(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
