package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Where a SKU may be used: in photo editing, in the live camera, or in both. The sets name the
 * modes a query accepts for photo editing (DEFAULT) and for the live camera (LIVE_SUPPORTED).
 */
public enum SupportedMode {
    ALL, EDIT, LIVE;

    public static final Set<SupportedMode> DEFAULT = Collections.unmodifiableSet(EnumSet.of(ALL, EDIT));
    public static final Set<SupportedMode> LIVE_SUPPORTED = Collections.unmodifiableSet(EnumSet.of(ALL, LIVE));
    public static final Set<SupportedMode> DEFAULT_MODES = DEFAULT;

    /** The mode the SKU's "supportMode" names; ALL when it names none. */
    public static SupportedMode getSupportedMode(SkuMetadata metadata) {
        for (SupportedMode mode : values()) {
            if (mode.name().equalsIgnoreCase(metadata.getSupportMode())) {
                return mode;
            }
        }
        return ALL;
    }
}
