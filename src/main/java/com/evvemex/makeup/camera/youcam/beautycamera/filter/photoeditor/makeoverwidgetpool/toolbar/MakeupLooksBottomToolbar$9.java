package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.EditCenterUtils;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.ymk.model.YMKPrimitiveData;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

class MakeupLooksBottomToolbar$9 extends MakeupLooksBottomToolbar.LookApplyCallback
{
    final MakeupLooksBottomToolbar toolbar;

    final EditCenter editCenter;

    final String lookId;

    MakeupLooksBottomToolbar$9(MakeupLooksBottomToolbar toolbar, EditCenter editCenter, String lookId)
    {
        // LookApplyCallback is an inner class of MakeupLooksBottomToolbar, so its constructor
        // needs the enclosing toolbar as the outer instance.
        toolbar.super();
        this.toolbar = toolbar;
        this.editCenter = editCenter;
        this.lookId = lookId;
    }

    @Override
    public void onApplySuccess(BeautifierTaskInfo beautifierTaskInfo)
    {
        TraceLogger.TraceSection section = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
        // Loading is asynchronous, so the toast comes after this method returns.
        loadLookData();
        EditCenterUtils.sync(editCenter);
        Stylist.getInstance().refresh();
        // The status manager and toolbar are pointed at the new edit center before the base
        // callback runs, so it runs after this state is updated.
        StatusManager.getInstance().setCurrentCenter(editCenter);
        toolbar.dataEditCenter = editCenter;
        super.onApplySuccess(beautifierTaskInfo);
        section.close();
    }

    @Override
    public void onSuccess(Object obj)
    {
        // Any result that is not a BeautifierTaskInfo throws ClassCastException here.
        onApplySuccess((BeautifierTaskInfo)obj);
    }

    // Loads the look's data on the main thread and keeps the subscription with the toolbar.
    private void loadLookData()
    {
        // Load errors go to the shared Rx error handler and show no toast.
        toolbar.addDisposable(PanelDataCenter.getLookData(lookId).a(AndroidSchedulers.mainThread())
                .subscribe((Consumer<YMKPrimitiveData.LookData>) lookData -> onLookDataLoaded(lookData), RxErrorHandlers.errorHandler));
    }

    private void onLookDataLoaded(YMKPrimitiveData.LookData lookdata)
        throws Exception
    {
        // Null look data means no toast is shown.
        if(lookdata == null)
            return;
        final YMKPrimitiveData.LookData data = lookdata;
        Globals.postToMainThread(new Runnable() {

            public void run()
            {
                applyLookData(data);
            }
        });
    }

    private void applyLookData(YMKPrimitiveData.LookData lookdata)
    {
        String s = PanelDataCenter.toDisplayText(lookdata);
        toolbar.showToastText(s);
    }
}
