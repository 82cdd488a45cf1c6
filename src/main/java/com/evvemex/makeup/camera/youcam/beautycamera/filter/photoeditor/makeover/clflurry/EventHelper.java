/*
 * Keeps static state describing the current look, effect, look source and camera type, shared
 * across the whole process. Public setters write this state. Package-private getters read it back
 * for event classes in the same package. createTryoutEvent picks between two event classes
 * depending on whether a video consultation is active.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.selfie.EffectUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.ymk.model.YMKFeatures;

public class EventHelper
{
    public static enum LookSource
    {
        MAKEUP_CAM,
        EDIT
    }

    /**
     * These are the defaults until a setter runs: empty names, EDIT source and the MAKEUP camera.
     */
    private static String effectName = "";
    private static String lookName = "";
    private static String lookTitle = "";
    private static LookSource lookSource = LookSource.EDIT;
    private static CamType camType = CamType.MAKEUP;

    public static void setOriginalLook(boolean isEdit)
    {
        // setLookName turns this sentinel into "original", so the stored look name becomes
        // "original" while the title becomes "Original".
        setLookName("default_original_looks");
        setLookTitle("Original");
        setLookSource(isEdit ? LookSource.EDIT : LookSource.MAKEUP_CAM);

        setEffectName("original");
    }

    public static void setEffectName(String effectName)
    {
        EventHelper.effectName = effectName;
        // The effect name is also pushed to EffectUtility, so both places hold the same value
        // after this call.
        EffectUtility.setCurrentEffect(EventHelper.effectName);
    }

    static String getEffectName()
    {
        return effectName;
    }

    public static void setLookName(String lookName)
    {
        // Null, empty and the sentinel all collapse to "original"; for example null gives
        // "original", while "abc" is stored unchanged.
        if(TextUtils.isEmpty(lookName) || "default_original_looks".equals(lookName))
        {
            EventHelper.lookName = "original";
        }
        else
            EventHelper.lookName = lookName;
    }

    public static String getLookName()
    {
        return lookName;
    }

    public static void setLookTitle(String lookName)
    {
        // The parameter is named lookName, but what is stored here is the title.
        EventHelper.lookTitle = lookName;
    }

    static String getLookTitle()
    {
        return lookTitle;
    }

    public static void setLookSource(LookSource source)
    {
        lookSource = source;
    }

    static LookSource getLookSource()
    {
        return lookSource;
    }

    public static YMKTryoutEvent createTryoutEvent(YMKFeatures.EventFeature feature,
                                                   YMKTryoutEvent.Page fromPage,
                                                   LiveBaseFragment.PanelButtons panelButtons,
                                                   YMK1To1TryoutEvent.Operation operation)
    {
        // During a video consultation, fromPage is ignored and the event is built from
        // panelButtons and operation; otherwise only fromPage is used.
        if(VideoConsultationUtility.isVideoConsultation())
        {
            return new YMK1To1TryoutEvent(feature, panelButtons, operation);
        }
        else
        {
            return new YMKTryoutEvent(feature, fromPage);
        }
    }

    public static enum CamType
    {
        MAKEUP("makeup"),
        SKINCARE("skincare"),
        HAIRCAM("haircam"),
        AI_TRANSFER_UPLOAD("ai_transfer_upload"),
        AI_TRANSFER_TAKE_PHOTO("ai_transfer_take_photo"),
        PHOTO_MAKEUP("photo_makeup"),
        SHADE_FINDER_CAM("shadefinder_cam");

        private final String name;

        CamType(String name) {
            this.name = name;
        }
    }

    public static void setCamType(CamType type)
    {
        camType = type;
    }

    public static CamType getCamType() {
        return camType;
    }

    static String getCamTypeName() {
        // Returns the lowercase string, for example "shadefinder_cam" for SHADE_FINDER_CAM, not
        // the constant's name().
        return camType.name;
    }
}
