/*
 * Models the entries of the look picker list, each one a FlexibleAdapter item bound into a
 * RecyclerView row. The interface is what the panel asks of an entry. BaseLookItem supplies
 * guid-based identity, lazily cached look data from PanelDataCenter, an asynchronous favorite
 * lookup and the whole row binding. The five concrete classes mostly differ in where the thumbnail
 * comes from and in whether they report unlocked, new or deletable. Binding requires a
 * HairDyeAdapter, which provides listeners, options and download bookkeeping. Binding also derives
 * a per-item InPlaceDownloadState, and later clicks and download callbacks keep advancing that
 * state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter.ImageType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit.DefaultLookIconResolver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.LookData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface LookEffectItem {
    String getGuid();

    MakeupItemMetadata getMetadata();

    Observable<YMKPrimitiveData.LookData> loadLookData();

    boolean isLookDataLoaded();

    String getName();

    boolean isDeletable();

    boolean isUnlocked();

    boolean usesThumbnailImage();

    boolean isFavorite();

    void loadThumbnail(ImageView imageView);

    void setNew(boolean isNew);

    void setFavorite(boolean favorite);

    /**
     * Per-item download state. bindItem sets it from lock, cache and active-task checks,
     * onItemClick toggles CAN_DOWNLOAD and DOWNLOADING, and a finished download moves it to
     * DOWNLOAD_COMPLETED.
     */
    enum InPlaceDownloadState {
        UNKNOWN,
        LOCKED,
        CAN_DOWNLOAD,
        DOWNLOADING,
        DOWNLOAD_COMPLETED
    }

    /**
     * Entry for the built-in original look: it always reports loaded, unlocked and not new, and
     * its look data is the shared DEFAULT_LOOK_DATA.
     */
    final class DefaultLookItem extends BaseLookItem {
        DefaultLookItem() {
            super("default_original_looks");
        }

        @Override
        public YMKPrimitiveData.LookData getLookData() {
            return BaseLookItem.DEFAULT_LOOK_DATA;
        }

        @Override
        public Observable<YMKPrimitiveData.LookData> loadLookData() {
            return Observable.just(BaseLookItem.DEFAULT_LOOK_DATA);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            Context context = imageView.getContext();
            // Non-Activity contexts load at once; an Activity context loads only when its
            // permission check passes.
            if (!(context instanceof Activity) || PermissionChecker.of((Activity) context).pass()) {
                Glide.with(context).load(Integer.valueOf(DefaultLookIconResolver.getDefaultIcon())).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
            }
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean isLookDataLoaded() {
            return true;
        }

        @Override
        public boolean usesThumbnailImage() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }
    }

    /**
     * Entry whose thumbnail is the INPLACE image of its metadata; it is the only class here that
     * reports supportsInPlaceDownload, which lets bindItem consider the purchase label for it.
     */
    final class InPlaceLookItem extends BaseLookItem {
        InPlaceLookItem(MakeupItemMetadata makeupItemMetadata) {
            super(makeupItemMetadata);
            // Fills the look-data cache up front, unless the lookup resolves to the default look,
            // so that isLookDataLoaded can already be true at first bind.
            getLookData();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // The EMPTY metadata sentinel has no image, so the view is left untouched.
            if (getMetadata() != MakeupItemMetadata.EMPTY) {
                MakeupImageLoader.loadMakeupItemImage(getMetadata(), imageView, ImageType.INPLACE, R.drawable.store_natural_default);
            }
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnailImage() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }

        @Override
        public boolean supportsInPlaceDownload() {
            return true;
        }
    }

    /**
     * Entry backed by a network brand look. Its name and thumbnail URL come from that look rather
     * than from the metadata, and it is never new or deletable.
     */
    final class NetworkLookItem extends BaseLookItem {
        private final DoNetworkBrand.Look look;

        @Override
        public void setNew(boolean isNew) {
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnailImage() {
            return false;
        }

        @Override
        public boolean isDeletable() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }

        public NetworkLookItem(DoNetworkBrand.Look look, MakeupItemMetadata makeupItemMetadata) {
            super(makeupItemMetadata);
            this.look = look;
            getLookData();
        }

        @Override
        public String getName() {
            return this.look.getName();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            MakeupImageLoader.loadImage(Uri.parse(this.look.getThumbnailUrl()), imageView, R.drawable.store_natural_default);
        }
    }

    /**
     * Entry built from a guid only; its thumbnail is the look data's thumbnail path, loaded from
     * assets or the file system.
     */
    class PathLookItem extends BaseLookItem {
        public PathLookItem(String guid) {
            super(guid);
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            // Cached data lets the image load straight away, without the placeholder or an
            // asynchronous lookup.
            if (isLookDataLoaded()) {
                loadPathImage(imageView, getLookData());
                return;
            }
            Context context = imageView.getContext();
            // The placeholder is set only for an Activity context whose permission check passes;
            // other contexts keep whatever image the view already shows until the lookup finishes.
            if (context instanceof Activity) {
                if (PermissionChecker.of((Activity) context).pass()) {
                    imageView.setImageResource(R.drawable.store_natural_default);
                }
            }
            // The lookup result is delivered on the main thread before it touches the view; errors
            // go to the shared Rx error handler instead of the view.
            loadLookData().observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<LookData>) lookData -> onLookDataLoaded(imageView, lookData), RxSchedulers.ERROR_HANDLER);
        }

        private void onLookDataLoaded(ImageView imageView, LookData lookData) throws Exception {
            loadPathImage(imageView, lookData);
        }

        private void loadPathImage(ImageView imageView, LookData lookData) {
            Context context = imageView.getContext();
            String path = lookData.getThumbnailPath();
            if (context instanceof Activity) {
                if (!PermissionChecker.of((Activity) context).pass()) {
                    return;
                }
            }
            // Asset paths are converted to an asset Uri for Glide; any other path is treated as a
            // local file.
            com.bumptech.glide.RequestManager requestManager = Glide.with(context);
            (AssetUtils.isAssetPath(path) ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(path))) : requestManager.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
        }

        @Override
        public boolean isUnlocked() {
            return true;
        }

        @Override
        public boolean usesThumbnailImage() {
            return false;
        }
    }

    /**
     * Entry whose thumbnail is the THUMBNAIL image of its metadata, and whose lock state comes
     * from that metadata.
     */
    final class ThumbnailLookItem extends BaseLookItem {
        ThumbnailLookItem(MakeupItemMetadata makeupItemMetadata) {
            super(makeupItemMetadata);
            getLookData();
        }

        @Override
        public void loadThumbnail(ImageView imageView) {
            MakeupImageLoader.loadMakeupItemImage(getMetadata(), imageView, ImageType.THUMBNAIL, R.drawable.store_natural_default);
        }

        @Override
        public boolean isUnlocked() {
            if (getMetadata() == null) {
                return false;
            }
            // XOR with true is plain negation, so a locked item reports not unlocked.
            return getMetadata().isLocked() ^ true;
        }

        @Override
        public boolean usesThumbnailImage() {
            return true;
        }
    }

    abstract class BaseLookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements LookEffectItem {
        /**
         * Loaded once, blocking, when the class initializes. Every lookup that resolves to the
         * default guid returns this shared instance instead of caching its own copy.
         */
        static final LookData DEFAULT_LOOK_DATA = PanelDataCenter.observeLookData("default_original_looks").blockingGet();
        /**
         * Null until a non-default look is resolved; isLookDataLoaded checks exactly this field.
         */
        private LookData cachedLookData;
        InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;
        /**
         * False until the asynchronous check started by the constructors reports back on the main
         * thread.
         */
        private boolean favorite;
        private final String guid;
        private final MakeupItemMetadata item;

        @Override
        public int getLayoutRes() {
            // Consultation mode uses its own row layout; all other modes share the regular grid
            // item.
            return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? R.layout.camera_effect_grid_item_consultation
                    : R.layout.camera_effect_grid_item;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
            // The cast assumes createViewHolder produced this holder, which is always a
            // LookItemViewHolder.
            bindItem(adapter, (LookItemViewHolder) holder, position, list);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return createHolder(view, adapter);
        }

        public boolean supportsInPlaceDownload() {
            return false;
        }

        BaseLookItem(MakeupItemMetadata makeupItemMetadata) {
            this.item = makeupItemMetadata;
            // Null metadata gives an empty guid, so equality for that item falls back to identity.
            this.guid = makeupItemMetadata != null ? makeupItemMetadata.getGuid() : "";
            checkFavorite();
        }

        BaseLookItem(String guid) {
            this.guid = guid;
            // The metadata is read synchronously from the readable app database for this guid.
            this.item = MakeupMetadataRepository.getByGuid(AppContextHolder.getReadableDatabase(), guid);
            checkFavorite();
        }

        @Override
        public final String getGuid() {
            // Null and empty guids both come back as "" (XOR with true negates isEmpty).
            return TextUtils.isEmpty(this.guid) ^ true ? this.guid : "";
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            return this.item;
        }

        /**
         * Synchronous lookup that caches its result. If the store answers with the default look,
         * for example for an unknown guid, the shared default is returned and nothing is cached.
         * Later calls then query again, and isLookDataLoaded stays false.
         */
        public LookData getLookData() {
            if (isLookDataLoaded()) {
                return this.cachedLookData;
            }
            LookData lookData = PanelDataCenter.getLookData(this.guid);
            if ("default_original_looks".equals(lookData.getGuid())) {
                return DEFAULT_LOOK_DATA;
            }
            this.cachedLookData = lookData;
            return this.cachedLookData;
        }

        @Override
        public Observable<LookData> loadLookData() {
            if (isLookDataLoaded()) {
                return Observable.just(this.cachedLookData);
            }
            // Same caching rule as getLookData, applied as the asynchronous result passes through.
            return PanelDataCenter.observeLookData(this.guid).doOnSuccess((Consumer<LookData>) lookData -> cacheLookData(lookData)).toObservable();
        }

        private void cacheLookData(LookData lookData) throws Exception {
            if (!"default_original_looks".equals(lookData.getGuid())) {
                this.cachedLookData = lookData;
            }
        }

        @Override
        public boolean isLookDataLoaded() {
            return this.cachedLookData != null;
        }

        @Override
        public String getName() {
            // Name priority is display name, then metadata name, then the name derived from the
            // look data, which may trigger a synchronous lookup.
            if (this.item != null) {
                String e = this.item.getDisplayName();
                if (!TextUtils.isEmpty(e)) {
                    return e;
                }
                e = this.item.getName();
                if (!TextUtils.isEmpty(e)) {
                    return e;
                }
            }
            return PanelDataCenter.getLookName(getLookData());
        }

        @Override
        public boolean isDeletable() {
            boolean deletable = false;
            // Without cached data the item is not deletable. Once data is cached, only downloaded
            // and custom looks are.
            if (!isLookDataLoaded()) {
                return false;
            }
            SourceType sourceType = getLookData().getSourceType();
            if (sourceType == SourceType.DOWNLOAD || sourceType == SourceType.CUSTOM) {
                deletable = true;
            }
            return deletable;
        }

        public boolean isNew() {
            return getLookData().isNew();
        }

        @Override
        public void setNew(boolean isNew) {
            // Only cached, downloaded looks carry a new badge; the flag is set on the in-memory
            // data and also passed to PanelDataCenter.setNewBadge.
            if (isLookDataLoaded()) {
                LookData lookData = getLookData();
                if (lookData.getSourceType() == SourceType.DOWNLOAD) {
                    lookData.setNew(Boolean.valueOf(isNew));
                    PanelDataCenter.setNewBadge(lookData.getGuid(), isNew);
                }
            }
        }

        public String getThumbnailPath() {
            String path = getLookData().getThumbnailPath();
            // Null or empty thumbnail paths both come back as "".
            return TextUtils.isEmpty(path) ? "" : path;
        }

        @Override
        public boolean isFavorite() {
            return this.favorite;
        }

        @Override
        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        boolean isDownloading() {
        	return LookEffectItem.InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        @Override
        public boolean equals(Object obj) {
            // Items with an empty guid compare by identity on either side, so two guid-less items
            // never match each other. Otherwise equality is guid equality.
            if (!(obj instanceof BaseLookItem) || TextUtils.isEmpty(this.guid)) {
                return this == obj;
            } else {
                BaseLookItem baseLookItem = (BaseLookItem) obj;
                if (TextUtils.isEmpty(baseLookItem.guid)) {
                    return this == obj;
                } else {
                    return this.guid.equals(baseLookItem.guid);
                }
            }
            
        }

        @Override
        public int hashCode() {
            // Matches equals: identity hash for guid-less items, guid hash otherwise.
            return TextUtils.isEmpty(this.guid) ? System.identityHashCode(this) : this.guid.hashCode();
        }

        public LookItemViewHolder createHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new LookItemViewHolder(view, adapter);
        }

        /**
         * Binds a row and recomputes downloadState on every bind. Any adapter other than
         * HairDyeAdapter ends in an IllegalArgumentException after no binding work.
         */
        public void bindItem(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookItemViewHolder holder, int position, List<Object> list) {
            if (adapter instanceof HairDyeAdapter) {
                HairDyeAdapter lookAdapter = (HairDyeAdapter) adapter;
                holder.deleteIconView.setOnClickListener(view -> onDeleteClicked(holder, lookAdapter, position, view));
                holder.setDeleteIconVisible(canShowDelete(lookAdapter, this));
                holder.itemView.setOnTouchListener((view, event) -> dispatchTouch(lookAdapter, position, view, event));
                if (lookAdapter.owner.isAlternateLayout()) {
                    holder.showSelectedVideoIcon();
                } else {
                    holder.showSelectedIcon();
                }
                holder.setItemTag(Long.valueOf((long) position));
                if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                    // Outside consultation mode the first row is shown as the no-effect entry.
                    holder.setEffectNoneVisible(position == 0);
                }
                holder.loadPhoto((LookEffectItem) this);
                holder.setName(getName());
                holder.setNewIconVisible(isNew());
                // Cached look data, or an adapter configured to hide downloads, counts as already
                // downloaded.
                boolean completed = isLookDataLoaded() || lookAdapter.getOptions().isDownloadHidden();
                if (!isUnlocked()) {
                    this.downloadState = InPlaceDownloadState.LOCKED;
                } else if (completed) {
                    this.downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
                } else {
                    this.downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                }
                holder.setDownloadState(this.downloadState);
                // The first row and items without metadata never look up a download task.
                if (!(position == 0 || getMetadata() == null)) {
                    // An active task for this guid overrides the state just computed with
                    // DOWNLOADING, so a rebind during a download keeps its progress UI.
                    DownloadTask task = DownloadManager.getTask(DownloadKey.LookKey.of(getGuid()));
                    if (task != null) {
                        holder.showDownloading();
                        this.downloadState = InPlaceDownloadState.DOWNLOADING;
                        holder.showDownloading();
                        // A progress and completion subscription is made only while the adapter's
                        // downloadingGuids does not contain this guid. Otherwise the progress
                        // arrives as a partial-bind payload.
                        if (!lookAdapter.downloadingGuids.contains(getGuid())) {
                            InPlaceDownload.Session session = new InPlaceDownload.Session(lookAdapter);
                            lookAdapter.addDownloadDisposable(task.toSingle(event -> onDownloadProgress(holder, event), AndroidSchedulers.mainThread())
                                    .subscribe((Consumer<DownloadCompleteEvent>) event -> onDownloadCompleted(session, holder, event),
                                            (Consumer<Throwable>) th -> onDownloadFailed(session, th)), getGuid());
                        } else if (!CollectionUtils2.isEmpty((Collection) list) && (list.get(0) instanceof Double)) {
                            // The payload is a fraction, for example 0.42 becomes progress 42.
                            holder.setDownloadProgress((int) (((Double) list.get(0)).doubleValue() * 100.0d));
                        }
                    }
                }
                holder.itemView.setOnClickListener(view -> onItemClick(lookAdapter, position, holder, view));
                if (isFavorite()) {
                    holder.setFavoriteVisible(true);
                    holder.clearHotSale();
                    holder.setHotSaleVisible(false);
                } else {
                    holder.setFavoriteVisible(false);
                    if (shouldShowPurchase()) {
                        holder.loadHotSaleIcon(ShopEventUtils.hasShopEvent(getGuid()) ? ShopEventUtils.getShopLabel(getGuid()) : null);
                        // The sale label shows only when a shop event exists and the delete icon
                        // is not allowed. For example, an event with delete enabled in
                        // consultation mode stays hidden.
                        holder.setHotSaleVisible(!(canShowDelete(lookAdapter, this) || !ShopEventUtils.hasShopEvent(getGuid())));
                    } else {
                        holder.clearHotSale();
                        holder.setHotSaleVisible(false);
                    }
                }
                showHowTo(lookAdapter, holder, position);
                return;
            }
            throw new IllegalArgumentException("Incompatible adapter! Need " + HairDyeAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
        }

        private static void onDeleteClicked(LookItemViewHolder holder, HairDyeAdapter lookAdapter, int position, View view) {
            // A disabled delete icon ignores taps; the icon hides before the adapter's delete
            // listener is told the position.
            if (holder.deleteIconView.isEnabled()) {
                holder.setDeleteIconVisible(false);
                lookAdapter.deleteListener.onDelete(position);
            }
        }

        private static boolean dispatchTouch(HairDyeAdapter lookAdapter, int position, View view, MotionEvent motionEvent) {
            return lookAdapter.itemTouchListener.onTouch(view, motionEvent, position);
        }

        private static void onDownloadProgress(LookItemViewHolder holder, DownloadProgressEvent downloadProgressEvent) throws Exception {
            // The progress fraction is scaled to a whole percent, for example 0.5 becomes 50.
            holder.setDownloadProgress((int) (downloadProgressEvent.getProgress() * 100.0d));
        }

        private void onDownloadCompleted(InPlaceDownload.Session session, LookItemViewHolder holder, DownloadCompleteEvent downloadCompleteEvent) throws Exception {
            // The session is told first; then the item and its row are marked downloaded.
            session.onCompleted(getMetadata());
            this.downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            holder.showDownloaded();
        }

        private void onDownloadFailed(InPlaceDownload.Session session, Throwable th) throws Exception {
            session.onFailed(getMetadata());
        }

        private void onItemClick(HairDyeAdapter lookAdapter, int position, LookItemViewHolder holder, View view) {
            // The adapter's listener runs first, whatever the state; afterwards only CAN_DOWNLOAD
            // and DOWNLOADING change, swapping to each other along with the matching row UI.
            if (lookAdapter.itemClickListener != null) {
                lookAdapter.itemClickListener.onItemClick(view, position);
            }
            switch (this.downloadState) {
                case UNKNOWN:
                    Log.d("BaseItem", "state " + this.downloadState);
                    break;
                case LOCKED:
                    Log.d("BaseItem", "from StateLocked to StateLocked");
                    break;
                case CAN_DOWNLOAD:
                    this.downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;
                case DOWNLOADING:
                    this.downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showDownloadButton();
                    break;
                case DOWNLOAD_COMPLETED:
                    Log.d("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;
                default:
                    break;
            }
        }

        private boolean shouldShowPurchase() {
            // Only items supporting in-place download, and not yet downloaded, may show the
            // purchase label.
            return supportsInPlaceDownload() && this.downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        private boolean canShowDelete(HairDyeAdapter lookAdapter, LookEffectItem lookEffectItem) {
            // Deleting needs consultation mode, deletion enabled on the adapter and a deletable
            // item.
            return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && lookAdapter.isDeleteEnabled() && lookEffectItem.isDeletable();
        }

        private static boolean isHowToAvailable(String guid) {
            return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && ConsultationLookHowToUnit.hasHowTo(guid);
        }

        private void showHowTo(HairDyeAdapter lookAdapter, LookItemViewHolder holder, int position) {
            // The how-to buttons appear only in consultation mode, for the selected row, and for a
            // guid that has how-to content. Every other row gets the how-to, cart and sample views
            // hidden.
            if (isHowToAvailable(getGuid()) && isHowToPosition(lookAdapter, this, position)) {
                holder.showButtonType(ConsultationLookHowToUnit.getHowTo(getGuid()));
                return;
            }
            holder.setHowToVisible(false);
            holder.setCartVisible(false);
            holder.setSampleVisible(false);
        }

        private boolean isHowToPosition(HairDyeAdapter lookAdapter, LookEffectItem lookEffectItem, int position) {
            return lookAdapter.getSelectedPosition() == position && ConsultationLookHowToUnit.hasHowTo(lookEffectItem.getGuid());
        }

        private void checkFavorite() {
            // Runs for each constructed item; the result lands on the main thread, and a failure
            // is only logged while favorite stays false.
            PanelDataCenter.isFavoriteLook(this.guid).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) isFavorite -> onFavoriteChecked(isFavorite),
                    (Consumer<Throwable>) th -> onFavoriteCheckError(th));
        }

        private void onFavoriteChecked(Boolean isFavorite) throws Exception {
            Log.d("BaseItem", "FavoriteLookInfoDao.exists succeed is favorite: " + isFavorite);
            this.favorite = isFavorite;
        }

        private static void onFavoriteCheckError(Throwable th) throws Exception {
            Log.e("BaseItem", "FavoriteLookInfoDao.exists error", th);
        }
    }
}
