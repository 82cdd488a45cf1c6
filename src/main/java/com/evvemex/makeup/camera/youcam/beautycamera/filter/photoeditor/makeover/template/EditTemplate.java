package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.app.Activity;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.google.common.base.Strings;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

/**
 * What a makeup panel is to select when it opens: a SKU (or SKU set), pattern and palette of one
 * feature, taken from the photo session, the camera session, or a template or try-it request that
 * started the activity. getSource() tells which.
 */
public final class EditTemplate {
    private final Object source;
    private final BeautyMode beautyMode;
    private final String skuGuid;
    private final String skuSetId;
    private final String patternId;
    private final String paletteId;
    private final String paletteIndexes;
    private final boolean apply;
    private ItemSubType itemSubType = ItemSubType.NONE;

    private EditTemplate(Object source, BeautyMode beautyMode, String skuGuid, String skuSetId,
                         String patternId, String paletteId, String paletteIndexes, boolean apply) {
        this.source = source;
        this.beautyMode = beautyMode;
        this.skuGuid = Strings.nullToEmpty(skuGuid);
        this.skuSetId = Strings.nullToEmpty(skuSetId);
        this.patternId = Strings.nullToEmpty(patternId);
        this.paletteId = Strings.nullToEmpty(paletteId);
        this.paletteIndexes = Strings.nullToEmpty(paletteIndexes);
        this.apply = apply;
    }

    public static EditTemplate from(SessionState session, BeautyMode beautyMode) {
        return from(session, beautyMode, null);
    }

    /** The feature's edit in the photo session; shouldApply() is false when it has none. */
    public static EditTemplate from(SessionState session, BeautyMode beautyMode, ItemSubType subType) {
        DataEditCenter center = session == null ? null : session.getEditCenterData();
        DataEditCenter.DataEditRecord record = center == null ? null : center.getRecord(beautyMode);
        if (record == null) {
            return new EditTemplate(session, beautyMode, "", "", "", "", "", false);
        }
        EditTemplate template = new EditTemplate(session, beautyMode, record.getSku() == null ? "" : record.getSku().getGuid(), "",
                record.getPatternGuid(), record.getPaletteGuid(), String.valueOf(record.getColorIndex()), true);
        if (record.getSubType() != null) {
            template.itemSubType = record.getSubType();
        }
        return template;
    }

    /**
     * The feature's pattern and palette in the live camera, with the SKU the camera intent names, else the SKU that
     * holds the palette (so a panel opened again lists the applied colour's SKU, not a SKU picked anew).
     */
    public static EditTemplate from(CameraSessionManager session, BeautyMode beautyMode, ItemSubType subType) {
        String skuGuid = CameraUiInterface.getIntentSkuGuid(beautyMode);
        String paletteGuid = session.getPaletteGuid(beautyMode);
        return new EditTemplate(session, beautyMode, skuGuid.isEmpty() && !Strings.isNullOrEmpty(paletteGuid)
                ? PanelDataCenter.getSkuGuidOfPalette(paletteGuid) : skuGuid, "",
                session.getPatternGuid(beautyMode), paletteGuid, "", true);
    }

    /** The downloaded template or try-it request the activity was started with, or null. */
    public static EditTemplate fromActivity(Activity activity) {
        DownloadUseUtils.UseTemplate use = DownloadUseUtils.getUseTemplate(activity);
        if (use != null) {
            return new EditTemplate(use, use.beautyMode, "", "", use.patternGuid, use.paletteGuid, "", true);
        }
        SkuTemplateUtils.SkuTryItUrl tryIt = SkuTemplateUtils.getSkuTryItUrl(activity);
        return tryIt == null ? null : fromSkuTryItUrl(tryIt);
    }

    public static EditTemplate fromSkuTryItUrl(SkuTemplateUtils.SkuTryItUrl url) {
        return new EditTemplate(url, SkuTemplateUtils.getBeautyMode(url.type), url.skuGuid, url.getFocusSkuSetId(),
                url.patternGuid, url.paletteGuid, TextUtils.join(",", url.subPalette), !url.applyNone);
    }

    /** The session, camera session, UseTemplate or SkuTryItUrl the template comes from. */
    public Object getSource() {
        return source;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    /** The sub type of the session's record; NONE without one. */
    public ItemSubType getItemSubType() {
        return itemSubType;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getPatternId() {
        return patternId;
    }

    public String getPaletteId() {
        return paletteId;
    }

    /** The colour indexes within the palette, comma-separated ("" for all). */
    public String getPaletteIndexes() {
        return paletteIndexes;
    }

    /** False for a session feature without an edit and for a try-it request that applies nothing. */
    public boolean shouldApply() {
        return apply;
    }

    /** A template naming a pattern without a palette: the palette follows from the pattern. */
    public boolean isPatternPreferred() {
        return !patternId.isEmpty() && paletteId.isEmpty();
    }

    @Override
    public String toString() {
        return "EditTemplate{" + beautyMode + ", sku=" + skuGuid + ", skuSet=" + skuSetId + ", pattern=" + patternId
                + ", palette=" + paletteId + ", indexes=" + paletteIndexes + ", source=" + source + "}";
    }
}
