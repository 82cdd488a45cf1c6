/*
 * Holds five int arrays indexed by BeautyMode ordinal, each filled once in the static initializer;
 * each listed mode maps to a small case number, and any mode left out reads 0. The arrays are
 * sized from values().length, so new modes lengthen them but get no entry.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.pf.ymk.model.BeautyMode;

// Ordinal lookup tables for switches over BeautyMode.
public final class BeautyModeSwitchMaps {
    /**
     * Created in its declaration, unlike the other four, which the static block creates just
     * before filling them.
     */
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode = new int[BeautyMode.values().length];
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$$;

    static {
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.BLUSH.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$[BeautyMode.LIP_STICK.ordinal()] = 1;
        // Only LIP_STICK gets a nonzero entry; every other mode reads 0.
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        // Same mapping as the second and fourth arrays: BLUSH 1, LIP_STICK 2, EYE_SHADOW 3.
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
    }
}
