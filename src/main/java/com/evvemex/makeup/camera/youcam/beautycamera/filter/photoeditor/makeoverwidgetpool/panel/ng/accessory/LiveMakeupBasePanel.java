/*
 * Keeps the accessory state of each feature in static maps that every caller shares. entry()
 * lazily creates one Entry per BeautyMode, and one preview bitmap is kept per drawer type, next to
 * process-wide visible, applied and mask fields. The apply... methods copy the edit center's
 * record for a feature into its entry and take the record's mask. The set...Flag and update...
 * methods record part flags under a style key. The create... and get...Edit methods build a new
 * edit state from the entry's SKU, the style name and one or more flags. Flags last only while
 * their key stays the same: a flag set under a new key zeroes the other three first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory;

import android.graphics.Bitmap;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.AccessoryAttribute;
import com.torletro.youcammakeup.jniproxy.AccessoryInfo;

import java.util.EnumMap;
import java.util.Map;

/**
 * The accessories worn while an accessory panel is open, by feature: the edit state last read from
 * the edit center, the style's four part flags (under the style's key), each drawer's preview
 * texture and whether the feature is switched on. The panels read the edit center into it
 * (apply...Edit) and build the state they store back from it (create...EditState).
 */
final class LiveMakeupBasePanel {
    /**
     * One feature's state. key names the style the flags belong to, with "" meaning none. flags
     * always has four slots, indexed 0 to 3 by the setters below.
     */
    private static final class Entry {
        DataEditCenter.DataEditRecord record;
        String key = "";
        boolean[] flags = new boolean[4];
        boolean enabled = true;
    }

    /**
     * Entries are created on demand and never removed from this map. clear only drops an entry's
     * record, and reset only restarts its key and flags.
     */
    private static final Map<BeautyMode, Entry> ENTRIES = new EnumMap<>(BeautyMode.class);
    /**
     * One bitmap per drawer type, shared across features. clear removes every type that
     * AccessoryDrawingCtrl.getTypes returns for the feature being cleared.
     */
    private static final Map<AccessoryDrawingCtrl.AccessoryType, Bitmap> PREVIEWS = new EnumMap<>(AccessoryDrawingCtrl.AccessoryType.class);
    private static boolean visible;
    private static boolean applied;
    /**
     * Overwritten only when apply reads a non-null record. A feature with no record therefore
     * leaves the mask of the feature read before it in place.
     */
    private static YMKPrimitiveData.Mask mask;

    private LiveMakeupBasePanel() {
    }

    /**
     * The lock covers only the lookup and the insertion, so two threads asking for the same new
     * mode still get one shared Entry.
     */
    private static synchronized Entry entry(BeautyMode mode) {
        Entry entry = ENTRIES.get(mode);
        if (entry == null) {
            entry = new Entry();
            ENTRIES.put(mode, entry);
        }
        return entry;
    }

    /** Reads the feature's state of the edit center (of the session's image). */
    private static void apply(BeautyMode mode, DataEditCenter editCenter, SessionState session) {
        // A null edit center is treated like a feature with no record, which empties the entry's
        // record.
        DataEditCenter.DataEditRecord record = editCenter != null ? editCenter.getRecord(mode) : null;
        entry(mode).record = record;
        if (record != null) {
            mask = record.getMask();
        }
    }

    /** The part flags start over (all off) under no style. */
    private static void reset(BeautyMode mode) {
        Entry entry = entry(mode);
        entry.key = "";
        // Replaces the array with four false values rather than clearing the old one in place.
        entry.flags = new boolean[4];
    }

