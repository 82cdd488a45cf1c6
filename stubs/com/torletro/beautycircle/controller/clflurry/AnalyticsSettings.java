package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: AnalyticsSettings. */
public class AnalyticsSettings {
}
