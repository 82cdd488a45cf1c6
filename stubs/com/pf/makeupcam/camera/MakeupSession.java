package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's makeup camera library: the makeup that the live engine holds for a
 * capture session, by mode. The primary session lives as long as the camera; others are released.
 */
public final class MakeupSession {
    private static final MakeupSession PRIMARY = new MakeupSession();
    private static final List<MakeupSession> OTHERS = new ArrayList<>();
    private static MakeupSession current = PRIMARY;

    private final Map<BeautyMode, List<YMKPrimitiveData.MakeupColor>> colors = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, Object> modeData = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> styleIds = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> finishIds = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, String> paletteIds = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, Float> modeValues = new EnumMap<>(BeautyMode.class);
    /** Set while the live engine applies no makeup. */
    public boolean disabled;
    private String customName;
    private float intensity;
    private float secondaryIntensity;
    private float sliderValue;
    private YMKPrimitiveData.LookData look = YMKPrimitiveData.LookData.NONE;
    private YMKPrimitiveData.EyebrowMode eyebrowMode = YMKPrimitiveData.EyebrowMode.NONE;
    private Object eyeContactMode;

    public static synchronized MakeupSession getCurrent() {
        return current;
    }

    public static MakeupSession getPrimary() {
        return PRIMARY;
    }

    /** Drops every session but the primary one, which becomes current. */
    public static synchronized void releaseOthers() {
        OTHERS.clear();
        current = PRIMARY;
    }

    public static int getDefaultIntensity(BeautyMode mode) {
        return CameraSessionManager.getDefaultIntensity(mode);
    }

    /** The mode's colours, or null when the mode holds none. */
    public synchronized List<YMKPrimitiveData.MakeupColor> getColors(BeautyMode mode) {
        List<YMKPrimitiveData.MakeupColor> list = colors.get(mode);
        return list == null ? null : Collections.unmodifiableList(list);
    }

    /** The mode's engine data (a LiveEyeShadow, LiveFaceContour...), or null. */
    public synchronized Object getModeData(BeautyMode mode) {
        return modeData.get(mode);
    }

    public synchronized String getStyleId(BeautyMode mode) {
        return styleIds.getOrDefault(mode, "");
    }

    public synchronized String getFinishId(BeautyMode mode) {
        return finishIds.getOrDefault(mode, "");
    }

    public synchronized void clear() {
        colors.clear();
        modeData.clear();
        styleIds.clear();
        finishIds.clear();
        paletteIds.clear();
        modeValues.clear();
    }

    public synchronized String getPaletteId(BeautyMode mode) {
        return paletteIds.getOrDefault(mode, "");
    }

    /** Whether the session holds makeup of the mode. */
    public synchronized boolean isModeEnabled(BeautyMode mode) {
        return colors.containsKey(mode) || modeData.containsKey(mode) || styleIds.containsKey(mode) || modeValues.containsKey(mode);
    }

    /** The mode's slider value (face reshaper, eye enlarger), 0 when unset. */
    public synchronized float getModeValue(BeautyMode mode) {
        return modeValues.getOrDefault(mode, 0f);
    }

    public synchronized String getCustomName() {
        return customName;
    }

    public synchronized float getIntensity() {
        return intensity;
    }

    public synchronized float getSecondaryIntensity() {
        return secondaryIntensity;
    }

    public synchronized float getSliderValue() {
        return sliderValue;
    }

    public synchronized YMKPrimitiveData.LookData getLook() {
        return look;
    }

    public synchronized YMKPrimitiveData.EyebrowMode getEyebrowMode() {
        return eyebrowMode;
    }

    public synchronized Object getEyeContactMode() {
        return eyeContactMode;
    }
}
