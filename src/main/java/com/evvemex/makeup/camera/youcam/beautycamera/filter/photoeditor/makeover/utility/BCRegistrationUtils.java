/*
 * Runs an action right away when a condition is met or the user already holds an account token.
 * Otherwise it opens the registration screen and keeps the action only through a weak reference.
 * runPendingAction later runs that action once on the main thread and clears it. Each Condition
 * decides for itself when registration can be skipped.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.content.Intent;

import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings;
import com.torletro.beautycircle.controller.fragment.HoroscopeSettings;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.BCRegisterActivity;
import com.pf.common.utility.DateUtil;
import com.pf.common.utility.References;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

public class BCRegistrationUtils {
    /**
     * Only one action can be pending; a new registration request replaces the old one, and an
     * action nothing else holds may be garbage-collected, in which case it never runs.
     */
    private static Reference<Runnable> pendingAction = References.empty();

    public static void runOrRegister(Context context, final Runnable action, Condition condition) {
        // isMet is called once per request and may have side effects, since DOWNLOAD_LOOK bumps a
        // stored counter on every check.
        if (condition.isMet()) {
            action.run();
            return;
        }

        if (AccountManager.getAccountToken() != null) {
            action.run();
        } else if (context != null) {
            AnalyticsSettings.registerSource = "look_store_popup";

            context.startActivity(new Intent(context, BCRegisterActivity.class));
            pendingAction = new WeakReference<>(action);
        }
    }

    public static void runPendingAction() {
        Globals.postToMainThread(new Runnable(){
            @Override
            public void run() {
                Runnable pending = pendingAction.get();
                if (pending != null) {
                    pending.run();
                    // Cleared only after running, so the same action cannot run twice; if the
                    // reference was already empty, nothing happens.
                    pendingAction = References.empty();
                }
            }
        });
    }


    public enum Condition {
        DOWNLOAD_LOOK {
            @Override
            boolean isMet() {
                // The download counter is bumped on every check, even in consultation mode, before
                // it is read below.
                PreferenceHelper.increaseInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);

                // Outside consultation mode, registration is required when the count is a multiple of
                // 5, for example 5 or 10.
                return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ||
                        PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0;
            }
        }, DAILY_HOROSCOPE {
            @Override
            boolean isMet() {
                // Registration is asked for only when the horoscope is enabled and its last time
                // falls on today.
                return HoroscopeSettings.isDisabled() || !DateUtil.isToday(new Date(HoroscopeSettings.getLastTime()));
            }
        };

        abstract boolean isMet();
    }
}
