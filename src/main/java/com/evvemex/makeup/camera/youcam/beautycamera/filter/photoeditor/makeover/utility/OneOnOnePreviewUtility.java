/*
 * Sends the signed-in user into a video consultation in preview mode.
 * checkBeautyCircleAndEnterPreview asks the network whether the user's ID belongs to a BA and
 * shows a busy session while it waits. On a result it starts a preview meeting described by the BA
 * ID and finishes the activity. A missing user or result shows an error dialog that leads home,
 * and a network error goes home directly. joinMeeting starts the same kind of preview meeting by
 * meeting ID.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.PromisedTask;

public class OneOnOnePreviewUtility {
    public static void checkBeautyCircleAndEnterPreview(final BaseFragmentActivity activity) {
        UserInfo info = AccountManager.getUserInfo();
        // Without user info there is no ID to check, so the error dialog is shown and no busy
        // session is opened.
        if (info == null) {
            showPreviewError(activity);
            return;
        }
        final BusySession busySession = activity.openDefaultSession();
        DoNetworkBA.isBA(info.id, true).done(new PromisedTask.SimpleCallback() {
            @Override
            protected void onDone(Object o) {
                handleResult((DoNetworkBA.Result) o);
            }

            protected void handleResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                // The busy session is closed in finally, so it ends whether the meeting starts,
                // the error dialog is shown, or an exception is thrown.
                try {
                    if (result != null && result.getResult() != null) {
                        OneOnOnePreviewUtility.startMeetingWithDescription(activity, String.valueOf(result.getResult().getBaId()));
                        activity.finish();
                    } else {
                        OneOnOnePreviewUtility.showPreviewError(activity);
                    }
                } finally {
                    busySession.close();
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError taskError) {
                try {
                    DoNetworkManager.getInstance().e("OneOnOnePreviewUtility", "[onError]isBA:" + taskError);
                } finally {
                    // The activity is checked before posting and again inside the posted block,
                    // because it may be gone by the time the UI thread runs it; only then is the
                    // busy session closed and the user sent home.
                    if (ActivityChecker.check(activity).pass()) {
                        activity.runOnUiThread(() -> {
                            if (ActivityChecker.check(activity).pass()) {
                                busySession.close();
                                ActivityNavigator.navigateToHome((Context) activity);
                                activity.finish();
                            }
                        });
                    }
                }
            }
        });
    }

    private static void showPreviewError(BaseFragmentActivity activity) {
        VideoConsultationUtility.showErrorDialog(activity, AppContext.get().getString(R.string.enter_preview_mode_error_message), (DialogInterface dialogInterface, int i) -> onPreviewErrorConfirmed(activity, dialogInterface, i));
    }

    /**
     * Confirming the error dialog returns to home and closes this activity; the dialog and button
     * arguments are unused.
     */
    private static void onPreviewErrorConfirmed(BaseFragmentActivity activity, DialogInterface dialogInterface, int which) {
        ActivityNavigator.navigateToHome((Context) activity);
        activity.finish();
    }

    private static void startMeetingWithDescription(Activity activity, String baId) {
        // Both meeting starters use preview mode and user type 2; this one puts the BA ID in the
        // description, while joinMeeting sets the meeting ID instead.
        VideoConsultationUtility.startMeeting(activity, new MeetingInfo.Builder().setPreviewMode(true).setUserType(2).setDescription(baId).build(), true);
    }

    public static void joinMeeting(Activity activity, String meetingId) {
        VideoConsultationUtility.startMeeting(activity, new MeetingInfo.Builder().setPreviewMode(true).setUserType(2).setMeetingId(meetingId).build(), true);
    }
}
