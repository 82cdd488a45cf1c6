package com.android.camera.exif;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the camera app's EXIF reader/writer (outside code, not served): a set of tags
 * named as in android.media.ExifInterface, filled from a file through the platform's
 * ExifInterface and written back to one the same way.
 */
public class ExifInterface {
    private final Map<String, ExifTag> tags = new LinkedHashMap<>();

    /** Replaces the held tags with the given ones. */
    public void setTags(Collection<ExifTag> newTags) {
        tags.clear();
        if (newTags != null) {
            for (ExifTag tag : newTags) {
                tags.put(tag.getName(), new ExifTag(tag.getName(), tag.getValueAsString()));
            }
        }
    }

    /** Reads the value of every held tag, and the GPS position, from the image at inFileName. */
    public void readExif(String inFileName) throws IOException {
        android.media.ExifInterface source = new android.media.ExifInterface(inFileName);
        for (ExifTag tag : tags.values()) {
            tag.setValue(source.getAttribute(tag.getName()));
        }
        float[] latLong = new float[2];
        if (source.getLatLong(latLong)) {
            addGpsTags(latLong[0], latLong[1]);
        }
    }

    /** Adds the GPS tags for a position given in degrees. */
    public boolean addGpsTags(double latitude, double longitude) {
        put(android.media.ExifInterface.TAG_GPS_LATITUDE, toDms(latitude));
        put(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
        put(android.media.ExifInterface.TAG_GPS_LONGITUDE, toDms(longitude));
        put(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
        return true;
    }

    public ExifTag getTag(String name) {
        return tags.get(name);
    }

    /** Writes every held tag with a value into the image at path. */
    public void writeExif(String path) throws IOException {
        android.media.ExifInterface target = new android.media.ExifInterface(path);
        for (ExifTag tag : tags.values()) {
            if (tag.getValueAsString() != null) {
                target.setAttribute(tag.getName(), tag.getValueAsString());
            }
        }
        target.saveAttributes();
    }

    /** The GPS position held, in degrees, or null when there is none. */
    public double[] getLatLongAsDoubles() {
        ExifTag lat = tags.get(android.media.ExifInterface.TAG_GPS_LATITUDE);
        ExifTag lon = tags.get(android.media.ExifInterface.TAG_GPS_LONGITUDE);
        if (lat == null || lon == null || lat.getValueAsString() == null || lon.getValueAsString() == null) {
            return null;
        }
        ExifTag latRef = tags.get(android.media.ExifInterface.TAG_GPS_LATITUDE_REF);
        ExifTag lonRef = tags.get(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF);
        return new double[]{fromDms(lat.getValueAsString(), latRef != null && "S".equals(latRef.getValueAsString())),
                fromDms(lon.getValueAsString(), lonRef != null && "W".equals(lonRef.getValueAsString()))};
    }

    private static double fromDms(String dms, boolean negative) {
        double value = 0;
        double unit = 1;
        for (String part : dms.split(",")) {
            String[] fraction = part.split("/");
            value += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / unit;
            unit *= 60;
        }
        return negative ? -value : value;
    }

    private void put(String name, String value) {
        tags.put(name, new ExifTag(name, value));
    }

    private static String toDms(double degrees) {
        double abs = Math.abs(degrees);
        int d = (int) abs;
        double minutes = (abs - d) * 60;
        int m = (int) minutes;
        long s = Math.round((minutes - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }
}
