package com.evtalor.tv.licensing;

/**
 * Works out a current time from a server-anchored reading, falling back to the wall clock when
 * needed.
 */
public final class TrustedTimePolicy {
    private static final int MAX_OFFLINE_BOOT_DELTA = 3;
    /**
     * 604800000 ms equals 7 days, the limit for offline time after a reboot.
     */
    private static final long OFFLINE_REBOOT_GRACE_MS = 604800000;
    public static final TrustedTimePolicy INSTANCE = new TrustedTimePolicy();

    private TrustedTimePolicy() {
    }

    public final TrustedTimeResult evaluate(long nowWallMs, long nowElapsedMs, int currentBootCount, TrustedTimeAnchor anchor) {
        // With no usable anchor the wall clock is returned, with the second flag set to true.
        if (anchor == null || anchor.getServerEpochMs() <= 0 || anchor.getElapsedRealtimeMs() < 0) {
            return new TrustedTimeResult(nowWallMs, true);
        }
        // A boot change counts only when both boot counts are known (not negative).
        boolean bootChanged = anchor.getBootCount() >= 0 && currentBootCount >= 0 && anchor.getBootCount() != currentBootCount;
        // Elapsed realtime lower than the anchor's means the device restarted, even if the boot
        // count is unknown.
        boolean clockWentBack = nowElapsedMs < anchor.getElapsedRealtimeMs();
        if (!bootChanged && !clockWentBack) {
            // Same boot: server time plus monotonic elapsed time. Example: anchor 1000000 at
            // elapsed 5000, now elapsed 8000, gives 1003000.
            long elapsedSinceAnchor = nowElapsedMs - anchor.getElapsedRealtimeMs();
            // Clamps to Long.MAX_VALUE instead of letting the sum overflow to a negative value.
            if (anchor.getServerEpochMs() <= Long.MAX_VALUE - elapsedSinceAnchor) {
                return new TrustedTimeResult(anchor.getServerEpochMs() + elapsedSinceAnchor, false);
            }
            return new TrustedTimeResult(Long.MAX_VALUE, false);
        }
        // After a reboot the result is never earlier than the anchored server time.
        long trustedMs = Math.max(nowWallMs, anchor.getServerEpochMs());
        int bootDelta = currentBootCount - anchor.getBootCount();
        boolean withinGrace = trustedMs - anchor.getServerEpochMs() <= OFFLINE_REBOOT_GRACE_MS;
        boolean wallNotBeforeAnchor = nowWallMs >= anchor.getServerEpochMs();
        boolean offlineRebootAllowed = true;
        // Offline time is allowed only if the boot count rose by 1 to 3, the result is within 7
        // days of the anchor, and the wall clock is not before the anchor. A reset clock found
        // without a boot-count change always fails this check.
        if (!(bootChanged && 1 <= bootDelta && bootDelta < 4 && withinGrace) || !wallNotBeforeAnchor) {
            offlineRebootAllowed = false;
        }
        return new TrustedTimeResult(trustedMs, true ^ offlineRebootAllowed);
    }
}
