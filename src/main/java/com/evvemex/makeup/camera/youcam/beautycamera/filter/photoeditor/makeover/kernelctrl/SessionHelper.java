package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.ImageInfo;
import com.torletro.youcammakeup.jniproxy.NativeImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.util.UUID;

public class SessionHelper
{
    // save the session to a randomly named file in the cache folder and return that name
    public static String saveSessionToCache(PhotoSession currentSession, String cachePath) {
        // Returns "" when the session is null or when the save below fails or throws, so a
        // returned name always refers to a written file.
        String uuid = "";
        if (currentSession != null) {
            try {
                uuid = UUID.randomUUID().toString();
                String path = cachePath + "/" + uuid;
                if (!currentSession.getImageBuffer().saveToFile(path)) {
                    uuid = "";
                }
            } catch (Exception e) {
                uuid = "";
            }
        }
        return uuid;
    }

    // delete a file
    public static void deleteFile(String path)
    {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if(file.exists()) {
                if(file.canWrite()) {
                    // A file that cannot be deleted now is queued for deletion at VM exit.
                    // Read-only files are left alone.
                    if(!file.delete())
                        file.deleteOnExit();
                }
            }
        }
    }

    // load a saved session from the cache
    // can be released by renderSessionBitmap()
    public static PhotoSession loadSession(String path, boolean deleteAfterLoad) {
        PhotoSession session = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                ImageInfo info = new ImageInfo();
                // If the header cannot be read, no session is created and null is returned.
                if (NativeImageLoader.readImageInfo(path, info)) {
                    session = new PhotoSession();
                    session.allocate(info.getWidth(), info.getHeight(), info.getBytesPerPixel());
                    if (!session.getImageBuffer().loadFromFile(path)) {
                        session.release();
                        session = null;
                    }
                }
                // The file is deleted whether or not the image was read.
                if (deleteAfterLoad)
                    deleteFile(path);
            }
        } catch (Exception e) {
            if (session != null) {
                session.release();
                session = null;
            }
            if (deleteAfterLoad)
                deleteFile(path);
        }
        return session;
    }

    // release after render the session bitmap
    public static Bitmap renderSessionBitmap(PhotoSession session, boolean release) {
        Bitmap bitmap = null;
        try {
            // A null session throws here, is caught, and yields a null bitmap.
            bitmap = Bitmaps.createBitmap(session.getWidth(), session.getHeight(), Bitmap.Config.ARGB_8888);
            session.copyToBitmap(bitmap);
        } catch (Exception e) {
            bitmap = null;
        }
        finally {
            // Release runs in finally, so the session is freed even when creating or copying the
            // bitmap fails.
            if (release && session != null)
                session.release();
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(String path) {
        // The file is kept, and the temporary session is released once the bitmap is rendered.
        // Returns null for an empty or unreadable path.
        return renderSessionBitmap(loadSession(path, false), true);
    }

}
