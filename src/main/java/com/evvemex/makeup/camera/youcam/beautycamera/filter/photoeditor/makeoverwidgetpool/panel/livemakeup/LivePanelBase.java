/*
 * Abstract base for the live camera's single-feature panels. onCreateView inflates the subclass
 * layout, builds the colour and pattern adapters through overridable factories, and wires item
 * clicks so each click first updates the selection and then calls applyEffect. onActivityCreated
 * runs initTabs, then onStateChanged(0), then picks the starting pattern and colour cells from the
 * camera session. Subclasses build an effect request in applyEffect and pass it to saveAndApply,
 * which stores the effect and sends it to the camera; clearEffect takes the effect off instead.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * Base of the live camera's one-feature panels: a colour list and a pattern list; picking an item
 * selects it and applies the panel's effect to the camera.
 */
public abstract class LivePanelBase extends LiveBaseFragment {
    private static final String TAG = "LivePanelBase";

    View rootView;
    /**
     * Despite its name this holds the colour adapter, not a view; a subclass may replace it after
     * creation, and the callback reads whichever adapter the field holds when the answer arrives.
     */
    ItemAdapter colorRecyclerView;
    LivePatternAdapter patternAdapter;
    AbsListView colorListView;
    AbsListView patternListView;

    /** Receives the engine's answer to every apply; a success reports the applied colour index. */
    final FutureCallback<ApplyEffectCtrl.ApplyEffectRequest> callback = new FutureCallback<ApplyEffectCtrl.ApplyEffectRequest>() {
        @Override
        public void onSuccess(ApplyEffectCtrl.ApplyEffectRequest result) {
            // The index is read when the answer arrives, not when the apply was sent, so a
            // selection change in between reports the newer index.
            onColorApplied(colorRecyclerView.getSelectedIndex());
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "apply failed", t);
        }
    };

    public abstract BeautyMode getBeautyMode();

    abstract int getLayoutId();

    abstract void applyEffect();

    abstract DataEditCenter.DataEditRecord getDataEditor();

    public abstract SkuPanel.SkuPanelListener getListener();

    @Override
    public View getPanelView() {
        return rootView;
    }

    @Override
    public String getLiveTag() {
        return getBeautyMode().getDeepLinkType();
    }

    ItemAdapter createAdapter() {
        return new ItemAdapter(getActivity(), getBeautyMode());
    }

    LivePatternAdapter createPatternAdapter() {
        return new LivePatternAdapter(getActivity(), getBeautyMode());
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // Both adapters must exist before setAdapter below; subclasses swap in their own types
        // through createAdapter and createPatternAdapter.
        colorRecyclerView = createAdapter();
        patternAdapter = createPatternAdapter();
        colorListView = rootView.findViewById(R.id.liveColorList);
        patternListView = rootView.findViewById(R.id.livePatternList);
        colorListView.setAdapter(colorRecyclerView);
        patternListView.setAdapter(patternAdapter);
        colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is updated first because applyEffect reads the clicked cell through
                // getSelectedIndex; reversing these would apply the previous colour.
                onPageChanged(position);
                applyEffect();
            }
        });
        patternListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked cell is cast, so every view the pattern adapter returns must be a
                // PatternCellView or the click throws ClassCastException.
                onPatternClicked(position, (PatternCellView) view);
                applyEffect();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onStateChanged(0) runs before the default lookups, so a subclass's getDefaultSwatchIndex
        // sees the colour selection that onStateChanged just set.
        initTabs();
        onStateChanged(0);
        // The pattern default is computed before the colour default, and both adapters are redrawn
        // only after both selections are set.
        patternAdapter.setSelectedIndex(getDefaultSwatchIndex());
        colorRecyclerView.setSelectedIndex(getDefaultColorIndex());
        patternAdapter.notifyDataSetChanged();
        colorRecyclerView.notifyDataSetChanged();
    }

    /** Called with the camera's beauty state (0 at start). */
    void onStateChanged(int state) {
    }

    void initTabs() {
    }

    /** The pattern cell that shows the session's pattern, or the first real one. */
    int getDefaultSwatchIndex() {
        String key = CameraSessionManager.getInstance().getPatternGuid(getBeautyMode());
        // A null session key skips the loop entirely; items that are null or have another guid are
        // passed over.
        for (int i = 0; key != null && i < patternAdapter.getCount(); i++) {
            PatternCellView.PatternItemData item = patternAdapter.getPatternItem(i);
            if (item != null && key.equals(item.guid)) {
                return i;
            }
        }
        // With the base isPatternFilterEnabled returning true, an unmatched key always falls back
        // to cell 0, whatever getDefaultPosition returns.
        return isPatternFilterEnabled() ? 0 : getDefaultPosition();
    }

    /** The colour cell equal to the session's colour, or the default position. */
    int getDefaultColorIndex() {
        YMKPrimitiveData.DetectedColor color = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        // equals is called on the session colour, so a null item at some index simply fails to
        // match instead of throwing.
        for (int i = 0; color != null && i < colorRecyclerView.getCount(); i++) {
            if (color.equals(colorRecyclerView.getItemColor(i))) {
                return i;
            }
        }
        return getDefaultPosition();
    }

    protected boolean isPatternFilterEnabled() {
        return true;
    }

    protected int getDefaultPosition() {
        return 0;
    }

    /** The colour cell that stands for "no colour". */
    protected int getNoneIndex() {
        return 0;
    }

    /** The shop mode keeps the panel on the product it was opened with. */
    boolean isPanelLocked() {
        return isShopMode;
    }

    void onPageChanged(int position) {
        // Subclasses that override this call super first, so the adapter already reports the new
        // index when their own steps run.
        colorRecyclerView.setSelectedIndex(position);
        colorRecyclerView.notifyDataSetChanged();
    }

    void onPatternClicked(int position, PatternCellView view) {
        patternAdapter.setSelectedIndex(position);
        patternAdapter.notifyDataSetChanged();
    }

    void onColorApplied(int index) {
    }

    protected void resetSliders() {
    }

    /** The item is saved from the same builder before the request is built and sent. */
    void saveAndApply(ApplyEffectCtrl.ApplyEffectBuilder builder) {
        // The first effect of the builder is stored before the request is built and sent, so it is
        // saved whether or not the camera apply succeeds.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        FutureBinder.bind(camera.getCameraSettings().apply(builder.build()), callback, CallingThread.ANY);
    }

    /** Takes the panel's effect off the camera. */
    void clearEffect() {
        CameraSessionManager.getInstance().setSelectedColor(getBeautyMode(), (YMKPrimitiveData.DetectedColor) null);
        // This request is not bound to the callback, so onColorApplied is not called when an
        // effect is cleared.
        camera.getCameraSettings().apply(applyEffectCtrl.forMode(getBeautyMode()).build());
        resetSliders();
    }

    /** A panel's SKU listener; its page-view hook sends the panel's page event. */
    public abstract static class PanelListener extends SkuPanel.DefaultSkuPanelListener {
        public abstract void onPanelEnter();

        /**
         * A subclass whose onPanelEnter is empty sends no page event on page view.
         */
        public void onPageView() {
            onPanelEnter();
        }
    }
}
