package com.torletro.beautycircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.CheckBox;

import com.torletro.beautycircle.controller.activity.ConnectionHistoryActivity;
import com.torletro.beautycircle.controller.activity.EditFeedbackActivity;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stands in for outside code: the community SDK's page router. Web links open in the in-app
 * viewer; other links go to the app's own deep-link handling.
 */
public final class Intents {
    /** The action of the feedback editor; the app may declare its own page for it. */
    public static final String ACTION_EDIT_FEEDBACK = "com.torletro.beautycircle.action.EDIT_FEEDBACK";
    /** The request code of the share-in page; it answers RESULT_SHARE_IN on a post. */
    public static final int REQUEST_SHARE_IN = 48157;
    /** The result code of a post made on the share-in page. */
    public static final int RESULT_SHARE_IN = 48256;

    private Intents() {
    }

    /** Opens the community main page (the app's main page, when set) on a tab. */
    public static void startMainActivity(Activity activity, MainActivity.TabPage tab) {
        Class<? extends Activity> main = BcLib.getMainPageClass();
        activity.startActivity(new Intent(activity, main != null ? main : MainActivity.class)
                .putExtra("TabPage", tab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public static boolean openUri(Activity activity, Uri uri) {
        return openUri(activity, uri, null, null);
    }

    /**
     * Opens a link: http(s) in the in-app viewer, any other scheme through the app's own
     * handlers. Returns false when nothing can open it.
     */
    public static boolean openUri(Activity activity, Uri uri, String sourceType, String referrer) {
        if (activity == null || uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            openWebView(activity, uri.toString(), 0, 0L, null, false);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
        if (sourceType != null) {
            intent.putExtra("SourceType", sourceType);
        }
        if (referrer != null) {
            intent.putExtra("Referrer", referrer);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("Intents", "no page for " + uri);
            return false;
        }
    }

    /** As openUri; finishes the caller afterwards when finishSelf is set. */
    public static boolean openUri(Activity activity, Uri uri, String sourceType, String referrer, boolean finishSelf, boolean newTask) {
        boolean opened = openUri(activity, uri, sourceType, referrer);
        if (opened && finishSelf) {
            activity.finish();
        }
        return opened;
    }

    /** Opens a shop page in the in-app viewer, tagged with its source. */
    public static void openUrl(Activity activity, String url, String sourceType) {
        Uri uri = Uri.parse(url);
        if (sourceType != null && uri.getQueryParameter("sourceType") == null) {
            uri = uri.buildUpon().appendQueryParameter("sourceType", sourceType).build();
        }
        openWebView(activity, uri.toString(), 0, 0L, null, false);
    }

    /** Opens a web page in the in-app viewer. */
    public static void openWebView(Activity activity, String url, int requestCode, long id, String title, boolean finishSelf) {
        Intent intent = new Intent(activity, WebViewerActivity.class)
                .putExtra(WebViewerActivity.EXTRA_URL, url)
                .putExtra(WebViewerActivity.EXTRA_TITLE, title);
        if (requestCode != 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        if (finishSelf) {
            activity.finish();
        }
    }

    /** Opens a link in the in-app viewer with the viewer options the caller gives. */
    public static void viewUri(Activity activity, Uri uri, String title, String sourceType, boolean showTopBar,
                               boolean finishSelf, String referrer, Long id, boolean newPage) {
        openWebView(activity, uri.toString(), 0, id != null ? id : 0L, title, finishSelf);
    }

    /** Opens a community page for a SKU's community link. */
    public static void startCommunityActivity(Activity activity, String link, String skuGuid, boolean fromYmk) {
        if (link != null) {
            openUri(activity, Uri.parse(link), "ymk", skuGuid);
        }
    }

    /** Opens a live show on the live page (the app's own, when set). */
    public static void openLive(Activity activity, String liveId, String sourceType) {
        activity.startActivity(new Intent(activity, BcLib.getLivePageClass())
                .putExtra("LiveId", liveId)
                .putExtra("SourceType", sourceType));
    }

    /** Opens a post on the post page (the app's own, when set). */
    public static void openPost(Activity activity, String postId, String sourceType) {
        activity.startActivity(new Intent(activity, BcLib.getPostPageClass())
                .putExtra("PostId", postId)
                .putExtra("SourceType", sourceType));
    }

    /** Opens a user's page on the Me tab in the given list mode. */
    public static void openUserPage(Activity activity, long userId, MeTabItem.MeListMode mode) {
        Class<? extends Activity> main = BcLib.getMainPageClass();
        activity.startActivity(new Intent(activity, main != null ? main : MainActivity.class)
                .putExtra("TabPage", MainActivity.TabPage.ME)
                .putExtra("UserId", userId)
                .putExtra("ListMode", mode));
    }

    public static void openPostList(Activity activity, PostListActivity.PostListType type, boolean showTopBar) {
        activity.startActivity(new Intent(activity, PostListActivity.class)
                .putExtra(PostListActivity.EXTRA_TYPE, type)
                .putExtra("ShowTopBar", showTopBar));
    }

    /** Opens the share-in page with one image to post. */
    public static void openPostWithImage(Activity activity, String imageUrl) {
        ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
        param.imageUri = imageUrl;
        openShareIn(activity, null, param);
    }

    public static void openShareIn(Activity activity, Uri image, ShareInActivity.ShareInParam param) {
        if (image != null && param.imageUri == null) {
            param.imageUri = image.toString();
        }
        activity.startActivityForResult(new Intent(activity, ShareInActivity.class)
                .putExtra(ShareInActivity.EXTRA_PARAM, param), REQUEST_SHARE_IN);
    }

    /** Opens the feedback editor: the app's own page when it declares one, else the SDK's. */
    public static void openEditFeedback(Activity activity, int categoryIndex, NetworkFeedback.FeedbackConfig config) {
        Intent intent = new Intent(ACTION_EDIT_FEEDBACK).setPackage(activity.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(activity, EditFeedbackActivity.class);
        }
        activity.startActivity(intent.putExtra("FeedbackCategory", categoryIndex).putExtra("FeedbackConfig", config));
    }

    /** Opens the community sign-up page (a local account, see RegistrationActivity); it answers the sign-in request code. */
    public static void showRegistration(Activity activity, int mode, int provider, int requestCode) {
        AccountManager.openSignIn(activity, null, null);
    }

    /** Takes a community page's new intent; a "TabPage" extra is kept for the main page. */
    public static void processNewIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            BcPreferences.get().edit().putString("LastDeepLink", intent.getData().toString()).apply();
        }
    }

    /** Shares a file to Weibo; nothing happens when Weibo isn't installed. */
    public static void shareToWeibo(Activity activity, String mimeType, String uri) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                .setPackage("com.sina.weibo");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("Intents", "Weibo not installed");
        }
    }

    /** The community debug switches. */
    public static void openExpert(Activity activity) {
        final CheckBox debug = new CheckBox(activity);
        debug.setText("Debug mode");
        debug.setChecked(BcLib.isDebugMode());
        new AlertDialog.Builder(activity)
                .setView(debug)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        BcPreferences.get().edit().putBoolean("DebugMode", debug.isChecked()).apply())
                .show();
    }

    /** Lists the entries of the named preference files. */
    public static void openPreferenceReader(Activity activity, ArrayList<String> prefFileNames) {
        StringBuilder text = new StringBuilder();
        for (String name : prefFileNames) {
            text.append('[').append(name).append("]\n");
            SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                text.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
            }
        }
        showText(activity, "Preferences", text.toString());
    }

    public static void openNetworkHistory(Activity activity, ArrayList<?> records) {
        ConnectionHistoryActivity.setRecords(records);
        activity.startActivity(new Intent(activity, ConnectionHistoryActivity.class));
    }

    public static void openDeviceInfo(Activity activity, Object deviceInfo, Integer yearClass) {
        showText(activity, "Device", deviceInfo + "\nYear class: " + yearClass);
    }

    /** Shows "k=v" pairs of text, one a line. */
    public static void showKeyValueInfo(Activity activity, String title, String text, String pairSeparator, String keyValueSeparator) {
        StringBuilder lines = new StringBuilder();
        for (String pair : text.split(java.util.regex.Pattern.quote(pairSeparator))) {
            lines.append(pair.replace(keyValueSeparator, ": ")).append('\n');
        }
        showText(activity, title, lines.toString());
    }

    private static void showText(Activity activity, String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
