package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.pf.ymk.engine.EngineItem;
import com.torletro.youcammakeup.jniproxy.FeatureGroup;
import com.torletro.youcammakeup.jniproxy.ShapePoints;
import com.torletro.youcammakeup.jniproxy.VenusData;
import com.torletro.youcammakeup.jniproxy.ad;
import com.torletro.youcammakeup.jniproxy.ay;
import com.torletro.youcammakeup.jniproxy.bb;
import com.torletro.youcammakeup.jniproxy.be;
import com.torletro.youcammakeup.jniproxy.t;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.Venus;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.wigpreviewview.WigPreviewManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.LookSetting;
import com.torletro.youcammakeup.jniproxy.MakeupSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Works between the app and the face engine (Venus): hands out copies of the engine's face
 * data so that stored image states never share it with the engine.
 */
public final class VenusHelper {
    private static final VenusHelper INSTANCE = new VenusHelper();

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    public static VenusData copyVenusData(VenusData data) {
        return data != null ? new VenusData(data) : null;
    }

    public static List<EngineItem> copyEngineItems(List<EngineItem> items) {
        List<EngineItem> copies = new ArrayList<>();
        if (items != null) {
            for (EngineItem item : items) {
                copies.add(item != null ? new EngineItem(item) : null);
            }
        }
        return copies;
    }

    public static FeatureGroup copy(FeatureGroup group) {
        return group == null ? null : copyInto(group, new FeatureGroup());
    }

    public static ShapePoints copy(ShapePoints points) {
        return points == null ? null : copyInto(points, new ShapePoints());
    }

    private static <T extends ShapePoints> T copyInto(ShapePoints group, T copy) {
        copyPoint(group.getFirst(), copy.getFirst());
        copyPoint(group.getSecond(), copy.getSecond());
        copyPoint(group.getThird(), copy.getThird());
        copyPoint(group.getFourth(), copy.getFourth());
        copyPoint(group.getFifth(), copy.getFifth());
        copyPoint(group.getSixth(), copy.getSixth());
        return copy;
    }

    private static void copyPoint(ShapePoints.Point from, ShapePoints.Point to) {
        to.set(from.getX(), from.getY());
    }

    /** Told the faces found in an image, or that detection failed. */
    public interface FaceDetectCallback {
        void onComplete(List<EngineItem> items);

        void onFailure();
    }

    /** Finds the faces of the session's image (with the face engine) and reports them. */
    public void detectFaces(PhotoSession session, String imagePath, FaceDetectCallback callback) {
        Bitmap bitmap = session != null ? session.getBitmap() : null;
        if (bitmap == null) {
            callback.onFailure();
            return;
        }
        List<EngineItem> items = new ArrayList<>();
        for (Rect face : VENUS.detectFaces(bitmap)) {
            EngineItem item = new EngineItem(items.size());
            item.getFaceRect().set(face);
            items.add(item);
        }
        callback.onComplete(items);
    }

    /** The face to edit first: the largest one. */
    public static int selectFaceIndex(List<EngineItem> items) {
        int selected = 0;
        for (int i = 1; i < items.size(); i++) {
            if (area(items.get(i)) > area(items.get(selected))) {
                selected = i;
            }
        }
        return selected;
    }

    private static long area(EngineItem item) {
        return item == null ? -1 : (long) item.getWidth() * item.getHeight();
    }

    private static final Venus VENUS = new Venus();
    /** Held while the engine renders, so no other engine work interleaves. */
    public final Object lock = new Object();
    private final Bitmap[] colorMaps = new Bitmap[6];
    private FaceDataUnit.FeaturePointPair eyebrowEditPoints = new FaceDataUnit.FeaturePointPair(new ShapePoints(), new ShapePoints());

    public static Venus getVenus() {
        return VENUS;
    }

    /** Drops the engine's cached image (the stand-in engine caches none). */
    public static void clearImageCache() {
        VENUS.clearMakeupCache();
    }

    /** The eyebrow's 3D edit points of the last render. */
    public FaceDataUnit.FeaturePointPair getEyebrowEditPoints() {
        return eyebrowEditPoints;
    }

