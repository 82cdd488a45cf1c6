package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which palettes (by SKU and palette guid, or by SKU set guid) and which of their colours
 * the user changed with the colour picker, so that their swatches show the "adjusted" marker until
 * the user resets them. Kept in the app's preferences.
 */
public final class ColorPaletteEditor {
    private static final String PREFS = "color_palette_editor";
    private static final String KEY = "edited";
    private static final String COLORS_KEY = "colors";
    private static ColorPaletteEditor instance;

    private final SharedPreferences prefs;
    private final Set<String> edited;
    private final Map<String, YMKPrimitiveData.DetectedColor> colors;

    private ColorPaletteEditor(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        edited = new HashSet<>(prefs.getStringSet(KEY, new HashSet<String>()));
        Map<String, YMKPrimitiveData.DetectedColor> saved = new Gson().fromJson(prefs.getString(COLORS_KEY, "{}"),
                new TypeToken<Map<String, YMKPrimitiveData.DetectedColor>>() {}.getType());
        colors = saved != null ? saved : new HashMap<String, YMKPrimitiveData.DetectedColor>();
    }

    public static synchronized ColorPaletteEditor getInstance() {
        if (instance == null) {
            instance = new ColorPaletteEditor(AppContext.get());
        }
        return instance;
    }

    /** Marks the palette named by its keys (SKU guid and palette guid, or SKU set guid) as changed. */
    public synchronized void markEdited(String... keys) {
        edited.add(TextUtils.join("|", keys));
        save();
    }

    /** Marks one colour of the palette as changed, and with it the palette. */
    public synchronized void markEdited(String skuGuid, String paletteGuid, int colorIndex) {
        edited.add(TextUtils.join("|", new Object[] {skuGuid, paletteGuid, colorIndex}));
        markEdited(skuGuid, paletteGuid);
    }

    /** The palette (and each of its colours) is back to its original colours. */
    public synchronized void clearEdited(String... keys) {
        String key = TextUtils.join("|", keys);
        for (String k : new HashSet<>(edited)) {
            if (k.equals(key) || k.startsWith(key + "|")) {
                edited.remove(k);
            }
        }
        for (String k : new HashSet<>(colors.keySet())) {
            if (k.startsWith(key + "|")) {
                colors.remove(k);
            }
        }
        save();
    }

    public synchronized boolean isAdjusted(String... keys) {
        return edited.contains(TextUtils.join("|", keys));
    }

    public synchronized boolean isAdjusted(String skuGuid, String paletteGuid, int colorIndex) {
        return edited.contains(TextUtils.join("|", new Object[] {skuGuid, paletteGuid, colorIndex}));
    }

    /** The user's colour at one index of the palette, marking that colour as changed. */
    public synchronized void updateColor(String skuGuid, String paletteGuid, int colorIndex, YMKPrimitiveData.DetectedColor color) {
        colors.put(TextUtils.join("|", new Object[] {skuGuid, paletteGuid, colorIndex}), color);
        markEdited(skuGuid, paletteGuid, colorIndex);
    }

    /** Keeps the colour at one index of the palette without marking it as changed. */
    public synchronized void saveColor(String skuGuid, String paletteGuid, int colorIndex, YMKPrimitiveData.DetectedColor color) {
        colors.put(TextUtils.join("|", new Object[] {skuGuid, paletteGuid, colorIndex}), color);
        save();
    }

    /** The colour kept for one index of the palette, or null. */
    public synchronized YMKPrimitiveData.DetectedColor getColor(String skuGuid, String paletteGuid, int colorIndex) {
        return colors.get(TextUtils.join("|", new Object[] {skuGuid, paletteGuid, colorIndex}));
    }

    /** Forgets every change (the SKU data was replaced). */
    public synchronized void clear() {
        edited.clear();
        colors.clear();
        save();
    }

    private void save() {
        prefs.edit().putStringSet(KEY, new HashSet<>(edited)).putString(COLORS_KEY, new Gson().toJson(colors)).apply();
    }

    private String selectedPaletteGuid = "";
    private final Map<String, String> paletteNames = new HashMap<>();

    /** The palette the picker edits now, with its display name. */
    public synchronized void select(String paletteGuid, String name) {
        selectedPaletteGuid = paletteGuid;
        setPaletteName(name, paletteGuid);
    }

    /** The display name of a palette the picker edits. */
    public synchronized void setPaletteName(String name, String paletteGuid) {
        paletteNames.put(paletteGuid, name);
    }

    /** The colours kept for one SKU, keyed "palette|index". */
    public synchronized Map<String, YMKPrimitiveData.DetectedColor> getColors(String skuGuid) {
        Map<String, YMKPrimitiveData.DetectedColor> result = new HashMap<>();
        for (Map.Entry<String, YMKPrimitiveData.DetectedColor> e : colors.entrySet()) {
            if (e.getKey().startsWith(skuGuid + "|")) {
                result.put(e.getKey().substring(skuGuid.length() + 1), e.getValue());
            }
        }
        return result;
    }
}
