/*
 * A single process-wide instance caches the running brand campaign event and the simple-mode flag
 * from the "UserPreferences" shared preferences file. The constructor reads the file once, and
 * load() reads it again. setBrandCampaignEvent writes the event's fields with an asynchronous
 * apply and updates the cached fields right away, so getters see the new event before the write
 * reaches disk. Every accessor is synchronized on the instance, so a load never interleaves with a
 * set. Getters read only the cached fields, never the file.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.pf.common.AppContext;

/**
 * The user's running brand campaign or contest (the event whose collage, share text and share
 * target the result page uses) and the simple-mode switch, kept across launches and reloaded by
 * {@link #load()}.
 */
public final class UserPreferences {

    /**
     * Built during class initialization, and its constructor calls AppContext.get(), so the
     * application context must be available before this class is first used.
     */
    private static final UserPreferences INSTANCE = new UserPreferences();

    /**
     * Each string starts as "", the same default that load() uses for a missing key, so "not
     * loaded", "never set" and "absent from the file" all read as empty.
     */
    private String eventId = "";
    private String eventType = "";
    private String title = "";
    private String subtitle = "";
    private String emailContent = "";
    private String shareTypeKey = "";
    private String pageIdKey = "";
    private boolean simpleMode;

    private UserPreferences() {
        load();
    }

    public static UserPreferences getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
    }

    public synchronized void load() {
        SharedPreferences p = prefs();
        eventId = p.getString("eventId", "");
        eventType = p.getString("eventType", "");
        title = p.getString("title", "");
        subtitle = p.getString("subtitle", "");
        emailContent = p.getString("emailContent", "");
        // The field names differ from the stored keys ("shareType", "pageId"), so load() and
        // setBrandCampaignEvent must keep using the same key strings.
        shareTypeKey = p.getString("shareType", "");
        pageIdKey = p.getString("pageId", "");
        simpleMode = p.getBoolean("simpleMode", false);
    }

    public synchronized void setBrandCampaignEvent(EventUnit.Event event) {
        // The event, its type and its default share target are all dereferenced before apply(), so
        // a null among them throws and nothing is stored.
        EventUnit.ShareTo shareTo = event.getDefaultShareTo();
        prefs().edit().putString("eventId", event.getEventId()).putString("eventType", event.getType().name())
                .putString("title", event.getEventSlogan())
                .putString("subtitle", event.getShareButton()).putString("emailContent", event.getDefaultPostTitle())
                .putString("shareType", shareTo.getType().getKey()).putString("pageId", shareTo.getPageId()).apply();
        // Set after apply() has queued the write, so these fields, not the file, feed the getters;
        // synchronized keeps readers from seeing a half-updated event.
        eventId = event.getEventId();
        eventType = event.getType().name();
        title = event.getEventSlogan();
        subtitle = event.getShareButton();
        emailContent = event.getDefaultPostTitle();
        shareTypeKey = shareTo.getType().getKey();
        pageIdKey = shareTo.getPageId();
    }

    public synchronized boolean isEventPanelEnabled() {
        // Only the id decides this: "" (the default) gives false, and any non-empty stored id
        // gives true.
        return !eventId.isEmpty();
    }

    public synchronized String getBrandCampaignEventId() {
        return eventId;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized String getSubtitle() {
        return subtitle;
    }

    public synchronized String getEmailContent() {
        return emailContent;
    }

    public synchronized String getShareTypeKey() {
        return shareTypeKey;
    }

    public synchronized String getPageIdKey() {
        return pageIdKey;
    }

    /** The contest tag shows on the result page while the stored event is a contest. */
    public synchronized boolean shouldShowContestTag() {
        // setBrandCampaignEvent stores Type.name(), so the comparison is exact and case-sensitive;
        // an empty eventType gives false.
        return EventUnit.Event.Type.BC_CONTEST.name().equals(eventType);
    }

    public synchronized boolean isSimpleMode() {
        // Only load() assigns this, and nothing in this class writes the "simpleMode" key, so it
        // holds the file's value, or false when the key is absent.
        return simpleMode;
    }
}
