package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.pf.common.utility.AsyncTaskHelper;

/**
 * A host of busy sessions that also holds the lock that keeps dialogs and back presses from
 * overlapping a busy indicator.
 */
public interface BusyIndicatorProvider extends SessionFactory {
    AsyncTaskHelper getDialogLock();
}
