package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.notice.NoticeEntity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the notice list (more makeup service) and the latest notice version.
 */
public class MoreMakeupResponse extends BaseResponse {

    public MoreMakeupResponse(String body) throws IOException, JSONException {
        super(body);
    }

    public List<NoticeEntity> getNotices() {
        JSONArray array = json.optJSONArray("results");
        List<NoticeEntity> notices = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            notices.add(new NoticeEntity(array.optJSONObject(i)));
        }
        return notices;
    }

    public long getLatestVersion() {
        return json.optLong("latestVersion");
    }

    /** What is kept of the reply for the notice badge: the latest notice version. */
    public long getNoticeInfo() {
        return getLatestVersion();
    }
}
