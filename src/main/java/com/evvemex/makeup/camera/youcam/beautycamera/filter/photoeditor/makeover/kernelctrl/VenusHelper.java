package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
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

    private static final int MAX_FACES = 8;

    /** Finds the faces of the session's image (with the platform's face detector) and reports them. */
    public void detectFaces(PhotoSession session, String imagePath, FaceDetectCallback callback) {
        Bitmap bitmap = session != null ? session.getBitmap() : null;
        if (bitmap == null) {
            callback.onFailure();
            return;
        }
        Bitmap image = bitmap.copy(Bitmap.Config.RGB_565, false);
        int width = image.getWidth() & ~1;
        if (width != image.getWidth()) {
            image = Bitmap.createBitmap(image, 0, 0, width, image.getHeight());
        }
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, image.getHeight(), MAX_FACES).findFaces(image, faces);
        List<EngineItem> items = new ArrayList<>();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            faces[i].getMidPoint(mid);
            float half = faces[i].eyesDistance();
            EngineItem item = new EngineItem(i);
            item.getFaceRect().set((int) (mid.x - half), (int) (mid.y - half), (int) (mid.x + half), (int) (mid.y + 1.5f * half));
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

    /** Face, eye and lip parameters of a run, kept for the eyebrow's 3D edit (the stand-in engine reports none to keep). */
    public void applyFaceParams(bb params) {
    }

    public void applyEyeParams(ay params) {
    }

    public void applyLipParams(be params) {
    }

    /** Re-fits the wig after the face changed (no wig is fitted without an engine). */
    public void refreshWig() {
    }

    /** Gets the hair dye ready on the image; without an engine no hair is found, so it stays as is. */
    public void prepareHairDye(PhotoSession image, boolean preview) {
    }

    public void setHairDyeSize(int width, int height) {
    }

    /** Puts the preview's hair dye state back after a full-size run. */
    public Observable<Object> restoreHairDye() {
        return Observable.empty();
    }
}
