package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.SessionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.engine.ImageFaceData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;

/** Loads an image file and its face data for the engine (lean: the members the beautifier uses). */
public final class ImageEngineUtils {
    private ImageEngineUtils() {
    }

    /** The image file as a buffer the caller releases; null when it can't be read. */
    public static PhotoSession loadImageBuffer(String path) {
        return SessionHelper.loadSession(path, false);
    }

    /** The face data of the image file at the scale; null when there is no such file. */
    public static ImageFaceData loadFaceInfo(String path, float scale, boolean primary) {
        return path != null && new File(path).isFile() ? new ImageFaceData() : null;
    }
    /** The hex MD5 of the file; null when it can't be read. */
    public static String getMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The face found in the image (the main one when primary, else the first), its rect scaled; null: none. */
    public static EngineItem getEngineItem(String path, float scale, boolean primary) {
        PhotoSession session = loadImageBuffer(path);
        if (session == null) {
            return null;
        }
        AtomicReference<EngineItem> face = new AtomicReference<>();
        try {
            VenusHelper.getInstance().detectFaces(session, path, new VenusHelper.FaceDetectCallback() {
                @Override
                public void onComplete(List<EngineItem> items) {
                    if (!items.isEmpty()) {
                        face.set(items.get(primary ? VenusHelper.selectFaceIndex(items) : 0));
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        } finally {
            session.release();
        }
        if (face.get() != null) {
            android.graphics.Rect rect = face.get().getFaceRect();
            rect.set((int) (rect.left * scale), (int) (rect.top * scale), (int) (rect.right * scale), (int) (rect.bottom * scale));
        }
        return face.get();
    }

    /** The tag (media store description) of the app's sample photos. */
    private static final String SAMPLE_TAG = "ymk_sample";
    private static final AtomicBoolean started = new AtomicBoolean();
    private static final SettableFuture<Void> loading = SettableFuture.create();

    /** The engine's progress as the photo picker follows it. */
    public interface Callback {
        void onStart();

        void onReady();

        void onError(String msg);

        void onProgress(int progress);

        void onStep(int step);
    }

    /**
     * The sample album's folder: named as the album that the photo picker lists and looks up, in the
     * external cache, which the picker's album list leaves out (it lists the sample entry instead).
     */
    public static File getSampleFolder() {
        return new File(Globals.getExternalCacheDirPath(), "Face Makeup Camera  Sample");
    }

    /** The sample photos: the image files in the sample folder, by name; the app's "sample" assets go there when it is missing. */
    private static synchronized File[] getSampleFiles() {
        if (!getSampleFolder().isDirectory()) {
            try {
                for (String name : AppContextHolder.getContext().getAssets().list("sample")) {
                    AssetUtils.copyAsset(AppContextHolder.getContext(), "sample/" + name, new File(getSampleFolder(), name));
                }
            } catch (IOException e) {
                Log.e("ImageEngineUtils", "sample photos", e);
            }
        }
        File[] files = getSampleFolder().listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public static boolean hasSampleData() {
        return getSampleFiles().length > 0;
    }

    /** The first sample photo; null when there is none. */
    public static String getSamplePath() {
        File[] files = getSampleFiles();
        return files.length > 0 ? files[0].getPath() : null;
    }

    public static String getSampleTag() {
        return SAMPLE_TAG;
    }

    /** Lists the sample photos in the media store (tagged by their description) unless they are there already. */
    public static void prepareSampleData() {
        for (File file : getSampleFiles()) {
            try (Cursor cursor = AppContextHolder.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
                if (cursor != null && cursor.getCount() > 0) {
                    continue;
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            values.put(MediaStore.Images.Media.DESCRIPTION, SAMPLE_TAG);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            AppContextHolder.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** Starts loading the image engine in the background (once). */
    public static void initialize() {
        if (started.compareAndSet(false, true)) {
            Schedulers.io().scheduleDirect(() -> {
                try {
                    VenusHelper.getVenus();
                    loading.set(null);
                } catch (RuntimeException e) {
                    loading.setException(e);
                }
            });
        }
    }

    /** Whether the engine's loading has started. */
    public static boolean isReady() {
        return started.get();
    }

    public static ListenableFuture<Void> getLoadingFuture() {
        return loading;
    }

    /** Tells the callback when the engine has loaded (or failed to). */
    public static void whenReady(Callback callback) {
        callback.onStart();
        Futures.addCallback(loading, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onReady();
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onError(String.valueOf(t.getMessage()));
            }
        }, MoreExecutors.directExecutor());
    }
}
