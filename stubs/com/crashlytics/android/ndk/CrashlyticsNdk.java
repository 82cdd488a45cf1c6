package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for the Crashlytics NDK kit (outside code, not served): native crash reporting is not
 * done here; the kit only takes part in Fabric.with.
 */
public class CrashlyticsNdk extends Kit {
}
