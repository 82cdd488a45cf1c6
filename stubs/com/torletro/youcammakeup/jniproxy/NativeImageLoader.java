package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): reads and writes image files with the
 * platform's codecs instead of the native ones.
 */
public class NativeImageLoader {
    private OutputStreamFactory outputStreamFactory;
    private ImageBuffer buffer;

    /** Opens the stream that an encoded file is written to. */
    public interface OutputStreamFactory {
        OutputStream createOutputStream(String path) throws IOException;
    }

    public void setOutputStreamFactory(OutputStreamFactory factory) {
        outputStreamFactory = factory;
    }

    public void setBuffer(ImageBuffer buffer) {
        this.buffer = buffer;
    }

    /** Reads an image file's size into info; false when the file can't be read. */
    public static boolean readImageInfo(String path, ImageInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.bytesPerPixel = 4;
        return true;
    }

    /** Encodes the image to a file. */
    public UIImageCodecErrorCode encodeToFile(String path, ImageBuffer image, ImageEncodeParams params, Object extra) {
        Bitmap bitmap = image != null ? image.getBitmap() : null;
        if (bitmap == null) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        }
        try (OutputStream out = outputStreamFactory != null ? outputStreamFactory.createOutputStream(path) : new FileOutputStream(path)) {
            Bitmap.CompressFormat format = params.getFormat() == UIImageFormat.FORMAT_PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, params.getQuality(), out) ? UIImageCodecErrorCode.UIIMGCODEC_NOERROR : UIImageCodecErrorCode.UIIMGCODEC_ERROR;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        }
    }

    /** Writes the loader's current image to a file. */
    public UIImageCodecErrorCode saveToFile(String path) {
        return encodeToFile(path, buffer, new ImageEncodeParams(100, UIImageOrientation.ImageRotate0), null);
    }
}
