package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

import com.torletro.clgpuimage.CLMakeupLive3DEyebrowFilter;
import com.torletro.clgpuimage.CLMakeupLive3DEyebrowWarpFilter;
import com.torletro.clgpuimage.CLMakeupLive3DFilter;
import com.torletro.clgpuimage.CLMakeupLiveBlushFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeContactFilter;
import com.torletro.clgpuimage.CLMakeupLiveEyeFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceArtFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceContourFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceDistortionFilter;
import com.torletro.clgpuimage.CLMakeupLiveFaceReshapeFilter;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveFoundationFilter;
import com.torletro.clgpuimage.CLMakeupLiveHairDyeFilter;
import com.torletro.clgpuimage.CLMakeupLiveLipStickFilter;
import com.torletro.clgpuimage.CLMakeupLiveObject3DWarpFilter;
import com.torletro.clgpuimage.CLMakeupLiveSmoothFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;
import com.torletro.youcammakeup.jniproxy.StringVector;

/**
 * Stands in for the native face engine (outside code, not rebuilt). It has no models: version
 * queries fail with the engine's "not available" answer, model paths are refused and no live
 * metadata is produced.
 */
public class Venus extends BaseVenus {

    /** The engine's error code when no engine is present. */
    static final int NO_ENGINE = 0x80004005;

    public int getInternalModelVersion(StringVector versions) {
        return NO_ENGINE;
    }

    public boolean getHairColorModelVersion(StringVector versions) {
        return false;
    }

    public boolean getAcneDetectionModelVersion(StringVector versions) {
        return false;
    }

    public void setInternalModelPaths(String cadePath, String regressorPath, String classifierPath) {
    }

    public boolean setHairDyeModelPaths(String path) {
        return false;
    }

    public boolean setHairDyeLiveModelPaths(String path) {
        return false;
    }

    public boolean setAcneDetectionModelPaths(String segPath, String levelPath) {
        return false;
    }

    public boolean getLiveMakeupMetadata(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
            CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup, CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
            CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush, CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
            CLMakeupLiveFilter.LiveFrameInformation[] frameInfo, CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
            CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
            CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
            CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp, CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
            CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt, CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRange,
            CLStickerLiveFilter.StickerData[] sticker, CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
            CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
            CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
            CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour, boolean[] flags) {
        return false;
    }
}
