package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The live camera's makeup data: one edit center shared by the live panels until {@link #reset()},
 * the SKU chosen per beauty mode, and edit records built from the live session's current choice.
 */
public final class MakeupDataFactory {
    private static DataEditCenter editCenter;

    private MakeupDataFactory() {
    }

    /** The shared edit center, created on first use. */
    public static synchronized DataEditCenter createMakeupData() {
        if (editCenter == null) {
            editCenter = new DataEditCenter();
        }
        return editCenter;
    }

    /** Drops the shared center and the chosen SKUs (camera closed or a new session). */
    public static synchronized void reset() {
        editCenter = null;
        EditCenterFactory.reset();
    }

    /** The SKUs chosen per mode are the session's (EditCenterFactory keeps them, by sub type). */
    public static synchronized SkuMetadata getSku(BeautyMode mode) {
        return EditCenterFactory.getSku(mode);
    }

    public static synchronized void putSku(BeautyMode mode, SkuMetadata sku) {
        EditCenterFactory.putSku(mode, sku);
    }

    public static synchronized void putSku(BeautyMode mode, SkuMetadata sku, ItemSubType subType) {
        EditCenterFactory.putSku(mode, sku, subType);
    }

    public static DataEditCenter.DataEditRecord createLipstickData() {
        return createRecord(BeautyMode.LIP_STICK);
    }

    public static DataEditCenter.DataEditRecord createBlushData() {
        return createRecord(BeautyMode.BLUSH);
    }

    public static DataEditCenter.DataEditRecord createSkinTonerData() {
        return createRecord(BeautyMode.SKIN_TONER);
    }

    public static DataEditCenter.DataEditRecord createEyeLashesData() {
        return createRecord(BeautyMode.EYE_LASHES);
    }

    public static DataEditCenter.DataEditRecord createEyeLinesData() {
        return createRecord(BeautyMode.EYE_LINES);
    }

    public static DataEditCenter.DataEditRecord createEyeBrowData() {
        return createRecord(BeautyMode.EYE_BROW);
    }

    public static DataEditCenter.DataEditRecord createEyeContactData() {
        return createRecord(BeautyMode.EYE_CONTACT);
    }

    public static DataEditCenter.DataEditRecord createEyeShadowData() {
        return createRecord(BeautyMode.EYE_SHADOW);
    }

    public static DataEditCenter.DataEditRecord createHairDyeData() {
        return createRecord(BeautyMode.HAIR_DYE);
    }

    /** A contour or highlight record of the live face-contour choice. */
    public static DataEditCenter.DataEditRecord createFaceContourData(ItemSubType subType) {
        DataEditCenter.DataEditRecord record = createRecord(BeautyMode.FACE_CONTOUR);
        record.setSubType(subType);
        return record;
    }

    private static DataEditCenter.DataEditRecord createRecord(BeautyMode mode) {
        CameraSessionManager session = CameraSessionManager.getInstance();
        YMKPrimitiveData.DetectedColor color = session.getSelectedColor(mode);
        List<YMKPrimitiveData.DetectedColor> colors = color != null
                ? Collections.singletonList(color) : Collections.<YMKPrimitiveData.DetectedColor>emptyList();
        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(getSku(mode),
                session.getPatternGuid(mode), session.getPaletteGuid(mode), colors, 0);
        record.setIntensity(session.getIntensity(mode));
        return record;
    }
}
