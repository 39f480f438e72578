package com.evtalor.tv;

public abstract class WindowFlags {
    /**
     * Activity.setShowWhenLocked exists only from API level 27, so callers must check the level
     * before calling.
     */
    public static void enableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    /**
     * Activity.setTurnScreenOn also needs API level 27 or later.
     */
    public static void enableTurnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
