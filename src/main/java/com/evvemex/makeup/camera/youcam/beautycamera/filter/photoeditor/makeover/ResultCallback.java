/*
 * Deprecated callback with separate payload types for a result, an error and a cancellation.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

@Deprecated
public interface ResultCallback<T_Result, T_Error, T_Cancel>
{
    @Deprecated
    void onResult(T_Result param);

    @Deprecated
    void onError(T_Error param);

    @Deprecated
    void onCancel(T_Cancel param);
}
