package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's live makeup filter (a plain stand-in: it
 * draws nothing). It keeps the per-frame makeup data, intensity and settings it is given.
 */
public class CLMakeupLiveFilter extends ImageFilter {
    /** One frame's face and camera information. */
    public static class LiveFrameInformation {
    }

    /** One frame's brightness range. */
    public static class LiveDynamicRangeMetadata {
    }

    private Object[] liveMakeupMetadata = new Object[0];
    private boolean[] enabledFlags = new boolean[0];
    private int slotCount;
    private float intensity;
    private Object demoSetting;
    private Object parameters;

    /** Takes the makeup data of the frame slots (the engine fills the arrays in place). */
    public void setLiveMakeupMetadata(
            CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
            CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup,
            CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
            CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush,
            CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
            CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
            CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
            LiveFrameInformation[] frameInfo,
            CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
            CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
            CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
            CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp,
            CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
            CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt,
            LiveDynamicRangeMetadata[] dynamicRange,
            CLStickerLiveFilter.StickerData[] sticker,
            CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
            CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour,
            boolean[] enabledFlags, int slotCount) {
        liveMakeupMetadata = new Object[]{eyeContact, eyeMakeup, lipstick, blush, smooth, eyebrow3D, eyebrowWarp3D, frameInfo,
                foundation, faceReshape, faceDistortion, object3DWarp, object3D, faceArt, dynamicRange, sticker, hairDye, faceContour};
        this.enabledFlags = enabledFlags.clone();
        this.slotCount = slotCount;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setDemoSetting(Object demoSetting) {
        this.demoSetting = demoSetting;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }

    private int inputWidth;
    private int inputHeight;

    /** The preview frame size the filter takes in (kept; no engine draws with it). */
    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }
}
