/*
 * Builds the list of places a saved photo or video can be shared to, and sends the media to
 * whichever one the user picks. A concrete subclass supplies the MIME type, an ordered list of
 * ShareActionType entries and a package-name array, and the base constructor reads all three once.
 * getShareTargets puts the available built-in types first, in list order, followed by every other
 * installed activity that accepts the MIME type, sorted by label. ShareTarget.share records points
 * and then either sends an explicit intent through shareToActivity or calls ShareActionType.share,
 * which sends the tracking event before running the type's doShare. Facebook results come back
 * through the static callbackManager, and Instagram stories can first turn the static
 * lookInfoBuilder into a deeplink through ShareLookInfo.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.PointActionSetting;
import com.torletro.beautycircle.utility.PointHelper;
import com.torletro.beautycircle.utility.ShareUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CrossType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAfterSavePhotoEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKShareToEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.FileDownloadRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityForIntent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IbonWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.WebPageDownloader;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriUtils;
import com.pf.makeupcam.camera.MakeupCamKernel;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;
import w.dialogs.DialogCallback;

/**
 * Each provider is bound to one activity, which starts every share intent and owns every dialog.
 * I_BON, INSTAGRAM_STORIES and part of FACEBOOK cast that activity to BaseFragmentActivity, so
 * hosts that offer those types must be one.
 */
public abstract class ShareActionProvider {
    private final String mimeType;
    /**
     * The order of this list is the order of the built-in targets at the top of getShareTargets.
     */
    protected final List<ShareActionType> shareTypes;
    private final Activity activity;
    /**
     * Exposed only through getTargetPackages.
     */
    private final String[] targetPackages;
    public static ShareLookInfo.Builder lookInfoBuilder;
    /**
     * Read from resources through the Globals instance when the class is initialized, so that
     * instance must already hold resources the first time this class is touched.
     */
    public final static String WECHAT_APP_ID = Globals.getInstance().getResources().getString(R.string.share_wechat_app_id);
    /**
     * A single manager shared by every ShareDialog registered in FACEBOOK.doShare. The dialog's
     * callbacks only fire if the host activity passes its activity results to onActivityResult
     * below.
     */
    public static final CallbackManager callbackManager = CallbackManager.Factory.create();

    /** Hands an activity result to the Facebook share dialog's callbacks; true when it was theirs. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * mimeType is assigned before the other two, so createShareTypes and createTargetPackages may
     * already call getMimeType. All three abstract methods run before the subclass constructor
     * body, so overrides must not read subclass instance fields.
     */
    public ShareActionProvider(Activity activity) {
        this.activity = activity;
        this.mimeType = getMimeType();
        this.shareTypes = createShareTypes();
        this.targetPackages = createTargetPackages();
    }

