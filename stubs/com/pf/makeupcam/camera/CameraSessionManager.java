package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's makeup camera library: the live makeup session's state, mode by mode:
 * intensity, selected colour, palette and pattern, effect source, and the colour switches.
 */
public final class CameraSessionManager {
    /** The intensity a mode starts with. */
    public static final int DEFAULT_INTENSITY = 50;

    private static final CameraSessionManager INSTANCE = new CameraSessionManager();

    private final Map<BeautyMode, ModeState> states = new EnumMap<>(BeautyMode.class);
    private final Map<String, Boolean> colorSwitched = new HashMap<>();

    private static final class ModeState {
        int intensity = DEFAULT_INTENSITY;
        YMKPrimitiveData.DetectedColor selectedColor;
        List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
        String paletteGuid = "";
        String patternGuid = "";
        String skuGuid = "";
        Object source;
    }

    private CameraSessionManager() {
    }

    public static CameraSessionManager getInstance() {
        return INSTANCE;
    }

    public static int getDefaultIntensity(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    private synchronized ModeState state(BeautyMode mode) {
        return states.computeIfAbsent(mode, m -> new ModeState());
    }

    public synchronized int getIntensity(BeautyMode mode) {
        return state(mode).intensity;
    }

    public synchronized void setIntensity(BeautyMode mode, int intensity) {
        state(mode).intensity = intensity;
    }

    public synchronized YMKPrimitiveData.DetectedColor getSelectedColor(BeautyMode mode) {
        return state(mode).selectedColor;
    }

    public synchronized void setSelectedColor(BeautyMode mode, YMKPrimitiveData.DetectedColor color) {
        state(mode).selectedColor = color;
    }

    public synchronized String getPaletteGuid(BeautyMode mode) {
        return state(mode).paletteGuid;
    }

    public synchronized void setPaletteGuid(BeautyMode mode, String guid) {
        state(mode).paletteGuid = guid;
    }

    public synchronized String getPatternGuid(BeautyMode mode) {
        return state(mode).patternGuid;
    }

    public synchronized void setPatternGuid(BeautyMode mode, String guid) {
        state(mode).patternGuid = guid;
    }

    /** The mode's effect source (a FaceContourSource, HairDyeSource...), or null. */
    public synchronized Object getSource(BeautyMode mode) {
        return state(mode).source;
    }

    public synchronized void setSource(BeautyMode mode, Object source) {
        state(mode).source = source;
    }

    /** Whether the colour (by key) is switched to its multi-colour form. */
    public synchronized boolean isColorSwitched(String key) {
        return Boolean.TRUE.equals(colorSwitched.get(key));
    }

    public synchronized void setColorSwitched(String key, boolean switched) {
        colorSwitched.put(key, switched);
    }

    /** The intensity level the mode's colours are indexed by. */
    public static int getLevel(BeautyMode mode) {
        return getInstance().getIntensity(mode);
    }

    /** The colours last applied for the mode. */
    public synchronized List<YMKPrimitiveData.DetectedColor> getCachedColors(BeautyMode mode) {
        return new ArrayList<>(state(mode).colors);
    }

    /** The SKU key (palette guid) last applied for the mode. */
    public synchronized String getModeKey(BeautyMode mode) {
        return state(mode).paletteGuid;
    }

    /** Whether any mode has an applied colour. */
    public synchronized boolean isSessionActive() {
        for (ModeState s : states.values()) {
            if (s.selectedColor != null) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the mode's state. */
    public synchronized void resetMode(BeautyMode mode) {
        states.remove(mode);
    }

    private final java.util.Set<BeautyMode> defaultItemRule = java.util.EnumSet.noneOf(BeautyMode.class);

    /** The SKU guid last applied for the mode, "" when none. */
    public synchronized String getAppliedSkuGuid(BeautyMode mode) {
        return state(mode).skuGuid;
    }

    /** Whether the mode's panel picks its default item when nothing was chosen yet. */
    public synchronized boolean isDefaultItemRuleEnabled(BeautyMode mode) {
        return defaultItemRule.contains(mode);
    }

    public synchronized void enableDefaultItemRule(BeautyMode mode) {
        defaultItemRule.add(mode);
    }

    /** Forgets every mode's state. */
    public synchronized void reset() {
        states.clear();
        colorSwitched.clear();
    }

    synchronized void record(ApplyEffectCtrl.ApplyEffectRequest request) {
        ModeState s = state(request.beautyMode);
        // A request of an intensity alone (the live camera's start-up defaults) keeps the mode's palette and pattern.
        boolean intensityOnly = request.intensity >= 0 && request.paletteGuid.isEmpty() && request.patternGuid.isEmpty()
                && request.colors.isEmpty() && request.source == null;
        if (!intensityOnly) {
            s.paletteGuid = request.paletteGuid;
            s.patternGuid = request.patternGuid;
            s.skuGuid = request.skuGuid;
        }
        if (request.intensity >= 0) {
            s.intensity = request.intensity;
        }
        if (request.source != null) {
            s.source = request.source;
        }
        if (!request.colors.isEmpty() && request.colors.get(0) instanceof YMKPrimitiveData.DetectedColor) {
            s.selectedColor = (YMKPrimitiveData.DetectedColor) request.colors.get(0);
            s.colors.clear();
            for (Object c : request.colors) {
                if (c instanceof YMKPrimitiveData.DetectedColor) {
                    s.colors.add((YMKPrimitiveData.DetectedColor) c);
                }
            }
        }
    }

    /** Deep-link values by mode and kind (SKU set, colour and slider template, apply request). */
    private final Map<String, String> deepLink = new HashMap<>();

    public synchronized void setSkuSetGuid(BeautyMode mode, String guid) {
        deepLink.put(mode + "/skuSet", guid);
    }

    public synchronized String getSkuSetGuid(BeautyMode mode) {
        return deepLink.get(mode + "/skuSet");
    }

    public synchronized void setColorTemplate(BeautyMode mode, String name) {
        deepLink.put(mode + "/color", name);
    }

    public synchronized void setSliderTemplate(BeautyMode mode, String name) {
        deepLink.put(mode + "/slider", name);
    }

    /** Marks that a deep link asked for the mode's template to be applied. */
    public synchronized void requestApply(BeautyMode mode) {
        deepLink.put(mode + "/apply", "true");
    }

    /** Whether the mode has an applied colour or pattern. */
    public synchronized boolean isEffectApplied(BeautyMode mode) {
        ModeState s = states.get(mode);
        return s != null && (s.selectedColor != null || !s.patternGuid.isEmpty());
    }

    /** The modes with an applied effect. */
    public synchronized java.util.Set<BeautyMode> getAppliedModes() {
        java.util.Set<BeautyMode> modes = java.util.EnumSet.noneOf(BeautyMode.class);
        for (BeautyMode mode : states.keySet()) {
            if (isEffectApplied(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    private String savedLookGuid = "";
    private YMKPrimitiveData.LookData savedLook;
    private boolean lookModified;

    /** The look the session's effects were saved as (a video consultation saves them as a look). */
    public synchronized void setLookGuid(String guid) {
        savedLookGuid = guid;
    }

    public synchronized void setLook(YMKPrimitiveData.LookData look) {
        savedLook = look;
    }

    /** Whether the effects changed since they were saved as the look. */
    public synchronized void setLookModified(boolean modified) {
        lookModified = modified;
    }

    /** The engine reads the recorded settings on its next frame: nothing to push. */
    public void apply() {
    }

    /** Records the colours applied for the mode (read back by getCachedColors). */
    public synchronized void setColors(BeautyMode mode, List<YMKPrimitiveData.DetectedColor> colors) {
        state(mode).colors = new ArrayList<>(colors);
    }

    private static String ownerKey;

    /** Holds the live session for the activity whose key is given, until release(). */
    public static synchronized void acquire(String key) {
        ownerKey = key;
    }

    /** Lets go of the held session and forgets its state. */
    public static synchronized void release() {
        if (ownerKey != null) {
            INSTANCE.reset();
        }
        ownerKey = null;
    }

    /** The key of the held live session (acquire), null when none is held. */
    public static synchronized String getSessionId() {
        return ownerKey;
    }
}
