/*
 * Reacts to analytics session callbacks. Creating a session sends a session-source event. Starting
 * one records the launch time, schedules the next promote step under this monitor's tag, stamps
 * the last session time for rule notifications, and ends exclusive mode if it is active.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.torletro.uma.countly.session.SessionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau.DauPromoteUnit;
import com.perfectcorp.rulenotification.RuleNotificationManager;

public class SessionMonitor implements SessionListener {
    @Override
    public void onSessionCreated(String category, String sessionID) {
        new SessionSource().send();
    }

    @Override
    public void onSessionStarted(String sessionID, String category) {
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleNext("YMKSessionMonitor");
        RuleNotificationManager.setLastSessionTime(System.currentTimeMillis());

        // Exclusive mode is cleared at each session start, so it never carries over into a new
        // session.
        if (ExclusiveModeUnit.isActive()) ExclusiveModeUnit.reset();
    }
}
