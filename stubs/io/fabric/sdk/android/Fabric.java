package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stands in for Fabric, the crash-reporting host (outside code, not served): records the kits that
 * the app starts and logs locally through android.util.Log; nothing leaves the device.
 */
public final class Fabric {
    private static final Logger LOGGER = new Logger();
    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                List<Kit> list = Arrays.asList(kits);
                singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, list);
                if (LOGGER.isLoggable(Log.DEBUG)) {
                    for (Kit kit : list) {
                        Log.d("Fabric", "Initializing " + kit.getIdentifier());
                    }
                }
            }
        }
        return singleton;
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
