/*
 * Base Gson model for JSON responses: one shared Gson instance serializes values through
 * JsonHelper, and subclasses inherit a status string that getResponseStatus maps onto
 * YMKNetworkAPI.ResponseStatus.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.Log;

import java.util.Locale;

@GsonModel
public class BaseResult {
    public static final Gson GSON = new GsonBuilder().create();

    /** Writes values as JSON with {@link #GSON}. */
    public static final class JsonHelper {
        private JsonHelper() {
        }

        public static String toJson(Object value) {
            return GSON.toJson(value);
        }

        public static String toJson(Object value, java.lang.reflect.Type type) {
            return GSON.toJson(value, type);
        }
    }

    /**
     * Starts as "OK", so a reply parsed by Gson without a status key reads as OK; Gson writes any
     * parsed value over it.
     */
    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    /**
     * An empty or null status gives ERROR; otherwise the upper-cased text must match a constant
     * name, e.g. "ok" becomes OK, while an unmatched value is logged and gives UNKNOWN_STATUS.
     */
    public final YMKNetworkAPI.ResponseStatus getResponseStatus() {
        if (TextUtils.isEmpty(status)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }
        // Locale.US keeps the case mapping independent of the device locale, which could otherwise
        // change letters such as i.
        String key = status.toUpperCase(Locale.US);
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(key);
        } catch (Throwable th) {
            Log.e("GsonBaseResponse", "get enum for status: " + status + " error: ", th);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }
}
