package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.notice;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/** A notice of the notice page (new feature or offer) as the content server lists it. */
public class NoticeEntity {
    private final JSONObject json;

    public NoticeEntity(JSONObject json) {
        this.json = json;
    }

    /** Notice ids grow, so one above the last seen id is new. */
    public long getId() {
        return json.optLong("noticeId");
    }

    /** The notice's title: the feature it tells of. */
    public String getFeature() {
        return json.optString("feature");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** The publishing day, shown in the user's date format. */
    public CharSequence getDate() {
        return DateFormat.getDateInstance().format(new Date(json.optLong("publishDate")));
    }

    /** The label of the notice's button. */
    public String getActionName() {
        return json.optString("actionName");
    }

    /** What the button opens (an action URL or a web link). */
    public String getActionUrl() {
        return json.optString("actionURL");
    }
}
