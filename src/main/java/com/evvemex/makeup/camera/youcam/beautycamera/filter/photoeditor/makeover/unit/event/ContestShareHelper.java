/*
 * Shares an edited look as a post. It may first fetch contest info into the activity's intent,
 * then either shows the contest save dialog or gets an account token and hands a LookPoster the
 * export, the optional upload and the share-in launch. The activity's intent is the shared state:
 * the event, its id and the title, description and image extras are all read from it.
 * applyContestInfo replaces the intent before launchContestOrPost reads it. Busy sessions opened
 * on the activity cover each asynchronous step.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.model.Contest;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkContest;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.LookExporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SessionFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.ActivityWatcher;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureCallback;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class ContestShareHelper {
    /** Looks sent through the contest's save dialog in this run. */
    private static final java.util.Set<String> CONTEST_LOOKS = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * True only if launchContestOrPost or postLook added this GUID while the activity's intent
     * held an active contest event.
     */
    public static boolean isContestLook(String lookGuid) {
        return CONTEST_LOOKS.contains(lookGuid);
    }


    /**
     * Opens a busy session and fetches contest info, then on completion, whether the fetch
     * succeeded or failed, continues to launchContestOrPost and closes the session. On success the
     * result's post description is copied into the intent first, so shareLook later reads it as
     * ContestDescription. The cast requires the activity to implement SessionFactory.
     */
    public static void openContestLook(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        BusySession session = ((SessionFactory) activity).openSession(0L, 0);
        fetchContestInfoForActivity(activity, new FutureResultListener<Contest.ContestInfoResult>() {
            @Override
            public void onSuccess(Contest.ContestInfoResult result) {
                applyContestInfo(result);
            }

            // A failed fetch is ignored here, including a missing or non-numeric contest id, and
            // onComplete still continues with the intent unchanged.
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onComplete() {
                launchContestOrPost(activity, lookGuid, lookType);
                session.close();
            }

            // A null result or null inner result leaves the intent as it was, so
            // ContestDescription keeps any earlier value.
            void applyContestInfo(Contest.ContestInfoResult result) {
                if (result == null || result.result == null) {
                    return;
                }
                Intent oldIntent = activity.getIntent();
                // The new intent carries only the old extras plus the description; the old
                // intent's action and data are not carried over.
                Intent intent = new Intent().putExtras(oldIntent);
                intent.putExtra("ContestDescription", result.result.descriptionForPost);
                activity.setIntent(intent);
            }
        });
    }

    /**
     * An active contest event marks the look, refreshes the event and shows the save-my-look
     * dialog in contest mode, clearing the event views when it is dismissed. Any other event goes
     * to postLook. The session opened here is closed as soon as these calls return, not when the
     * dialog closes.
     */
    private static void launchContestOrPost(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionFactory) activity).openSession(0L, 0);
        if (isContestEvent(activity)) {
            CONTEST_LOOKS.add(lookGuid);
            EventUnit.refreshEvent();
            EventUnit.showSaveMyLookDialog(activity, lookType, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EventUnit.clearEventViews();
                }
            });
        } else {
            postLook(activity, lookGuid, lookType);
        }
        session.close();
    }

    /**
     * Marks contest looks and keeps a busy session open until the watcher on this activity
     * triggers. It then asks AccountManager for a token, with a LookPoster as the callback that
     * carries on with the export and the share.
     */
    public static void postLook(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        if (isContestEvent(activity)) {
            CONTEST_LOOKS.add(lookGuid); // a contest's entry (its collage page's post): exported without a sample or template
        }
        BusySession session = ((SessionFactory) activity).openSession(0L, 0);
        new ActivityWatcher(activity) {
            @Override
            protected void onTriggered() {
                stopWatching();
                session.close();
            }
        };
        AccountManager.getAccountToken(activity, new LookPoster(activity, lookGuid, lookType));
    }

    /**
     * True only when the intent's event has type BC_CONTEST and is active.
     */
    private static boolean isContestEvent(Activity activity) {
        EventUnit.Event event = EventUnit.getEventFromIntent(activity.getIntent());
        if (event.getType() == EventUnit.Event.Type.BC_CONTEST && event.isActive()) {
            return true;
        }
        return false;
    }

    public static boolean isDataReady() {
        return BeautifierSession.getEditData().isDataReady();
    }

    /**
     * A null or empty GUID, or the default_original_looks GUID in any letter case, counts as the
     * default look.
     */
    public static boolean isDefaultLook(String guid) {
        return TextUtils.isEmpty(guid) || "default_original_looks".equalsIgnoreCase(guid);
    }

    /**
     * Public variant that takes an explicit contest id and wraps the callback with the fragment's
     * permission checker.
     */
    public static void fetchContestInfo(Fragment fragment, final long contestId, final FutureCallback<Contest.ContestInfoResult> callback) {
        final ListenableFuture<Contest.ContestInfoResult> future = requestContestInfo(contestId);
        FutureBinder.addCallback(future, PermissionChecker.wrap(PermissionChecker.of(fragment), callback));
    }

    private static void fetchContestInfoForActivity(Activity activity, final FutureCallback<Contest.ContestInfoResult> callback) {
        EventUnit.Event event = EventUnit.getEventFromIntent(activity.getIntent());
        // The contest id must be a decimal long, e.g. "42". A missing id, or one that is no
        // decimal long, fails like a failed fetch, so the callback's onComplete still runs.
        final Long contestId = TextUtils.isEmpty(event.getEventId()) ? null : Longs.tryParse(event.getEventId());
        final ListenableFuture<Contest.ContestInfoResult> future = contestId == null
                ? Futures.immediateFailedFuture(new Throwable("activity no Event or no contest id"))
                : requestContestInfo(contestId);
        FutureBinder.addCallback(future, PermissionChecker.wrap(PermissionChecker.of(activity), callback));
    }

    private static ListenableFuture<Contest.ContestInfoResult> requestContestInfo(long contestID) {
        // This bridges a PromisedTask to a ListenableFuture. The future is set from onDone, or
        // fails with the task's error.
        final SettableFuture<Contest.ContestInfoResult> future = SettableFuture.create();
        PromisedTask<?, ?, Contest.ContestInfoResult> task = NetworkContest.getContestInfo(contestID);
        task.then(new PromisedTask.SimpleCallback<Contest.ContestInfoResult>() {
            @Override
            protected void onDone(Contest.ContestInfoResult result) {
                future.set(result);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                // Task errors are wrapped in a TaskException so the future's listeners receive a
                // Throwable.
                future.setException(new PromisedTask.TaskException(error));
            }
        });
        return future;
    }
    /**
     * Token callback that drives the post. onAccountToken stores the token and starts
     * uploadLookAndShare, which exports the look into lookData. It then either shares at once or
     * uploads the template and shares with the uploaded file's URL. accountToken and lookData are
     * set in that order and read by later steps, so uploadLookEffect and shareLook need both set
     * first.
     */
    public static class LookPoster implements AccountManager.AccountTokenCallback {

        protected final Activity activity;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;
        protected String accountToken;
        protected LookExporter.LookExportResult lookData;

        protected LookPoster(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }

        @Override
        public void onAccountToken(final String accountToken) {
            this.accountToken = accountToken;
            uploadLookAndShare();
        }

        /**
         * A failed or cancelled token request only logs; nothing is exported or shared.
         */
        @Override
        public void onAccountTokenFailed() {
            Log.d("BCContestUnit", "Get AccountToken Fail");
        }

        @Override
        public void onAccountTokenCancelled() {
            Log.i("BCContestUnit", "Get AccountToken Cancel");
        }

        protected void uploadLookAndShare() {
            // The activity must be a BaseFragmentActivity, and this session stays open until the
            // export future completes.
            final BusySession session = ((BaseFragmentActivity) activity).openDefaultSession();
            final ListenableFuture<LookExporter.LookExportResult> lookExportFuture = LookExporter.exportLook(lookGuid, lookType, activity, BeautifierSession.getEditData());
            FutureCallback<LookExporter.LookExportResult> callback = new FutureResultListener<LookExporter.LookExportResult>() {
                @Override
                public void onSuccess(LookExporter.LookExportResult result) {
                    applyLookResult(result);
                }

                void applyLookResult(LookExporter.LookExportResult result) {
                    lookData = result;

                    // Contest events, edit data that isn't ready and default looks skip the
                    // upload. They share with a null look URL, so the post stays NORMAL.
                    boolean shareWithoutUpload = ContestShareHelper.isContestEvent(activity) || !ContestShareHelper.isDataReady() || ContestShareHelper.isDefaultLook(lookGuid);
                    if (shareWithoutUpload) {
                        shareLook(null);
                    } else {
                        uploadLookEffect();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("BCContestUnit", "makeLookPost", throwable);
                }

                @Override
                public void onComplete() {
                    session.close();
                }
            };
            FutureBinder.addCallback(lookExportFuture, PermissionChecker.wrap(PermissionChecker.of(activity), callback));
        }

        /**
         * Prepares an upload of the exported template with empty metadata. A null prepared upload
         * ends the flow without sharing. A non-null upload result shares with its originalUrl,
         * making the post a look post, while a null result shares nothing.
         */
        protected void uploadLookEffect() {
            FileMetadata metadata = new FileMetadata();
            NetworkFile.UploadFile task = NetworkFile.prepareUpload(lookData.template, metadata);
            if (task == null) {
                return;
            }
            NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, task)
                    .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                @Override
                public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                    if (result != null) {
                        shareLook(result.originalUrl);
                    }
                    return result;
                }

                @Override
                public void onError(int error) {
                    super.onError(error);
                }
            });
        }

        /**
         * Builds share-in params from the intent extras, falling back to the event's default post
         * title when ContestTitle is empty and to the exported thumbnail when ImageURI is empty.
         * With a look URI it adds the product and look detail images and a look URL, and switches
         * the post type to YMK_LOOK. Without one the post stays NORMAL with no sub-images.
         */
        protected void shareLook(final Uri lookEffectUri) {
            EventUnit.Event event = EventUnit.getEventFromIntent(activity.getIntent());
            String imageUri = activity.getIntent().getStringExtra("ImageURI");
            String title = activity.getIntent().getStringExtra("ContestTitle");
            String description = activity.getIntent().getStringExtra("ContestDescription");

            ShareInActivity.ShareInParam params = new ShareInActivity.ShareInParam();
            params.title = TextUtils.isEmpty(title) ? event.getDefaultPostTitle() : title;
            params.description = description;
            params.imageUri = TextUtils.isEmpty(imageUri) ? lookData.thumbnailUrl : imageUri;
            params.subImageUriList = new ArrayList<String>();
            params.postType = "NORMAL";
            if (lookEffectUri != null) {
                addSubImage(params, lookData.productDetailsUrl);
                addSubImage(params, lookData.lookDetailsUrl);
                params.extLookUrl = buildLookUrl(lookEffectUri);
                params.postType = "YMK_LOOK";
            }

            params.categoryType = "SELFIE";
            // Long.valueOf throws on a null or non-numeric id, and the contest id then falls back
            // to 0; for example "42" gives 42 and "abc" gives 0.
            try {
                params.contestId = Long.valueOf(event.getEventId());
            } catch (Throwable error) {
                params.contestId = 0L;
            }

            params.noResizeSubPost = true;
            params.backToLauncher = true;
            // open activity with params
            Intents.openShareIn(activity, null, params);
        }

        /**
         * Null or empty URLs are skipped. Others are parsed and turned back into strings, so the
         * list holds product details before look details.
         */
        protected static void addSubImage(ShareInActivity.ShareInParam params, String imageUrl) {
            if (!TextUtils.isEmpty(imageUrl)) {
                Uri imageUri = Uri.parse(imageUrl);
                params.subImageUriList.add(imageUri.toString());
            }
        }

        protected String buildLookUrl(Uri lookEffectUri) {
            if (lookData.purchasable) {
                String url = "ymk://action/tryMKCollection?";
                if (!TextUtils.isEmpty(lookData.productId)) {
                    url += "guid=" + lookData.productId + "&";
                }
                url += "LkGuid=" + lookGuid;
                url += "&MkVer=" + TemplateUtils.VERSION;
                url += "&CoVer=4.0";
                if (lookEffectUri != null) {
                    url += "&DlUrl=" + Uri.encode(lookEffectUri.toString());
                }
                return url;
            } else {
                // lookEffectUri must be non-null here; shareLook only calls this method with a
                // non-null URI.
                String url = "ymk://action_getShareLook/?version=" + TemplateUtils.VERSION;
                url += "&guid=" + lookGuid;
                url += "&downloadurl=" + Uri.encode(lookEffectUri.toString());
                return url;
            }
        }
    }
}
