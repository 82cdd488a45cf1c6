/*
 * Drives the double-eyelid editing panel: a grid of patterns chooses the eyelid style and a seek
 * bar sets its intensity, and both write into the shared edit record held by the edit center.
 * Selection, template and slider events all go through updatePatternIfChanged or
 * setSeekBarProgress to change that record, then through applyStyle, which cancels pending render
 * tasks and submits a style request. onActivityCreated must build the seek bar before the grid and
 * restore state last, because selectPattern touches both. Restored image states and applied
 * templates re-sync the grid and the slider from the same record.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.doubleeyelid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;

import w.dialogs.BusyIndicatorDialog;

public class DoubleEyelidPanel extends BaseMakeupPanel {
    private DoubleEyelidPatternAdapter patternAdapter;
    /**
     * True when no edit record existed as the panel started; restoreEditState then keeps the
     * default slider value of 50 and does not load the intensity from the freshly created record,
     * which would be 0.
     */
    private boolean isNewData;
    private SeekBarUnit seekBarUnit;
    private RecyclerView recyclerView;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.DOUBLE_EYELID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_double_eyelid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be read before initViews, because restoreEditState calls getOrCreateEditData, which
        // creates the record and makes it non-null.
        isNewData = (getEditCenter().getEditData() == null);
        initViews();
    }

    @Override
    protected Completable applyTemplate(final EditTemplate template) {
        // The template is applied only when the Completable is subscribed, not when this method
        // returns.
        return Completable.fromRunnable((Runnable) () -> applyPatternTemplate(template));
    }

    private void applyPatternTemplate(EditTemplate template) {
        // TextUtils.isEmpty treats null and "" alike, so a template without a pattern leaves the
        // current selection and intensity untouched.
        if (!TextUtils.isEmpty(template.getPatternId())) {
            selectPattern(template.getPatternId());
            // The adapter id is used rather than the template id, so an id with no matching grid
            // item ends up as null after clearSelection.
            if (updatePatternIfChanged(patternAdapter.getCurrentPatternId())) {
                applyStyle(true, true);
            }
        }
    }

    private void initViews() {
        initSeekBar();
        initPatternGrid();
        restoreEditState();
    }

    private void initSeekBar() {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(final int progress, final boolean fromUser, final boolean done) {
                Log.d("DoubleEyelidPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser
                        + " isTracking:" + done);
                // Progress set from code, such as setProgress(50) during restore, is ignored here,
                // so it neither changes the record nor triggers rendering.
                if (!fromUser) {
                    return;
                }
                setSeekBarProgress(progress);
                // With the last flag true, only a preview task is built; with it false, the task
                // also records history and saves.
                applyStyle(false, !done);
            }
        };

        seekBarUnit.setListener(UnitFactory.fromEditView(this).setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // Default intensity shown for a new record; restoreEditState overwrites it only when the
        // record already existed.
        seekBarUnit.setProgress(50);
    }

    private void initPatternGrid() {
        recyclerView = findView(R.id.theGridView);
        patternAdapter = new DoubleEyelidPatternAdapter(this, recyclerView);
        final ActionTriggers.OnItemTriggerListener listener = triggerEvent -> {
            // Compares the id selected before this tap with the tapped item's key; the condition
            // holds when the old id is "" and the new one is not, so moving from the none item to
            // a pattern resets the slider to 50 first.
            boolean parameterChange = isClearingPattern(patternAdapter.getCurrentPatternId(),
                    patternAdapter.getItem(triggerEvent.getPosition()).getKey());
            if (parameterChange) {
                seekBarUnit.setProgress(50);
            }
            patternAdapter.setSelectedPosition(triggerEvent.getPosition());
            // Returns false when the tapped item matches the stored pattern, so tapping the
            // selected item renders nothing again.
            if (updatePatternIfChanged(patternAdapter.getCurrentPatternId())) {
                selectPattern(patternAdapter.getCurrentPatternId());
                applyStyle(true, true);
            }
            return true;
        };
        // Both view types share one listener, so the none item and the pattern items follow the
        // same update path.
        patternAdapter.setOnItemTriggerListener(DoubleEyelidPatternAdapter.ViewType.NONE.ordinal(), listener);
        patternAdapter.setOnItemTriggerListener(DoubleEyelidPatternAdapter.ViewType.PATTERN.ordinal(), listener);
        recyclerView.setAdapter(patternAdapter);
    }

    private void restoreEditState() {
        final DataEditCenter.DataEditRecord data = getOrCreateEditData();
        // For a new record the id is "", which hides the slider and selects whatever item has the
        // key "", or clears the selection if none has.
        selectPattern(data.getPatternGuid());
        if (!isNewData) {
            seekBarUnit.setProgress(data.getIntensity());
        }
    }

    private static boolean isClearingPattern(final String previous, final String current) {
        // Only a "" previous id counts as empty; a null previous id, given when nothing was
        // selected, makes this false.
        return isEmptyString(previous) && !isEmptyString(current);
    }

    private static boolean isEmptyString(final String patternId) {
        return "".equals(patternId);
    }

    private DataEditCenter.DataEditRecord getOrCreateEditData() {
        final DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.DataEditRecord editData = dataEditCenter.getEditData();
        if (editData == null) {
            // Default record: no pattern (""), zero intensity and a black color; it is stored so
            // that later calls share the same object.
            editData = new DataEditCenter.DataEditRecord("", 0.0f, new YMKPrimitiveData.DetectedColor(Color.BLACK));
            dataEditCenter.setEditData(editData);
        }
        return editData;
    }

    /**
     * Stores the new pattern id and returns true only when it differs; expects a non-null id
     * because equals is called on it.
     */
    private boolean updatePatternIfChanged(final String patternId) {
        final DataEditCenter.DataEditRecord editData = getOrCreateEditData();
        if (patternId.equals(editData.getPatternGuid())) {
            return false;
        }
        editData.setPatternGuid(patternId);
        // Choosing the none item ("") forces intensity 0; any other pattern keeps the slider
        // value, for example 50 right after a reset from the none item.
        final int progress = "".equals(patternId) ? 0 : seekBarUnit.getProgress();
        setSeekBarProgress(progress);
        return true;
    }

    private void setSeekBarProgress(final int progress) {
        final DataEditCenter.DataEditRecord editData = getOrCreateEditData();
        // Intensity is written both to the record's color and to the record itself, and the two
        // are kept equal.
        editData.getColor().setIntensity(progress);
        editData.setIntensity(progress);
    }

    private void applyStyle(final boolean patternChange, boolean useOriginal) {
        BeautifierTaskInfo taskInfo = useOriginal
            ? BeautifierTaskInfo.builder().withHistory().withPreview().withSave().build()
            : BeautifierTaskInfo.builder().withPreview().build();
        // Cancelling first stops render requests queued by earlier slider moves from finishing
        // after this newer one.
        Stylist.getInstance().cancelPendingTasks();
        final Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(
                new DataEditCenter(getEditCenter()), taskInfo)
                .setPatternChanged(patternChange)
                .setCallback(Stylist.getInstance().defaultCallback).build();
        applyStyle(request);
    }

    private void selectPattern(final String patternId) {
        // The slider is hidden for the none pattern, whose intensity is always 0.
        final int visibility = "".equals(patternId) ? View.INVISIBLE : View.VISIBLE;
        seekBarUnit.setUnitVisibility(visibility);

        final int index = patternAdapter.getPositionByKey(patternId);
        // A negative index means the id is not in the grid, for example before the background load
        // has added the patterns, so any stale highlight is cleared.
        if (index < 0) {
            patternAdapter.clearSelection();
        } else {
            patternAdapter.setSelectedPosition(index);
            RecyclerViewScroller.scrollToPosition(recyclerView, index);
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        // Only restored states are handled; other state events leave the panel as it is.
        if (!event.isStateRestored()) {
            return;
        }

        final DataEditCenter.DataEditRecord editData = getOrCreateEditData();
        selectPattern(editData.getPatternGuid());
        // setProgress here is not from the user, so the seek bar callback does not apply the style
        // again.
        seekBarUnit.setProgress(editData.getIntensity());
    }

    /**
     * Supplies no primary SKU; entering the panel sends a double-eyelid page-view event, and
     * pausing does nothing.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseMakeupPanel.BaseSkuPanelListener() {
        @Override
        public SkuUnit getPrimarySku() {
            return null;
        }

        @Override
        public void onPanelEnter() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.DoubleEyelid).send();
        }

        @Override
        public void onPanelPause() {
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }
}
