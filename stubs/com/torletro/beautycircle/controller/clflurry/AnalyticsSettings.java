package com.torletro.beautycircle.controller.clflurry;

/**
 * Stands in for outside code: the community analytics' sources and account of the next events.
 */
public final class AnalyticsSettings {
    public static String source = "";
    public static String signInSource = "";
    public static String registerSource = "";
    public static String sourcePage = "";
    public static String accountType = "";
    public static String accountId = "";

    private AnalyticsSettings() {
    }
}
