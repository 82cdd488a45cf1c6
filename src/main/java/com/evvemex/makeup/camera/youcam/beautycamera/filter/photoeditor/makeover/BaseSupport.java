/*
 * Merges the disposable, activity-stream, busy-indicator and component-host contracts and adds a
 * resumed-only action runner.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

public interface BaseSupport extends DisposableHost,
                                     LeaveAdListener,
                                     com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusyIndicatorProvider,
                                     com.pf.common.utility.ComponentUtils.Host
{
    boolean runWhenResumed(Runnable action);
}
