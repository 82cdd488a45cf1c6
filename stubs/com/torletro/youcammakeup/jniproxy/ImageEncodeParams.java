package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): how to encode an image file.
 */
public class ImageEncodeParams {
    private final int quality;
    private final UIImageOrientation orientation;
    private UIImageFormat format = UIImageFormat.FORMAT_JPEG;

    public ImageEncodeParams(int quality, UIImageOrientation orientation) {
        this.quality = quality;
        this.orientation = orientation;
    }

    public int getQuality() {
        return quality;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public UIImageFormat getFormat() {
        return format;
    }

    public void setFormat(UIImageFormat format) {
        this.format = format;
    }
}
