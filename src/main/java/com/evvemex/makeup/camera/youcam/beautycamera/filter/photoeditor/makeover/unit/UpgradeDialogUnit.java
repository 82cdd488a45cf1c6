/*
 * Decides when to show an app upgrade prompt and builds it. Upgrade info is stored statically
 * through setUpgradeInfo. checkUpgradeNotice waits for domain setup, then shows the dialog when
 * permissions pass and the show rules allow it. The dialog counts each showing, sends show,
 * upgrade and cancel events, and records the dismiss time that later throttles prompts. A forced
 * update cannot be cancelled or declined.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKUpgradeNoticeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.PermissionChecker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public final class UpgradeDialogUnit {
    @Nullable
    private static DomainResponse.UpgradeInfo upgradeInfo = null;

    public static void checkUpgradeNotice(final Activity activity) {
        // A weak reference keeps the pending network callback from holding the activity alive.
        final Reference<Activity> ref = new WeakReference<>(activity);
        FutureBinder.addCallback(YMKNetworkAPI.initDomain(), new FutureCallback<String>() {
            @Override
            public void onSuccess(@Nullable String result) {
                Activity activity = ref.get();
                if (PermissionChecker.of(activity).pass() && UpgradeDialogUnit.shouldShowUpgrade())
                    UpgradeDialogUnit.showUpgradeDialog(activity, null, null);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    @Nullable
    public static AlertDialog showUpgradeDialog(final Activity activity,
                                                @Nullable final Runnable onDismissCallback,
                                                @Nullable final Runnable onCancelCallback) {
        // Reads the shared static info once into a local, so the whole dialog uses one snapshot.
        final DomainResponse.UpgradeInfo upgradeInfo = UpgradeDialogUnit.upgradeInfo;
        // The count is raised before it is read, so the events carry this showing's number: the
        // first showing sends "1".
        PreferenceHelper.increaseUpgradeNoticeCount();
        final String lastNoticeTime = Long.toString(PreferenceHelper.getUpgradeNoticeCount());
        final YMKUpgradeNoticeEvent.Page page = (activity instanceof LauncherActivity) ? YMKUpgradeNoticeEvent.Page.home : YMKUpgradeNoticeEvent.Page.others;

        // An empty server title, description or button text falls back to the app's own strings.
        final String newVersionTitle = TextUtils.isEmpty(upgradeInfo.title) ? activity.getString(R.string.dialog_update_title) : upgradeInfo.title;
        final String newVersionHint = TextUtils.isEmpty(upgradeInfo.description) ? activity.getString(R.string.dialog_update_build_hint) : upgradeInfo.description;
        final String upgradeConfirm = TextUtils.isEmpty(upgradeInfo.buttonText) ? activity.getString(R.string.dialog_update_btn) : upgradeInfo.buttonText;

        final AlertDialog.Builder clBuilder = new AlertDialog.Builder(activity);
        clBuilder.setLayout(R.layout.upgrade_promotion_dialog)
                 .setTitle(newVersionTitle)
                 .setMessage(newVersionHint)
                 .setPositiveButton(upgradeConfirm, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         new YMKUpgradeNoticeEvent(
                                 page,
                                 YMKUpgradeNoticeEvent.Operation.upgrade,
                                 lastNoticeTime
                         ).send();
                         AppInfo.openAppStore(activity);
                     }
                 });

        // Only optional updates get a decline button; a forced update sets the builder not
        // cancelable instead.
        if (!upgradeInfo.forceUpdate) {
            clBuilder.setNegativeButton(R.string.star_dialog_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new YMKUpgradeNoticeEvent(
                            page,
                            YMKUpgradeNoticeEvent.Operation.cancel,
                            lastNoticeTime
                    ).send();
                    if (onCancelCallback != null) onCancelCallback.run();
                }
            });
        } else {
            clBuilder.setCancelable(false);
        }

        AlertDialog dialog = clBuilder.create();

        // The dismiss time recorded here is the one shouldShowUpgrade measures its one-day gap
        // from.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PreferenceHelper.setLastUpgradeNoticeTime(System.currentTimeMillis());
                if (onDismissCallback != null) onDismissCallback.run();
            }
        });
        // Matches the forced flag so back and outside taps cannot close a forced prompt.
        dialog.setCancelable(!upgradeInfo.forceUpdate);
        dialog.show();

        new YMKUpgradeNoticeEvent(
                page,
                YMKUpgradeNoticeEvent.Operation.show,
                lastNoticeTime
        ).send();
        return dialog;
    }

    public static void setUpgradeInfo(DomainResponse.UpgradeInfo upgradeInfo) {
        UpgradeDialogUnit.upgradeInfo = upgradeInfo;
    }

    /**
     * Shows only for the Google store build with a newer version. A forced update always shows.
     * Otherwise there are at most two notices, at least a day apart: with a count of 1, a prompt
     * 23 hours after the last dismissal is refused, and one 25 hours after is allowed.
     */
    private static boolean shouldShowUpgrade() {
        if (StoreProvider.CURRENT == StoreProvider.Google && upgradeInfo != null && upgradeInfo.hasNewVersion) {
            if (upgradeInfo.forceUpdate) return true;
            if (PreferenceHelper.getUpgradeNoticeCount() >= 2) return false;
            long lastPromptTime = PreferenceHelper.getLastUpgradeNoticeTime();
            return System.currentTimeMillis() - lastPromptTime >= TimeUnit.DAYS.toMillis(1);
        }
        return false;
    }

}
