package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pf.common.AppContext;
import com.torletro.youcammakeup.jniproxy.FaceInfo;
import com.torletro.youcammakeup.jniproxy.FaceRect;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The acne part of the skin diary: acne-scan records (counts per face side, grade, photo files) kept
 * in the diary database and read back by the periods of SkinCareDaily.
 */
public final class AcneDaily {

    static final String KIND = "acne";
    /** Grades from this up are shown as "4+". */
    static final int GRADE_MAX = 4;
    private static final List<OnRecordsUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<SkinCareDaily.Period, TreeMap<Date, AcneRecord>> cache = new EnumMap<>(SkinCareDaily.Period.class);

    private AcneDaily() {
    }

    /** The acne scores, in the order of the acne score views. */
    public enum Score {
        GEA, PIMPLE, BLACKHEAD, PIGMENTEDMARK
    }

    public static class DeviceInfo {
        public String manufacture;
        public String model;
    }

    /** One acne scan of the front, right and left face. */
    public static class AcneRecord {
        public String uid = UUID.randomUUID().toString();
        public Date date;
        public Date time;
        public boolean isDeleted;
        public DeviceInfo deviceInfo;
        public boolean doctor;
        public boolean tight;
        public int geaGrade;
        public int frontFacePimple;
        public int frontFaceBlackhead;
        public int frontFacePigmentedMark;
        public int rightFacePimple;
        public int rightFaceBlackhead;
        public int rightFacePigmentedMark;
        public int leftFacePimple;
        public int leftFaceBlackhead;
        public int leftFacePigmentedMark;
        public String frontFaceOriImg;
        public String frontFaceThumbnail;
        public String frontFaceResultImg;
        public String rightFaceOriImg;
        public String rightFaceThumbnail;
        public String rightFaceResultImg;
        public String leftFaceOriImg;
        public String leftFaceThumbnail;
        public String leftFaceResultImg;
    }

    /** One acne score on screen: the grade (first) or a count, shown as text in its view. */
    public static class ScoreView {
        private final android.view.View view;
        private final boolean grade;

        public ScoreView(android.view.View view, boolean grade) {
            this.view = view;
            this.grade = grade;
        }

        public android.view.View getView() {
            return view;
        }

        public void setScore(int score) {
            if (view instanceof android.widget.TextView) {
                ((android.widget.TextView) view).setText(grade && score >= GRADE_MAX ? GRADE_MAX + "+" : String.valueOf(score));
            }
        }

