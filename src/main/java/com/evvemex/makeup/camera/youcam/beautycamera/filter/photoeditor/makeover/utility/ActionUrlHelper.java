package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.VideoConsultationActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ActionSelectActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.AiBaPhotoPickerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.AiCamActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.AiRecommendCameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.BarcodeCamActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadCategoryActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.HairCameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LivePreviewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ShadeFinderCameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.AppContext;

import java.util.List;
import java.util.Locale;

/**
 * The router of the app's action URLs (ymk://host/path?query): picks the screen that a deep link,
 * banner, notice or web page names and starts it with the URL as its data; outside web links open
 * in the browser.
 */
public final class ActionUrlHelper {
    public static final String SCHEME = "ymk";
    /** Wraps an outside URL, encoded, as an action URL that opens it. */
    public static final String OPEN_URL_PREFIX = SCHEME + "://action/openurl?Url=";

    /** What kind of screen an action URL leads to. */
    public enum ActionType {
        CAMERA, VIDEO, OTHER, PARSE_FAILED
    }

    /** The URL asks for a newer template version than this app reads. */
    public static class IllegalVersionException extends Exception {
        IllegalVersionException(String message) {
            super(message);
        }
    }

    private ActionUrlHelper() {
    }

    public static boolean isAppScheme(String scheme) {
        return SCHEME.equalsIgnoreCase(scheme);
    }

    public static boolean isActionUrl(String url) {
        return !TextUtils.isEmpty(url) && isAppScheme(Uri.parse(url).getScheme());
    }

    /** A page that ships inside the app or was downloaded to it. */
    public static boolean isInternalUrl(String url) {
        return !TextUtils.isEmpty(url) && "file".equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    /** Lower-cases scheme and host, which Android matches case-sensitively. */
    public static Uri normalizeUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        if (uri.getScheme() != null) {
            builder.scheme(uri.getScheme().toLowerCase(Locale.US));
        }
        if (uri.getEncodedAuthority() != null) {
            builder.encodedAuthority(uri.getEncodedAuthority().toLowerCase(Locale.US));
        }
        return builder.build();
    }

    /** True when the action URL carries a page URL in its "Url" parameter. */
    public static boolean hasUrl(String actionUrl) {
        return !TextUtils.isEmpty(getActionUrl(actionUrl));
    }

    /** The page URL an action URL carries, or null. */
    public static String getActionUrl(String actionUrl) {
        if (TextUtils.isEmpty(actionUrl)) {
            return null;
        }
        Uri uri = Uri.parse(actionUrl);
        return uri.isHierarchical() ? uri.getQueryParameter("Url") : null;
    }

