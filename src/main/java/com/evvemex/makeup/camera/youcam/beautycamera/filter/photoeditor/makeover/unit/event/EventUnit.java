/*
 * Carries event data (contest, brand campaign or free gift) from a deep-link URI through an
 * Intent, and prepares the before and after images an event collage or share dialog uses.
 * addEventParams copies the URI's query parameters into the Intent, and queryEventThen turns them
 * into an Event parcel stored under "EVENT_INFO". getEventFromIntent, isEventAllowed,
 * isContestEnabled and the dialog's id lookup read that parcel back. The bitmap methods turn the
 * current status provider's before and after photo sessions into bitmaps and register the sessions
 * in ViewEngine under ids -10L and -11L; clearEventViews releases both ids and hasEventBuffer
 * probes the first. Event and ShareTo are parcelable values built from JSON or a parcel, whose
 * string keys map to enums case-insensitively with a NONE fallback.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.ImageBufferBridge;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.EventQueryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.brandcampaign.ShareUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds only an event id so the private queryEvent can fetch that one event; every
 * other member is static.
 */
public class EventUnit {

    /**
     * Sent as the only id in the query, and used again to pick this event out of the response map.
     */
    private final String eventId;

    public EventUnit(String eventId) {
        this.eventId = eventId;
    }

    /**
     * EventId is always copied, EventType only when hasEventIntent is true; a parameter missing
     * from the URI comes back null from getQueryParameter and is handed to
     * ActivityNavigator.putExtra as is.
     */
    public static void addEventParams(Intent intent, Uri uri, boolean hasEventIntent) {
        ActivityNavigator.putExtra(intent, "EventId", uri.getQueryParameter("EventId"));
        if (hasEventIntent) {
            ActivityNavigator.putExtra(intent, "EventType", uri.getQueryParameter("EventType"));
        }
    }

    /**
     * Uses the same key that getEventFromIntent reads, so the two must stay in step.
     */
    private static void putEventExtra(Intent startIntent, EventUnit.Event event) {
        startIntent.putExtra("EVENT_INFO", event);
    }

    /**
     * Never returns null: a null intent or a missing "EVENT_INFO" extra gives Event.EMPTY, whose
     * empty type string matches no key and so resolves to NONE.
     */
    public static Event getEventFromIntent(Intent intent) {
        boolean hasEventInfo = intent != null && intent.getParcelableExtra("EVENT_INFO") != null;
        return hasEventInfo ? intent.getParcelableExtra("EVENT_INFO") : Event.EMPTY;
    }