    /** The engine would draw each 2D layer's colour map for the face; without an engine none is drawn. */
    private void render(int layer, EditData.EditLayer editLayer, ad smoothEye, t features) {
        colorMaps[layer] = null;
    }

    public void renderEyebrow(EditData.EditLayer layer, ad smoothEye, t features) {
        render(0, layer, smoothEye, features);
    }

    public void renderEyeshadow(EditData.EditLayer layer, ad smoothEye, t features) {
        render(1, layer, smoothEye, features);
    }

    public void renderBlusher(EditData.EditLayer layer, ad smoothEye, t features) {
        render(2, layer, smoothEye, features);
    }

    public void renderEyelineAndEyelash(EditData.EditLayer eyeline, EditData.EditLayer eyelash, ad smoothEye, t features) {
        render(3, eyeline, smoothEye, features);
        render(4, eyelash, smoothEye, features);
    }

    public void renderLip(EditData.EditLayer layer, ad smoothEye, t features) {
        render(5, layer, smoothEye, features);
    }

    public void clearEyebrow() {
        colorMaps[0] = null;
    }

    public void clearEyeshadow() {
        colorMaps[1] = null;
    }

    public void clearBlusher() {
        colorMaps[2] = null;
    }

    public void clearEyeline() {
        colorMaps[3] = null;
    }

    public void clearEyelash() {
        colorMaps[4] = null;
    }

    public void clearLip() {
        colorMaps[5] = null;
    }

    public Bitmap getEyebrowColorMap() {
        return colorMaps[0];
    }

    public Bitmap getEyeshadowColorMap() {
        return colorMaps[1];
    }

    public Bitmap getBlusherColorMap() {
        return colorMaps[2];
    }

    public Bitmap getEyelineColorMap() {
        return colorMaps[3];
    }

    public Bitmap getEyelashColorMap() {
        return colorMaps[4];
    }

    public Bitmap getLipColorMap() {
        return colorMaps[5];
    }

    /** Face, eye and lip parameters of a run, handed to the engine for the eyebrow's 3D edit. */
    public void applyFaceParams(bb params) {
        VENUS.takeRunParameters(params);
    }

    public void applyEyeParams(ay params) {
        VENUS.takeRunParameters(params);
    }

    public void applyLipParams(be params) {
        VENUS.takeRunParameters(params);
    }

    /** Re-fits the wig after the face changed (the engine's refit). */
    public void refreshWig() {
        VENUS.refitWig();
    }

    /** Gets the hair dye ready on the image: the engine takes the image and keeps its hair mask. */
    public void prepareHairDye(PhotoSession image, boolean preview) {
        VENUS.prepareHairDye(image.getImageBuffer(), preview);
    }

    public void setHairDyeSize(int width, int height) {
        VENUS.setHairDyeSize(width, height);
    }

    /** Puts the preview's hair dye state back after a full-size run: the engine takes its preview mask again. */
    public Observable<Object> restoreHairDye() {
        return Observable.fromCallable(() -> {
            VENUS.restoreHairDyeMask(VENUS.getHairDyeMask());
            return (Object) Boolean.TRUE;
        });
    }

    private static volatile FaceDataUnit.SessionType sessionType =
            FaceDataUnit.SessionType.GLOBAL;
    private final java.util.Map<Object, Object> accessoryModels = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger runningTasks = new java.util.concurrent.atomic.AtomicInteger();
    private YMKPrimitiveData.ColorPrimitive hairDyePalette;
    private boolean skipHairDye;
    private boolean wigApplied;

    /** Whether a whole-photo or a fine-tune session is edited. */
    public static void setSessionType(FaceDataUnit.SessionType type) {
        sessionType = type;
    }

    public static FaceDataUnit.SessionType getSessionType() {
        return sessionType;
    }

    /** Back to a whole-photo session with no cached image. */
    public static void resetSession() {
        setSessionType(FaceDataUnit.SessionType.GLOBAL);
        clearImageCache();
    }

    /** The look's settings as the engine takes them: its strength. */
    public static LookSetting toLookSetting(DataEditCenter look) {
        LookSetting setting = new LookSetting();
        setting.setIntensity(look.getLookIntensity());
        return setting;
    }

