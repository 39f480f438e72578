package com.evtalor.tv.licensing;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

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
    private static final EnumEntries<TrialLaunchAction> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TrialLaunchAction> getEntries() {
        return ENTRIES;
    }
}
