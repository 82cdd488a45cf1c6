package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for outside code: the community account. The account (token, user info, locale,
 * birthday) is kept in the account user data. Sign-in is a plain stand-in: its page
 * (RegistrationActivity) makes a local account held on the device, with no server and no
 * password check, and tells the one who asked.
 */
public final class AccountManager {
    private static final String KEY_USER_INFO = "UserInfo";
    private static final String KEY_LOCALE = "Locale";
    private static final String KEY_APP_LOCALE = "AppLocale";
    private static final String KEY_BIRTHDAY = "Birthday";
    private static final String KEY_UNIQUE_ID = "UniqueId";
    private static final String KEY_EMAIL = "Email";
    private static Runnable pendingSignIn;

    private static final List<AccountInfoChangeListener> infoChangeListeners = new CopyOnWriteArrayList<>();
    private static final List<AccountListener> accountListeners = new CopyOnWriteArrayList<>();
    private static final List<AccountCallback> callbacks = new CopyOnWriteArrayList<>();

    /** Hears changes of the account's user info. */
    public interface AccountInfoChangeListener {
        void onAccountInfoChanged(UserInfo user);
    }

    /** Hears account changes (null on sign-out) and sign-ins (with the new token). */
    public interface AccountListener {
        default void onAccountChanged(UserInfo userInfo) {
        }

        default void onAccountReady(String accountToken) {
        }

        default void onCancel() {
        }

        default void onFail() {
        }
    }

    /** Hears the end of an account operation. */
    public interface AccountCallback {
        void onSuccess();

        void onFail(int errorCode);
    }

    /** Hears the end of a user info update. */
    public interface AccountInfoCallback {
        void onSuccess();

        void onError(int status);
    }

    /** Gets the token, asking the user to sign in when there is none. */
    public interface AccountTokenCallback {
        void onAccountToken(String accountToken);

        void onAccountTokenFailed();

        void onAccountTokenCancelled();
    }

    /** Hears the end of a login. */
    public interface LoginCallback {
        void onLoginSuccess(String provider);

        void onLoginFailed();

        void onLoginCancelled();
    }

    /** The signed-in account's ids. */
    public static final class Account {
        public String uniqueId;
        public String accountToken;
    }

    /** What a sign-in page shows and whom it tells. */
    public static final class SignInRequest {
        final Activity activity;
        final AccountListener listener;
        final String title;
        final String description;

        private SignInRequest(Builder b) {
            activity = b.activity;
            listener = b.listener;
            title = b.title;
            description = b.description;
        }

        /** Builds a SignInRequest. */
        public static final class Builder {
            private final Activity activity;
            private final AccountListener listener;
            private String title;
            private String description;

            public Builder(Activity activity, AccountListener listener) {
                this.activity = activity;
                this.listener = listener;
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public SignInRequest build() {
                return new SignInRequest(this);
            }
        }
    }

    private AccountManager() {
    }

    private static Context context() {
        return BcLib.getContext();
    }

    private static String get(String key) {
        return AccountManagerUtils.getUserData(context(), key);
    }

    private static void put(String key, String value) {
        AccountManagerUtils.setUserData(context(), key, value);
    }

    public static String getAccountToken() {
        return get(AccountManagerUtils.KEY_ACCOUNT_TOKEN);
    }

    /** Hands the token to the callback, or reports a cancelled sign-in when there is none. */
    public static void getAccountToken(Activity activity, AccountTokenCallback callback) {
        String token = getAccountToken();
        if (token != null) {
            callback.onAccountToken(token);
        } else {
            callback.onAccountTokenCancelled();
        }
    }

    /** Hands the token to the callback, opening the sign-in page (titled with the message) when there is none. */
    public static void requestAccountToken(Activity activity, String message, AccountTokenCallback callback) {
        String token = getAccountToken();
        if (token != null || activity == null) {
            getAccountToken(activity, callback);
            return;
        }
        openSignIn(activity, message, () -> {
            String signedIn = getAccountToken();
            if (signedIn != null) {
                callback.onAccountToken(signedIn);
            } else {
                callback.onAccountTokenCancelled();
            }
        });
    }

    /** Opens the sign-in page; onDone runs when it closes, signed in or not. */
    public static void openSignIn(Activity activity, String title, Runnable onDone) {
        pendingSignIn = onDone;
        activity.startActivityForResult(new Intent(activity, RegistrationActivity.class).putExtra("Title", title),
                RegistrationActivity.REQUEST_SIGN_IN);
    }

    /** Runs what waits for the sign-in page, once. */
    public static void finishSignIn() {
        Runnable done = pendingSignIn;
        pendingSignIn = null;
        if (done != null) {
            done.run();
        }
    }

