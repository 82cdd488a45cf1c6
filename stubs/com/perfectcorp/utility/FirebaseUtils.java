package com.perfectcorp.utility;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the maker's utility library: remote config. No server is reached; the config is the
 * defaults read from the given XML resource (entries of key and value).
 */
public final class FirebaseUtils {
    private static final Map<String, String> CONFIG = new HashMap<>();

    private FirebaseUtils() {
    }

    public static void fetchConfig(boolean debug, int defaultsXmlRes) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(defaultsXmlRes)) {
            String tag = null;
            String key = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = p.getText();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    map.put(key, p.getText());
                    key = null;
                }
            }
        } catch (Exception e) {
            Log.w("FirebaseUtils", "defaults not read", e);
        }
        synchronized (CONFIG) {
            CONFIG.clear();
            CONFIG.putAll(map);
        }
        if (debug) {
            Log.d("FirebaseUtils", "config " + map);
        }
    }
}
