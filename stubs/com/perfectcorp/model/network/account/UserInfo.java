package com.perfectcorp.model.network.account;

import android.net.Uri;

import com.perfectcorp.model.Model;

/** Stands in for the maker's model library: the signed-in user's account information. */
public class UserInfo extends Model {
    public Long id;
    public String displayName;
    public Uri avatarUrl;
    public String region;
    public Credit credit;

    /** The user's coin balances, as the server sends them. */
    public static class Credit extends Model {
        public String credit;
        public String timeLimitCoin;
    }
    /** The server's reply to a subscription check: one entry a purchase. */
    public static class CheckIAPResponse extends Model {
        public java.util.ArrayList<CheckIAPInfo> results = new java.util.ArrayList<>();
    }

    /** A purchase as the server checked it. */
    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }
}
