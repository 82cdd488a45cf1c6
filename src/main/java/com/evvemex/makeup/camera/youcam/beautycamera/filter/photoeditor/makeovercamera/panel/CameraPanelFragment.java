/*
 * A horizontal row of makeup looks shown in the live camera, with each tapped look applied to the
 * preview. When the activity is created, the look items load on an io thread from a provider
 * chosen by isFavoritePanel, then fill a HairDyeAdapter on the main thread. A tap reads the look's
 * stored data on an io thread, records its guid on the camera and applies a request built from
 * that data through the camera kernel. Both pipelines are passed to addDisposable.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The live camera's looks panel: a row of the stored looks (favourites only in
 * {@link FavoriteLookEffectPanel}); a tapped look is applied to the preview.
 */
public class CameraPanelFragment extends LiveBaseFragment implements PanelListener {
    private RecyclerView lookList;
    private HairDyeAdapter adapter; // LookEffectItem binds only in a HairDyeAdapter

    /** The request that applies the look, built on the camera's apply thread. */
    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyLook(final ApplyEffectCtrl.ApplyEffectBuilder builder, final YMKPrimitiveData.Look look) {
        // The build runs on the kernel's apply executor, not on the caller's thread, so callers
        // get the request only once the future completes.
        return MakeupCamKernel.APPLY_EXECUTOR.submit(() -> builder.setSource(look).build());
    }

    /**
     * An override that returns true switches createLookProvider to FavoriteLookProvider and stops
     * onActivityCreated from loading the list.
     */
    public boolean isFavoritePanel() {
        return false;
    }

    /** Where the looks come from: the favourites, or the downloaded and default live looks. */
    protected AbstractLookPanel<LookEffectItem.BaseLookItem> createLookProvider() {
        if (isFavoritePanel()) {
            return new FavoriteLookProvider(this, camera);
        }
        return new AbstractLookPanel<LookEffectItem.BaseLookItem>(this, camera) {
            @Override
            public Single<List<LookEffectItem.BaseLookItem>> loadLooks() {
                // Picks the guids whose source is DOWNLOAD or DEFAULT and whose support mode is
                // ALL or LIVE, then maps them to items. fromCallable defers this query until
                // subscription, so it runs on the io scheduler that initPanel chooses.
                return Single.<List<LookEffectItem.BaseLookItem>>fromCallable(() -> LookGuidMapper.Companion.getInstance().toLookItems(new ArrayList<>(PanelDataCenter.getLookGuidsBySource(
                        ImmutableList.of(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT),
                        ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)))));
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        lookList = new RecyclerView(inflater.getContext());
        lookList.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts empty and is filled by initPanel.
        adapter = new HairDyeAdapter(new ArrayList<>(), () -> false, () -> true);
        // The cast holds for the items initPanel stores, since every provider yields BaseLookItem
        // lists.
        adapter.itemClickListener = (view, position) -> onLookClicked((LookEffectItem.BaseLookItem) adapter.getItem(position));
        lookList.setAdapter(adapter);
        return lookList;
    }

    /** Lists the looks again. */
    public void initPanel() {
        addDisposable(createLookProvider().loadLooks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    // initPanel is public, so results can arrive before onCreateView has created
                    // the adapter; they are then dropped.
                    if (adapter != null) {
                        // Replaces the whole list with a copy of the loaded items.
                        adapter.updateDataSet(new ArrayList<>(items));
                    }
                }, e -> com.pf.common.utility.Log.e("CameraPanelFragment", "loadLooks", e)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The favourite panel must call initPanel itself.
        if (!isFavoritePanel()) {
            initPanel();
        }
    }

    private void onLookClicked(final LookEffectItem.BaseLookItem item) {
        // The kernel is taken at tap time, so the look goes to the settings that are current when
        // the user taps.
        final MakeupCamKernel kernel = camera.getCameraSettings();
        addDisposable(Single.fromCallable(() -> PanelDataCenter.getLookData(item.getGuid()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // Runs on the main thread after the data read, so the camera's guid changes
                    // only when the data loaded.
                    camera.setLookGuid(item.getGuid());
                    YMKPrimitiveData.Look look = new YMKPrimitiveData.Look(data.getGuid(), PanelDataCenter.getLookName(data),
                            data.getThumbnailPath(), data.getVersion(), null, null, data.getSourceType(), data.isNew());
                    // The request is built and applied on the main thread, unlike applyLook, which
                    // builds on the apply executor.
                    kernel.apply(kernel.requestBuilder().setSource(look).build());
                }, e -> com.pf.common.utility.Log.e("CameraPanelFragment", "apply look " + item.getGuid(), e)));
    }

    /** Shows the slogan of the event that launched the camera as its title. */
    public void openEventPanel() {
        EventUnit.Event event = EventUnit.getEventFromIntent(getActivity().getIntent());
        // An empty slogan leaves the current title in place.
        if (!event.getEventSlogan().isEmpty()) {
            camera.setTitle(event.getEventSlogan());
        }
    }

    /** Photo or video capture: the looks are shown only while taking photos. */
    public void setPhotoMode(boolean photoMode) {
        if (lookList != null) {
            // INVISIBLE keeps the row's layout space, so the preview does not shift when switching
            // modes.
            lookList.setVisibility(photoMode ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public String getLiveTag() {
        return "Looks";
    }

    @Override
    public View getPanelView() {
        // Returns null until onCreateView has run.
        return lookList;
    }
}
