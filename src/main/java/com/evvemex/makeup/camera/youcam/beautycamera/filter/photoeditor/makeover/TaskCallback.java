/*
 * Deprecated callback for a task's start, completion and cancellation, with no payloads.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

@Deprecated
public interface TaskCallback
{
    @Deprecated
    void onStart();

    @Deprecated
    void onComplete();

    @Deprecated
    void onCancel();
}