    public static boolean hasCategoryId(String url) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() && !TextUtils.isEmpty(uri.getQueryParameter("CategoryId"));
    }

    /** Adds a "key=value" query to a URL. */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /** Makes a name safe as one folder of a path. */
    public static String toPathSegment(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static ActionType getActionType(String url) {
        if (TextUtils.isEmpty(url)) {
            return ActionType.PARSE_FAILED;
        }
        Uri uri = normalizeUri(Uri.parse(url));
        if (!uri.isHierarchical() || uri.getHost() == null) {
            return ActionType.PARSE_FAILED;
        }
        Class<?> target = isAppScheme(uri.getScheme()) ? targetOf(uri) : null;
        if (target == LivePreviewActivity.class || target == HairCameraActivity.class || target == BarcodeCamActivity.class) {
            return ActionType.CAMERA;
        }
        return target == VideoConsultationActivity.class ? ActionType.VIDEO : ActionType.OTHER;
    }

    /**
     * Starts the screen the URL names, handing on the calling intent's extras. Throws
     * IllegalVersionException for a too new template version and IllegalArgumentException for a
     * URL this app can't open.
     */
    public static void startActivityByActionUrl(String url, Activity activity, Intent intent) throws Exception {
        Uri uri = normalizeUri(Uri.parse(url));
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
        if (!isAppScheme(scheme) || !uri.isHierarchical()) {
            throw new IllegalArgumentException("Unsupported action URL: " + url);
        }
        String version = uri.getQueryParameter("version");
        if (!TextUtils.isEmpty(version) && Float.parseFloat(version) > TemplateUtils.VERSION) {
            throw new IllegalVersionException("Template version " + version + " is newer than " + TemplateUtils.VERSION);
        }
        String innerUrl = uri.getQueryParameter("Url");
        if (isHost(uri, R.string.host_redirect) || "openurl".equalsIgnoreCase(action(uri))) {
            if (TextUtils.isEmpty(innerUrl)) {
                innerUrl = uri.getQueryParameter("RedirectUrl");
            }
            if (TextUtils.isEmpty(innerUrl) || isActionUrl(innerUrl) && Uri.parse(innerUrl).equals(uri)) {
                throw new IllegalArgumentException("No URL to open in " + url);
            }
            startActivityByActionUrl(innerUrl, activity, intent);
            return;
        }
        if ("extra".equalsIgnoreCase(uri.getHost())) {
            // A looks-store category (DauPromoteUnit's links): the store page, as the looks toolbar opens it; an unknown category is an unsupported URL.
            start(activity, ExtraDownloadCategoryActivity.class, null, intent, new Intent().putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.valueOf(uri.getLastPathSegment()))
                    .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", Long.parseLong(uri.getQueryParameter("categoryId"))));
            return;
        }
        Class<?> target = targetOf(uri);
        if (target == null) {
            throw new IllegalArgumentException("Unsupported action URL: " + url);
        }
        Intent next = new Intent(activity, target).setData(uri);
        if (intent != null && intent.getExtras() != null) {
            next.putExtras(intent.getExtras());
        }
        if (target == LauncherActivity.class && uri.getQueryParameter("BrandId") != null) {
            putBrandExtras(uri, next);
        }
        if (target == LivePreviewActivity.class) {
            // A contest's or campaign's camera link names its event (EventId, EventType): the camera queries it.
            EventUnit.addEventParams(next, uri, true);
        }
        if (target == ActionSelectActivity.class) {
            next.putExtra("RedirectUrl", uri.toString()).putExtra("OldIntent", intent);
        }
        if (target == AiCamActivity.class) {
            // AiCamFragment reads the look scan's ids as extras; the link carries them in its query.
            for (String name : new String[] {"c_id", "rev", "classRev"}) {
                ActivityNavigator.putExtra(next, name, uri.getQueryParameter(name));
            }
            next.putExtra("preview", uri.getBooleanQueryParameter("preview", false));
        }
        if (target == ShadeFinderCameraActivity.class) {
            // The consultation's shade finder camera mode; ShadeFinderUtils.resetShadeData ends it.
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.SHADE_FINDER);
        }
        activity.startActivity(next);
    }

    /** The brand link's query as the extras LauncherActivity.handleBrandIntent reads (Activate as a flag). */
    private static void putBrandExtras(Uri uri, Intent next) {
        next.putExtra("BrandId", uri.getQueryParameter("BrandId"));
        for (String name : new String[] {"Server", "requiredAppVer"}) {
            if (uri.getQueryParameter(name) != null) {
                next.putExtra(name, uri.getQueryParameter(name));
            }
        }
        if (uri.getQueryParameter("Activate") != null) {
            next.putExtra("Activate", Boolean.parseBoolean(uri.getQueryParameter("Activate")));
        }
    }

    /** Opens a makeup collection page live on the camera or, for "Edit", on a photo to pick. */
    public static void openCollection(Activity activity, Uri uri, String editMode, Intent intent) {
        Class<?> target = "Edit".equals(editMode) ? LibraryPickerActivity.class : LivePreviewActivity.class;
        start(activity, target, uri, intent, new Intent().putExtra("TRY_MAKEUP_COLLECTION", uri.toString()).putExtra("editMode", editMode));
    }

    public static void openPhotoLibrary(Activity activity, Uri uri, Intent intent) {
        start(activity, LibraryPickerActivity.class, uri, intent, null);
    }

    public static void openCamera(Activity activity, Uri uri, Intent intent) {
        start(activity, LivePreviewActivity.class, uri, intent, null);
    }

    /** Shows a message with an OK button. */
    public static void showMessageDialog(Activity activity, int messageId, DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .setCancelable(false)
                .show();
    }

    private static void start(Activity activity, Class<?> target, Uri uri, Intent intent, Intent extras) {
        Intent next = new Intent(activity, target).setData(uri);
        if (intent != null && intent.getExtras() != null) {
            next.putExtras(intent.getExtras());
        }
        if (extras != null) {
            next.putExtras(extras);
        }
        activity.startActivity(next);
    }

    private static Context context() {
        return AppContext.get();
    }

    private static boolean isHost(Uri uri, int hostId) {
        return context().getString(hostId).equalsIgnoreCase(uri.getHost());
    }

    /** The first path segment under the "action" host, or null. */
    private static String action(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return isHost(uri, R.string.action) && !segments.isEmpty() ? segments.get(0) : null;
    }

    private static boolean isAction(Uri uri, String action, int hostId, int actionId) {
        return isHost(uri, hostId) || context().getString(actionId).equalsIgnoreCase(action);
    }

    /** The screen an app-scheme URL leads to, or null when none does. */
    private static Class<?> targetOf(Uri uri) {
        String action = action(uri);
        if (isHost(uri, R.string.host_launcher)) {
            return LauncherActivity.class;
        }
        if (isHost(uri, R.string.host_iap_page)) {
            return IAPWebViewActivity.class;
        }
        if (isHost(uri, R.string.host_consultation)) {
            // A brand QR link (BrandId) activates the brand on the launcher; a meeting link opens the call.
            return uri.getQueryParameter("BrandId") != null ? LauncherActivity.class : VideoConsultationActivity.class;
        }
        if (isAction(uri, action, R.string.host_makeupcam, R.string.a_trysku)
                || isAction(uri, action, R.string.host_trymakeupcamlooks, R.string.a_trymakeupcamlooks)) {
            return LivePreviewActivity.class;
        }
        if (isAction(uri, action, R.string.host_trylooks, R.string.a_trylooks)
                || context().getString(R.string.tryMakeupCollection).equalsIgnoreCase(action)) {
            return ActionSelectActivity.class;
        }
        if (isAction(uri, action, R.string.host_pickphoto, R.string.a_pickphoto)) {
            return LibraryPickerActivity.class;
        }
        if (context().getString(R.string.barcode_v2).equalsIgnoreCase(action)) {
            return BarcodeCamActivity.class;
        }
        // The AI pages by the names the code gives them: the beauty advisor's sample folder
        // (assets/images/aiba), the share page's event prefixes and the brand's aiRecommend setting.
        if ("aiba".equalsIgnoreCase(action)) {
            return AiBaPhotoPickerActivity.class;
        }
        if ("aitransfer".equalsIgnoreCase(action)) {
            return AiCamActivity.class;
        }
        if ("airecommend".equalsIgnoreCase(action)) {
            return AiRecommendCameraActivity.class;
        }
        if ("shadefinder".equalsIgnoreCase(action)) {
            return ShadeFinderCameraActivity.class;
        }
        return "haircam".equalsIgnoreCase(action) ? HairCameraActivity.class : null;
    }
}
