/*
 * Carries the details a video consultation call starts with, as a Parcelable so it can travel in
 * an Intent extra. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, with the seven booleans packed into one array. CREATOR hands that constructor to
 * Android's unparcelling. Builder fills one fresh instance through chained setters and returns
 * that same instance from build.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a one-to-one video call is started with (the caller, the brand, the call's state), passed
 * to the call screens as the intent extra "MEETING_INFO".
 */
public class MeetingInfo implements Parcelable {

    public String callId;
    public boolean guest;
    public boolean ba;
    public long userId;
    public String accountToken;
    public String displayName;
    public String brandId;
    public String defaultBrandId;
    public int initialState;
    public String brandName;
    public String brandDescription;
    public String brandLogoUrl;
    public boolean freeCall;
    public String pocBrandId;
    public String liveChatUrl;
    public boolean previewMode;
    /** The user type; 2 for a preview by an adviser. */
    public int type;
    public String description;
    public String meetingId;
    public boolean active;
    public boolean ongoing;
    public int version;
    /** The other party's user id (the BA's for a customer, the customer's for a BA). */
    public long peerId;
    public boolean remoteVideoEnabled;

    /**
     * Package-private, so code outside this package gets an instance only through Builder or
     * CREATOR.
     */
    MeetingInfo() {
    }

    protected MeetingInfo(Parcel in) {
        callId = in.readString();
        // The array length must equal the number of flags writeToParcel packs.
        // Parcel.readBooleanArray throws when the lengths differ, so adding a flag means growing
        // this array and the written one together.
        boolean[] flags = new boolean[7];
        in.readBooleanArray(flags);
        // The indexes follow the write order: guest, ba, freeCall, previewMode, active, ongoing,
        // remoteVideoEnabled.
        guest = flags[0];
        ba = flags[1];
        freeCall = flags[2];
        previewMode = flags[3];
        active = flags[4];
        ongoing = flags[5];
        remoteVideoEnabled = flags[6];
        // Every value after the flags is read in the same sequence writeToParcel uses. A Parcel
        // carries no field names, so one swapped line shifts every later value into the wrong
        // field or type.
        userId = in.readLong();
        accountToken = in.readString();
        displayName = in.readString();
        brandId = in.readString();
        defaultBrandId = in.readString();
        initialState = in.readInt();
        brandName = in.readString();
        brandDescription = in.readString();
        brandLogoUrl = in.readString();
        pocBrandId = in.readString();
        liveChatUrl = in.readString();
        type = in.readInt();
        description = in.readString();
        meetingId = in.readString();
        version = in.readInt();
        peerId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        // The seven flags travel as one boolean array. Their order here fixes the indexes the
        // Parcel constructor reads back.
        dest.writeBooleanArray(new boolean[]{guest, ba, freeCall, previewMode, active, ongoing, remoteVideoEnabled});
        dest.writeLong(userId);
        dest.writeString(accountToken);
        dest.writeString(displayName);
        dest.writeString(brandId);
        dest.writeString(defaultBrandId);
        dest.writeInt(initialState);
        dest.writeString(brandName);
        dest.writeString(brandDescription);
        dest.writeString(brandLogoUrl);
        dest.writeString(pocBrandId);
        dest.writeString(liveChatUrl);
        dest.writeInt(type);
        dest.writeString(description);
        dest.writeString(meetingId);
        dest.writeInt(version);
        dest.writeLong(peerId);
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            return new MeetingInfo(in);
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, as the Creator contract
            // expects.
            return new MeetingInfo[size];
        }
    };

    public String getBrandLogoUrl() {
        return brandLogoUrl;
    }

    /** Builds a MeetingInfo field by field. */
    public static class Builder {
        /**
         * There is one instance per Builder. build returns this very object rather than a copy, so
         * a setter called after build still changes the instance already handed out.
         */
        private final MeetingInfo info = new MeetingInfo();

        public Builder setCallId(String callId) {
            info.callId = callId;
            return this;
        }

        public Builder setGuest(boolean guest) {
            info.guest = guest;
            return this;
        }

        public Builder setBA(boolean ba) {
            info.ba = ba;
            return this;
        }

        public Builder setUserId(long userId) {
            info.userId = userId;
            return this;
        }

        public Builder setAccountToken(String accountToken) {
            info.accountToken = accountToken;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            info.displayName = displayName;
            return this;
        }

        public Builder setBrandId(String brandId) {
            info.brandId = brandId;
            return this;
        }

        public Builder setDefaultBrandId(String defaultBrandId) {
            info.defaultBrandId = defaultBrandId;
            return this;
        }

        public Builder setInitialState(int initialState) {
            info.initialState = initialState;
            return this;
        }

        public Builder setBrandName(String brandName) {
            info.brandName = brandName;
            return this;
        }

        public Builder setBrandDescription(String brandDescription) {
            info.brandDescription = brandDescription;
            return this;
        }

        public Builder setFreeCall(boolean freeCall) {
            info.freeCall = freeCall;
            return this;
        }

        public Builder setPocBrandId(String pocBrandId) {
            info.pocBrandId = pocBrandId;
            return this;
        }

        public Builder setLiveChatUrl(String liveChatUrl) {
            info.liveChatUrl = liveChatUrl;
            return this;
        }

        public Builder setPreviewMode(boolean previewMode) {
            info.previewMode = previewMode;
            return this;
        }

        /**
         * Writes the type field; the setter's name differs from the field's.
         */
        public Builder setUserType(int type) {
            info.type = type;
            return this;
        }

        public Builder setDescription(String description) {
            info.description = description;
            return this;
        }

        public Builder setMeetingId(String meetingId) {
            info.meetingId = meetingId;
            return this;
        }

        /**
         * Fields with no setter keep Java's defaults (null, false, 0) until they are assigned
         * directly.
         */
        public MeetingInfo build() {
            return info;
        }
    }
}
