package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.pf.ymk.engine.EngineItem;
import com.torletro.youcammakeup.jniproxy.FeatureGroup;
import com.torletro.youcammakeup.jniproxy.ShapePoints;
import com.torletro.youcammakeup.jniproxy.VenusData;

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
        if (group == null) {
            return null;
        }
        FeatureGroup copy = new FeatureGroup();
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
}