    /**
     * shareResultSize only chooses the query action: with 3 items the query uses
     * ACTION_SEND_MULTIPLE, so only apps that accept several streams appear among the generic
     * entries; with 0 or 1 it uses ACTION_SEND. excludes must be non-null; an empty array excludes
     * nothing.
     */
    public List<ShareTarget> getShareTargets(int shareResultSize, String[] excludes) {
        Intent shareTargetsBuilder = new Intent();
        shareTargetsBuilder.setType(this.mimeType);
        if (shareResultSize > 1)
            shareTargetsBuilder.setAction(Intent.ACTION_SEND_MULTIPLE);
        else
            shareTargetsBuilder.setAction(Intent.ACTION_SEND);

        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the ones
        // an implicit startActivity can reach.
        final List<ResolveInfo> installedActivities = Globals.getInstance().getPackageManager().queryIntentActivities(shareTargetsBuilder, PackageManager.MATCH_DEFAULT_ONLY);

        List<ShareTarget> availableOtherActivities = new ArrayList<>();
        // Built before the loop so that built-in types always come ahead of the sorted generic
        // apps in the returned list.
        List<ShareTarget> availableTargets = buildAvailableTargets();

        if (!installedActivities.isEmpty()) {
            for (ResolveInfo info : installedActivities) {

                // Both sides are lower-cased with Locale.US, so the exclusion check ignores case
                // the same way on every device locale.
                String packageName = info.activityInfo.packageName.toLowerCase(Locale.US);
                boolean isExcluded = false;
                for (String excludePackage : excludes) {
                    if (packageName.equals(excludePackage.toLowerCase(Locale.US))) {
                        isExcluded = true;
                        break;
                    }
                }

                // In consultation mode no generic app is added at all, and the result holds only
                // the built-in types.
                if (!isExcluded && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
                    availableOtherActivities.add(new ShareTarget(info, ShareActionType.OTHERS, info.loadLabel(Globals.getInstance().getPackageManager())));
            }
        }

        // Only OTHERS targets are sorted. They are the only ones built with a label, and
        // LabelComparator reads that label directly.
        Collections.sort(availableOtherActivities, new LabelComparator());
        availableTargets.addAll(availableOtherActivities);

        return availableTargets;
    }

    /**
     * Keeps each configured type whose isAvailable returns true, in list order. resolveActivity
     * may return null, as BEAUTY_CIRCLE and I_BON do, which leaves the target's activityInfo null;
     * such types supply their own icon and label. OTHERS always reports unavailable, so it never
     * appears here.
     */
    private List<ShareTarget> buildAvailableTargets() {
        List<ShareTarget> availableTargets = new ArrayList<>();
        for (ShareActionType type : shareTypes) {
            if (type.isAvailable(this)) {
                availableTargets.add(new ShareTarget(type.resolveActivity(this), type));
            }
        }

        return availableTargets;
    }

    /**
     * Sends to the exact package and class of the given activity, using this provider's MIME type
     * and the YMK_SHARE cross type.
     */
    public void shareToActivity(ActivityInfo resolveInfo, List<Uri> shareResults) {
        shareToComponent(resolveInfo.packageName, resolveInfo.name, mimeType, shareResults);
    }

    public void shareToComponent(String packageName, String className, String mimeType, List<Uri> shareResults) {
        shareToComponentWithType(packageName, className, mimeType, shareResults, CrossType.YMK_SHARE);
    }

    /**
     * Builds an explicit intent for one component. Any Throwable ends in a log line and an OK-only
     * dialog. This covers an empty list, where get(0) throws IndexOutOfBoundsException, and a
     * component that cannot be started.
     */
    public void shareToComponentWithType(String packageName, String className, String mimeType, List<Uri> shareResults, CrossType crossType) {
        try {
            Intent intent;
            intent = new Intent();
            intent.setType(mimeType);
            intent.setClassName(packageName, className);

            // With more than one item, each URI is converted with UriUtils.toContentUri and the
            // list goes into EXTRA_STREAM as an ArrayList.
            if (shareResults.size() > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> contentUris = new ArrayList<>();
                for (Uri shareResult : shareResults) {
                    contentUris.add(UriUtils.toContentUri(shareResult));
                }
                intent.putExtra(Intent.EXTRA_STREAM, contentUris);
            } else {
                // A single item goes into EXTRA_STREAM as one content URI instead of a list.
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(shareResults.get(0)));

                // The caption text is added only on this single-item path, and only for the
                // matching package names. A multi-item share to the same app carries no text.
                if (StringUtils.isEqual(packageName, "com.twitter.android")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_by));
                } else if (StringUtils.isEqual(packageName, "com.sina.weibo") || StringUtils.isEqual(packageName, "com.weico.international")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_4_weibo));
                }
            }

            // crossType.getType() travels in the "CrossType" string extra. The read grant lets the
            // receiving app open the content URIs placed in EXTRA_STREAM.
            activity.startActivity(intent.putExtra("CrossType", crossType.getType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable t) {
            Log.e("ShareActionProvider", "Something wrong when sharing: " + t);
            // setCancelable(false) after show means the dialog can only be closed with its OK
            // button.
            new AlertDialog.Builder(activity).setNoTitle().setMessage(R.string.fail_to_share).setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).show().setCancelable(false);
        }
    }


    private static void shareWithLookAsStory(final Activity activity, final Uri uri, final String mimeType) {
        final BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) activity;
        final BusySession session = fragmentActivity.openDefaultSession();

        Single<String> buildShareRxJava = (lookInfoBuilder != null && "image/*".equals(mimeType))
                ? ShareActionProvider.ShareLookInfo.buildLookShare(activity, lookInfoBuilder.build())
                : Single.just("");

        // doFinally closes the busy session on success, on error and on disposal. The subscription
        // is registered with the host through addDisposable.
        fragmentActivity.addDisposable(
                buildShareRxJava
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(
                                contentUrl -> ShareActionProvider.startInstagramStory(uri, mimeType, activity, contentUrl),
                                error -> ShareActionProvider.logShareError(error)
                        )
        );
    }

    /**
     * Converts the file URI to a content URI and starts the ADD_TO_STORY action with that URI as
     * data and the given MIME type. The read grant is set as the only flag, so the story app can
     * open the URI.
     */
    private static void startInstagramStory(final Uri uri, final String mimeType, final Activity activity, String contentUrl) throws Exception {
        Uri shareFileUri = UriUtils.toContentUri(uri);

        Intent shareIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(shareFileUri, mimeType);

        // A non-empty URL is shown as a toast and passed in the "content_url" extra. An empty one
        // leaves the extra out.
        if (!TextUtils.isEmpty(contentUrl)) {
            ToastUtils.showText(contentUrl);
            shareIntent.putExtra("content_url", contentUrl);
        }

        // Started for a result with request code 0, so the outcome is delivered to the host
        // activity's onActivityResult.
        activity.startActivityForResult(shareIntent, 0);
    }

    /**
     * Errors from the deeplink chain, such as a failed upload or a look that was never set, are
     * only logged at debug level. The user sees no message, and doFinally has already closed the
     * busy session.
     */
    private static void logShareError(Throwable error) throws Exception {
        Log.d("ShareActionProvider", "Something wrong happened, throwable: " + error);
    }

    public String[] getTargetPackages() {
        return targetPackages;
    }

    protected abstract String getMimeType();

    protected abstract List<ShareActionType> createShareTypes();

    protected abstract String[] createTargetPackages();

    /**
     * An inner class, so icon and label lookups for built-in types can pass the enclosing provider
     * as ShareActionProvider.this. Generic OTHERS targets carry a ResolveInfo and a label;
     * built-in targets carry only an ActivityInfo, which may be null.
     */
    public final class ShareTarget {
        private final ActivityInfo activityInfo;
        private final ShareActionType type;
        private ResolveInfo resolveInfo;
        private CharSequence label;

        /**
         * The only constructor that sets label. That is why only OTHERS targets may be compared by
         * LabelComparator.
         */
        public ShareTarget(ResolveInfo resolveInfo, ShareActionType type, CharSequence label) {
            this.resolveInfo = resolveInfo;
            this.activityInfo = resolveInfo.activityInfo;
            this.type = type;
            this.label = label;

        }

        /**
         * activityInfo is the result of type.resolveActivity and is null for types that resolve
         * nothing. Both label and resolveInfo stay null.
         */
        public ShareTarget(ActivityInfo activityInfo, ShareActionType type) {
            this.activityInfo = activityInfo;
            this.type = type;
        }

        /**
         * OTHERS targets load the icon straight from the installed activity. Built-in types answer
         * through their own getIcon, which may fall back to the resolved activity's icon or to
         * null.
         */
        public Drawable getIcon() {
            if (this.type == ShareActionType.OTHERS) {
                return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
            }
            return this.type.getIcon(ShareActionProvider.this);
        }

        public CharSequence getLabel() {
            if (this.type == ShareActionType.OTHERS) {
                return label;
            }
            return this.type.getLabel(ShareActionProvider.this);
        }

        /**
         * Points are recorded for OTHERS and for every built-in type except BEAUTY_CIRCLE and
         * FACEBOOK. FACEBOOK records its points only in its success callback, and BEAUTY_CIRCLE
         * records none here. The provider is passed in explicitly rather than taken from the
         * enclosing instance.
         */
        public final Future<?> share(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
            if (type == ShareActionType.OTHERS) {
                // The intent is sent synchronously, so the returned future is already complete
                // with null by the time the caller sees it.
                shareActionProvider.shareToActivity(activityInfo, shareResults);
                SettableFuture result = SettableFuture.create();
                result.set(null);
                PointHelper.INSTANCE.record(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                return result;
            }

            if (type != ShareActionType.BEAUTY_CIRCLE && type != ShareActionType.FACEBOOK) {
                PointHelper.INSTANCE.record(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
            }

            // ShareActionType.share always sends the type's tracking event before doShare runs,
            // even when doShare then does nothing.
            return type.share(shareActionProvider, shareResults);
        }

        /**
         * Generic apps are checked again against installed packages, because a target list built
         * earlier may outlive an uninstall. Built-in targets, and OTHERS targets with no
         * activityInfo, always report true here.
         */
        public boolean isAvailable() {
            if (type == ShareActionType.OTHERS && activityInfo != null)
                return PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
            else
                return true;
        }
    }

    /**
     * One constant per share destination. Each supplies availability, activity resolution, the
     * share itself and its tracking event. The default getIcon and getLabel come from the resolved
     * activity and return null when nothing resolves. Many doShare methods return a SettableFuture
     * they never set.
     */
    public enum ShareActionType {
        BEAUTY_CIRCLE {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Always offered, whether or not any receiving app is installed; delivery is left
                // to ShareUtils.shareToBeautyCircle.
                return true;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                // Returning null means the ShareTarget carries no activityInfo, so the icon and
                // label overrides below are what the list shows.
                return null;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.ico_share_youcam_blk);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(R.string.youcam_community);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {

                Intent intent = new Intent()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setAction(Intent.ACTION_SEND)
                        .setType(shareActionProvider.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(shareResults.get(0)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra("SOURCE_APP", "ymk")
                        .putExtra("media", "image/*".equals(shareActionProvider.mimeType) ? "photo" : "video");

                Activity activity = shareActionProvider.activity;
                ShareUtils.shareToBeautyCircle(activity, intent);
                return SettableFuture.create();
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                final YMKAfterSavePhotoEvent afterSavePhotoEvent =
                        new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.BeautyCircle);
                afterSavePhotoEvent.send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Beauty Circle").send();
            }
        }, I_BON {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Offered only while the stored page URL is non-empty, and that same URL is
                // downloaded in doShare.
                return !TextUtils.isEmpty(PreferenceHelper.getIbonUrl());
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_ibon);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getText(R.string.share_list_title_ibon);
            }

            @Override
            ListenableFuture<?> doShare(final ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // The busy session must be a ViewSession, because it is cast below to show a
                // cancellable dialog.
                final BusySession session = ((BaseFragmentActivity) shareActionProvider.activity).openDefaultSession();
                // Waits for both the web page and the files, then opens the page.
                final Disposable disposable = Single.zip(WebPageDownloader.downloadIbonPage(PreferenceHelper.getIbonUrl()), FileDownloadRequest.download(), new BiFunction() {
                    @Override
                    public Object apply(Object page, Object files) throws Exception {
                        return combine((String) page, (List) files);
                    }

                    public String combine(String page, List<File> files) throws Exception {
                        return page;
                    }
                }).timeout(30L, TimeUnit.SECONDS).doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        session.close();
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object page) throws Exception {
                        onPageDownloaded((String) page);
                    }

                    public void onPageDownloaded(String page) throws Exception {
                        Log.d("ShareActionProvider", "download page finish.");
                        // When the current image id is -7 and the current provider holds no state,
                        // a redirect page is shown instead of the web view.
                        if (StatusManager.getInstance().getCurrentImageId() == -7L
                                && !BeautifierSession.statusManager.getCurrentProvider().hasState()) {
                            CameraRedirectPageUnit.Page redirectPage = CameraRedirectPageUnit.Page.fromIntent(shareActionProvider.activity.getIntent());
                            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // When the redirect page is dismissed, the session state of
                                    // the current provider is restored.
                                    SessionRestorer.getInstance().restore(BeautifierSession.statusManager.getCurrentProvider());
                                }
                            };
                            // In camera mode the live look is saved on
                            // MakeupCamKernel.APPLY_EXECUTOR before redirecting; otherwise the
                            // redirect page is shown directly.
                            if (CameraCtrl.isCameraMode(shareActionProvider.activity.getIntent())) {
                                CameraRedirectPageUnit.saveLiveLook(redirectPage, shareActionProvider.activity, MakeupCamKernel.APPLY_EXECUTOR, true, dismissListener);
                            } else {
                                CameraRedirectPageUnit.showPage(redirectPage, shareActionProvider.activity, dismissListener);
                            }
                        } else {
                            // The page URL for the web view comes from
                            // WebPageDownloader.getIbonPageUrl, not from the downloaded page
                            // string, which is only logged as finished.
                            Intent intent = new Intent(shareActionProvider.activity, IbonWebViewActivity.class)
                                    .putExtra(shareActionProvider.activity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                    .putExtra("HideTopBar", true)
                                    .putExtra("RedirectUrl", WebPageDownloader.getIbonPageUrl());
                            shareActionProvider.activity.startActivity(intent);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object error) throws Exception {
                        onDownloadError((Throwable) error);
                    }

                    public void onDownloadError(Throwable error) throws Exception {
                        // Only a timeout produces a user-visible network-off dialog. Every other
                        // download error is just printed.
                        if (error instanceof TimeoutException) {
                            new AlertDialog.Builder(shareActionProvider.activity).setNoTitle().setMessage(R.string.bc_error_network_off).setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).show();
                        }
                        error.printStackTrace();
                    }
                });
                ((BaseFragmentActivity) shareActionProvider.activity).addDisposable(disposable);
                // Relies on openDefaultSession returning a ViewSession; any other session type
                // would throw ClassCastException here.
                ViewSession viewSession = (ViewSession) session;
                viewSession.setVisible(true);
                // Pressing back disposes the download chain, which triggers doFinally and closes
                // the session. Returning false leaves further back handling to the dialog.
                viewSession.showDialog(new DialogCallback() {
                    @Override
                    public boolean onBackPressed() {
                        disposable.dispose();
                        return false;
                    }
                });
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return null;
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
            }
        }, FACEBOOK {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Availability asks the Facebook SDK about photo content even for video providers.
                // Video shares still use ShareVideoContent in doShare.
                return ShareDialog.canShow(SharePhotoContent.class);
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_fb);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                // The label is the string resource followed by getLabelSuffix, which this constant
                // overrides below.
                return Globals.getInstance().getText(R.string.share_Facebook) + getLabelSuffix();
            }

            @Override
            ListenableFuture<?> doShare(final ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // This future is completed by the dialog callbacks: set on success, cancelled on
                // cancel or when offline, and failed on error.
                final SettableFuture<Sharer.Result> resultFuture = SettableFuture.create();

                // Only BaseFragmentActivity hosts get a busy session. FutureBinder closes it in
                // onComplete once resultFuture finishes.
                if (shareActionProvider.activity instanceof BaseFragmentActivity) {
                    final BusySession session = ((BaseFragmentActivity) shareActionProvider.activity).openDefaultSession();
                    FutureBinder.bind(resultFuture, new FutureResultListener() {
                        @Override
                        public void onComplete() {
                            session.close();
                        }

                        @Override
                        public void onSuccess(Object result) {
                        }
                    });
                }

                // When there is no network, a toast is shown and an already-cancelled future is
                // returned before any dialog is created.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new ToastUtils.Builder().useDefaultStyle().setText(AppContext.get().getResources().getText(R.string.network_not_available)).show();
                    resultFuture.cancel(false);
                    return resultFuture;
                }

                ShareDialog shareDialog = new ShareDialog(shareActionProvider.activity);
                // Callbacks are registered on the static callbackManager, so they fire only after
                // the host passes its activity result to onActivityResult.
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // FACEBOOK records share points here, after a confirmed share, instead of
                        // at dispatch in ShareTarget.share.
                        PointHelper.INSTANCE.record(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                        resultFuture.set(result);
                    }

                    @Override
                    public void onCancel() {
                        resultFuture.cancel(false);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        resultFuture.setException(error);
                    }
                });

                ShareContent shareContent = (shareActionProvider.mimeType.equals("image/*")) ? buildPhotoContent(shareResults).build() : buildVideoContent(shareResults).build();
                shareDialog.show(shareContent);

                return resultFuture;
            }

            private SharePhotoContent.Builder buildPhotoContent(List<Uri> shareResults) {
                SharePhotoContent.Builder shareContentBuilder = new SharePhotoContent.Builder();

                for (Uri uri : shareResults) {
                    // Each URI is passed to setImageUrl as given; unlike the intent-based paths,
                    // it is not converted with UriUtils.toContentUri.
                    shareContentBuilder.addPhoto(new SharePhoto.Builder().setImageUrl(uri).build());
                }

                return shareContentBuilder;
            }

            private ShareVideoContent.Builder buildVideoContent(List<Uri> shareResults) {
                ShareVideoContent.Builder shareVideoContentBuilder = new ShareVideoContent.Builder();
                // Only the first URI is used. Any further items in the list are ignored for video.
                shareVideoContentBuilder.setVideo(new ShareVideo.Builder().setLocalUrl(shareResults.get(0)).build());
                return shareVideoContentBuilder;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                // Icon and label are overridden, so this lookup only fills the ShareTarget's
                // activityInfo. It may be null when the Facebook app is not installed.
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.facebook.katana", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Facebook").send();
            }

            @Override
            public String getLabelSuffix() {
                // The direction of the test is reversed from the usual: the fixed literal is
                // checked for ending with the authority resource string. On a match the label gets
                // the extra suffix; otherwise the empty default is used.
                if ("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverbeta.no.facebook".endsWith(Globals.getInstance().getResources().getString(R.string.share_facebook_provider_authorities))) {
                    return " (malfunction on beta)";
                } else {
                    return super.getLabelSuffix();
                }
            }
        }, WHATS_APP {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Requires both the package to be installed and an ACTION_SEND activity in it that
                // accepts the provider's MIME type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.whatsapp") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.whatsapp", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // Goes through shareToActivity, so it gets the explicit component, the content
                // URIs, the read grant and the YMK_SHARE cross type.
                shareActionProvider.shareToActivity(resolveActivity(shareActionProvider), shareResults);
                return SettableFuture.create();
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WhatsApp").send();
            }
        }, INSTAGRAM {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Same two-step check as WHATS_APP: the package must be installed and an
                // ACTION_SEND activity must resolve for the MIME type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.instagram.android") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                shareActionProvider.shareToActivity(resolveActivity(shareActionProvider), shareResults);
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Instagram").send();
            }
        }, INSTAGRAM_STORIES {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Offered whenever an activity in the Instagram package handles ADD_TO_STORY for
                // this MIME type.
                return resolveActivity(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", "com.instagram.share.ADD_TO_STORY", Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return ColorUtils.getText(R.string.share_instagram_stories);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                SettableFuture result = SettableFuture.create();
                // Stories take exactly one item. Any other count, including zero, returns the
                // unset future without doing anything, though the tracking step has already run.
                if (shareResults.size() != 1)
                    return result;

                Uri uri = shareResults.get(0);
                // A null URI, or one without a path, is silently ignored.
                if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                    if (!new File(uri.getPath()).exists() && "image/*".equals(shareActionProvider.getMimeType())) {
                        ToastUtils.show((CharSequence) (AppContext.get().getString(R.string.Message_Dialog_File_Not_Found) + " path=" + uri.getPath()));
                        return result;
                    }
                    // Starts the asynchronous deeplink and story launch; the returned future is
                    // not tied to its outcome.
                    ShareActionProvider.shareWithLookAsStory(shareActionProvider.activity, uri, shareActionProvider.mimeType);
                    return result;
                }
                return result;
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
            }
        }, WECHAT {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Requires the package to be installed and an ACTION_SEND activity in it that
                // accepts the MIME type. WECHAT_MOMENT reuses this check.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.tencent.mm") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(R.string.share_wechat);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                SettableFuture result = SettableFuture.create();

                // Only single-item shares are sent. Other counts return the unset future after the
                // tracking events have already been sent.
                if (shareResults.size() != 1)
                    return result;

                if (shareActionProvider.mimeType.equals("image/*")) {
                    shareImage(shareActionProvider, shareResults.get(0));
                } else {
                    WeChatShareHelper.shareVideoToWeChat(shareActionProvider.activity, shareResults.get(0), false);
                }
                return result;
            }

            private void shareImage(ShareActionProvider shareActionProvider, Uri shareResult) {
                // FileUtils2.getPath may return null for a URI. The null is replaced before the
                // File check, because File(String) throws NullPointerException on null.
                String path = FileUtils2.getPath(shareActionProvider.activity, shareResult);
                if (path == null) {
                    path = "";
                }
                if (!new File(path).exists()) {
                    ToastUtils.show((CharSequence) (shareActionProvider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + path));
                }
                // WECHAT passes false here, where WECHAT_MOMENT passes true for the same helper
                // calls. That flag is the only difference between the two calls into
                // WeChatShareHelper.
                WeChatShareHelper.shareImageToWeChat(shareActionProvider.activity, shareResult, false);
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChat").send();
            }
        }, WECHAT_MOMENT {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Check WeChat, because WeChatMoment icon and WeChat is same package.
                return WECHAT.isAvailable(shareActionProvider);
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_wechat_moment);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(R.string.share_Wechat_Moment);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {

                SettableFuture result = SettableFuture.create();
                if (shareResults.size() != 1)
                    return result;
                // Unlike WECHAT, this path checks the file for both images and videos and stops
                // with a toast when it is missing.
                String path = FileUtils2.getPath(shareActionProvider.activity, shareResults.get(0));
                if (path == null) {
                    path = "";
                }
                if (!new File(path).exists()) {
                    ToastUtils.show((CharSequence) (shareActionProvider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + path));
                    return result;
                }

                if (shareActionProvider.mimeType.equals("image/*")) {
                    WeChatShareHelper.shareImageToWeChat(shareActionProvider.activity, shareResults.get(0), true);
                } else {
                    WeChatShareHelper.shareVideoToWeChat(shareActionProvider.activity, shareResults.get(0), true);
                }
                return result;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChatMoment").send();
            }
        }, LINE {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Requires the package to be installed and a matching ACTION_SEND activity for the
                // MIME type.
                return PackageUtils.isInstalled(Globals.getInstance(), "jp.naver.line.android") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                shareActionProvider.shareToActivity(resolveActivity(shareActionProvider), shareResults);
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "jp.naver.line.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Line").send();
            }
        }, U {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Always offered. When nothing resolves, doShare falls back to opening the app
                // store page.
                return true;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                // Two lookups run in turn, and the second result is used only when the first
                // returns null.
                ActivityInfo activityInfo = PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
                return activityInfo == null ? PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType) : activityInfo;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                // The icon comes from the resolved app when it is installed; otherwise the bundled
                // drawable is used.
                ActivityInfo resolveInfo = resolveActivity(shareActionProvider);

                if (resolveInfo != null) {
                    return resolveInfo.loadIcon(Globals.getInstance().getPackageManager());
                } else {
                    return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_u);
                }
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(R.string.share_list_title_U);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // If an activity resolves, an explicit ACTION_SEND is sent to it; otherwise the
                // store page opens through AppInfo.openAppStore with the "ymk" and "share"
                // arguments.
                ActivityInfo resolveInfo = resolveActivity(shareActionProvider);
                if (resolveInfo != null) {
                    String packageName = resolveInfo.packageName;
                    String className = resolveInfo.name;

                    Intent intent = new Intent();
                    intent.setClassName(packageName, className);
                    intent.setType(shareActionProvider.mimeType);
                    intent.setAction(Intent.ACTION_SEND);

                    // Unlike most types, a null or empty list is tolerated here: the intent is
                    // still sent, just without a stream or read grant.
                    if (shareResults != null && !shareResults.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(shareResults.get(0))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    intent.putExtra("ProductName", "ddCropMakeup");
                    shareActionProvider.activity.startActivity(intent);
                } else {
                    AppInfo.openAppStore(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                }

                return SettableFuture.create();
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.U).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "U").send();
            }
        }, WEIBO {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Requires the package to be installed and a matching ACTION_SEND activity.
                // doShare itself hands off to Intents.shareToWeibo rather than using that
                // activity.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.sina.weibo") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // Only the first URI is passed, as its raw string form rather than a converted
                // content URI.
                Intents.shareToWeibo(shareActionProvider.activity, shareActionProvider.mimeType, shareResults.get(0).toString());
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.sina.weibo", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Weibo").send();
            }

        }, YOU_CAM_PERFECT_EDIT {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Always false, so buildAvailableTargets never lists this type.
                return false;
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_edit_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(R.string.share_ycp_edit);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // When nothing resolves, the store page opens. Otherwise the result goes through
                // shareToComponentWithType tagged YMK_RESULT_PAGE instead of the default
                // YMK_SHARE.
                ActivityInfo resolveInfo = resolveActivity(shareActionProvider);
                if (resolveInfo == null) {
                    AppInfo.openAppStore(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");

                } else {
                    shareActionProvider.shareToComponentWithType(resolveInfo.packageName, resolveInfo.name, shareActionProvider.mimeType, shareResults, CrossType.YMK_RESULT_PAGE);
                }

                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                // Looked up by action and category only, with no MIME type, so it resolves the
                // same way for image and video providers.
                return PackageUtils.findActivityWithoutType(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.EDIT", Intent.CATEGORY_DEFAULT);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
            }
        }, YOU_CAM_PERFECT_COLLAGE {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Offered for any non-null provider except one whose host is
                // EditViewActivityForIntent. Installation is not checked here; doShare falls back
                // to the store when nothing resolves.
                return shareActionProvider != null && !(shareActionProvider.activity instanceof EditViewActivityForIntent);
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_collage_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                return Globals.getInstance().getText(R.string.share_ycp_collage);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                ActivityInfo resolveInfo = resolveActivity(shareActionProvider);
                if (resolveInfo == null) {
                    AppInfo.openAppStore(shareActionProvider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");

                } else {
                    // shareToComponent tags this share YMK_SHARE, whereas the EDIT variant uses
                    // YMK_RESULT_PAGE.
                    shareActionProvider.shareToComponent(resolveInfo.packageName, resolveInfo.name, shareActionProvider.mimeType, shareResults);
                }

                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivityWithoutType(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.COLLAGE", Intent.CATEGORY_DEFAULT);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.ddCropMakeupCollage).send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Face Makeup Camera ").send();
            }
        }, TWITTER {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Requires the package to be installed and a matching ACTION_SEND activity for the
                // MIME type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.twitter.android") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // With a single item, shareToActivity adds the created-by caption for this
                // package; with several items no caption is added.
                shareActionProvider.shareToActivity(resolveActivity(shareActionProvider), shareResults);
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.twitter.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
            }
        }, EMAIL {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Availability depends on a mail client answering a mailto: ACTION_SENDTO query
                // and on that client's package being installed.
                ActivityInfo activityInfo = resolveActivity(shareActionProvider);
                return activityInfo != null && PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResult) {
                // The subject and body come from the first URI's query parameters, and the same
                // URI is then attached as the stream.
                Uri uri = shareResult.get(0);
                String subject = uri.getQueryParameter("EMAIL_SUBJECT");
                String text = uri.getQueryParameter("EMAIL_CONTENT");

                String appPhoneEmail = "";
                String toEmail[] = {appPhoneEmail};

                // Uses the same first mailto handler that made this type available, as an explicit
                // component.
                ActivityInfo resolveInfo = resolveActivity(shareActionProvider);
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setClassName(resolveInfo.packageName, resolveInfo.name);

                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toEmail);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, TextUtils.isEmpty(subject) ? "" : subject);
                // Newlines are turned into <br /> before Html.fromHtml, because that conversion
                // treats raw newlines as whitespace and would otherwise join the lines.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, !StringUtils.isEmpty(text) ? Html.fromHtml(text.replace("\n", "<br />")).toString() : "");
                emailIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(uri));
                // NEW_TASK together with CLEAR_TASK starts the mail client in a fresh task, and
                // the read grant lets it open the attached content URI.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareActionProvider.activity.startActivity(emailIntent);

                return SettableFuture.create();
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return findMailActivity();
            }

            // Returns the activity of the first entry PackageManager lists for mailto:
            // ACTION_SENDTO, so which client wins follows PackageManager's ordering. Returns null
            // when there is no PackageManager or no client.
            private ActivityInfo findMailActivity() {

                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                PackageManager pm = Globals.getInstance().getPackageManager();
                ActivityInfo ai = null;
                if (pm != null) {
                    List<ResolveInfo> availableEmailClient = pm.queryIntentActivities(emailIntent, PackageManager.GET_RESOLVED_FILTER);
                    if (!CollectionUtils2.isEmpty(availableEmailClient)) {
                        ResolveInfo firstEmailResolveInfo = availableEmailClient.get(0);
                        ai = firstEmailResolveInfo.activityInfo;
                    }
                }
                return ai;
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
            }
        }, MESSAGES {
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                // Requires the package to be installed and a matching ACTION_SEND activity for the
                // MIME type.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.android.mms") && resolveActivity(shareActionProvider) != null;
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.android.mms", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, shareActionProvider.mimeType);
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                ActivityInfo resolveInfo = resolveActivity(shareActionProvider);
                // Like EMAIL, the subject and body come from query parameters of the first URI,
                // which is also attached as the stream.
                Uri uri = shareResults.get(0);
                String subject = uri.getQueryParameter("EMAIL_SUBJECT");
                String text = uri.getQueryParameter("EMAIL_CONTENT");
                String toPhoneNumber = "";

                final Intent sendMMSSMSIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The package is fixed to com.android.mms; the class name comes from the resolved
                // activity's name.
                sendMMSSMSIntent.setClassName("com.android.mms", resolveInfo.name);

                // Uses the "address", "subject" and "sms_body" extras instead of the standard
                // EXTRA_EMAIL and EXTRA_SUBJECT used by EMAIL.
                sendMMSSMSIntent.setType("vnd.android-dir/mms-sms");
                sendMMSSMSIntent.putExtra("address", toPhoneNumber);
                sendMMSSMSIntent.putExtra("subject", TextUtils.isEmpty(subject) ? "" : subject);
                sendMMSSMSIntent.putExtra("sms_body", !StringUtils.isEmpty(text) ? Html.fromHtml(text.replace("\n", "<br />")).toString() : "");
                sendMMSSMSIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(uri));
                sendMMSSMSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareActionProvider.activity.startActivity(sendMMSSMSIntent);

                return SettableFuture.create();
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
            }
        }, OTHERS {
            // Stands for generic installed apps. ShareTarget handles OTHERS itself before reaching
            // any method here, and isAvailable returns false so buildAvailableTargets never adds
            // it.
            @Override
            public boolean isAvailable(ShareActionProvider shareActionProvider) {
                return false;
            }

            @Override
            ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
                // Every OTHERS method below throws, so a call that reaches this constant directly
                // fails loudly instead of sharing.
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public ActivityInfo resolveActivity(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public Drawable getIcon(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public CharSequence getLabel(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            void trackEvent(ShareActionProvider shareActionProvider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }
        };

        public abstract boolean isAvailable(ShareActionProvider shareActionProvider);

        /**
         * Called by share before doShare. Several types leave it empty, which means no event is
         * sent for them.
         */
        abstract void trackEvent(ShareActionProvider shareActionProvider);

        public abstract ActivityInfo resolveActivity(ShareActionProvider shareActionProvider);

        /**
         * Package-private: outside code must go through share, so the tracking event is always
         * sent first.
         */
        abstract ListenableFuture<?> doShare(ShareActionProvider shareActionProvider, List<Uri> shareResults);

        /**
         * Tracking always comes first and runs even when doShare then returns early, for example
         * on a wrong item count or an offline Facebook share.
         */
        public final ListenableFuture<?> share(ShareActionProvider shareActionProvider, List<Uri> shareResults) {
            trackEvent(shareActionProvider);
            return doShare(shareActionProvider, shareResults);
        }

        /**
         * Default icon: the resolved activity's icon, or null when nothing resolves. Types with
         * bundled artwork override this.
         */
        public Drawable getIcon(ShareActionProvider shareActionProvider) {
            ActivityInfo resolveInfo = resolveActivity(shareActionProvider);

            return resolveInfo != null ? resolveInfo.loadIcon(Globals.getInstance().getPackageManager()) : null;
        }

        /**
         * Default label: the resolved activity's label, or null when nothing resolves.
         */
        public CharSequence getLabel(ShareActionProvider shareActionProvider) {
            ActivityInfo resolveInfo = resolveActivity(shareActionProvider);
            return resolveInfo != null ? resolveInfo.loadLabel(Globals.getInstance().getPackageManager()) : null;
        }

        /**
         * Empty by default; only FACEBOOK overrides it and adds it to its label.
         */
        public String getLabelSuffix() {
            return "";
        }
    }

    /**
     * A raw Comparator that casts both arguments to ShareTarget. The lists it sorts must hold only
     * targets built with a label.
     */
    static class LabelComparator implements Comparator {
        /**
         * Collator.getInstance uses the default locale at the moment the comparator is created, so
         * sort order follows the device language.
         */
        private final Collator collator = Collator.getInstance();

        LabelComparator() {
            // PRIMARY strength compares base letters only: "line" and "LINE" sort as equal, and so
            // do "é" and "e".
            this.collator.setStrength(Collator.PRIMARY);
        }

        @Override
        public int compare(Object ti1, Object ti2) {
            return compareLabels((ShareTarget) ti1, (ShareTarget) ti2);
        }

        public final int compareLabels(ShareTarget ti1, ShareTarget ti2) {
            // Reads the label field directly rather than getLabel, so built-in targets, whose
            // label is null, would fail here.
            CharSequence label1 = ti1.label;
            CharSequence label2 = ti2.label;
            return this.collator.compare(label1.toString(), label2.toString());
        }
    }

    /**
     * Holds the screen the share came from and the look being edited, and turns them into an
     * optional deeplink for the story's content_url. The look must be set through the Builder
     * before a deeplink is built.
     */
    public static class ShareLookInfo {
        private final ShareSource source;
        private final DataEditCenter look;

        ShareLookInfo(Builder builder) {
            this.source = builder.source;
            this.look = builder.look;
        }

        private static boolean isOriginalLook(String lookGuid) {
            // A null or empty guid counts as original, as does the "default_original_looks" guid
            // in any letter case.
            return TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid);
        }

        private static boolean isUserMadeLook(String lookGuid) {
            return PanelDataCenter.getLookType(lookGuid) == PanelDataCenter.LookType.USERMADE;
        }

        /**
         * Subscribes on the io scheduler. The flatMap's buildLook argument is the same object as
         * shareLookInfo.
         */
        static Single<String> buildLookShare(final Activity activity, final ShareLookInfo shareLookInfo) {
            return Single.just(shareLookInfo).flatMap((Function) ((Function<ShareLookInfo, SingleSource>) buildLook -> ShareLookInfo.resolveLookDeeplink(shareLookInfo, activity, buildLook))).subscribeOn(Schedulers.io());
        }

        /**
         * Three outcomes. An original look emits an empty string, so no content_url is added. A
         * user-made look is exported, uploaded and turned into a download deeplink. Any other look
         * emits the source's deeplink with Guid set to the look guid appended as a query
         * parameter.
         */
        private static SingleSource resolveLookDeeplink(ShareLookInfo shareLookInfo, Activity activity, ShareLookInfo buildLook) throws Exception {
            // A builder without setLook leaves look null. The resulting NullPointerException
            // reaches the error consumer, which only logs it.
            if (isOriginalLook(shareLookInfo.look
                    .getLookGuid())) {
                Log.d("ShareActionProvider", "Look is original");
                return Single.just("");
            } else if (isUserMadeLook(shareLookInfo.look
                    .getLookGuid())) {
                Log.d("ShareActionProvider", "Look is user-made, LookGuid: " + shareLookInfo.look
                        .getLookGuid());
                return buildUserMadeLookShare(activity, shareLookInfo);
            } else {
                String deeplink = Uri.parse(shareLookInfo.source.deeplink)
                        .buildUpon()
                        .appendQueryParameter("Guid", shareLookInfo.look.getLookGuid())
                        .build()
                        .toString();
                Log.d("ShareActionProvider", "Look share deeplink: " + deeplink);
                return Single.just(deeplink);
            }
        }

        /**
         * Exports the look as a zip covering every support mode and returns the result string,
         * which is used as the path for the upload.
         */
        private static String fetchLookContent(ShareLookInfo shareLookInfo) throws Exception {
            return TemplateUtils.exportLookZip(shareLookInfo
                    .look, PanelDataCenter.SupportMode.ALL, null);
        }

        /**
         * Three stages run in order on the io scheduler: export the zip, upload it, then map the
         * upload result to a deeplink. A failure at any stage ends the chain in the error
         * consumer.
         */
        private static Single<String> buildUserMadeLookShare(final Activity activity, final ShareLookInfo shareLookInfo) {
            return Single.fromCallable((Callable<String>) () -> ShareLookInfo.fetchLookContent(shareLookInfo))
                    .flatMap((Function) ((Function<String, SingleSource>) contentZip -> ShareLookInfo.uploadLookZip(activity, contentZip)))
                    .map((Function<NetworkFile.UploadFileResult, String>) uploadFileResult -> ShareLookInfo.buildUserMadeDeeplink(shareLookInfo, uploadFileResult))
                    .subscribeOn(Schedulers.io());
        }

        private static SingleSource uploadLookZip(Activity activity, String contentZip) throws Exception {
            Log.d("ShareActionProvider", "contentZip: " + contentZip);
            NetworkFile.UploadFile request = NetworkFile.prepareUpload(contentZip, new FileMetadata());
            // The upload runs only when the request was prepared and the activity's permission
            // check passes; otherwise the IllegalArgumentException fails the chain.
            if (request != null && PermissionChecker.forActivity(activity).pass()) {
                // Uploaded with the current account token as a Share file; toSingle adapts the
                // upload result to the Single chain.
                return NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Share, request).toSingle();
            } else {
                throw new IllegalArgumentException("The contentZip is null or activity has been destroyed");
            }
        }

        private static String buildUserMadeDeeplink(ShareLookInfo shareLookInfo, NetworkFile.UploadFileResult uploadFileResult) throws Exception {
            // The download URL is encoded with Uri.encode and then encoded again by
            // appendQueryParameter, so a reader of the link decodes it twice. A null originalUrl
            // gives an empty downloadurl value. editMode carries the source name, for example
            // "Live" for MAKEUP_CAM.
            String deeplink = Uri.parse("https://m.lookshare.example/ap/ymk/action_getShareLook/?appName=ymk&bts=1&SourceType=ig_stories")
                    .buildUpon()
                    .appendQueryParameter("version", String.valueOf(TemplateUtils.VERSION))
                    .appendQueryParameter("guid", shareLookInfo.look.getLookGuid())
                    .appendQueryParameter("downloadurl", uploadFileResult.originalUrl != null ? Uri.encode(uploadFileResult.originalUrl.toString()) : "")
                    .appendQueryParameter("editMode", shareLookInfo.source.sourceName)
                    .build()
                    .toString();
            Log.d("ShareActionProvider", "The user-made share look, deeplink: " + deeplink);
            return deeplink;
        }

        /**
         * source is fixed at construction. look is optional for the builder but is required once a
         * story share resolves the deeplink.
         */
        public static class Builder {
            final ShareSource source;
            private DataEditCenter look;

            public Builder(ShareSource source) {
                this.source = source;
            }

            public Builder setLook(DataEditCenter look) {
                this.look = look;
                return this;
            }

            /**
             * Same as setLook, under a second name.
             */
            public Builder setDataEditCenter(DataEditCenter look) {
                return setLook(look);
            }

            public ShareLookInfo build() {
                return new ShareLookInfo(this);
            }
        }

        /**
         * Each source supplies the base deeplink used for catalog looks and the name sent as
         * editMode for user-made looks.
         */
        public enum ShareSource {
            EDIT_ROOM("https://m.lookshare.example/ap/ymk/action/trylooks/?appName=ymk&bts=1&SourceType=ig_stories", "Edit"),
            MAKEUP_CAM("https://m.lookshare.example/ap/ymk/action/trymakeupcamlooks/?appName=ymk&bts=1&SourceType=ig_stories", "Live");

            final String deeplink;
            final String sourceName;

            ShareSource(String deeplink, String sourceName) {
                this.deeplink = deeplink;
                this.sourceName = sourceName;
            }
        }
    }

    /**
     * Photo provider with 13 built-in types in display order, including I_BON and both
     * YOU_CAM_PERFECT entries. YOU_CAM_PERFECT_EDIT is never shown, because its isAvailable is
     * false.
     */
    public static class ImageEditShareProvider extends ShareActionProvider {

        public ImageEditShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.I_BON,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U,
                    ShareActionType.WEIBO,
                    ShareActionType.YOU_CAM_PERFECT_EDIT,
                    ShareActionType.YOU_CAM_PERFECT_COLLAGE
            );
        }

        @Override
        protected String[] createTargetPackages() {
            // Returned as is by getTargetPackages.
            return new String[]{
                    "com.facebook.katana",
                    "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
            };
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }
    }

    public static class VideoShareProvider extends ShareActionProvider {

        public VideoShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U
            );
        }

        @Override
        protected String getMimeType() {
            return "video/mp4";
        }

        @Override
        protected String[] createTargetPackages() {
            return new String[]{
                    "com.facebook.katana",
                    "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
            };
        }

    }

    /**
     * Photo provider whose built-in types come from the consultation brand setting at
     * construction. The package list also adds TWITTER, EMAIL and MESSAGES packages.
     */
    public static class ConsultationShareProvider extends ShareActionProvider {

        public ConsultationShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            // Called from the base constructor, so the brand setting must already be available
            // when this provider is created.
            return ConsultationModeUnit.getBrandSetting().getShareTargets();
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected String[] createTargetPackages() {
            return new String[]{
                    "com.facebook.katana",
                    "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.twitter.android",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms",
            };
        }
    }
}