    public LookSetting adjustIntensity(LookSetting setting, int intensity) {
        setting.setIntensity(intensity);
        return setting;
    }

    /** A copy of the look with the setting's strength. */
    public static DataEditCenter applyLookSetting(DataEditCenter look, LookSetting setting) {
        return withLookIntensity(look, setting.getIntensity());
    }

    public static MakeupSetting getMakeupSetting(DataEditCenter look) {
        MakeupSetting setting = new MakeupSetting();
        setting.setIntensity(look.getLookIntensity());
        return setting;
    }

    public MakeupSetting withIntensity(MakeupSetting setting, int intensity) {
        setting.setIntensity(intensity);
        return setting;
    }

    public static DataEditCenter createEditCenter(DataEditCenter look, MakeupSetting setting) {
        return withLookIntensity(look, setting.getIntensity());
    }

    /** A copy of the look with the given strength (either setting type's). */
    private static DataEditCenter withLookIntensity(DataEditCenter look, float intensity) {
        DataEditCenter result = new DataEditCenter(look);
        result.setLookIntensity((int) intensity);
        return result;
    }

    /** The engine's model of an applied accessory (by AccessoryDrawingCtrl.AccessoryType); null when that accessory is not applied. */
    public Object getAccessoryModel(Object type) {
        return accessoryModels.get(type);
    }

    public void setAccessoryModel(Object type, Object model) {
        if (model == null) {
            accessoryModels.remove(type);
        } else {
            accessoryModels.put(type, model);
        }
    }

