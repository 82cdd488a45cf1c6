/*
 * Posts a look for a free-gift event through the same token, export, upload and share-in flow as
 * the contest poster, reusing its fields and helpers. An active contest event does not skip the
 * upload here. The flow stops early if the activity's permission check fails. The share params
 * carry the event id as an int instead of a contest id and do not set backToLauncher.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.LookExporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureCallback;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class FreeGiftShareHelper {
    /**
     * No busy session is opened here; the first one opens only once a token arrives and the export
     * begins.
     */
    public static void openFreeGift(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        AccountManager.getAccountToken(activity, new FreeGiftShareHelper.FreeGiftPoster(activity, lookGuid, lookType));
    }

    static class FreeGiftPoster extends ContestShareHelper.LookPoster {
        private FreeGiftPoster(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            super(activity,lookGuid,lookType);
        }

        @Override
        protected void uploadLookAndShare() {
            // Returns before opening a session or exporting when the permission check does not
            // pass, so nothing is shared.
            if(!PermissionChecker.of(activity).pass()){
                return;
            }

            final BusySession session = ((BaseFragmentActivity) activity).openDefaultSession();
            final ListenableFuture<LookExporter.LookExportResult> lookExportFuture = LookExporter.exportLook(lookGuid, lookType, activity, BeautifierSession.getEditData());
            FutureCallback<LookExporter.LookExportResult> callback = new FutureResultListener<LookExporter.LookExportResult>() {

                @Override
                public void onSuccess(LookExporter.LookExportResult result) {
                    applyLookResult(result);
                }

                void applyLookResult(LookExporter.LookExportResult result) {
                    lookData = result;

                    // There is no contest check here, so an active contest event does not skip the
                    // upload. Edit data that isn't ready and default looks skip it.
                    if (!ContestShareHelper.isDataReady() || ContestShareHelper.isDefaultLook(lookGuid)) {
                        shareLook(null);
                    } else {
                        uploadLookEffect();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("FreeGiftUnit", "makeLookPost", throwable);
                }

                @Override
                public void onComplete() {
                    session.close();
                }
            };
            FutureBinder.addCallback(lookExportFuture, PermissionChecker.wrap(PermissionChecker.of(activity), callback));
        }

        @Override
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

        @Override
        protected void shareLook(Uri lookEffectUri) {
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
            try {
                params.eventId = Integer.parseInt(event.getEventId());
            }catch (Exception ex){
                Log.e("FreeGiftUnit","eventID =" +event.getEventId()+" parse to int failed");
            }

            // With an uploaded look URI, adds the detail images and the look URL the same way as
            // the parent and switches the post to YMK_LOOK.
            if (lookEffectUri != null) {
                addSubImage(params, lookData.productDetailsUrl);
                addSubImage(params, lookData.lookDetailsUrl);
                params.extLookUrl = buildLookUrl(lookEffectUri);
                params.postType = "YMK_LOOK";
            }

            params.categoryType = "SELFIE";
            params.noResizeSubPost = true;
            // open activity with params
            Intents.openShareIn(activity, null, params);
        }
    }
}