        public void setTextSize(float size) {
            if (view instanceof android.widget.TextView) {
                ((android.widget.TextView) view).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    public interface OnRecordsUpdateListener {
        void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneRecord> records);
    }

    /** The face's box cut out of the photo (kept inside it), at most 256 px on its longer side. */
    public static Bitmap createThumbnail(Bitmap image, FaceInfo face) {
        FaceRect box = face.getFaceRect();
        Rect rect = new Rect(box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
        if (rect.isEmpty() || !rect.intersect(0, 0, image.getWidth(), image.getHeight())) {
            rect.set(0, 0, image.getWidth(), image.getHeight());
        }
        float scale = Math.min(1f, 256f / Math.max(rect.width(), rect.height()));
        Bitmap crop = Bitmap.createBitmap(image, rect.left, rect.top, rect.width(), rect.height());
        return scale < 1f ? Bitmap.createScaledBitmap(crop, Math.round(rect.width() * scale), Math.round(rect.height() * scale), true) : crop;
    }

    /** The acne scan takes its photos with the front camera. */
    public static boolean isAcneEnabled() {
        return AppContext.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static void addListener(OnRecordsUpdateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnRecordsUpdateListener listener) {
        listeners.remove(listener);
    }

    public static void saveRecord(AcneRecord record) {
        SkinDiaryStore.get().save(KIND, record.uid, record.date.getTime(), record.isDeleted, record);
        synchronized (cache) {
            cache.clear();
        }
    }

    /** Marks the record deleted; it is then read back only by getDeletedRecords. */
    public static void deleteRecord(String uid) {
        for (AcneRecord record : SkinDiaryStore.get().load(KIND, false, AcneRecord.class)) {
            if (record.uid.equals(uid)) {
                record.isDeleted = true;
                saveRecord(record);
            }
        }
    }

    public static TreeMap<Date, AcneRecord> getDeletedRecords() {
        return SkinCareDaily.byPeriod(SkinDiaryStore.get().load(KIND, true, AcneRecord.class), SkinCareDaily.Period.TITLE_1D, r -> r.date);
    }

    /** As SkinCareDaily.loadRecords. */
    public static TreeMap<Date, AcneRecord> loadRecords(SkinCareDaily.Period period) {
        return SkinCareDaily.byPeriod(SkinDiaryStore.get().load(KIND, false, AcneRecord.class), period, r -> r.date);
    }

    public static Single<TreeMap<Date, AcneRecord>> loadRecordsAsync(SkinCareDaily.Period period) {
        return Single.fromCallable(() -> loadRecords(period)).subscribeOn(Schedulers.io());
    }

    /** Hands the records of period to the listeners; reload reads the database even when cached. */
    public static void query(SkinCareDaily.Period period, boolean reload) {
        SkinCareDaily.queryCached(cache, period, reload, AcneDaily::loadRecords, records -> {
            for (OnRecordsUpdateListener listener : listeners) {
                listener.onAcneRecordsUpdated(period, records);
            }
        }, "AcneDaily");
    }

    /** Drops the records kept for the diary's views (the diary page is gone). */
    public static void release() {
        synchronized (cache) {
            cache.clear();
        }
    }

    /** Re-reads both diary views for the listeners. */
    public static void reload() {
        query(SkinCareDaily.Period.TITLE_1W, true);
        query(SkinCareDaily.Period.TITLE_1D, true);
    }

    public static TreeMap<Date, AcneRecord> filterRecords(Date now, TreeMap<Date, AcneRecord> records, SkinCareDaily.Period period, boolean wholeDays) {
        return SkinCareDaily.filterRecords(now, records, period, wholeDays);
    }

    public static SkinCareDaily.Period periodFor(AcneRecord record) {
        return SkinCareDaily.periodFor(record.date);
    }

    public static int getPimpleCount(AcneRecord record) {
        return record.frontFacePimple + record.rightFacePimple + record.leftFacePimple;
    }

    public static int getBlackheadCount(AcneRecord record) {
        return record.frontFaceBlackhead + record.rightFaceBlackhead + record.leftFaceBlackhead;
    }

    /** The base name of a scan's photo files. */
    public static String getRecordName(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
    }

    private static String path(String recordName, String side, String kind) {
        File dir = new File(AppContext.get().getFilesDir(), "acne_diary");
        dir.mkdirs();
        return new File(dir, recordName + "_" + side + "_" + kind + ".jpg").getPath();
    }

    public static String getFrontOriginalPath(String recordName) {
        return path(recordName, "front", "original");
    }

    public static String getFrontThumbnailPath(String recordName) {
        return path(recordName, "front", "thumbnail");
    }

    public static String getFrontResultPath(String recordName) {
        return path(recordName, "front", "result");
    }

    public static String getLeftOriginalPath(String recordName) {
        return path(recordName, "left", "original");
    }

    public static String getLeftThumbnailPath(String recordName) {
        return path(recordName, "left", "thumbnail");
    }

    public static String getLeftResultPath(String recordName) {
        return path(recordName, "left", "result");
    }

    public static String getRightOriginalPath(String recordName) {
        return path(recordName, "right", "original");
    }

    public static String getRightThumbnailPath(String recordName) {
        return path(recordName, "right", "thumbnail");
    }

    public static String getRightResultPath(String recordName) {
        return path(recordName, "right", "result");
    }

    /** As SkinCareDaily.sync: the diary stays on this device, so a record has nowhere to be sent. */
    public static void sync() {
    }

    public static void syncRecord(AcneRecord record) {
    }

    public static void prepare() {
        release();
    }
}
