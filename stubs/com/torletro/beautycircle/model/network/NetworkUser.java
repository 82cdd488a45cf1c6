package com.torletro.beautycircle.model.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.model.UserSetting;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's user requests. The signed-in user's own info
 * and settings are kept on the device; the server (through DoNetworkManager) answers the
 * user's public record with its balance, which is added to the kept info, and the skin-care products
 * of an acne result; the other requests fail as an unreachable server does.
 */
public final class NetworkUser {
    private NetworkUser() {
    }

    private static SharedPreferences settings() {
        return BcLib.getContext().getSharedPreferences("BcUserSetting", Context.MODE_PRIVATE);
    }

    private static <T> PromisedTask<Void, Void, T> done(final T value) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void input) {
                return value;
            }
        }.execute(null);
    }

    /** The user's info: the signed-in user's stored info, anyone else's from the server. */
    public static PromisedTask<Void, Void, UserInfo> queryUserInfo(Long targetUserId, Long userId, String accountToken) {
        final Long own = AccountManager.getUserId();
        return new PromisedTask<Void, Void, UserInfo>() {
            @Override
            protected UserInfo doInBackground(Void input) throws Exception {
                UserInfo server = Model.fromJson(UserInfo.class, new String(DoNetworkManager.send("/community/user?userId=" + targetUserId, null, null),
                        java.nio.charset.StandardCharsets.UTF_8));
                UserInfo kept = own != null && own.equals(targetUserId) ? AccountManager.getUserInfo() : null;
                if (kept == null || server == null) {
                    return server;
                }
                kept.credit = server.credit;
                return kept;
            }
        }.execute(null);
    }

    public static PromisedTask<Void, Void, UserSetting> getUserSetting(Long userId) {
        String json = settings().getString(String.valueOf(userId), null);
        UserSetting setting = json != null ? Model.fromJson(UserSetting.class, json) : new UserSetting();
        return done(setting);
    }

    /** Changes the given settings (null leaves one as it is) and keeps them on the device. */
    public static PromisedTask<Void, Void, UserSetting> updateSetting(String userId, Boolean autoFollow, Boolean messageNotFollowed) {
        String json = settings().getString(userId, null);
        UserSetting setting = json != null ? Model.fromJson(UserSetting.class, json) : new UserSetting();
        if (autoFollow != null) {
            setting.autoFollow = autoFollow;
        }
        if (messageNotFollowed != null) {
            setting.messageNotFollowed = messageNotFollowed;
        }
        settings().edit().putString(userId, Model.toJson(setting)).apply();
        return done(setting);
    }

    /** Asks the server for skin care products matching a skin analysis; the answer is JSON. */
    public static PromisedTask<Void, Void, String> getSkinCareProducts(String accountToken, int gea, int pimple, int blackhead,
                                                                    boolean demo, boolean doctor, boolean tight, String language,
                                                                    String brand, String category, String country) {
        return new PromisedTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void input) throws Exception {
                String query = "gea=" + gea + "&pimple=" + pimple + "&blackhead=" + blackhead + "&demo=" + demo + "&doctor=" + doctor
                        + "&tight=" + tight + param("language", language) + param("brand", brand) + param("category", category) + param("country", country);
                return new String(DoNetworkManager.send("/community/skinCareProducts?" + query, null, null), java.nio.charset.StandardCharsets.UTF_8);
            }
        }.execute(null);
    }

    private static String param(String name, String value) {
        return value == null ? "" : "&" + name + "=" + java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static PromisedTask<Void, Void, Void> deleteRecord(String accountToken, String type, String uid) {
        return DoNetworkManager.unreachable();
    }

    public static PromisedTask<Void, Void, UserInfo.CheckIAPResponse> checkIAP(String accountToken) {
        return DoNetworkManager.unreachable();
    }

    public static PromisedTask<Void, Void, Void> updateUserKey(String accountToken, String key, String value) {
        return DoNetworkManager.unreachable();
    }
}
