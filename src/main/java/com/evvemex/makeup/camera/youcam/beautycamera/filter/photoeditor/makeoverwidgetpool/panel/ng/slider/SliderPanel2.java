/*
 * Base for slider panels whose effect comes from an asynchronous task that a subclass supplies
 * through createTask. It installs a seek bar whose raw progress runs from 0 to 200 and is mapped
 * through ValueConverter in both directions. Each user drag writes the converted value into the
 * edit data, runs the task, and then calls applyEffect. At setup, the position comes from
 * readValue, and that value is written back so the edit data and the slider agree.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ResourceColorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ValueConverter;
import com.pf.common.rx.RxSchedulers;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

import w.dialogs.BusyIndicatorDialog;

public abstract class SliderPanel2 extends SliderPanel {
    protected abstract Single<BeautifierTaskInfo> createTask();

    @Override
    protected void setupSlider() {
        slider = new SeekBarUnit.FirstSeekBarUnit(getView()) {

            @Override
            protected void showProgressText(int value) {
                // The label shows the converted value rather than the raw 0 to 200 progress.
                super.showProgressText(ValueConverter.fromProgress(value));
            }

            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isEnd) {
                // Progress that the user did not make, or that arrives before the panel is ready,
                // changes no data and starts no task.
                if (!fromUser || !isPanelReady()) {
                    return;
                }

                resetBeautyEvents();
                writeValue(getEditCenter(), ValueConverter.fromProgress(progress));

                // applyEffect runs only after createTask's task completes. Errors go to
                // RxSchedulers.ERROR_CONSUMER, and the subscription is registered through
                // addDisposable.
                addDisposable(createTask().doAfterTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        // This runs whether the task succeeds or fails. The second argument is the
                        // inverse of isEnd, so it is true while progress is still moving and false
                        // on the final dispatch.
                        applyEffect(false, !isEnd);
                    }
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER));
            }
        };

        slider.setListener(UnitFactory.fromEditView(this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        final float value = readValue(getEditCenter());

        slider.setBidirectionalZero(
                ResourceColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        // Raw progress is kept in 0 to 200, and every value passes through ValueConverter on its
        // way in or out.
        slider.setMax(200);

        slider.setProgress(ValueConverter.toProgress((int) value));
        // The stored value is truncated to an int before both uses, so a stored 12.7 is shown as
        // 12 and written back as 12.
        writeValue(getEditCenter(), (int) value);
    }

    @Override
    protected void setSliderValue(int value) {
        slider.setProgress(ValueConverter.toProgress(value));
    }
}
