package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LookLoader;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.PermissionChecker;

class MakeupLooksBottomToolbar$1 extends SeekBarUnit.LooksSeekBarUnit {

    final MakeupLooksBottomToolbar toolbar;

    MakeupLooksBottomToolbar$1(MakeupLooksBottomToolbar toolbar, View view) {
        super(view);
        this.toolbar = toolbar;
    }

    @Override
    protected void onProgressDispatched(int progress, boolean fromUser, boolean tracking) {
        // Programmatic progress changes are ignored. Only user changes reapply the look.
        if (!fromUser) {
            return;
        }

        YMKApplyBaseEvent.markSliderChanged();
        // While tracking the thumb is still held, so defaults are requested only on release.
        dispatchProgress(progress, !tracking);
    }

    @Override
    protected boolean isUiLocked() {
        return toolbar.isBusy();
    }

    private void dispatchProgress(final int progress, final boolean withDefaults) {
        // Set before loading starts; isUiLocked reports it to the seek bar unit.
        MakeupLooksBottomToolbar.setBusy(toolbar, true);

        String lookId = toolbar.pendingCenter.getLookId();
        ListenableFuture future;
        // Loads the pending look when it differs from the current one. Otherwise it reloads the
        // last look id when the current center has none. Otherwise it reuses the current center
        // without loading.
        if (!TextUtils.isEmpty(lookId) && !lookId.equals(toolbar.currentCenter.getLookId())) {
            future = LookLoader.loadLook(lookId);
        } else if (!TextUtils.isEmpty(toolbar.lastLookId) &&
                TextUtils.isEmpty(toolbar.currentCenter.getLookId())) {
            future = LookLoader.loadLook(toolbar.lastLookId);
        } else {
            future = Futures.immediateFuture(toolbar.currentCenter);
        }

        // The callback passes only while both the fragment and its activity pass their checks.
        ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.combine(
                PermissionChecker.forFragment(toolbar), PermissionChecker.forActivity(toolbar.getActivity()));
        FutureBinder.addCallback(future, PermissionChecker.wrapCallback(hangUpFilter, new MakeupLooksBottomToolbar$1$1(this, progress,
                withDefaults, hangUpFilter)));
    }
}
