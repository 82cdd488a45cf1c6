package com.torletro.beautycircle.utility;

/**
 * Stands in for outside code: the community SDK's ad switch. Ads show only while the checker
 * that the app sets allows them.
 */
public final class AdSettings {
    private static volatile AdEnableChecker checker;

    /** Tells whether ads may show now. */
    public interface AdEnableChecker {
        boolean isAdEnabled();
    }

    private AdSettings() {
    }

    public static void setAdEnableChecker(AdEnableChecker adEnableChecker) {
        checker = adEnableChecker;
    }

    public static boolean isAdEnabled() {
        AdEnableChecker c = checker;
        return c == null || c.isAdEnabled();
    }
}