    /** Makes and signs in a local account held on the device: a new token and user id, the name and e-mail given. */
    public static void signUpLocal(String displayName, String email) {
        UserInfo info = new UserInfo();
        info.id = 1L + (UUID.randomUUID().getMostSignificantBits() & 0x3fffffffffffL);
        info.displayName = displayName;
        put(KEY_EMAIL, email);
        setUserInfo(UUID.randomUUID().toString(), info, false);
    }

    public static UserInfo getUserInfo() {
        return getAccountToken() == null ? null : Model.fromJson(UserInfo.class, get(KEY_USER_INFO));
    }

    public static Account getAccount() {
        String token = getAccountToken();
        if (token == null) {
            return null;
        }
        Account account = new Account();
        account.accountToken = token;
        account.uniqueId = get(KEY_UNIQUE_ID);
        return account;
    }

    public static Long getUserId() {
        UserInfo info = getUserInfo();
        return info != null ? info.id : null;
    }

    public static String getAccountId() {
        Long id = getUserId();
        return id != null ? String.valueOf(id) : null;
    }

    /** Makes a key that is kept apart for each account (and for no account). */
    public static String getAccountScopedKey(String key) {
        return key + "_" + getAccountId();
    }

    /** Stores the token and user info, and tells the listeners. */
    public static void setUserInfo(String accountToken, UserInfo info, boolean notifyServer) {
        put(AccountManagerUtils.KEY_ACCOUNT_TOKEN, accountToken);
        put(KEY_USER_INFO, info != null ? Model.toJson(info) : null);
        dispatchAccountInfo();
        for (AccountListener l : accountListeners) l.onAccountChanged(info);
    }

    /**
     * Returns a task that stores the user info; the community server can't be reached, so the
     * change is kept locally and the callback hears success.
     */
    public static AsyncTask<Void, Void, Void> setAccountInfo(final String accountToken, final UserInfo info,
                                                             final AccountInfoCallback callback, final boolean notifyServer) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                put(KEY_USER_INFO, Model.toJson(info));
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dispatchAccountInfo();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
    }

    public static void dispatchAccountInfo() {
        UserInfo info = getUserInfo();
        for (AccountInfoChangeListener l : infoChangeListeners) l.onAccountInfoChanged(info);
    }

    public static void addAccountInfoChangeListener(AccountInfoChangeListener listener) {
        infoChangeListeners.add(listener);
    }

    public static void removeAccountInfoChangeListener(AccountInfoChangeListener listener) {
        infoChangeListeners.remove(listener);
    }

    public static void addAccountListener(AccountListener listener) {
        accountListeners.add(listener);
    }

    public static void removeAccountListener(AccountListener listener) {
        accountListeners.remove(listener);
    }

    public static void removeCallback(AccountCallback callback) {
        callbacks.remove(callback);
    }

    /** Opens the sign-in page; the callback hears a success or a cancel when it closes. */
    public static void login(Activity activity, String message, LoginCallback callback) {
        openSignIn(activity, message, () -> {
            if (callback == null) {
                return;
            }
            if (getAccountToken() != null) {
                callback.onLoginSuccess("email");
            } else {
                callback.onLoginCancelled();
            }
        });
    }

    /** Opens the sign-in page with the request's title; its listener hears the new token or a cancel. */
    public static void signIn(SignInRequest request) {
        openSignIn(request.activity, request.title, () -> {
            if (request.listener == null) {
                return;
            }
            String token = getAccountToken();
            if (token != null) {
                request.listener.onAccountReady(token);
            } else {
                request.listener.onCancel();
            }
        });
    }

    /** The account's locale, else the device's country. */
    public static String getLocale() {
        String locale = get(KEY_LOCALE);
        return locale != null ? locale : Locale.getDefault().getCountry();
    }

    public static void setLocale(String locale) {
        put(KEY_LOCALE, locale);
    }

    public static void setAppLocale(String locale) {
        put(KEY_APP_LOCALE, locale);
    }

    /** The account's region, else its locale. */
    public static String getCountry() {
        UserInfo info = getUserInfo();
        return info != null && info.region != null ? info.region : getLocale();
    }

    /** Whole years from the stored birthday (yyyy-MM-dd) to date; 0 when it is unknown. */
    public static int getAge(Date date) {
        String birthday = get(KEY_BIRTHDAY);
        if (birthday == null) {
            return 0;
        }
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
            Calendar now = Calendar.getInstance();
            now.setTime(date);
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return Math.max(age, 0);
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Whole days from date to now. */
    public static int getDaysSince(Date date) {
        return (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
    }
}
