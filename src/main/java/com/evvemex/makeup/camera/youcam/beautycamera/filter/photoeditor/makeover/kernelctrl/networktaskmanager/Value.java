package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.pf.common.AppContext;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device, app and locale values that the backend requests carry as parameters.
 */
public final class Value {

    public static final String VENDOR = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;
    public static final String DEVICE_MODEL = MODEL;

    private Value() {
    }

    /** Which content version a request asks for. */
    public enum VersionType {
        DEFAULT, MAKEUP_COLLECTION
    }

    /** The app's language as the server takes it, e.g. "en_US". */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getAppVersion() {
        Context context = AppContext.get();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The device's id for this app (Android id). */
    public static String getPhoneId() {
        return getHardwareId(AppContext.get());
    }

    public static String getHardwareId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The screen size in pixels, as "1080x1920". */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** The screen density in dots per inch. */
    public static String getResolution(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }
}
