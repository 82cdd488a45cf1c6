/*
 * Builds MakeupSetting snapshots from the state of the current MakeupSession and keeps a static
 * per-session cache of SKU metadata keyed by beauty mode and item subtype. createMakeupData walks
 * every BeautyMode that the session has enabled and hands each one to a per-mode builder. The
 * builders read colors, style, finish and palette ids and live mode data from
 * MakeupSession.getCurrent(), and attach the SKU found by getSku. putSku and getSku always act on
 * the entry of whichever session is current at call time, so a SKU stored under one session is not
 * seen once another session becomes current. reset and retainCurrentSession prune this shared
 * cache along with the sessions themselves.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.lipstick.LipstickDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.lipstick.LipstickEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.MakeupSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.MakeupSetting.ModeSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.google.common.collect.Lists;
import com.pf.common.guard.Guard;
import com.pf.common.utility.CollectionHelper;
import com.pf.makeupcam.camera.LiveEyeShadow;
import com.pf.makeupcam.camera.LiveFaceContour;
import com.pf.makeupcam.camera.LiveHairDye;
import com.pf.makeupcam.camera.MakeupSession;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditCenterFactory {

    /**
     * Outer key is the session object, then beauty mode, then subtype. Inner maps are created on
     * demand by getSessionSkuMap and putSku, so a session has an entry here only after one of them
     * has touched it.
     */
    private static final Map<MakeupSession, Map<BeautyMode, Map<ItemSubType, SkuMetadata>>> skuMetadataCache = new HashMap<>();

    /**
     * Empties the current session's SKU map and keeps the emptied map in the cache, then clears
     * the session itself. Other sessions' SKU entries are left alone.
     */
    public static void reset() {
        getSessionSkuMap().clear();
        MakeupSession.getCurrent().clear();
    }

    /**
     * The primary session's map is read before the cache is cleared, because clearing drops it. It
     * is put back only when it existed, so no empty entry is created for the primary session.
     * Other sessions are then released, which matches the cache now holding at most one entry.
     */
    public static void retainCurrentSession() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> map = skuMetadataCache.get(MakeupSession.getPrimary());
        skuMetadataCache.clear();
        if (map != null) {
            skuMetadataCache.put(MakeupSession.getPrimary(), map);
        }
        MakeupSession.releaseOthers();
    }

    /**
     * Returns null when the session has no eye shadow color list or its mode data is not a
     * LiveEyeShadow. Otherwise each live layer becomes one setting layer.
     */
    public static MakeupSetting.EyeShadowSetting createEyeShadowData() {
        List<YMKPrimitiveData.MakeupColor> item = MakeupSession.getCurrent().getColors(BeautyMode.EYE_SHADOW);
        if (item == null) {
            return null;
        }
        final Object eyeShadow = MakeupSession.getCurrent().getModeData(BeautyMode.EYE_SHADOW);
        if (!(eyeShadow instanceof LiveEyeShadow)) {
            return null;
        }
        // Guava's Lists.transform returns a lazy view. toEyeShadowItem runs each time a layer is
        // read, and later changes to the LiveEyeShadow's layer list show through the view.
        final List<MakeupSetting.EyeShadowSetting.Layer> items = Lists.transform(
                ((LiveEyeShadow) eyeShadow).getLayers(), item1 -> EditCenterFactory.toEyeShadowItem(item1));

        return new MakeupSetting.EyeShadowSetting(getSku(BeautyMode.EYE_SHADOW), items);
    }

    private static MakeupSetting.EyeShadowSetting.Layer toEyeShadowItem(LiveEyeShadow.Layer item) {
        Guard.notNull(item);
        return new MakeupSetting.EyeShadowSetting.Layer(item.getColor(), item.getIntensity(), item.getShimmerColor(),
                item.getShimmerIntensity(), item.getShimmerDensity());
    }

    public static ModeSetting createEyeLinesData() {
        return createModeData(BeautyMode.EYE_LINES);
    }

    public static ModeSetting createEyeLashesData() {
        return createModeData(BeautyMode.EYE_LASHES);
    }

    public static ModeSetting createBlushData() {
        return createModeData(BeautyMode.BLUSH);
    }

    /**
     * The colors are copied into a new list so the setting does not share the session's list.
     * Intensity comes from the first color, or from the mode default when there are no colors. A
     * first color whose intensity is -1 also falls back to the default, for example colors
     * [intensity -1] → default intensity.
     */
    public static MakeupSetting.LipstickSetting createLipstickData() {
        ArrayList<YMKPrimitiveData.MakeupColor> l = new ArrayList<>();
        List<YMKPrimitiveData.MakeupColor> colors = MakeupSession.getCurrent().getColors(BeautyMode.LIP_STICK);
        if (colors != null) {
            l.addAll(colors);
        }
        int color;
        if (CollectionHelper.isNullOrEmpty(colors)) {
            color = MakeupSession.getDefaultIntensity(BeautyMode.LIP_STICK);
        } else {
            color = colors.get(0).getIntensity();
        }
        String styleId = MakeupSession.getCurrent().getStyleId(BeautyMode.LIP_STICK);
        String finish = MakeupSession.getCurrent().getFinishId(BeautyMode.LIP_STICK);
        // Looks up lipstick details by style and finish id. The lipstick type and the four texture
        // values passed below come from this row.
        LipstickEntry.Details info = LipstickDao.query(AppContextHolder.getReadableDatabase(),
                styleId,
                finish);
        return new MakeupSetting.LipstickSetting(
                getSku(BeautyMode.LIP_STICK),
                styleId, finish,
                getLipstickStyleName(BeautyMode.LIP_STICK, MakeupSession.getCurrent().getFinishId(BeautyMode.LIP_STICK)), l,
                color == -1 ? MakeupSession.getDefaultIntensity(BeautyMode.LIP_STICK) : color,
                info.getLipstickType(),
                new MakeupSetting.LipstickTexture(
                        info.getReflection(),
                        info.getGloss(),
                        info.getShimmer(),
                        info.getTransparency())
        );
    }

    /**
     * Shared builder used by most per-mode creators. Same intensity rule as createLipstickData:
     * the first color's intensity, or the mode default when the list is null, empty, or the first
     * intensity is -1. The style name is non-null only for LIP_STICK.
     */
    private static ModeSetting createModeData(BeautyMode mode) {
        ArrayList<YMKPrimitiveData.MakeupColor> l = new ArrayList<>();
        List<YMKPrimitiveData.MakeupColor> colors = MakeupSession.getCurrent().getColors(mode);
        if (colors != null) {
            l.addAll(colors);
        }
        int color;
        if (CollectionHelper.isNullOrEmpty(colors)) {
            color = MakeupSession.getDefaultIntensity(mode);
        } else {
            color = colors.get(0).getIntensity();
        }
        return new ModeSetting(
                getSku(mode),
                MakeupSession.getCurrent().getStyleId(mode), MakeupSession.getCurrent().getFinishId(mode),
                MakeupSession.getCurrent().getPaletteId(mode),
                getLipstickStyleName(mode, MakeupSession.getCurrent().getFinishId(mode)), l,
                color == -1 ? MakeupSession.getDefaultIntensity(mode) : color
        );
    }

    /**
     * Gives null for any mode other than LIP_STICK, and also when PanelDataCenter knows no style
     * for the finish id.
     */
    private static String getLipstickStyleName(BeautyMode mode, final String finishId) {
        if (mode != BeautyMode.LIP_STICK) {
            return null;
        }

        final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(finishId);
        return style != null ? style.getName() : null;
    }

    /**
     * Reuses the generic mode data and adds the session's eyebrow mode. The colors and the style
     * name built by createModeData are dropped.
     */
    public static MakeupSetting.EyebrowSetting createEyeBrowData() {
        ModeSetting item = createModeData(BeautyMode.EYE_BROW);
        return new MakeupSetting.EyebrowSetting(
                item.getSku(),
                item.getStyleId(), item.getFinishId(), item.getPaletteId(),
                item.getIntensity(),
                MakeupSession.getCurrent().getEyebrowMode());
    }

    /**
     * The color list is copied again straight from the session, not taken from item. A null
     * session list gives an empty list.
     */
    public static MakeupSetting.EyeContactSetting createEyeContactData() {
        ModeSetting item = createModeData(BeautyMode.EYE_CONTACT);
        return new MakeupSetting.EyeContactSetting(
                item.getSku(),
                item.getStyleId(), item.getFinishId(),
                MakeupSession.getCurrent().getColors(BeautyMode.EYE_CONTACT) == null ? new ArrayList<YMKPrimitiveData.MakeupColor>()
                        : new ArrayList<YMKPrimitiveData.MakeupColor>(MakeupSession.getCurrent().getColors(BeautyMode.EYE_CONTACT)),
                item.getIntensity(),
                MakeupSession.getCurrent().getEyeContactMode());
    }

    /**
     * Builds a foundation from finish id, palette id and intensity only, with the intensity mode
     * fixed to NORMAL. The style id is not carried over.
     */
    public static MakeupSetting.FoundationSetting createSkinTonerData() {
        ModeSetting item = createModeData(BeautyMode.SKIN_TONER);
        return new MakeupSetting.FoundationSetting(
                item.getSku(),
                item.getFinishId(), item.getPaletteId(), item.getIntensity(),
                YMKPrimitiveData.FoundationIntensityMode.NORMAL);
    }

    /**
     * Adds the style id of each given mode. The order follows the iteration order of the passed
     * collection, which is a HashSet when called from createMakeupData.
     */
    private static MakeupSetting.SkuCollection createSkuCollection(Iterable<BeautyMode> modes) {
        MakeupSetting.SkuCollection collection = new MakeupSetting.SkuCollection();
        for (BeautyMode mode : modes) {
            collection.addStyleId(MakeupSession.getCurrent().getStyleId(mode));
        }
        return collection;
    }

    /**
     * Accessory builders such as this one (and hair band, necklace, hat) keep only the SKU and
     * style id from the generic mode data. The remaining constructor arguments are fixed values.
     */
    private static MakeupSetting.EyewearSetting createEyeWearData() {
        ModeSetting item = createModeData(BeautyMode.EYE_WEAR);
        return new MakeupSetting.EyewearSetting(
                item.getSku(),
                item.getStyleId(),
                null,
                false);
    }

    private static MakeupSetting.HairBandSetting createHairBandData() {
        ModeSetting item = createModeData(BeautyMode.HAIR_BAND);
        return new MakeupSetting.HairBandSetting(
                item.getSku(),
                item.getStyleId(),
                null,
                false);
    }

    private static MakeupSetting.NecklaceSetting createNecklaceData() {
        ModeSetting item = createModeData(BeautyMode.NECKLACE);
        return new MakeupSetting.NecklaceSetting(
                item.getSku(),
                item.getStyleId(),
                null,
                false);
    }

    /**
     * Same pattern as the other accessories, with two more fixed arguments: two nulls, two false
     * flags and two true flags.
     */
    private static MakeupSetting.EarringsSetting createEarringsData() {
        ModeSetting item = createModeData(BeautyMode.EARRINGS);
        return new MakeupSetting.EarringsSetting(
                item.getSku(),
                item.getStyleId(),
                null,
                null,
                false,
                false,
                true,
                true);
    }

    private static MakeupSetting.HatSetting createHatData() {
        ModeSetting item = createModeData(BeautyMode.HAT);
        return new MakeupSetting.HatSetting(
                item.getSku(),
                item.getStyleId(),
                null,
                false);
    }

    /**
     * createModeData runs before the type check, so its result is thrown away when the session's
     * hair dye data is not a LiveHairDye. In that case null is returned.
     */
    public static MakeupSetting.HairDyeSetting createHairDyeData() {
        final ModeSetting item = createModeData(BeautyMode.HAIR_DYE);

        final Object data = MakeupSession.getCurrent().getModeData(BeautyMode.HAIR_DYE);
        if (!(data instanceof LiveHairDye)) {
            return null;
        }

        return new MakeupSetting.HairDyeSetting(
                item,
                (LiveHairDye) data
        );
    }

    /**
     * Picks the highlight part for HIGHLIGHT and the contour part for any other subtype. Returns
     * null when the mode data is not a LiveFaceContour or the chosen part is missing.
     */
    public static MakeupSetting.FaceContourSetting createFaceContourData(ItemSubType subType) {
        final ModeSetting item = createModeData(BeautyMode.FACE_CONTOUR);

        final Object data = MakeupSession.getCurrent().getModeData(BeautyMode.FACE_CONTOUR);
        if (!(data instanceof LiveFaceContour)) {
            return null;
        }
        LiveFaceContour sdkData = (LiveFaceContour) data;
        final LiveFaceContour.Part o = subType == ItemSubType.HIGHLIGHT
                ? sdkData.getHighlight() : sdkData.getContour();
        if (o == null) {
            return null;
        }
        // Falls back to SkuManager2.PERFECT_SKU when no SKU is cached for FACE_CONTOUR under this
        // subtype. Primary and secondary indexes use the same fallback when they are -1: 1 for a
        // non-highlight part whose color count is not 1, otherwise 0. For example, a contour with
        // 2 colors gives 1, a contour with 1 color gives 0, and a highlight always gives 0.
        return new MakeupSetting.FaceContourSetting(
                getSku(BeautyMode.FACE_CONTOUR, subType) == null ? SkuManager2.PERFECT_SKU :
                        getSku(BeautyMode.FACE_CONTOUR, subType),
                o.getPatternId(), o.getPaletteId(), o.getColors(),
                item.getIntensity(), sdkData.getStyle(),
                o.getPrimaryIndex() == -1 ? subType != ItemSubType.HIGHLIGHT && o.getColors().size() != 1 ? 1 : 0 : o.getPrimaryIndex(),
                o.getSecondaryIndex() == -1 ? subType != ItemSubType.HIGHLIGHT && o.getColors().size() != 1 ? 1 : 0 : o.getSecondaryIndex()
        );
    }

    /**
     * Modes listed here are kept by createMakeupData even when they have no style id.
     */
    private static boolean supportsIntensity(BeautyMode mode) {
        switch (mode) {
            case FACE_RESHAPER:
            case EYE_ENLARGER:
            case SKIN_TONER:
            case HAIR_DYE:
                return true;
        }
        return false;
    }

    /**
     * The preference override sets the intensity first. This matters only when the session is
     * disabled, where it is the sole value returned. Otherwise the session intensity below
     * replaces it.
     */
    public static MakeupSetting createMakeupData() {
        final MakeupSetting data = new MakeupSetting();

        if (PreferenceHelper.hasIntensityOverride()) {
            data.setIntensity((float) PreferenceHelper.getIntensityOverride());
        }

        if (MakeupSession.getCurrent().disabled) {
            return data;
        }

        if (!TextUtils.isEmpty(MakeupSession.getCurrent().getCustomName())) {
            data.setCustomName(MakeupSession.getCurrent().getCustomName());
        }

        data.setIntensity(MakeupSession.getCurrent().getIntensity());
        data.setSecondaryIntensity(MakeupSession.getCurrent().getSecondaryIntensity());
        // A look counts as applied whenever the session's look is anything other than
        // LookData.NONE.
        data.setLookApplied(MakeupSession.getCurrent().getLook() != YMKPrimitiveData.LookData.NONE);
        data.setSliderValue(MakeupSession.getCurrent().getSliderValue());

        // Face art modes are gathered during the loop and turned into one SKU collection after it.
        final Set<BeautyMode> skuCollectionModes = new HashSet<>();

        // Modes are visited in enum declaration order. Each enabled mode fills at most one setter,
        // except FACE_CONTOUR, which fills two.
        for (BeautyMode mode : BeautyMode.values()) {

            if (MakeupSession.getCurrent().isModeEnabled(mode)) {

                // skip items without a style id; intensity modes and face contour are kept
                if (!supportsIntensity(mode) && MakeupSession.getCurrent().getStyleId(mode) == null && mode != BeautyMode.FACE_CONTOUR) {
                    continue;
                }

                // Enabled modes that have no case here add nothing to the result.
                switch (mode) {
                    case FACE_RESHAPER: {
                        data.setFaceReshapeValue(
                                MakeupSession.getCurrent().getModeValue(
                                        BeautyMode.FACE_RESHAPER)
                        );
                        break;
                    }
                    case EYE_ENLARGER: {
                        data.setEyeEnlargeValue(
                                MakeupSession.getCurrent().getModeValue(
                                        BeautyMode.EYE_ENLARGER)
                        );
                        break;
                    }
                    case SKIN_TONER: {
                        data.setFoundation(
                                createSkinTonerData()
                        );
                        break;
                    }
                    // The hair dye, eye shadow and face contour builders can return null, and that
                    // null is stored as is.
                    case HAIR_DYE:
                        data.setHairDye(
                                createHairDyeData()
                        );
                        break;
                    case EYE_SHADOW:
                        data.setEyeShadow(
                                createEyeShadowData()
                        );
                        break;
                    case EYE_LINES:
                        data.setEyeLiner(
                                createEyeLinesData()
                        );
                        break;
                    case EYE_LASHES:
                        data.setEyeLashes(
                                createEyeLashesData()
                        );
                        break;
                    case BLUSH:
                        data.setBlush(
                                createBlushData()
                        );
                        break;
                    case LIP_STICK:
                        data.setLipstick(
                                createLipstickData()
                        );
                        break;
                    case EYE_BROW:
                        data.setEyebrow(
                                createEyeBrowData()
                        );
                        break;
                    case EYE_CONTACT:
                        data.setEyeContact(
                                createEyeContactData()
                        );
                        break;
                    case FACE_ART:
                    case FACE_ART_LAYER_2:
                        skuCollectionModes.add(mode);
                        break;
                    case EYE_WEAR:
                        data.setEyewear(createEyeWearData());
                        break;
                    case HAIR_BAND:
                        data.setHairBand(createHairBandData());
                        break;
                    case NECKLACE:
                        data.setNecklace(createNecklaceData());
                        break;
                    case EARRINGS:
                        data.setEarrings(createEarringsData());
                        break;
                    case HAT:
                        data.setHat(createHatData());
                        break;
                    // Highlight and contour are built separately from the same live data. Either
                    // one can be null on its own when its part is absent.
                    case FACE_CONTOUR:
                        data.setHighlight(createFaceContourData(ItemSubType.HIGHLIGHT));
                        data.setContour(createFaceContourData(ItemSubType.CONTOUR));
                        break;
                }
            }
        }

        // The SKU collection is set only when at least one face art mode was enabled with a style
        // id, so otherwise it keeps whatever default MakeupSetting has.
        if (!skuCollectionModes.isEmpty()) {
            data.setSkuCollection(createSkuCollection(skuCollectionModes));
        }

        return data;
    }

    /**
     * Creates and stores an empty EnumMap for the current session when there is none. Because of
     * this, even a read through getSku or reset adds a cache entry.
     */
    private static Map<BeautyMode, Map<ItemSubType, SkuMetadata>> getSessionSkuMap() {
        Map<BeautyMode, Map<ItemSubType, SkuMetadata>> sessionMap =
                skuMetadataCache.get(MakeupSession.getCurrent());
        if (sessionMap == null) {
            sessionMap = new EnumMap<>(BeautyMode.class);
            skuMetadataCache.put(MakeupSession.getCurrent(), sessionMap);
        }

        return sessionMap;
    }

    /**
     * Stores under ItemSubType.NONE, which is the subtype getSku(mode) reads.
     */
    public static void putSku(BeautyMode mode, SkuMetadata data) {
        putSku(mode, data, ItemSubType.NONE);
    }

    /**
     * Replaces any earlier value for this mode and subtype. The inner map has to be put back
     * because a newly created one is not yet in the session map.
     */
    public static void putSku(BeautyMode mode, SkuMetadata data, ItemSubType type) {
        Map<ItemSubType, SkuMetadata> skuMap = getSessionSkuMap().get(mode);
        if (skuMap == null) {
            skuMap = new EnumMap<>(ItemSubType.class);
        }

        skuMap.put(type, data);

        getSessionSkuMap().put(mode, skuMap);
    }

    public static SkuMetadata getSku(BeautyMode mode) {
        return getSku(mode, ItemSubType.NONE);
    }

    /**
     * Returns null when nothing was stored for the mode, or when the mode has entries but none for
     * this subtype.
     */
    public static SkuMetadata getSku(BeautyMode mode, ItemSubType type) {
        final Map<ItemSubType, SkuMetadata> skuMap = getSessionSkuMap().get(mode);
        if (skuMap == null) {
            return null;
        }
        return skuMap.get(type);
    }
}
