package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.pf.common.AppContext;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The "new" badges of the launcher: the server's update time of each kind of content, and the
 * time up to which the user has seen each badge. A badge shows while its content is newer than
 * what was seen.
 */
public final class NewBadgeState {

    /** Content whose update time the server reports. */
    public enum BadgeDataType {
        BeautyTip, Extra
    }

    /** A badge on the launcher, and the content it tells of. */
    public enum BadgeItemType {
        ExtrasItem(BadgeDataType.Extra),
        MoreItem(BadgeDataType.BeautyTip),
        NoticeItem(BadgeDataType.BeautyTip),
        LauncherSettingItem(BadgeDataType.BeautyTip);

        final BadgeDataType dataType;

        BadgeItemType(BadgeDataType dataType) {
            this.dataType = dataType;
        }
    }

    /** A list whose newest entry the user has seen. */
    public enum BadgeViewType {
        NoticeView
    }

    private final NetworkManager manager;

    public NewBadgeState(NetworkManager manager) {
        this.manager = manager;
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("NewBadgeState", Context.MODE_PRIVATE);
    }

    public void setBadgeTime(BadgeDataType type, long time) {
        prefs().edit().putLong("server_" + type.name(), time).apply();
    }

    /** The content's update time, and the update time of each of its categories. */
    public void setBadgeVersions(BadgeDataType type, long time, String category, Map<Long, Long> versions) {
        setBadgeTime(type, time);
        put(category, versions);
    }

    /** Keeps a map of ids (category or item id to its version) under a key. */
    public void put(String key, Map<Long, Long> ids) {
        prefs().edit().putString("ids_" + key, new JSONObject(ids).toString()).apply();
    }

    /** Takes the init reply's notice switch: with notices off the notice badge never shows. */
    public void updateServerValue(DomainResponse response) {
        prefs().edit().putBoolean("notice_enabled", response != null && response.isNoticeEnabled()).apply();
    }

    /** Takes the beauty tip and extra update times of a status reply. */
    public void update(NoticeRequest notice) {
        setBadgeTime(BadgeDataType.BeautyTip, notice.getBeautyTipUpdateTime());
        setBadgeTime(BadgeDataType.Extra, notice.getExtraUpdateTime());
    }

    /** Whether the badge's content is newer than what the user has seen. */
    public boolean isNew(BadgeItemType item) {
        if (item == BadgeItemType.NoticeItem && !prefs().getBoolean("notice_enabled", true)) {
            return false;
        }
        long server = prefs().getLong("server_" + item.dataType.name(), 0L);
        return server > prefs().getLong("seen_" + item.name(), 0L);
    }

    public void markSeen(BadgeItemType item) {
        long server = prefs().getLong("server_" + item.dataType.name(), 0L);
        prefs().edit().putLong("seen_" + item.name(), server).apply();
    }

    /** Marks the given badges seen. */
    public void updateBadgeTypes(List<BadgeItemType> items) {
        for (BadgeItemType item : items) {
            markSeen(item);
        }
    }

    public long getLastSeenId(BadgeViewType view) {
        return prefs().getLong("last_seen_id_" + view.name(), 0L);
    }

    /** The category's content was seen: its latest id (the version kept under the type) becomes the viewed one. */
    public void markViewed(String type, long categoryId) {
        long latest = 0;
        try {
            latest = new JSONObject(prefs().getString("ids_" + type, "{}")).optLong(String.valueOf(categoryId), 0);
        } catch (org.json.JSONException e) {
            latest = 0;
        }
        prefs().edit().putLong("viewed_" + type + "_" + categoryId, latest).apply();
    }

    /** The latest id seen of the category (0 when none was). */
    public long getLatestId(String type, long categoryId) {
        return prefs().getLong("viewed_" + type + "_" + categoryId, 0);
    }
}
