package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shadefinder.PaletteSample;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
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
import com.torletro.youcammakeup.jniproxy.FeatureGroup;
import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.VenusData;
import com.torletro.youcammakeup.jniproxy.ad;
import com.torletro.youcammakeup.jniproxy.s;
import com.torletro.youcammakeup.jniproxy.t;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the native face engine (outside code, not rebuilt). It has no models: version
 * queries fail with the engine's "not available" answer, model paths are refused and no live
 * metadata is produced. Its face detection is a plain reading of the image, no face model: the face
 * is the box of the image's lit pixels (luma at least {@link #FACE_LUMA}), found when they cover at
 * least a twentieth of it (as the camera's skin reading, SkinFrameAnalysis, finds a face).
 */
public class Venus extends BaseVenus {

    /** The engine's error code when no engine is present. */
    static final int NO_ENGINE = 0x80004005;
    /** The least luma of a face pixel. */
    static final int FACE_LUMA = 100;

    /** The faces of the image: the box of its lit pixels, or none when they cover less than a twentieth of it. */
    public List<Rect> detectFaces(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] row = new int[width];
        Rect box = new Rect(width, height, 0, 0);
        int lit = 0;
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                if ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000 >= FACE_LUMA) {
                    lit++;
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        return lit * 20L >= (long) width * height ? Collections.singletonList(box) : Collections.emptyList();
    }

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

    private volatile int makeupProgress;

    /** How far the running makeup render is, 0 to 100. */
    public int getMakeupImageProgress() {
        return makeupProgress;
    }

    public boolean resetGetMakeupImageProgress() {
        makeupProgress = 0;
        return true;
    }

    /** Takes the face's data for the image (the stand-in has no model to prepare). */
    public boolean prepareFaceData(ImageBuffer image, ad smoothEye, t features, s leftEye, s rightEye) {
        return image != null && image.getBitmap() != null;
    }

    /** Renders the makeup of the face data: without an engine the image passes through unchanged. */
    public boolean getMakeupImage(ImageBuffer source, ImageBuffer target, VenusData faceData) {
        Bitmap bitmap = source != null ? source.getBitmap() : null;
        if (bitmap == null || target == null) {
            return false;
        }
        target.setBitmap(bitmap.copy(bitmap.getConfig(), true));
        makeupProgress = 100;
        return true;
    }

    /** Aligns the face data's points to the image (kept as they are without an engine). */
    public void alignFaceData(ImageBuffer image, VenusData faceData, FeatureGroup first, FeatureGroup second) {
    }

    private ImageBuffer hairDyeMask;
    private int hairDyeWidth;
    private int hairDyeHeight;
    private boolean hairDyePreview;
    private int wigRefits;

    /** Puts back the hair dye mask held in the buffer: the engine keeps it as its mask. */
    public void restoreHairDyeMask(ImageBuffer mask) {
        hairDyeMask = mask;
    }

    /**
     * Takes the image to dye the hair of (preview or full size) and keeps its hair mask: without a
     * hair model the stand-in's mask is an empty one of the hair dye size (else the image's).
     */
    public void prepareHairDye(ImageBuffer image, boolean preview) {
        int width = hairDyeWidth > 0 ? hairDyeWidth : image.getWidth();
        int height = hairDyeHeight > 0 ? hairDyeHeight : image.getHeight();
        ImageBuffer mask = new ImageBuffer();
        if (width > 0 && height > 0) {
            mask.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8));
        }
        hairDyeMask = mask;
        hairDyePreview = preview;
    }

    /** The size the hair dye is worked out at (the preview source's). */
    public void setHairDyeSize(int width, int height) {
        hairDyeWidth = width;
        hairDyeHeight = height;
    }

    /** The hair mask the engine holds; null before the hair dye was prepared. */
    public ImageBuffer getHairDyeMask() {
        return hairDyeMask;
    }

    public boolean isHairDyePreview() {
        return hairDyePreview;
    }

    /** Re-fits the wig to the face: the stand-in counts the refits. */
    public void refitWig() {
        wigRefits++;
    }

    public int getWigRefits() {
        return wigRefits;
    }

    /** Drops the makeup render's cached state (none is kept without an engine). */
    public void clearMakeupCache() {
    }

    private com.torletro.youcammakeup.jniproxy.ShadeFinderMode shadeFinderMode;

    /** The shade finder's matching mode for the next calls. */
    public void setShadeFinderMode(com.torletro.youcammakeup.jniproxy.ShadeFinderMode mode) {
        shadeFinderMode = mode;
    }

    /** Ranks the samples against the palette colours; without an engine's shade model the match fails (false). */
    public boolean getShadeFinderMatchingResult(int presetSkuIndex, int[] paletteColors,
            PaletteSample[] samples) {
        return false;
    }

    /** The shades next to the default one; without an engine's shade model none is found (false). */
    public boolean getShadeFinderNeighborShadeResult(int[] paletteColors, int defaultIndex, com.pf.ymk.engine.ShadeFinderNeighborResult result) {
        return false;
    }

    private final Map<Long, DataEditCenter> appliedMakeup =
            new ConcurrentHashMap<>();

    /**
     * Makes up the image (id) with the edits (colours, intensities, patterns by beauty mode): the
     * stand-in draws nothing and records a copy of them; null takes the makeup off.
     */
    public void applyMakeup(long imageId, DataEditCenter edits) {
        if (edits == null) {
            appliedMakeup.remove(imageId);
        } else {
            appliedMakeup.put(imageId, new DataEditCenter(edits));
        }
    }

    /** The makeup the image (id) was last made up with; null when none. */
    public DataEditCenter getAppliedMakeup(long imageId) {
        return appliedMakeup.get(imageId);
    }

    private final List<Object> runParameters = new CopyOnWriteArrayList<>();

    /**
     * Takes the parameters that a makeup run hands back for the next run (face, eye and lip
     * parameters, the wig refit, the hair dye's image and size): the stand-in records them in order.
     */
    public void takeRunParameters(Object... parameters) {
        runParameters.add(parameters.length == 1 ? parameters[0] : Arrays.asList(parameters));
    }

    /** The run parameters taken so far, oldest first. */
    public List<Object> getRunParameters() {
        return Collections.unmodifiableList(runParameters);
    }
}
