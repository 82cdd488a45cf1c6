package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DevelopSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.ImageInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the image buffers (PhotoSession) of the images being edited: the buffers that the
 * engine keeps under its own (negative) ids, or an image read from its file at a scale.
 */
public final class ViewEngine {
    private static final ViewEngine INSTANCE = new ViewEngine();
    private final Map<Long, PhotoSession> sessions = new ConcurrentHashMap<>();

    /** The engine's own image ids (camera shot, before/after pictures...) are below -1. */
    public static final class EngineImageIds {
        public static boolean isValid(long imageId) {
            return imageId < -1;
        }
    }

    private ViewEngine() {
    }

    /** A hair dye mask of an image: its size and pixels. */
    public static final class HairDyeMask {
        public com.torletro.youcammakeup.jniproxy.ImageInfo info;
        public com.torletro.youcammakeup.jniproxy.ImageBuffer mask;
    }

    /** The image's hair dye mask as the engine holds it (its size and pixels); null before the hair dye was prepared. */
    public HairDyeMask getHairDyeMask(long imageId) {
        ImageBuffer held = VenusHelper.getVenus().getHairDyeMask();
        if (held == null) {
            return null;
        }
        HairDyeMask mask = new HairDyeMask();
        mask.info = new ImageInfo();
        mask.info.width = held.getWidth();
        mask.info.height = held.getHeight();
        mask.mask = held;
        return mask;
    }

    public static ViewEngine getInstance() {
        return INSTANCE;
    }

    /** Keeps the session under the id (the engine takes a reference), letting go of the one held before. */
    public void setSession(long imageId, PhotoSession session) {
        if (session != null) {
            session.retain();
        }
        PhotoSession old = session != null ? sessions.put(imageId, session) : sessions.remove(imageId);
        if (old != null) {
            old.release();
        }
    }

    public PhotoSession getSession(long imageId) {
        return sessions.get(imageId);
    }

    public void release(long imageId) {
        setSession(imageId, null);
    }

    /**
     * The image of the id at the scale, as a session that the caller releases: the kept session
     * if there is one, else the image file of the id's current state. Null when neither is at hand.
     */
    public PhotoSession acquireSession(long imageId, double scale, DevelopSetting setting) {
        PhotoSession kept = sessions.get(imageId);
        Bitmap source = kept != null ? kept.getBitmap() : null;
        return source != null ? scaled(source, scale) : getOriginalBuffer(imageId, scale);
    }

    /** The image file of the id's current state, unedited, as a session that the caller releases. */
    public PhotoSession getOriginalBuffer(long imageId) {
        return getOriginalBuffer(imageId, 1.0);
    }

    private static PhotoSession getOriginalBuffer(long imageId, double scale) {
        ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(imageId);
        Bitmap source = info != null && info.getImagePath() != null ? BitmapFactory.decodeFile(info.getImagePath()) : null;
        return source != null ? scaled(source, scale) : null;
    }

    /** The session's image at the scale, as a new session that the caller releases (the session itself when it holds none). */
    public PhotoSession scale(PhotoSession session, float scale) {
        Bitmap source = session.getBitmap();
        return source != null ? scaled(source, scale) : session;
    }

    private static PhotoSession scaled(Bitmap source, double scale) {
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        PhotoSession session = new PhotoSession();
        session.setImage(Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true));
        return session;
    }

    /** A PNG source is exported losslessly (PNG), any other as JPEG. */
    public Exporter.ExportFormat getExportFormat(long imageId) {
        if (exportFormats.containsKey(imageId)) {
            return exportFormats.get(imageId);
        }
        ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(imageId);
        String path = info != null ? info.getImagePath() : null;
        return path != null && path.toLowerCase(java.util.Locale.US).endsWith(".png")
                ? Exporter.ExportFormat.BITMAP
                : Exporter.ExportFormat.DEFAULT;
    }

    /** The EXIF of the image's source file (empty when it has none or can't be read). */
    public Exporter.ImageMetadata getImageMetadata(long imageId) {
        ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(imageId);
        com.android.camera.exif.ExifInterface exif = new com.android.camera.exif.ExifInterface();
        try {
            if (info != null && info.getImagePath() != null) {
                exif.readExif(info.getImagePath());
            }
        } catch (java.io.IOException e) {
            exif = new com.android.camera.exif.ExifInterface();
        }
        return new Exporter.ImageMetadata(Exporter.filterExif(exif));
    }

    private volatile long page = -1;

    /** The engine image (id) the view shows. */
    public void setPage(long imageId) {
        page = imageId;
    }

    public long getPage() {
        return page;
    }

    private final Map<Long, Exporter.ExportFormat> exportFormats = new ConcurrentHashMap<>();

    /** The format the image (id) is exported in, in place of the one its source file gives. */
    public void setExportFormat(long imageId, Exporter.ExportFormat format) {
        exportFormats.put(imageId, format);
    }
}