    /**
     * Builds the share dialog with the mode's key set to true in its arguments and the event id
     * chosen for that mode. It is shown only if the permission check passes, the activity is a
     * FragmentActivity and its fragment manager exists and isn't destroyed; otherwise the method
     * returns quietly.
     */
    public static void showSaveMyLookDialog(Activity activity, PanelDataCenter.LookType lookType, SaveMyLookCollageShareDialog.Mode mode, DialogInterface.OnDismissListener dialogOndismissListener) {
        SaveMyLookCollageShareDialog eventDialog = new SaveMyLookCollageShareDialog();
        Bundle contestDialogBundle = new Bundle();
        contestDialogBundle.putBoolean(mode.getKey(), true);
        contestDialogBundle.putString("eventId", getEventIdForMode(activity, mode));
        eventDialog.setLookType(lookType);
        eventDialog.setArguments(contestDialogBundle);
        eventDialog.initialize();
        eventDialog.setOnDismissListener(dialogOndismissListener);
        if (PermissionChecker.check(activity).pass() && (activity instanceof FragmentActivity)) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm == null || fm.isDestroyed()) {
                return;
            }
            FragmentTransaction tx = fm.beginTransaction();
            // Any earlier dialog under the same tag is removed in the same transaction, so two
            // copies never stack.
            Fragment prev = fm.findFragmentByTag("SaveMyLookCollageShareDialog");
            if (prev != null) {
                tx.remove(prev);
            }
            // Once state is saved the transaction is never committed, since show is what commits
            // it, so neither the removal nor the new dialog happens; this avoids the state-loss
            // exception a commit after onSaveInstanceState raises.
            if (!fm.isStateSaved()) {
                tx.addToBackStack(null);
                eventDialog.show(tx, "SaveMyLookCollageShareDialog");
            }
        }

    }

    /**
     * BC_CONTEST reads the id from the activity's own intent, giving "" for EMPTY; BRAND_CAMPAIGN
     * reads the campaign id held in UserPreferences, which queryEvent fills; any other mode gets
     * "".
     */
    private static String getEventIdForMode(Activity activity, SaveMyLookCollageShareDialog.Mode lookType) {
        switch (lookType) {
            case BC_CONTEST:
                Event event = getEventFromIntent(activity.getIntent());
                return event == null ? "" : event.getEventId();
            case BRAND_CAMPAIGN:
                return UserPreferences.getInstance().getBrandCampaignEventId();
            default:
                return "";
        }
    }

    /**
     * Resolves the EventId and EventType extras into an Event stored back into the same intent,
     * then runs callback once. A null intent or an intent without extras returns without running
     * callback at all. FREE_GIFT is built locally with no network call, an empty id skips the
     * query, and otherwise the server is queried.
     */
    public static void queryEventThen(Intent event, Runnable callback) {
        if (event == null || event.getExtras() == null) {
            return;
        }
        Bundle bundle = event.getExtras();
        String eventId = bundle.getString("EventId");
        String eventType = bundle.getString("EventType");
        // An absent or unknown EventType maps to NONE, so only the key "FreeGift", in any case,
        // takes the local branch; other types fall through to the id check.
        EventUnit.Event.Type type = EventUnit.Event.Type.fromKey(eventType);
        switch (type) {
            case FREE_GIFT:
                // A free gift has no slogan, no share button and no collage, and uses the
                // localized create-my-look string as its post title.
                EventUnit.Event eventObject = new EventUnit.Event(eventId, eventType, "", "", Globals.getInstance().getString(R.string.create_my_look), false);
                putEventExtra(event, eventObject);
                if (callback != null) {
                    callback.run();
                }
                return;
        }
        if (TextUtils.isEmpty(eventId)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // observeOn moves both result handlers and doFinally onto the main thread; doFinally runs
        // callback after success and after failure alike.
        new EventUnit(eventId).queryEvent().observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                if (callback != null) {
                    callback.run();
                }
            }
        }).subscribe(new Consumer<Event>() {
            @Override
            public void accept(Event result) throws Exception {
                // Only contest results are written into the intent; a brand campaign was already
                // saved to preferences inside queryEvent, and EMPTY or any other type leaves the
                // intent unchanged.
                if (result != null && result.getType() == Event.Type.BC_CONTEST) {
                    putEventExtra(event, result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("EventUnit", "queryEvents onFailure", throwable);
            }
        });
    }

    /**
     * Builds a one-id events request and runs it through the task manager on the io scheduler,
     * then maps the response to this id's entry. An id the server didn't return yields Event.EMPTY
     * rather than an error. A brand campaign event is saved to UserPreferences during mapping,
     * before any subscriber sees it.
     */
    private Single<Event> queryEvent() {
        return RequestBuilderHelper.queryEvents(Collections.singleton(eventId))
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .map(new Function<EventQueryResponse, Event>() {
                    @Override
                    public Event apply(EventQueryResponse queryResponse) throws Exception {
                        Log.debug("EventUnit", "queryEvents onSuccess");
                        Map<String, Event> eventMap = queryResponse.getEvents();
                        Event event = eventMap.containsKey(eventId) ? eventMap.get(eventId) : Event.EMPTY;
                        if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN) {
                            UserPreferences.getInstance().setBrandCampaignEvent(event);
                        }
                        return event;
                    }
                });
    }


    /**
     * Doesn't force live mode, so the edit data alone picks the path.
     */
    public static void refreshEvent() {
        refreshEventState(false);
    }

    /**
     * Live sources (consultation mode, live camera, live preview, or the force flag) put the live
     * camera frame into slot -11L; otherwise slot -11L gets the current status provider's session
     * state. Both paths first call getEventBeforeBitmap so slot -10L is filled from the before
     * state; the bitmap it returns is dropped here.
     */
    public static void refreshEventState(boolean forceRefreshLiveMakeup) {
        if (forceRefreshLiveMakeup || isLiveMakeupSource(BeautifierSession.getEditData())) {
            showLiveMakeup();
        } else {
            getEventBeforeBitmap();
            long captureSessionId = StatusManager.getInstance().getSessionId();
            StatusProvider statusProvider = StatusManager.getInstance().getOrCreateProvider(captureSessionId);
            PhotoSession photoSession = statusProvider.getSessionState().getViewEngine();
            setupAfterBitmap(photoSession);
        }
    }



    /**
     * Builds a collage with the current session state as the before image and the AiBaCache bitmap
     * as the after image. Unlike refreshEventState, the before slot here comes from the session
     * state, not the before state. The session state must hold a view engine, since
     * setupBeforeBitmap dereferences it without a check.
     */
    public static void showEventCollage() {
        long captureSessionId = StatusManager.getInstance().getSessionId();
        StatusProvider statusProvider = StatusManager.getInstance().getOrCreateProvider(captureSessionId);
        PhotoSession photoSession = statusProvider.getSessionState().getViewEngine();
        setupBeforeBitmap(photoSession);

        // A fresh PhotoSession wraps the cached bitmap, so the after slot doesn't reuse the status
        // provider's session.
        photoSession = new PhotoSession();
        photoSession.setImage(AiBaCache.getCachedBitmap());
        setupAfterBitmap(photoSession);
    }


    /**
     * True if any of the three sources applies; dataEditCenter must not be null, unless
     * consultation mode already returned true.
     */
    public static boolean isLiveMakeupSource(DataEditCenter dataEditCenter) {
        return ConsultationModeUnit.isConsultationMode() || dataEditCenter.isFromLiveCamera() || dataEditCenter.isLivePreview();
    }


    /**
     * Only the after slot gets the live frame; the before slot is still filled from the status
     * provider's before state, as in the still-photo path.
     */
    private static void showLiveMakeup() {
        getEventBeforeBitmap();
        PhotoSession photoSession = new PhotoSession();
        photoSession.setImage(LiveMakeupCtrl.getCurrentImage());
        ViewEngine.getInstance().setSession(-11L, photoSession);
    }


    /**
     * Returns null, and fills no slot, when the status provider has no before state or that state
     * has no view engine; otherwise it also registers slot -10L as a side effect.
     */
    public static Bitmap getEventBeforeBitmap() {

        long captureSessionId = StatusManager.getInstance().getSessionId();
        StatusProvider statusProvider = StatusManager.getInstance().getOrCreateProvider(captureSessionId);
        PhotoSession photoSession = statusProvider.getBeforeState() != null ? statusProvider.getBeforeState().getViewEngine() : null;
        return photoSession == null ? null : setupBeforeBitmap(photoSession);
    }

    /**
     * Converts the session's image buffer to a bitmap, registers the session in ViewEngine slot
     * -10L, and calls release on it in finally, so release runs even when the conversion throws. A
     * null bitmap is only logged as an OutOfMemoryError warning: the session is still registered
     * and null is returned.
     */
    private static Bitmap setupBeforeBitmap(PhotoSession originPhotoSession) {

        PhotoSession photoSession = originPhotoSession;
        Bitmap bitmap;
        try {
            bitmap = ImageBufferBridge.toBitmap(photoSession.getImageBuffer());
            if (bitmap == null) {
                Log.warn("EventUnit", "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().setSession(-10L, photoSession);
        } finally {
            photoSession.release();
        }
        return bitmap;
    }

    /**
     * Works as setupBeforeBitmap does, but for slot -11L and with a null guard: a null session
     * returns null and registers nothing.
     */
    public static Bitmap setupAfterBitmap(PhotoSession originPhotoSession) {

        PhotoSession photoSession = originPhotoSession;

        if (photoSession == null) {
            return null;
        }

        Bitmap bitmap;
        try {
            bitmap = ImageBufferBridge.toBitmap(photoSession.getImageBuffer());
            if (bitmap == null) {
                Log.warn("EventUnit", "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }

            ViewEngine.getInstance().setSession(-11L, photoSession);
        } finally {
            photoSession.release();
        }
        return bitmap;
    }


    /**
     * Releases both slots the setup methods fill: -10L for before and -11L for after.
     */
    public static void clearEventViews() {
        ViewEngine.getInstance().release(-10L);
        ViewEngine.getInstance().release(-11L);

    }


    /**
     * Reports whether slot -10L holds a session. The session that getSession returns is released
     * at once, so the call only probes and keeps nothing.
     */
    public static boolean hasEventBuffer() {
        PhotoSession photoSession;
        try {
            photoSession = ViewEngine.getInstance().getSession(-10L);
        } catch (Throwable th) {

            throw th;
        }
        if (photoSession != null) {
            photoSession.release();
        }
        return photoSession != null;
    }

    /** The intent carries an event (contest, campaign or free gift), so the result page shows its collage. */
    public static boolean isEventAllowed(Intent intent) {
        return getEventFromIntent(intent).getType() != Event.Type.NONE;
    }

    /**
     * True whenever the preference asks for the contest tag, whatever the intent holds; otherwise
     * only when the intent's event is a contest.
     */
    public static boolean isContestEnabled(Intent intent) {
        boolean showContestTag = UserPreferences.getInstance().shouldShowContestTag();
        return showContestTag || getEventFromIntent(intent).getType() == Event.Type.BC_CONTEST;
    }

    /**
     * The parcel layout is five strings, a byte for hasCollage, then the share target array, and
     * the parcel constructor must read them in exactly that order.
     */
    public static class Event implements Parcelable {
        /**
         * Shared fallback when no event is found; its empty id makes isActive false and its type
         * NONE.
         */
        public static final Event EMPTY = new Event("", "", "", "", "", false);
        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel in) {
                return new Event(in);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };
        private final boolean hasCollage;
        private String eventId = "";
        private String type = "";
        private String eventSlogan = "";
        private String shareButton = "";
        private String defaultPostTitle = "";
        /**
         * Holds a list after every constructor: empty by default, a fixed-size list from a parcel,
         * or a growable ArrayList from JSON.
         */
        private List<ShareTo> shareTo;

        protected Event(Parcel in) {

            this.eventId = in.readString();
            this.type = in.readString();
            this.eventSlogan = in.readString();
            this.shareButton = in.readString();
            this.defaultPostTitle = in.readString();
            this.hasCollage = in.readByte() != 0;
            // The share targets are read last, matching writeToParcel. A null array gives an
            // empty list.
            Parcelable[] parcelables = in.readParcelableArray(ShareTo.class.getClassLoader());
            if (parcelables != null) {
                // Arrays.copyOf retypes the Parcelable[] as ShareTo[]; an element that isn't a
                // ShareTo raises ArrayStoreException.
                this.shareTo = Arrays.asList(Arrays.copyOf(parcelables, parcelables.length, ShareTo[].class));
            } else {
                this.shareTo = Collections.emptyList();
            }
        }

        public Event(String eventId, String type, String eventSlogan, String shareButton, String defaultPostTitle, boolean hasCollage) {
            this.eventId = eventId;
            this.type = type;
            this.eventSlogan = eventSlogan;
            this.shareButton = shareButton;
            this.defaultPostTitle = defaultPostTitle;
            this.hasCollage = hasCollage;
            this.shareTo = Collections.emptyList();
        }

        /**
         * Scalar fields use opt* calls, so a missing key becomes "" or false, but getJSONArray
         * throws JSONException when shareTo is missing or isn't an array, which rejects the whole
         * event.
         */
        public Event(JSONObject jsonObj) throws JSONException {
            this(jsonObj.optString("eventId"), jsonObj.optString("type"), jsonObj.optString("eventSlogan"), jsonObj.optString("shareButton"), jsonObj.optString("defaultPostTitle"), jsonObj.optBoolean("hasCollage", false));
            JSONArray jsonArray = jsonObj.getJSONArray("shareTo");
            // Replaces the empty list that the delegated constructor set.
            this.shareTo = new ArrayList();
            for (int i = 0; i < jsonArray.length(); ++i) {
                this.shareTo.add(new ShareTo(jsonArray.getJSONObject(i)));
            }

        }

        boolean hasCollage() {
            return this.hasCollage;
        }

        public String getShareButton() {
            return this.shareButton;
        }

        /**
         * Resolved from the raw string on each call; a null or unknown type yields NONE.
         */
        public Event.Type getType() {
            return Type.fromKey(this.type);
        }

        /** A real event (EMPTY has no id). */
        public boolean isActive() {
            return !TextUtils.isEmpty(eventId);
        }

        public String getEventId() {
            return this.eventId;
        }

        public String getEventSlogan() {
            return this.eventSlogan;
        }

        public String getDefaultPostTitle() {
            return this.defaultPostTitle;
        }

        /**
         * Only the first share target is ever used; with none, the shared empty ShareTo comes
         * back, and its type resolves to NONE.
         */
        public ShareTo getDefaultShareTo() {
            return this.shareTo.isEmpty() ? ShareTo.EMPTY : this.shareTo.get(0);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.eventId);
            parcel.writeString(this.type);
            parcel.writeString(this.eventSlogan);
            parcel.writeString(this.shareButton);
            parcel.writeString(this.defaultPostTitle);
            parcel.writeByte((byte) (this.hasCollage ? 1 : 0));
            // An empty list is written as a null array, which the parcel constructor reads back as
            // an empty list, so an empty list survives the round trip.
            Object[] objects = this.shareTo.toArray();
            Object _objects = CollectionUtils2.isEmpty(objects) ? null : Arrays.copyOf(objects, objects.length, ShareTo[].class);
            parcel.writeParcelableArray((ShareTo[]) _objects, flags);
        }

        /**
         * Keys are the type strings found in the JSON and in the EventType extra, matched
         * case-insensitively.
         */
        public enum Type {
            BC_CONTEST("BCContest"),
            BRAND_CAMPAIGN("BrandCampaign"),
            FREE_GIFT("FreeGift"),
            NONE("None");

            private final String key;

            Type(String key) {
                this.key = key;
            }

            /**
             * Searches values() in order; a null or unmatched key falls back to NONE. For example,
             * "bccontest" gives BC_CONTEST and "Gift" gives NONE.
             */
            public static Event.Type fromKey(String key) {
                Event.Type[] types = values();
                int length = types.length;

                for (int i = 0; i < length; ++i) {
                    Event.Type type = types[i];
                    if (type.key.equalsIgnoreCase(key)) {
                        return type;
                    }
                }

                return NONE;
            }

        }
    }


    /**
     * One share target of an event: a type string plus the page id, story id, contest id and hash
     * tag it uses. Its parcel layout is those five strings in field order.
     */
    public static class ShareTo implements Parcelable {
        /**
         * Private, so it is reached only through Event.getDefaultShareTo.
         */
        private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");
        public static final Creator<ShareTo> CREATOR = new Creator<ShareTo>() {
            @Override
            public ShareTo createFromParcel(Parcel in) {
                return new ShareTo(in);
            }

            @Override
            public ShareTo[] newArray(int size) {
                return new ShareTo[size];
            }
        };
        private String type = "";
        private String pageId = "";
        private String storyId = "";
        private String contestId = "";
        private String hashTag = "";

        ShareTo(Parcel in) {
            this.type = in.readString();
            this.pageId = in.readString();
            this.storyId = in.readString();
            this.contestId = in.readString();
            this.hashTag = in.readString();
        }

        ShareTo(String type, String pageId, String storyId, String contestId, String hashTag) {
            this.type = type;
            this.pageId = pageId;
            this.storyId = storyId;
            this.contestId = contestId;
            this.hashTag = hashTag;
        }

        ShareTo(JSONObject jsonObj) {
            this(jsonObj.optString("type"), jsonObj.optString("pageId"), jsonObj.optString("storyId"), jsonObj.optString("contestId"), jsonObj.optString("hashTag"));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.type);
            parcel.writeString(this.pageId);
            parcel.writeString(this.storyId);
            parcel.writeString(this.contestId);
            parcel.writeString(this.hashTag);
        }

        String getContestId() {
            return contestId;
        }

        /**
         * Combines the type string with the page id's class. For example, "FBPost" with pageId
         * "me" or any other non-empty id gives FACEBOOK_ME, but "FBPost" with an empty pageId
         * gives NONE, because FACEBOOK_ME needs PageIdType.ME.
         */
        public ShareTo.Type getType() {
            return ShareTo.Type.fromKeyAndPageId(this.type, PageIdType.fromKey(this.pageId));
        }

        public String getPageId() {
            return this.pageId;
        }

        public String getStoryId() {
            return this.storyId;
        }

        public String getHashTag() {
            return this.hashTag;
        }

        public static enum PageIdType {
            ME("me"),
            NONE("none");

            private final String key;

            private PageIdType(String key) {
                this.key = key;
            }

            /**
             * An exact "me" or "none" wins first, so the literal "none" is NONE; otherwise any
             * non-empty id counts as ME, and an empty or null id counts as NONE.
             */
            public static PageIdType fromKey(String key) {
                PageIdType[] types = values();
                int length = types.length;

                for (int i = 0; i < length; ++i) {
                    PageIdType type = types[i];
                    if (type.key.equalsIgnoreCase(key)) {
                        return type;
                    }
                }

                return TextUtils.isEmpty(key) ? NONE : ME;
            }
        }

        /**
         * Each entry pairs a key with its ShareUtils target and the page id class it needs; only
         * the first entry needs ME, and the other five need NONE, meaning an empty or "none" page
         * id.
         */
        public static enum Type {
            FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
            TWITTER("Twitter", ShareUtils.Target.TWITTER, PageIdType.NONE),
            INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
            WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
            WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),
            NONE("None", ShareUtils.Target.NONE, PageIdType.NONE);

            private final String key;
            private final ShareUtils.Target target;
            private final PageIdType pageIdType;

            Type(String key, ShareUtils.Target target, PageIdType pageIdType) {
                this.key = key;
                this.target = target;
                this.pageIdType = pageIdType;
            }

            /**
             * Both the key (case-insensitive) and the page id class must match. For example,
             * "Twitter" with page id "me" gives NONE, and so does its target,
             * ShareUtils.Target.NONE.
             */
            public static ShareTo.Type fromKeyAndPageId(String key, PageIdType pageIdType) {
                ShareTo.Type[] types = values();
                int length = types.length;

                for (int i = 0; i < length; ++i) {
                    ShareTo.Type type = types[i];
                    if (type.key.equalsIgnoreCase(key) && pageIdType == type.pageIdType) {
                        return type;
                    }
                }

                return NONE;
            }

            public String getKey() {
                return this.key;
            }

            public ShareUtils.Target getTarget() {
                return this.target;
            }
        }
    }
}
