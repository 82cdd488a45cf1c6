package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;

class MakeupLooksBottomToolbar$1$1$1$1 extends MakeupLooksBottomToolbar.BeautifierCallback {

    final MakeupLooksBottomToolbar$1$1$1 runnable;

    MakeupLooksBottomToolbar$1$1$1$1(MakeupLooksBottomToolbar$1$1$1 runnable) {
        // The BeautifierCallback superclass is an inner class, so it is bound to the toolbar
        // reached through the runnable chain.
        runnable.listener.seekListener.toolbar.super();
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Object result) {
        onTaskCompleted((BeautifierTaskInfo) result);
    }

    @Override
    public void onTaskCompleted(BeautifierTaskInfo info) {
        // The adjusted center becomes pending before its task info is applied, so the edit
        // controller and the status manager see the same center.
        runnable.listener.seekListener.toolbar.pendingCenter = runnable.editCenter;
        if (runnable.listener.seekListener.toolbar.pendingCenter.getTaskInfo() != null) {
            runnable.listener.seekListener.toolbar.getEditController().applyTaskInfo(runnable.listener.seekListener.toolbar.pendingCenter.getTaskInfo());
        }

        // The status manager is updated before the base completion handling runs.
        BeautifierSession.statusManager.setEditCenter(runnable.listener.seekListener.toolbar.pendingCenter);
        super.onTaskCompleted(info);
    }
}
