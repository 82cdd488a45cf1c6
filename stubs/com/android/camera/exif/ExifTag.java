package com.android.camera.exif;

/**
 * Stands in for the camera app's EXIF tag (outside code, not served): one attribute, named as in
 * android.media.ExifInterface, with its text value.
 */
public class ExifTag {
    private final String name;
    private String value;

    public ExifTag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValueAsString() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}