    /** Forgets the feature's state and its drawers' previews. */
    private static void clear(BeautyMode mode) {
        entry(mode).record = null;
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(mode)) {
            PREVIEWS.remove(type);
        }
    }

    /** A flag of another style starts that style's flags over. */
    private static void setFlag(BeautyMode mode, String key, int index, boolean value) {
        Entry entry = entry(mode);
        // A null key counts as no style, so flags set under null and under "" share one set.
        String styleKey = key != null ? key : "";
        // For example, with flags [true,false,false,false] under "A", setFlag(mode, "B", 2, true)
        // switches the key to "B" and leaves [false,false,true,false]. An index outside 0 to 3
        // would throw; the setters only pass 0 to 3.
        if (!styleKey.equals(entry.key)) {
            entry.key = styleKey;
            entry.flags = new boolean[4];
        }
        entry.flags[index] = value;
    }

    private static SkuMetadata sku(BeautyMode mode) {
        DataEditCenter.DataEditRecord record = entry(mode).record;
        // Falls back to SkuManager2.NO_SKU when there is no record or the record has no SKU, so
        // the edit states built here never get a null SKU from this method.
        return record != null && record.getSku() != null ? record.getSku() : SkuManager2.NO_SKU;
    }

    /**
     * The style worn: while an accessory panel edits, the pattern it picked for the feature (none
     * included), which the state it stores back names; else the one last read.
     */
    private static String styleName(BeautyMode mode) {
        SkuUnit.Pattern2 picked = Stylist.getInstance().getPattern();
        // The picked pattern wins only during accessory editing, and only when it is NONE or
        // PanelDataCenter maps it to this feature. For example, with a hat pattern picked,
        // styleName(EARRINGS) falls back to the earring record's style name.
        if (Stylist.getInstance().isAccessoryEditing()
                && (picked == SkuUnit.Pattern2.NONE || PanelDataCenter.getPattern(picked.getId()).getBeautyMode() == mode)) {
            return picked.getId();
        }
        DataEditCenter.DataEditRecord record = entry(mode).record;
        // "" when there is no record or the record has no style name.
        return record != null && record.getStyleName() != null ? record.getStyleName() : "";
    }

    static void setVisible(boolean visible) {
        // Stored before reapplyStyle runs, so show or hide follows the new value.
        LiveMakeupBasePanel.visible = visible;
        reapplyStyle();
    }

    /** Shows or hides the worn accessories as last set. */
    static void reapplyStyle() {
        if (visible) {
            AccessoryDrawingCtrl.show();
        } else {
            AccessoryDrawingCtrl.hide();
        }
    }

    static void setApplied(boolean applied) {
        LiveMakeupBasePanel.applied = applied;
    }

    /** The mask of the accessory state last read. */
    static YMKPrimitiveData.Mask getMask() {
        return mask;
    }

    // Earrings: flags 1-4 are the earring parts shown.
    static void applyEarringEdit(DataEditCenter editCenter, SessionState session) {
        apply(BeautyMode.EARRINGS, editCenter, session);
    }

    static void resetEarringState() {
        reset(BeautyMode.EARRINGS);
    }

    static void clearEarringState() {
        clear(BeautyMode.EARRINGS);
    }

    /**
     * A different key from the last earring flag restarts all four earring flags before this one
     * is set.
     */
    static void setEarringFirstFlag(String key, boolean value) {
        setFlag(BeautyMode.EARRINGS, key, 0, value);
    }

    static void setEarringSecondFlag(String key, boolean value) {
        setFlag(BeautyMode.EARRINGS, key, 1, value);
    }

    static void setEarringThirdFlag(String key, boolean value) {
        setFlag(BeautyMode.EARRINGS, key, 2, value);
    }

    static void setEarringFourthFlag(String key, boolean value) {
        setFlag(BeautyMode.EARRINGS, key, 3, value);
    }

    static void setLeftEarringPreview(Bitmap preview) {
        PREVIEWS.put(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING, preview);
    }

    static void setRightEarringPreview(Bitmap preview) {
        PREVIEWS.put(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING, preview);
    }

    static void setEarringEnabled(boolean enabled) {
        entry(BeautyMode.EARRINGS).enabled = enabled;
    }

    static DataEditCenter.EarringEditState createEarringEditState() {
        boolean[] flags = entry(BeautyMode.EARRINGS).flags;
        // Passes fresh AccessoryInfo objects for both sides, then flags 0 to 3 in index order.
        return new DataEditCenter.EarringEditState(sku(BeautyMode.EARRINGS), styleName(BeautyMode.EARRINGS),
                new AccessoryInfo(), new AccessoryInfo(), flags[0], flags[1], flags[2], flags[3]);
    }

    // Eyewear: the third flag is the eyewear shown.
    static void applyEyeWearEdit(DataEditCenter editCenter, SessionState session) {
        apply(BeautyMode.EYE_WEAR, editCenter, session);
    }

    static void resetEyeWearState() {
        reset(BeautyMode.EYE_WEAR);
    }

    static void setEyeWearFlag(String key, boolean value) {
        // Eyewear uses only slot 2; the other slots of its entry stay false.
        setFlag(BeautyMode.EYE_WEAR, key, 2, value);
    }

    static void setEyeWearPreview(Bitmap preview) {
        PREVIEWS.put(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR, preview);
    }

    static void setEyeWearEnabled(boolean enabled) {
        entry(BeautyMode.EYE_WEAR).enabled = enabled;
    }

    static DataEditCenter.EyeWearEditState createEyeWearEditState() {
        return new DataEditCenter.EyeWearEditState(sku(BeautyMode.EYE_WEAR), styleName(BeautyMode.EYE_WEAR),
                new AccessoryInfo(), entry(BeautyMode.EYE_WEAR).flags[2]);
    }

    // Hat: the fourth flag is the hat shown.
    static void applyHatEdit(DataEditCenter editCenter, SessionState session) {
        apply(BeautyMode.HAT, editCenter, session);
    }

    static void resetHatState() {
        reset(BeautyMode.HAT);
    }

    static void setHatFlag(String key, boolean value) {
        // Hat uses only slot 3, under the key the caller passes.
        setFlag(BeautyMode.HAT, key, 3, value);
    }

    static void setHatPreview(Bitmap preview) {
        PREVIEWS.put(AccessoryDrawingCtrl.AccessoryType.HAT, preview);
    }

    static void setHatEnabled(boolean enabled) {
        entry(BeautyMode.HAT).enabled = enabled;
    }

    static DataEditCenter.HatEditState createHatEditState() {
        // Reads slot 3, the one setHatFlag writes.
        return new DataEditCenter.HatEditState(sku(BeautyMode.HAT), styleName(BeautyMode.HAT),
                new AccessoryInfo(), entry(BeautyMode.HAT).flags[3]);
    }

    // Necklace and hair band: the first flag is the item switched on, kept under its item id.
    static void applyNecklace(DataEditCenter editCenter, SessionState session) {
        apply(BeautyMode.NECKLACE, editCenter, session);
    }

    static void updateNecklace(boolean enabled) {
        // The key is the current styleName, which can be the picked pattern's id. If the style
        // changes between two calls, the second call restarts the flag.
        setFlag(BeautyMode.NECKLACE, styleName(BeautyMode.NECKLACE), 0, enabled);
    }

    static void setNecklaceDrawing(Bitmap preview) {
        PREVIEWS.put(AccessoryDrawingCtrl.AccessoryType.NECKLACE, preview);
    }

    static void toggleNecklace(boolean enabled) {
        // Sets only the entry's enabled field. The flag carried into getNecklaceEdit comes from
        // updateNecklace.
        entry(BeautyMode.NECKLACE).enabled = enabled;
    }

    static DataEditCenter.NecklaceDataEdit getNecklaceEdit() {
        return new DataEditCenter.NecklaceDataEdit(sku(BeautyMode.NECKLACE), styleName(BeautyMode.NECKLACE),
                new AccessoryAttribute(), entry(BeautyMode.NECKLACE).flags[0]);
    }

    static void applyHairBand(DataEditCenter editCenter, SessionState session) {
        apply(BeautyMode.HAIR_BAND, editCenter, session);
    }

    static void updateHairBand(String itemId, boolean enabled) {
        // Unlike the necklace, the key is the item id the caller passes, not the style name.
        setFlag(BeautyMode.HAIR_BAND, itemId, 0, enabled);
    }

    static void setHairBandDrawing(Bitmap preview) {
        PREVIEWS.put(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND, preview);
    }

    static void toggleHairBand(boolean enabled) {
        entry(BeautyMode.HAIR_BAND).enabled = enabled;
    }

    static DataEditCenter.HairBandDataEdit getHairBandEdit() {
        // Reads slot 0, the one updateHairBand writes.
        return new DataEditCenter.HairBandDataEdit(sku(BeautyMode.HAIR_BAND), styleName(BeautyMode.HAIR_BAND),
                new AccessoryAttribute(), entry(BeautyMode.HAIR_BAND).flags[0]);
    }
}
