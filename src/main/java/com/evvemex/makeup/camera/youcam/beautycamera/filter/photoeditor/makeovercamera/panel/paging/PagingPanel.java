package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The live camera's looks panel in paging mode: the original look, the promoted collections, the
 * shop looks, the downloaded looks and the default looks, paged in by a BasePagingSource.
 */
public class PagingPanel extends LiveBaseFragment {
    final List<IAPPayloads.IAPPayload> iapPayloads = new ArrayList<>();
    final List<String> defaultGuids = new ArrayList<>();
    final List<String> shopGuids = new ArrayList<>();
    final List<String> downloadedGuids = new ArrayList<>();
    final List<String> defaultLooks = new ArrayList<>();
    protected BasePagingSource<LookEffectItem.BaseLookItem> pagingData;
    protected LookSelection selectedLook;
    private boolean redDotShown;

    /** The look to select once paging is ready: a look, in a collection when inCollection. */
    public static final class LookSelection {
        public final String lookGuid;
        public final String collectionGuid;
        public final boolean inCollection;

        public LookSelection(String lookGuid, String collectionGuid, boolean inCollection) {
            this.lookGuid = lookGuid;
            this.collectionGuid = collectionGuid;
            this.inCollection = inCollection;
        }
    }

    /** The looks list, filled by the paging source, and the "more" button (shown when the panel has one). */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_paging_looks, container, false);
        RecyclerView list = view.findViewById(R.id.pagingLookList);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        pagingData = createPagingSource();
        pagingData.addListener((FlexibleAdapter.OnItemClickListener) this::onLookClicked);
        list.setAdapter(pagingData);
        View more = view.findViewById(R.id.pagingMoreButton);
        View.OnClickListener moreListener = createMoreClickListener();
        more.setOnClickListener(moreListener);
        more.setVisibility(moreListener != null ? View.VISIBLE : View.GONE);
        return view;
    }

    /** Pages the looks in (after the purchase check), then selects the initial look. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addDisposable(pagingData.refresh().subscribe(this::loadInitialLook, e -> Log.e("PagingPanel", "refresh", e)));
    }

    /**
     * A tapped look: a collection that still needs buying (no subscription) opens the collection store, whose page
     * carries the purchase bridge, and stays as it is; any other look is selected and applied to the camera.
     */
    boolean onLookClicked(View view, int position) {
        LookEffectItem.BaseLookItem item = pagingData.getLookItem(position);
        if (item == null) {
            return false;
        }
        if (item.lookType == LookType.MAKEUP_COLLECTION && item.needsDownload()) {
            startActivity(ActivityNavigator.createWebStoreIntent(getActivity(), IAPWebStoreHelper.buildCollectionTypeUrl()));
            return true;
        }
        pagingData.setChecked(position, true);
        MakeupCamKernel kernel = camera.getCameraSettings();
        addDisposable(Single.fromCallable(() -> PanelDataCenter.getLookData(item.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    camera.setLookGuid(item.getId());
                    YMKPrimitiveData.Look look = new YMKPrimitiveData.Look(data.getGuid(), PanelDataCenter.getLookName(data),
                            data.getThumbnailPath(), data.getVersion(), null, null, data.getSourceType(), data.isNew());
                    kernel.apply(kernel.requestBuilder().setSource(look).build());
                }, e -> Log.e("PagingPanel", "apply look " + item.getId(), e)));
        return true;
    }

    /** The source of the paged looks: the downloaded and default looks. */
    protected BasePagingSource<LookEffectItem.BaseLookItem> createPagingSource() {
        return new MakeupLookPagingSource(this, camera);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public String getLiveTag() {
        return "";
    }

    @Override
    public View getPanelView() {
        return getView();
    }

    /** The divider between the collections and the looks goes when no collection is left. */
    boolean shouldRemoveDivider() {
        return iapPayloads.isEmpty();
    }

    void setRedDotShown(boolean shown) {
        redDotShown = shown;
    }

    protected View.OnClickListener createMoreClickListener() {
        return null;
    }

    /** Selects the pending look (run once a look the panel waited for is in the list). */
    protected final Runnable applyCallback = this::selectPendingLook;

    protected void loadInitialLook() {
        selectPendingLook();
    }

    /** Selects the pending look, or the original look when none is pending. */
    void selectPendingLook() {
        String guid = selectedLook != null ? selectedLook.lookGuid : "default_original_looks";
        if (pagingData != null) {
            pagingData.setChecked(pagingData.findLookPosition(guid), true);
        }
    }

    /** The collection listing the look, or null when no listed collection holds it. */
    protected String findLookName(String lookGuid) {
        for (IAPPayloads.IAPPayload payload : iapPayloads) {
            if (payload.getPayload().subItems != null && payload.getPayload().findSubItem(lookGuid) != null) {
                return payload.getPayload().collectionGUID;
            }
        }
        return null;
    }

    public boolean onBackPressed() {
        return false;
    }

    protected boolean isTabSwitchEnabled() {
        return false;
    }
}
