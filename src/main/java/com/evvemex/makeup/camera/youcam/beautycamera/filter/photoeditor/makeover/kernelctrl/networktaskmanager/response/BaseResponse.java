package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * A backend reply parsed as a JSON object with its "status"; the response types read their own
 * fields from {@link #json}.
 */
public class BaseResponse {

    protected final JSONObject json;
    protected final YMKNetworkAPI.ResponseStatus status;
    private final String body;

    /** An empty OK reply. */
    public BaseResponse() {
        json = new JSONObject();
        status = YMKNetworkAPI.ResponseStatus.OK;
        body = "{}";
    }

    public BaseResponse(String body) throws IOException, JSONException {
        if (body == null) {
            throw new IOException("empty response");
        }
        this.body = body;
        json = new JSONObject(body);
        status = parseStatus(json);
    }

    /** A missing status is OK, an empty one ERROR, an unknown one UNKNOWN_STATUS. */
    private static YMKNetworkAPI.ResponseStatus parseStatus(JSONObject json) {
        if (!json.has("status")) {
            return YMKNetworkAPI.ResponseStatus.OK;
        }
        String value = json.optString("status");
        if (TextUtils.isEmpty(value)) {
            return YMKNetworkAPI.ResponseStatus.ERROR;
        }
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }

    public YMKNetworkAPI.ResponseStatus getStatus() {
        return status;
    }

    /** The reply as received (JSON text). */
    public String getJson() {
        return body;
    }

    /** The reply as parsed, for the caches that store it. */
    public JSONObject toJson() {
        return json;
    }

    /** The reply's "result" object; null when it has none. */
    public JSONObject getResult() {
        return json.optJSONObject("result");
    }
}
