/*
 * Shows the live camera's colour effects as one horizontal row and applies the tapped one to the
 * preview. onCreateView builds the list and its adapter, and the adapter's trigger listener does
 * all the work: it marks the row, puts the item's title on the camera and sends the kernel a
 * request holding that effect. The same list is handed out as the panel view.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

/**
 * The live camera's colour effects (filters) panel: a row of {@link ColorEffectAdapter} items; a
 * tapped effect is applied to the preview and its name shown as the title.
 */
public class EffectsPanel extends LiveBaseFragment implements PanelListener {
    /**
     * Null until onCreateView has run; it is both the returned view and the panel view.
     */
    private RecyclerView effectList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        effectList = new RecyclerView(inflater.getContext());
        // A horizontal list that is not reversed, so the first effect sits at the start of the
        // row.
        effectList.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        final ColorEffectAdapter adapter = new ColorEffectAdapter(getActivity(), camera);
        adapter.setOnItemTriggerListener(event -> {
            int position = event.getAdapterPosition();
            // The row is marked before the effect is applied, so the highlight moves even if
            // applying is slow.
            adapter.setSelectedPosition(position);
            ColorEffectAdapter.EffectItem item = adapter.getItem(position);
            camera.setTitle(item.getTitle());
            MakeupCamKernel kernel = camera.getCameraSettings();
            // A special item sends an empty effect list; any other item sends a list of just its
            // own mode, so at most one effect is requested at a time.
            kernel.apply(kernel.requestBuilder()
                    .setEffects(item.isSpecial() ? Collections.emptyList() : Collections.singletonList(item.getMode()))
                    .build());
            return true;
        });
        effectList.setAdapter(adapter);
        return effectList;
    }

    @Override
    public BeautyMode getBeautyMode() {
        // Effects are not tied to one makeup mode.
        return BeautyMode.UNDEFINED;
    }

    @Override
    public String getLiveTag() {
        return "Effects";
    }

    @Override
    public View getPanelView() {
        // Returns null if asked before onCreateView.
        return effectList;
    }
}
