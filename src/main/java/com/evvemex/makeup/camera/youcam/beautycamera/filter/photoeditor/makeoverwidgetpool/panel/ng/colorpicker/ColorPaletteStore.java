package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.pf.common.AppContext;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The colours that the user edited with the colour picker, one entry per palette, pattern and
 * sub-palette, kept in the app's preferences so that an edited palette shows its colours again.
 */
public final class ColorPaletteStore {
    private static final String PREFS = "color_palette_store";
    private static final String KEY = "entries";
    private static ColorPaletteStore instance;

    private final SharedPreferences prefs;
    private final List<ColorPaletteEntry> entries;
    private final List<ColorPaletteEntry> backups = new ArrayList<>();

    private ColorPaletteStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<ColorPaletteEntry> saved = new Gson().fromJson(prefs.getString(KEY, "[]"),
                new TypeToken<List<ColorPaletteEntry>>() {}.getType());
        entries = saved != null ? saved : new ArrayList<ColorPaletteEntry>();
    }

    public static synchronized ColorPaletteStore getInstance() {
        if (instance == null) {
            instance = new ColorPaletteStore(AppContext.get());
        }
        return instance;
    }

    /** Stores the entry, replacing the one of the same palette, pattern and sub-palette. */
    public synchronized void put(ColorPaletteEntry entry) {
        remove(entry.paletteGuid, entry.patternGuid, entry.subPaletteGuid);
        entries.add(entry);
        persist();
    }

    /** The latest entry stored for the palette under any pattern, or null. */
    public synchronized ColorPaletteEntry getEntry(String paletteGuid) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (Objects.equal(entries.get(i).paletteGuid, paletteGuid)) {
                return entries.get(i);
            }
        }
        return null;
    }

    /** The entry of the palette under the pattern, or null. */
    public synchronized ColorPaletteEntry getEntry(String paletteGuid, String patternGuid) {
        return find(paletteGuid, patternGuid, null, false);
    }

    /** The latest entry stored for the palette and sub-palette under any pattern, or null. */
    public synchronized ColorPaletteEntry getSubPaletteEntry(String paletteGuid, String subPaletteGuid) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            ColorPaletteEntry e = entries.get(i);
            if (Objects.equal(e.paletteGuid, paletteGuid) && Objects.equal(e.subPaletteGuid, subPaletteGuid)) {
                return e;
            }
        }
        return null;
    }

    public synchronized boolean contains(String paletteGuid, String patternGuid) {
        return find(paletteGuid, patternGuid, null, false) != null;
    }

    public synchronized boolean contains(String paletteGuid, String patternGuid, String subPaletteGuid) {
        return find(paletteGuid, patternGuid, subPaletteGuid, true) != null;
    }

    /** The stored colours of the palette under the pattern, or null when none are stored. */
    public synchronized List<YMKPrimitiveData.DetectedColor> getColors(String paletteGuid, String patternGuid) {
        ColorPaletteEntry e = find(paletteGuid, patternGuid, null, false);
        return e != null ? e.getColors() : null;
    }

    /** The stored colours of the palette and sub-palette under the pattern, or null. */
    public synchronized List<YMKPrimitiveData.DetectedColor> getColors(String paletteGuid, String patternGuid, String subPaletteGuid) {
        ColorPaletteEntry e = find(paletteGuid, patternGuid, subPaletteGuid, true);
        return e != null ? e.getColors() : null;
    }

    /** Makes the entry of the palette under the pattern the latest one, which getEntry(palette) returns. */
    public synchronized void saveSelection(String paletteGuid, String patternGuid) {
        select(find(paletteGuid, patternGuid, null, false));
    }

    /** As saveSelection(palette, pattern), for the entry of the sub-palette. */
    public synchronized void saveSelection(String paletteGuid, String patternGuid, String subPaletteGuid) {
        select(find(paletteGuid, patternGuid, subPaletteGuid, true));
    }

    private void select(ColorPaletteEntry e) {
        if (e != null && entries.remove(e)) {
            entries.add(e);
            persist();
        }
    }

    /** Drops every entry of the palette. */
    public synchronized void removeEntry(String paletteGuid) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (Objects.equal(entries.get(i).paletteGuid, paletteGuid)) {
                entries.remove(i);
            }
        }
        persist();
    }

    /** Forgets every entry (the SKU data was replaced). */
    public synchronized void clear() {
        entries.clear();
        persist();
    }

    /** Keeps the entry of the palette, pattern and sub-palette aside, until getBackupEntry takes it and removeBackupEntry drops it. */
    public synchronized void backup(String paletteGuid, String patternGuid, String subPaletteGuid) {
        ColorPaletteEntry e = find(paletteGuid, patternGuid, subPaletteGuid, true);
        if (e != null) {
            removeBackupEntry(paletteGuid, subPaletteGuid);
            backups.add(e);
        }
    }

    /** The entry kept aside for the palette (any sub-palette), or null. */
    public synchronized ColorPaletteEntry getBackupEntry(String paletteGuid) {
        for (int i = backups.size() - 1; i >= 0; i--) {
            if (Objects.equal(backups.get(i).paletteGuid, paletteGuid)) {
                return backups.get(i);
            }
        }
        return null;
    }

    public synchronized ColorPaletteEntry getBackupEntry(String paletteGuid, String subPaletteGuid) {
        for (ColorPaletteEntry e : backups) {
            if (Objects.equal(e.paletteGuid, paletteGuid) && Objects.equal(e.subPaletteGuid, subPaletteGuid)) {
                return e;
            }
        }
        return null;
    }

    public synchronized void removeBackupEntry(String paletteGuid) {
        for (int i = backups.size() - 1; i >= 0; i--) {
            if (Objects.equal(backups.get(i).paletteGuid, paletteGuid)) {
                backups.remove(i);
            }
        }
    }

    public synchronized void removeBackupEntry(String paletteGuid, String subPaletteGuid) {
        backups.remove(getBackupEntry(paletteGuid, subPaletteGuid));
    }

    private ColorPaletteEntry find(String paletteGuid, String patternGuid, String subPaletteGuid, boolean matchSub) {
        for (ColorPaletteEntry e : entries) {
            if (Objects.equal(e.paletteGuid, paletteGuid) && Objects.equal(e.patternGuid, patternGuid)
                    && (!matchSub || Objects.equal(e.subPaletteGuid, subPaletteGuid))) {
                return e;
            }
        }
        return null;
    }

    private void remove(String paletteGuid, String patternGuid, String subPaletteGuid) {
        ColorPaletteEntry e = find(paletteGuid, patternGuid, subPaletteGuid, true);
        if (e != null) {
            entries.remove(e);
        }
    }

    private void persist() {
        prefs.edit().putString(KEY, new Gson().toJson(entries)).apply();
    }

    /** The colours the user set for one palette under one pattern (and sub-palette). */
    public static final class ColorPaletteEntry {
        private BeautyMode beautyMode;
        private String paletteGuid;
        private String patternGuid;
        private String subPaletteGuid;
        private String skuId;
        private List<YMKPrimitiveData.DetectedColor> colors = Collections.emptyList();
        private YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = YmkDatabase.PaletteInfos.EMPTY;

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getSubPaletteGuid() {
            return subPaletteGuid;
        }

        /** The SKU the colours came from; null when not set. */
        public String getSkuId() {
            return skuId;
        }

        /** Copies, so that a caller's changes don't reach the store. */
        public List<YMKPrimitiveData.DetectedColor> getColors() {
            List<YMKPrimitiveData.DetectedColor> copy = new ArrayList<>();
            for (YMKPrimitiveData.DetectedColor c : colors) {
                copy.add(new YMKPrimitiveData.DetectedColor(c));
            }
            return copy;
        }

        /** The palette's style values (eyebrow shape, lipstick texture) kept with the colours; EMPTY when none. */
        public YmkDatabase.PaletteInfos.PaletteInfo getPaletteInfo() {
            return paletteInfo;
        }

        /** Builds an entry. */
        public static final class ColorPaletteEntryBuilder {
            private final ColorPaletteEntry entry = new ColorPaletteEntry();

            public ColorPaletteEntryBuilder setBeautyMode(BeautyMode mode) {
                entry.beautyMode = mode;
                return this;
            }

            public ColorPaletteEntryBuilder setPaletteGuid(String guid) {
                entry.paletteGuid = guid;
                return this;
            }

            public ColorPaletteEntryBuilder setPatternGuid(String guid) {
                entry.patternGuid = guid;
                return this;
            }

            public ColorPaletteEntryBuilder setSubPaletteGuid(String guid) {
                entry.subPaletteGuid = guid;
                return this;
            }

            public ColorPaletteEntryBuilder setSkuId(String skuId) {
                entry.skuId = skuId;
                return this;
            }

            public ColorPaletteEntryBuilder setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                entry.colors = new ArrayList<>(colors);
                return this;
            }

            public ColorPaletteEntryBuilder setPaletteInfo(YmkDatabase.PaletteInfos.PaletteInfo info) {
                entry.paletteInfo = info;
                return this;
            }

            public ColorPaletteEntry build() {
                return entry;
            }
        }
    }
}