    /**
     * Wears the edits' accessory of the mode on the photo, each part (an earring each) where the panel handed
     * its place (the stylist's state), else where its frame shows for placing; an accessory the edits don't
     * wear is taken off, its place forgotten.
     */
    public void placeAccessories(BeautyMode mode, DataEditCenter edits) {
        DataEditCenter.DataEditRecord record = edits != null ? edits.getRecord(mode) : null;
        boolean worn = record != null && !android.text.TextUtils.isEmpty(record.getStyleName());
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(mode)) {
            Object shown = worn ? AccessoryDrawingCtrl.get(type).place() : null;
            Object placed = worn ? Stylist.getInstance().getAccessoryState(type) : null;
            setAccessoryModel(type, placed != null ? placed : shown);
            if (!worn) {
                Stylist.getInstance().setAccessoryState(type, null);
            }
        }
    }

    /** Draws the edits' wig, when they wear one: its frame shows over the photo for placing (while the wig room shows its preview). */
    public void placeWig(DataEditCenter edits) {
        DataEditCenter.DataEditRecord wig = edits != null ? edits.getRecord(BeautyMode.WIG) : null;
        if (wig != null && wig.isEnabled() && !android.text.TextUtils.isEmpty(wig.getPatternGuid())) {
            WigPreviewManager.getInstance().showPreview();
        }
    }

    public boolean isAccessoryApplied(Object type) {
        return accessoryModels.containsKey(type);
    }

    public Object getEyewearModel() {
        return getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.EYE_WEAR);
    }

    public Object getHairbandModel() {
        return getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND);
    }

    public Object getNecklaceModel() {
        return getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public Object getHatModel() {
        return getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    public Object getEyeWear() {
        return getEyewearModel();
    }

    public Object getHat() {
        return getHatModel();
    }

    public Object getHairBandData() {
        return getHairbandModel();
    }

    public Object getNecklaceData() {
        return getNecklaceModel();
    }

    public Object getLeftEarring() {
        return getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING);
    }

    public Object getRightEarring() {
        return getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING);
    }

    /** The face data of the selected face; null before a face is set up. */
    public Object getFaceData() {
        return Stylist.getInstance().getFaceRect();
    }

    /** Whether engine work (a look or hair task) is running. */
    public boolean isBusy() {
        return runningTasks.get() > 0;
    }

    private <T> Single<T> run(java.util.concurrent.Callable<T> work) {
        return Single.fromCallable(() -> {
            runningTasks.incrementAndGet();
            try {
                return work.call();
            } finally {
                runningTasks.decrementAndGet();
            }
        }).subscribeOn(Schedulers.io());
    }

    /** Takes the wig off the photo (the stand-in engine fits none, so only the flag is reset). */
    public void resetWig() {
        wigApplied = false;
    }

    public void clearWarp() {
        Stylist.getInstance().clearWarp();
    }

    /** The face's alignment and feature points come from the engine: the cached image they were drawn on is dropped. */
    public void resetFaceAlignment() {
        clearImageCache();
    }

    public void resetFeaturePoints() {
        eyebrowEditPoints = new FaceDataUnit.FeaturePointPair(new ShapePoints(), new ShapePoints());
    }

    /** Finds the hair of the current image for the hair dye, once the activity may go on; true when done. */
    public Single<Boolean> detectHair(com.pf.common.utility.ActivityChecker.HangUpFilter filter, boolean force) {
        return prepareHairMask();
    }

    /** Marks the hair mask found for the current image (the stand-in engine has no mask to compute). */
    public Single<Boolean> prepareHairMask() {
        return run(() -> {
            Stylist.getInstance().hairMaskImageId = StatusManager.getInstance().getCurrentImageId();
            return true;
        });
    }

    /** The hair dye task after its style is applied: the hair mask is taken as found for the image. */
    public Single<BeautifierTaskInfo> applyHairMask(BeautifierTaskInfo info, int faceIndex) {
        return prepareHairMask().map(found -> info);
    }

    public void setHairDyePalette(YMKPrimitiveData.ColorPrimitive palette) {
        hairDyePalette = palette;
    }

    public YMKPrimitiveData.ColorPrimitive getHairDyePalette() {
        return hairDyePalette;
    }

    /** Leaves the hair dye out of the next renders. */
    public void setSkipHairDye(boolean skip) {
        skipHairDye = skip;
    }

    public boolean isSkipHairDye() {
        return skipHairDye;
    }

    /** Drops the fine-tuned hair dye: the picks are forgotten and the preview state put back. */
    public Observable<Object> resetHairDye() {
        Stylist.getInstance().resetHairDye();
        return restoreHairDye();
    }

    /** Keeps the fine-tuned hair dye; true when a hair dye palette is set. */
    public Single<Boolean> confirmHairDye() {
        return run(() -> hairDyePalette != null);
    }

    /** The colour swatches of the hair dye colours (palette keys or colours) are ready; the stand-in engine draws none. */
    public Single<Boolean> initHairDyeColorThumbnails(List<?> colors) {
        return run(() -> !colors.isEmpty());
    }

    /** Applies the current look once the activity may go on; true when applied. */
    public Single<Boolean> applyCurrentLook(com.pf.common.utility.ActivityChecker.HangUpFilter filter, boolean save) {
        return run(() -> Stylist.getInstance().applyTask(BeautifierTaskInfo.builder().withMakeup().withPreview().build()));
    }

    /** The task's result, once it is applied (with save, the image is kept as the edit's state). */
    public Single<BeautifierTaskInfo> applyTaskResult(BeautifierTaskInfo info, boolean save) {
        return run(() -> {
            if (save) {
                StatusManager.getInstance().refreshEditView();
            }
            return info;
        });
    }

    /** The foundation colour nearest (in RGB) to the face's average colour; -1 without a face or colours. */
    public int recommendFoundation(List<YMKPrimitiveData.DetectedColor> colors) {
        List<Integer> order = rankBySkin(colors);
        return order.isEmpty() ? -1 : order.get(0);
    }

    /** The palettes ranked by how near their first colour (of perPalette) is to the face's colour; the priority layers are kept in order of the ranking. */
    public List<Integer> recommendContour(int paletteCount, int perPalette, List<YMKPrimitiveData.DetectedColor> colors, List<Integer> priorityLayers) {
        List<YMKPrimitiveData.DetectedColor> firsts = new ArrayList<>();
        for (int i = 0; i < paletteCount && i * perPalette < colors.size(); i++) {
            firsts.add(colors.get(i * perPalette));
        }
        List<Integer> order = rankBySkin(firsts);
        if (order.isEmpty()) {
            for (int i = 0; i < firsts.size(); i++) {
                order.add(i);
            }
        }
        return order;
    }

    private static List<Integer> rankBySkin(List<YMKPrimitiveData.DetectedColor> colors) {
        List<Integer> order = new ArrayList<>();
        int skin = faceColor();
        if (skin == 0 || colors.isEmpty()) {
            return order;
        }
        for (int i = 0; i < colors.size(); i++) {
            order.add(i);
        }
        java.util.Collections.sort(order, (a, b) -> Double.compare(distance(colors.get(a).getValue(), skin), distance(colors.get(b).getValue(), skin)));
        return order;
    }

    private static double distance(int a, int b) {
        int r = android.graphics.Color.red(a) - android.graphics.Color.red(b);
        int g = android.graphics.Color.green(a) - android.graphics.Color.green(b);
        int bl = android.graphics.Color.blue(a) - android.graphics.Color.blue(b);
        return Math.sqrt(r * r + g * g + bl * bl);
    }

    /** The average colour of the middle of the selected face's box on the current image; 0 when none is known. */
    private static int faceColor() {
        com.torletro.youcammakeup.jniproxy.FaceRect rect = Stylist.getInstance().getFaceRect();
        PhotoSession image = rect == null ? null : ViewEngine
                .getInstance().acquireSession(StatusManager.getInstance().getCurrentImageId(), 1.0, null);
        Bitmap bitmap = image == null ? null : image.getBitmap();
        if (bitmap == null) {
            if (image != null) {
                image.release();
            }
            return 0;
        }
        long r = 0, g = 0, b = 0, n = 0;
        int w = (rect.getRight() - rect.getLeft()) / 4, h = (rect.getBottom() - rect.getTop()) / 4;
        for (int y = rect.getTop() + h; y < rect.getBottom() - h; y += 2) {
            for (int x = rect.getLeft() + w; x < rect.getRight() - w; x += 2) {
                if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                    int c = bitmap.getPixel(x, y);
                    r += android.graphics.Color.red(c);
                    g += android.graphics.Color.green(c);
                    b += android.graphics.Color.blue(c);
                    n++;
                }
            }
        }
        image.release();
        return n == 0 ? 0 : android.graphics.Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** The palette the colour picker edits (the hair dye preview's). */
    public void setPalette(YMKPrimitiveData.ColorPrimitive palette) {
        setHairDyePalette(palette);
    }

    /** The faces of the session's image, found now (detectFaces' synchronous form; empty when none or no image). */
    public List<EngineItem> detectFaces(PhotoSession session, com.torletro.youcammakeup.jniproxy.UIImageOrientation orientation) {
        List<EngineItem> found = new ArrayList<>();
        detectFaces(session, null, new FaceDetectCallback() {
            @Override
            public void onComplete(List<EngineItem> items) {
                found.addAll(items);
            }

            @Override
            public void onFailure() {
            }
        });
        return found;
    }

    /** Runs the detection the flags ask for on the current image (the hair too for a hair dye task); true when a face (or the hair) was found. */
    public Single<Boolean> detectFeatures(com.pf.common.utility.ActivityChecker.HangUpFilter filter, BeautifierTaskInfo flags) {
        if (flags.has(BeautifierTaskInfo.Option.HAIR_DYE)) {
            return prepareHairMask();
        }
        return run(() -> {
            PhotoSession image = ViewEngine.getInstance()
                    .acquireSession(StatusManager.getInstance().getCurrentImageId(), 1.0, null);
            boolean found = image != null && !detectFaces(image, com.torletro.youcammakeup.jniproxy.UIImageOrientation.ImageRotate0).isEmpty();
            if (image != null) {
                image.release();
            }
            return found;
        });
    }

    public Single<Boolean> detect(com.pf.common.utility.ActivityChecker.HangUpFilter filter, BeautifierTaskInfo options) {
        return detectFeatures(filter, options);
    }

    /** Runs the task with the face reshape strength; the stand-in engine reshapes nothing, so the task comes back done. */
    public Single<BeautifierTaskInfo> runTask(BeautifierTaskInfo task, int reshapeIntensity) {
        return run(() -> {
            task.setSuccess(true);
            return task;
        });
    }

    /** Told the engine items (faces) of the current image. */
    public interface Callback {
        void onEngineItems(List<EngineItem> engineItems);

        /** Told when the run is cancelled. */
        default void onCancel() {
        }
    }
}
