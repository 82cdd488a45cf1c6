/*
 * Turns JSON from web pages into analytics events. setSessionSource reads an event id and a params
 * object from a JSON array, and setSessionType maps the object to strings through Gson. The event
 * is then sent at once with no version.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pf.common.json.GsonHolder;
import com.pf.common.utility.Log;
import com.pf.common.utility.Unchecked;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class WebPageEvent extends CLFlurryEvent {
    private WebPageEvent(final String eventId, final Map<String, String> params) {
        super(eventId);
        this.attachParams(params);
    }

    // Expects a JSON array of [event id, params JSON] and sends that event.
    public static void setSessionSource(final String json) {
        if (TextUtils.isEmpty(json)) {
            // Empty input is logged with a fresh Throwable for its stack trace, and nothing is
            // sent.
            Log.e("YMKWebPageEvent", "event params is null!", new Throwable());
            return;
        }
        try {
            final JSONArray jsonArray = new JSONArray(json);
            final String eventId = jsonArray.getString(0);
            // optString returns an empty string when the second element is missing. Gson maps that
            // to null, so the event is sent with no own params.
            final Map<String, String> params = setSessionType(jsonArray.optString(1));
            new WebPageEvent(eventId, params).send();
        } catch (JSONException e) {
            Log.e("YMKWebPageEvent", "parse event failed!", e);
        }
    }

    private static Map<String, String> setSessionType(final String json) {
        final Type type = new TypeToken<Map<String, String>>() {}.getType();
        try {
            return GsonHolder.GSON.fromJson(json, type);
        } catch (Throwable e) {
            // Malformed params JSON is rethrown through Unchecked.of instead of being logged by
            // the JSONException handler in setSessionSource.
            throw Unchecked.of(e);
        }
    }
}
