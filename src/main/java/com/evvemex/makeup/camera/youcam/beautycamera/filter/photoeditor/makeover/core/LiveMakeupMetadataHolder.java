/*
 * Keeps one reusable set of live makeup metadata objects, with three slots per effect, and moves
 * that set between the Venus model and the live filter. The constructor allocates every slot once.
 * applyModel asks Venus to fill all of the slots along with a three-entry flags array. applyFlags
 * then hands the same objects and those flags to the filter, while applyClearedFlags sends the
 * same metadata with a shared all-false flags array. Only applyModel writes the flags, so
 * applyFlags reflects the latest applyModel call, and before any such call it behaves like
 * applyClearedFlags.
 */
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
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LiveMakeupMetadataHolder {
    /**
     * Shared by every instance and never written here, so it stays all false; the same array
     * reaches the filter from every holder, so a write to it would change applyClearedFlags
     * everywhere.
     */
    private static final boolean[] noFlags = new boolean[3];
    private final Venus venusModel;
    private final CLMakeupLiveFilter liveFilter;
    /**
     * Filled by Venus in applyModel and read in applyFlags; it has three entries like the per-slot
     * arrays, and all of them start false.
     */
    private final boolean[] flags;
    private final CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContactData;
    /**
     * Unlike the other arrays this one has two levels: the constructor creates only the three
     * outer slots, and initMetadata gives each slot its own pair of objects at indexes 0 and 1.
     */
    private final CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeupData;
    private final CLMakeupLiveLipStickFilter.LipstickData[] lipstickData;
    private final CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blushData;
    private final CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smoothData;
    private final CLMakeupLiveFilter.LiveFrameInformation[] frameInfo;
    private final CLMakeupLiveFoundationFilter.LiveFoundationData[] foundationData;
    private final CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapeData;
    private final CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortionData;
    private final CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarpData;
    private final CLMakeupLive3DFilter.LiveObject3DMetadata[] object3DData;
    private final CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArtData;
    private final CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRangeData;
    private final CLStickerLiveFilter.StickerData[] stickerData;
    private final CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyeData;
    private final CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3DData;
    private final CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3DData;
    private final CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContourData;

    /**
     * Both collaborators are kept by reference and used on every later call; every array gets
     * three slots, which start as nulls until initMetadata fills them.
     */
    public LiveMakeupMetadataHolder(Venus venus, CLMakeupLiveFilter filter) {
        this.venusModel = venus;
        this.liveFilter = filter;
        this.flags = new boolean[3];
        this.eyeContactData = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[3];
        this.eyeMakeupData = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[3][];
        this.lipstickData = new CLMakeupLiveLipStickFilter.LipstickData[3];
        this.blushData = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata[3];
        this.smoothData = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata[3];
        this.frameInfo = new CLMakeupLiveFilter.LiveFrameInformation[3];
        this.foundationData = new CLMakeupLiveFoundationFilter.LiveFoundationData[3];
        this.faceReshapeData = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[3];
        this.faceDistortionData = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[3];
        this.object3DWarpData = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[3];
        this.object3DData = new CLMakeupLive3DFilter.LiveObject3DMetadata[3];
        this.faceArtData = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[3];
        this.dynamicRangeData = new CLMakeupLiveFilter.LiveDynamicRangeMetadata[3];
        this.stickerData = new CLStickerLiveFilter.StickerData[3];
        this.hairDyeData = new CLMakeupLiveHairDyeFilter.HairDyeData[3];
        this.eyebrow3DData = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[3];
        this.eyebrowWarp3DData = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[3];
        this.faceContourData = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[3];
        this.initMetadata();
    }

    /**
     * Puts a fresh default object in every slot, and a fresh pair for eye makeup, so Venus, the
     * filter and getStickerData never receive null entries from the start.
     */
    private void initMetadata() {
        for(int i = 0; i < 3; ++i) {
            this.eyeContactData[i] = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata();
            this.eyeMakeupData[i] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[2];
            this.eyeMakeupData[i][0] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            this.eyeMakeupData[i][1] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            this.lipstickData[i] = new CLMakeupLiveLipStickFilter.LipstickData();
            this.blushData[i] = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata();
            this.smoothData[i] = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata();
            this.frameInfo[i] = new CLMakeupLiveFilter.LiveFrameInformation();
            this.foundationData[i] = new CLMakeupLiveFoundationFilter.LiveFoundationData();
            this.faceReshapeData[i] = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata();
            this.faceDistortionData[i] = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
            this.object3DWarpData[i] = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata();
            this.object3DData[i] = new CLMakeupLive3DFilter.LiveObject3DMetadata();
            this.faceArtData[i] = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata();
            this.dynamicRangeData[i] = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            this.stickerData[i] = new CLStickerLiveFilter.StickerData();
            this.hairDyeData[i] = new CLMakeupLiveHairDyeFilter.HairDyeData();
            this.eyebrow3DData[i] = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata();
            this.eyebrowWarp3DData[i] = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata();
            this.faceContourData[i] = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata();
        }

    }

    /**
     * Returns the Venus result without inspecting it. The eyebrow arrays come after hair dye in
     * this call but right after smoothing in applyLiveFilter, so a change to one argument list
     * must be matched carefully in the other.
     */
    public boolean applyModel() {
        return this.venusModel.getLiveMakeupMetadata(this.eyeContactData, this.eyeMakeupData, this.lipstickData, this.blushData, this.smoothData, this.frameInfo, this.foundationData, this.faceReshapeData, this.faceDistortionData, this.object3DWarpData, this.object3DData, this.faceArtData, this.dynamicRangeData, this.stickerData, this.hairDyeData, this.eyebrow3DData, this.eyebrowWarp3DData, this.faceContourData, this.flags);
    }

    /**
     * Uses the flags left by the most recent applyModel; calling it before any applyModel passes
     * three false values.
     */
    public void applyFlags() {
        this.applyLiveFilter(this.flags);
    }

    public void applyClearedFlags() {
        this.applyLiveFilter(noFlags);
    }

    /**
     * Passes the same arrays every time, so the filter sees whatever state they hold at that
     * moment; the final 3 matches the slot count of every array here.
     */
    private void applyLiveFilter(boolean[] enabledFlags) {
        this.liveFilter.setLiveMakeupMetadata(this.eyeContactData, this.eyeMakeupData, this.lipstickData, this.blushData, this.smoothData, this.eyebrow3DData, this.eyebrowWarp3DData, this.frameInfo, this.foundationData, this.faceReshapeData, this.faceDistortionData, this.object3DWarpData, this.object3DData, this.faceArtData, this.dynamicRangeData, this.stickerData, this.hairDyeData, this.faceContourData, enabledFlags, 3);
    }

    /**
     * The list copies the array's references, so it shares the StickerData objects: later changes
     * inside them show through, but later replacement of array slots does not.
     * ImmutableList.copyOf throws on a null element, so this depends on every slot being non-null,
     * as initMetadata leaves them.
     */
    public List<CLStickerLiveFilter.StickerData> getStickerData() {
        return ImmutableList.copyOf(this.stickerData);
    }
}
