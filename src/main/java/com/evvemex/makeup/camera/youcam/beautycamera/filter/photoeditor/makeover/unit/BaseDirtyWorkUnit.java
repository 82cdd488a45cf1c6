/*
 * Snapshots the current photo's edit state into a new state record and hands it to a subclass to
 * store. commit gets the image id from the status manager, the session from the view engine and
 * the edit-center holder from the stylist. It adjusts two edit-center flags, then copies the
 * subclass's current state, adding the session's dimensions and the holder. Subclasses supply the
 * state to copy, how to save it, the beauty mode and whether to keep the dirty flag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.pf.common.debug.NotAnError;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

public abstract class BaseDirtyWorkUnit {
    /**
     * Fragment through which the edit activity is reached; it is asked for the activity on every
     * commit, not once.
     */
    final EditViewActivity.BaseEditFragment activityProvider;

    public BaseDirtyWorkUnit(EditViewActivity.BaseEditFragment fragment) {
        this.activityProvider = ActivityIntentSource.checkNotNull(fragment);
    }

    public final boolean commit() {
        final long imageId = StatusManager.getInstance().getCurrentImageId();
        final PhotoSession session = ViewEngine.getInstance().getSession(imageId);

        final EditViewActivity activity = activityProvider.getEditViewActivity();
        // Nothing is changed when the activity or the session for the current image is missing;
        // the caller gets false.
        if (activity == null || session == null) {
            return false;
        }

        if (activity.getDataSource() == null) {
            return false;
        }

        final ImageStateInfo curState = getCurrentState();
        final EditCenterHolder centerHolder = Stylist.getInstance().getEditCenterHolder();
        final DataEditCenter center = centerHolder.getDataEditCenter();
        // The dirty flag is kept only when the subclass saves as a look and is cleared otherwise.
        // Both flag updates run before the null-state check below, so they stay in place even when
        // commit then returns false.
        center.setDirty(shouldSaveAsLook() ? center.isDirty() : false);
        center.setSaveToLook(center.isSaveable() || getBeautyMode().shouldBeSavedToLook());

        if (null == curState) {
            Log.w("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
            return false;
        }

        // Only the image id, width and height come from the live session and the edit data from
        // the holder; every other field is copied from the current state.
        final ImageStateInfo newState = ImageStateInfo.newBuilder()
            .setImageId(imageId)
            .setImageWidth(session.getWidth())
            .setImageHeight(session.getHeight())
            .setOrientation(curState.orientation)
            .setPrimaryItems(curState.getPrimaryItems())
            .setSecondaryItems(curState.getSecondaryItems())
            .setVenusPrimary(curState.getVenusPrimary())
            .setVenusSecondary(curState.getVenusSecondary())
            .setSelectedIndex(curState.selectedIndex)
            .setImagePath(curState.getImagePath())
            .setEditCenterData(centerHolder)
            .setLabel(curState.getLabel())
            .setFromCache(curState.isFromCache())
            .build();
        // commit returns whatever the subclass's save reports.
        return saveState(session, newState);
    }

    protected abstract ImageStateInfo getCurrentState();

    protected abstract boolean saveState(PhotoSession session, ImageStateInfo state);

    protected abstract BeautyMode getBeautyMode();

    protected abstract boolean shouldSaveAsLook();
}
