/*
 * Models the entries of a paged camera look grid and binds each one into a
 * CameraLookItemViewHolder under a FlexibleAdapter that must be a BasePagingSource. BaseLookItem
 * resolves look data lazily through PanelDataCenter, caches it, and reads the favorite flag with a
 * blocking call while it is being constructed. It also tracks an in-place download indicator that
 * bind, click and download callbacks move between states. Two static values are shared by every
 * item: the default look data, fetched once when BaseLookItem initialises, and a weak map from
 * item views to the last item bound to them. Asynchronous thumbnail callbacks check that map, so
 * bindViewHolder must register the view before those results arrive.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CollectionDownloadState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit.DefaultLookIconResolver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.pf.common.checks.NullChecks;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadTask;
import com.pf.common.rx.RxErrors;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contract for a look entry in the grid: identity, display name, thumbnail loading, favorite flag,
 * and access to its look data as an Observable.
 */
public interface LookEffectItem {
  /**
   * States of an item's download indicator. bindViewHolder sets LOCKED, CAN_DOWNLOAD,
   * DOWNLOAD_COMPLETED or DOWNLOADING, handleClick swaps CAN_DOWNLOAD and DOWNLOADING, and a
   * finished download sets DOWNLOAD_COMPLETED.
   */
  enum InPlaceDownloadState {
    UNKNOWN,
    LOCKED,
    CAN_DOWNLOAD,
    DOWNLOADING,
    DOWNLOAD_COMPLETED
  }

  /**
   * True once look data is available without a lookup. In BaseLookItem this means cachedData is
   * set; several subclasses override it with a constant.
   */
  boolean isLoaded();

  String getId();

  void loadImage(@NonNull ImageView image);

  String getName();

  boolean isShop();

  boolean isFavorite();

  void setFavorite(boolean isFavorite);

  @Nonnull
  Observable<YMKPrimitiveData.LookData> observeData();

  /**
   * May be null, for example for placeholder and original items, or when the repository has no
   * record for the guid.
   */
  @Nullable
  MakeupItemMetadata getMetadata();

  abstract class BaseLookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<CameraLookItemViewHolder>
      implements LookEffectItem {

    /**
     * Null for the placeholder and original types; otherwise passed in, or looked up by guid in
     * the id constructor.
     */
    private final MakeupItemMetadata metadata;
    /**
     * Drives equals and hashCode. It is the empty string when the item was built from null
     * metadata.
     */
    private final String id;
    final LookType lookType;
    /**
     * Filled in by loadFavorite during construction and stays false when that lookup fails or is
     * skipped.
     */
    private boolean favorite;

    /**
     * Fetched with a blocking call when the class first initialises. It is returned for ids that
     * resolve to the default look and serves as the fallback name source.
     */
    @SuppressWarnings("ConstantConditions")
    static final YMKPrimitiveData.LookData defaultBuiltinLookData =
        PanelDataCenter.observeLookData("default_original_looks").blockingGet();

    /**
     * The item last bound to each item view, used to drop image results for views that were
     * bound to another item in the meantime.
     */
    private static final Map<View, BaseLookItem> boundItems = new WeakHashMap<>();

    /** Whether the item view holding this view was last bound to this item (true if unbound). */
    boolean isBoundTo(@NonNull final View view) {
      // Walks from the given view up through its View parents, and the first ancestor found in
      // boundItems decides the result. For example, an ImageView inside an item view is not in the
      // map, but its parent item view is, so the result is whether that view's item equals this
      // one.
      for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
        final BaseLookItem owner = boundItems.get(v);
        if (owner != null) {
          return this.equals(owner);
        }
      }
      // Views with no registered ancestor count as bound, so image results are still applied to
      // them.
      return true;
    }



    /**
     * Keeps lookType as given, so this path never remaps DOWNLOADED to BUILT_IN. Null metadata
     * gives an empty id, which makes equals fall back to identity.
     */
    BaseLookItem(@Nullable final MakeupItemMetadata metadata,
                 @Nonnull final LookType lookType) {
      this.metadata = metadata;
      this.id = metadata != null ? metadata.getGuid() : "";
      this.lookType = NullChecks.checkNotNull(lookType);
      // Blocks for up to five seconds; see loadFavorite.
      loadFavorite();
    }

    /**
     * Resolves the look by id. Placeholder and original looks skip the metadata lookup and the
     * favorite read; every other type does both.
     */
    BaseLookItem(@Nonnull final String id,
                 @Nonnull final LookType lookType) {
      this.id = id;

      switch (NullChecks.checkNotNull(lookType)) {
        case PLACEHOLDER:
        // The early return leaves favorite false, because loadFavorite is never called for these
        // types.
        case ORIGINAL: {
          this.metadata = null;
          this.lookType = lookType;
          return;
        }
        case DOWNLOADED: {
          // Downloaded looks that ship with the app count as built-in.
          this.lookType = PanelDataCenter.isBuiltInLook(getYmkData())
              ? LookType.BUILT_IN
              : LookType.DOWNLOADED;
          break;
        }
        default: {
          this.lookType = lookType;
          break;
        }
      }

      // Metadata is found by the look's guid; with no record for it, metadata stays null.
      this.metadata = MakeupMetadataRepository.getByGuid(AppContextHolder.getReadableDatabase(), id);
      loadFavorite();
    }

    @Override
    public final String getId() {
      // Turns a null or empty id into "".
      return !TextUtils.isEmpty(id) ? id : "";
    }

    @Override
    public MakeupItemMetadata getMetadata() {
      return metadata;
    }

    /**
     * Set by getYmkData or by observeData's success callback. The default look data is never
     * stored here, so an id that resolves to the default look keeps isLoaded false and is looked
     * up again on later calls.
     */
    @Nullable
    private YMKPrimitiveData.LookData cachedData;

    /**
     * Synchronous access to the look data. It returns the cache when present; otherwise it queries
     * PanelDataCenter and caches the result unless the result is the default look.
     */
    public YMKPrimitiveData.LookData getYmkData() {

      if (isLoaded()) {
        return NullChecks.checkNotNull(cachedData);
      }

      final YMKPrimitiveData.LookData data = PanelDataCenter.getLookData(id);

      // The default look is returned as the shared instance and deliberately not cached, which
      // keeps isLoaded false for this item.
      if ("default_original_looks".equals(data.getGuid())) {
        return defaultBuiltinLookData;
      }

      cachedData = data;
      return cachedData;
    }

    @Nonnull
    @Override
    public Observable<YMKPrimitiveData.LookData> observeData() {

      // With data already cached, the Observable emits immediately and no lookup is made.
      if (isLoaded()) {
        return Observable.just(NullChecks.checkNotNull(cachedData));
      }

      // The lookup result is cached on success (by the same default-look rule as getYmkData) and
      // then converted to an Observable for callers.
      return PanelDataCenter.observeLookData(id)
          .doOnSuccess((Consumer<YMKPrimitiveData.LookData>) BaseLookItem.this::cacheData).toObservable();
    }


    /**
     * Mirrors getYmkData: data for the default look is not cached.
     */
    private void cacheData(final YMKPrimitiveData.LookData data) throws Exception {
      if (!"default_original_looks".equals(data.getGuid())) {
        cachedData = data;
      }
    }

    @Override
    public boolean isLoaded() {
      return cachedData != null;
    }

    @Override
    public String getName() {
      // The name comes from the first non-empty of: the metadata display name, the metadata name,
      // and the name derived from the look data.
      if (metadata != null) {
        final String name = metadata.getDisplayName();
        if (!TextUtils.isEmpty(name)) {
          return name;
        }

        final String color = metadata.getName();
        if (!TextUtils.isEmpty(color)) {
          return color;
        }
      }

      // When data is not cached, the name is taken from the default look data instead of starting
      // a lookup.
      return PanelDataCenter.getLookName(isLoaded() ? getYmkData() : defaultBuiltinLookData);
    }

    /**
     * Stays false until data is cached. Once cached, it is true only for the DOWNLOAD, CUSTOM and
     * MAKEUP_PREMIUM source types.
     */
    public boolean hasDownloadSource() {
      if (!isLoaded()) {
        return false;
      }

      final YMKPrimitiveData.SourceType sourceType = getYmkData().getSourceType();

      return sourceType == YMKPrimitiveData.SourceType.DOWNLOAD
          || sourceType == YMKPrimitiveData.SourceType.CUSTOM
          || sourceType == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
    }

    /**
     * Returns the look's new flag, but only when data is cached; bindViewHolder uses it to show
     * the new icon.
     */
    public boolean isExpandable() {
      return isLoaded() && getYmkData().isNew();
    }

    /**
     * Sets and persists the look data's new flag, not the favorite field. It does nothing unless
     * data is cached and its source type is DOWNLOAD.
     */
    public void setFavoriteState(final boolean isFavorite) {

      if (!isLoaded()) {
        return;
      }

      final YMKPrimitiveData.LookData data = getYmkData();
      if (data.getSourceType() != YMKPrimitiveData.SourceType.DOWNLOAD) {
        return;
      }
      data.setNew(isFavorite);
      PanelDataCenter.saveNewState(data, isFavorite);
    }

    /**
     * Returns the thumbnail path, or "" when it is empty. May trigger a lookup through getYmkData.
     */
    @Nonnull
    public String getLabel() {
      final String label = getYmkData().getThumbnailPath();
      return TextUtils.isEmpty(label) ? "" : label;
    }

    @Override
    public final boolean isShop() {
      return lookType == LookType.SHOP;
    }

    @Override
    public boolean isFavorite() {
      return favorite;
    }

    @Override
    public void setFavorite(final boolean isFavorite) {
      favorite = isFavorite;
    }

    /**
     * Two items with non-empty ids are equal when their ids match; otherwise only the same
     * instance is equal. Two distinct items that both have id "" are therefore unequal.
     */
    @Override
    public final boolean equals(final Object that) {
      return that instanceof BaseLookItem
          && !TextUtils.isEmpty(this.id)
          && !TextUtils.isEmpty(((BaseLookItem) that).id)
          ? this.id.equals(((BaseLookItem) that).id)
          : this == that;
    }

    /**
     * Consistent with equals: items with equal ids share a hash, and items with empty ids all hash
     * like "".
     */
    @Override
    public final int hashCode() {
      return this.id.hashCode();
    }

    @Override
    public int getLayoutRes() {
      return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
          ? R.layout.camera_effect_grid_item_consultation
          : R.layout.camera_effect_grid_item;
    }

    public CameraLookItemViewHolder createViewHolder(final View view,
                                                     final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
      return new CameraLookItemViewHolder(view, adapter);
    }

    /**
     * When this returns false, bindViewHolder shows the item as LOCKED.
     */
    public boolean isDownloadAllowed() {
      return true;
    }

    /**
     * Binds listeners, selection visuals, name and new icon, then the download state and any
     * running download, and finally the favorite/hot-sale badges and the how-to controls.
     */
    public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter,
                               final CameraLookItemViewHolder holder,
                               final int position,
                               final List<Object> payloads) {

      // A BasePagingSource is required because its touch listener, viewer, pending guids and
      // selected position are all read below.
      if (!(adapter instanceof BasePagingSource)) {
        throw new IllegalArgumentException(
            "Incompatible adapter! Need "
                + BasePagingSource.class.getSimpleName() + " but get "
                + adapter.getClass().getSimpleName());
      }
      final BasePagingSource pagingSource = (BasePagingSource) adapter;

      // The position is captured at bind time and passed to the paging source's touch handler.
      holder.itemView.setOnTouchListener(
          (v, event) -> pagingSource.touchListener.onTouch(v, event, position));

      if (!pagingSource.viewer.isVideoMode()) {
        holder.showThumbnailSelected();
      } else {
        holder.showVideoThumbnailSelected();
      }
      holder.setPhotoTag((long) position);

      if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
        // Outside consultation mode, the first position is marked as the "none" choice.
        holder.setNoneSelected(position == 0);
      }

      // Registers the view before any image is requested, so that asynchronous onDataReady
      // callbacks can tell whether this view has since been rebound to another item.
      boundItems.put(holder.itemView, this);
      holder.bindEffectItem(this);
      holder.setThumbName(getName());
      holder.setNewIconVisible(isExpandable());

      switch (lookType) {
        case PLACEHOLDER:
        case ORIGINAL:
        // Looks that ship with the app, and the fixed entries, need no download and show as
        // completed.
        case BUILT_IN: {
          holder.showDownloadCompleted();
          break;
        }
        case SHOP:
        case DOWNLOADED:
        case PREMIUM:
        case VIDEO_CONSULTATION: {

          // Consultation mode shows the item as completed even when its data is not cached.
          final boolean isValidDataOrRestoration =
              isLoaded() || QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
          // For example, a download that is allowed, with no cached data and consultation mode
          // off, gives CAN_DOWNLOAD; cached data gives DOWNLOAD_COMPLETED.
          downloadState = !isDownloadAllowed()
              ? InPlaceDownloadState.LOCKED
              : (isValidDataOrRestoration
              ? InPlaceDownloadState.DOWNLOAD_COMPLETED
              : InPlaceDownloadState.CAN_DOWNLOAD);
          holder.setDownloadState(downloadState);

          // Position 0 and items without metadata skip the check for a running download.
          if (position != 0 && getMetadata() != null) {
            final DownloadTask task;
            // Premium looks look for an active task in the collection download registry; the other
            // types ask DownloadManager by look key.
            if (lookType == LookType.PREMIUM) {
              task = CollectionDownloadState.getActiveDownload(getId());
            } else {
              task = DownloadManager.getTask(DownloadKey.LookKey.of(getId()));
            }
            // An active task overrides the state computed above and shows the downloading
            // indicator.
            if (task != null) {
              holder.resetToDownloading();
              downloadState = InPlaceDownloadState.DOWNLOADING;
              holder.showDownloading();

              // Subscribe once per look; later binds only refresh the progress from the payload.
              if (!pagingSource.pendingGuids.contains(getId())) {
                // The callback is tied to the paging source and is told about completion or a
                // reset.
                final InvokeAction.LookDownloadCallback callback =
                    new InvokeAction.LookDownloadCallback(pagingSource);
                // Progress events update this holder on the main thread. Completion and error go
                // to the consumers built below, and trackDeletion receives the subscription
                // together with the look id.
                pagingSource.trackDeletion(task
                    .toSingle(event -> updateProgress(holder, event), AndroidSchedulers.mainThread())
                    .subscribe(onDownloadComplete(callback, holder), onDownloadError(callback)), getId());
              } else {
                if (!CollectionUtils2.isEmpty(payloads)
                    && payloads.get(0) instanceof Double) {
                  // The payload is a fraction that is truncated to a percent, so 0.425 becomes 42.
                  final int percent = (int) (((Double) payloads.get(0)) * 100);
                  holder.setDownloadProgress(percent);
                }
              }
            }
          }
          break;
        }
        default: {
          break;
        }
      }
      // The click handler reads downloadState, so it must see the value set above.
      holder.itemView.setOnClickListener(view -> handleClick(pagingSource, position, holder, view));
      // A favorite hides the hot-sale badge and clears its icon.
      if (isFavorite()) {
        holder.setFavoriteVisible(true);
        holder.clearHotSaleIcon();
        holder.setHotSaleVisible(false);
      } else {
        holder.setFavoriteVisible(false);
        // Shop items that are not completed, and collection items per their override, show the
        // hot-sale badge path.
        if (needsDownload()) {
          holder.loadHotSaleIcon(ShopEventUtils.hasShopEvent(getId()) ? ShopEventUtils.getShopLabel(getId()) : null);
          // The icon gets a shop label only when a shop event exists, but the badge is also
          // visible for collection items without one.
          holder.setHotSaleVisible(ShopEventUtils.hasShopEvent(getId()) || lookType == LookType.MAKEUP_COLLECTION);
        } else {
          holder.clearHotSaleIcon();
          holder.setHotSaleVisible(false);
        }
      }
      showHowTo(pagingSource, holder, position);
    }

    /**
     * Converts the fraction to a percent by truncation, so 0.999 shows 99.
     */
    private static void updateProgress(final CameraLookItemViewHolder holder,
                                       final DownloadProgressEvent event) {
      final int percent = (int) (event.getProgress() * 100);
      holder.setDownloadProgress(percent);
    }

    /**
     * Reports the finished look to the callback first, then marks the item completed and updates
     * the holder that was bound when the subscription was made.
     */
    private Consumer<DownloadCompleteEvent> onDownloadComplete(
        final InvokeAction.LookDownloadCallback callback,
        final CameraLookItemViewHolder holder) {
      return event -> {
        callback.onDownloadFinished(getMetadata());
        downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
        holder.showDownloadCompleted();
      };
    }

    /**
     * Only notifies the callback; downloadState is left unchanged here.
     */
    private Consumer<Throwable> onDownloadError(final InvokeAction.LookDownloadCallback callback) {

      return error -> callback.onDownloadReset(getMetadata());
    }

    /**
     * Forwards the click to the adapter's listener, then toggles the indicator. This method itself
     * starts and cancels nothing.
     */
    private void handleClick(@Nonnull final BasePagingSource adapter,
                             final int position,
                             @Nonnull final CameraLookItemViewHolder holder,
                             @Nonnull final View v) {

      if (adapter.mItemClickListener != null) {
        adapter.mItemClickListener.onItemClick(v, position);
      }
      // Only CAN_DOWNLOAD and DOWNLOADING change state, and they swap with each other; every other
      // state is just logged.
      switch (downloadState) {
        case UNKNOWN: {
          Log.debug("BaseItem", "state " + downloadState);
          break;
        }
        case LOCKED: {
          Log.debug("BaseItem", "from StateLocked to StateLocked");
          break;
        }
        case CAN_DOWNLOAD: {
          downloadState = InPlaceDownloadState.DOWNLOADING;
          holder.showDownloading();
          break;
        }
        case DOWNLOADING: {
          downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
          holder.showInPlaceDownloadable();
          break;
        }
        case DOWNLOAD_COMPLETED: {
          Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
          break;
        }
        default: {
          break;
        }
      }
    }

    boolean isDownloading() {
      return InPlaceDownloadState.DOWNLOADING == downloadState;
    }

    /**
     * Starts as UNKNOWN, so a click before the first bind only logs.
     */
    InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;

    /**
     * True for shop items whose download has not completed; CollectionItem overrides the rule.
     */
    boolean needsDownload() {
      return isShop()
          && (downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED);
    }

    /**
     * True only in consultation mode when a how-to exists for the id.
     */
    private static boolean isConsultationLook(final String consultationId) {
      return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
          && ConsultationLookHowToUnit.hasHowTo(consultationId);
    }

    /**
     * Shows the how-to button only on the selected position of a consultation look. In every other
     * case it hides the how-to, shopping-cart and free-sample controls.
     */
    private void showHowTo(@Nonnull final BasePagingSource adapter,
                           @Nonnull final CameraLookItemViewHolder holder,
                           final int position) {
      if (isConsultationLook(getId()) && isHowToPosition(adapter, this, position)) {
        holder.showButton(ConsultationLookHowToUnit.getHowTo(getId()));
      } else {
        holder.setHowToVisible(false);
        holder.setShoppingCartVisible(false);
        holder.setFreeSampleVisible(false);
      }
    }

    private boolean isHowToPosition(final @Nonnull BasePagingSource adapter, final @Nonnull LookEffectItem data, final int position) {
      return adapter.getSelectedPosition() == position && ConsultationLookHowToUnit.hasHowTo(data.getId());
    }

    /**
     * Called from the constructors, so creating an item blocks its thread for up to five seconds.
     * On timeout or error the exception is logged and favorite keeps its current value, which is
     * false.
     */
    @SuppressLint("CheckResult")
    private void loadFavorite() {

      try {
        favorite = PanelDataCenter.isFavoriteLook(id)
            .timeout(5L, TimeUnit.SECONDS)
            .blockingGet();
      } catch (final Throwable e) {
        Log.error("BaseItem", toString(), e);
      }
      Log.debug("BaseItem", toString() + " isFavorite=" + favorite);
    }

    /**
     * Used in the favorite logs. lookType is assigned before loadFavorite in both constructors, so
     * the output is complete there.
     */
    @Override
    public String toString() {
      return "type=" + lookType + " id=" + id;
    }
  }

  /**
   * Fixed entry for the default look. The ORIGINAL type skips the metadata lookup and the favorite
   * read, and its data is always the shared default look data.
   */
  final class OriginalLookItem extends BaseLookItem {

    OriginalLookItem() {
      super("default_original_looks", LookType.ORIGINAL);
    }

    @Override
    public YMKPrimitiveData.LookData getYmkData() {
      return defaultBuiltinLookData;
    }

    @Nonnull
    @Override
    public Observable<YMKPrimitiveData.LookData> observeData() {

      return Observable.just(defaultBuiltinLookData);
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {
      final Context context = image.getContext();
      // The permission check applies only to Activity contexts; other contexts load the icon
      // without it.
      if (context instanceof Activity) {
        if (!PermissionChecker.of(((Activity) context)).pass()) {
          return;
        }
      }

      Glide.with(context)
          .load(DefaultLookIconResolver.getDefaultIcon())
          .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default))
          .into(image);
    }

    /**
     * Safe only because getYmkData and observeData are overridden; the base versions would require
     * cachedData when isLoaded is true.
     */
    @Override
    public boolean isLoaded() {
      return true;
    }


    @Override
    public boolean isExpandable() {
      return false;
    }
  }

  /**
   * Premium look. Each constructor calls getYmkData to resolve and cache the data early, since the
   * PREMIUM type takes the default branch of the id constructor.
   */
  class PremiumLookItem extends BaseLookItem {

    private final String badgeText;

    PremiumLookItem(final String lookId, final String badgeText) {
      super(lookId, LookType.PREMIUM);
      getYmkData();
      this.badgeText = badgeText;
    }

    PremiumLookItem(final MakeupItemMetadata metadata, final String badgeText) {
      super(metadata, LookType.PREMIUM);
      getYmkData();
      this.badgeText = badgeText;
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {
      // Prefers the metadata thumbnail. Without real metadata it uses the look data's thumbnail,
      // fetching the data asynchronously when it is not cached.
      if (getMetadata() != null && getMetadata() != MakeupItemMetadata.EMPTY) {
        MakeupImageLoader.loadThumbnail(getMetadata(), image, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
      } else {
        if (isLoaded()) {
          loadImageData(image, getYmkData());
        } else {
          final Context context = image.getContext();
          if (context instanceof Activity) {
            if (PermissionChecker.of(((Activity) context)).pass()) {
              // The placeholder is shown while the data loads, but only when the permission check
              // passes.
              image.setImageResource(R.drawable.store_natural_default);
            }
          }
          observeData()
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe((Consumer<YMKPrimitiveData.LookData>) data -> onDataReady(image, data),
                  RxErrors.DEFAULT_HANDLER);
        }
      }
    }

    private void onDataReady(final @NonNull ImageView image,
                             final YMKPrimitiveData.LookData data) throws Exception {
      // Drops the result if the view has since been bound to a different item.
      if (!isBoundTo(image)) {
        return;
      }
      loadImageData(image, data);
    }

    /**
     * Asset paths load through an asset URI; any other path loads as a file.
     */
    private void loadImageData(@NonNull final ImageView image,
                               final YMKPrimitiveData.LookData data) {
      final Context context = image.getContext();
      final String imagePath = data.getThumbnailPath();

      if (context instanceof Activity) {
        if (!PermissionChecker.of(((Activity) context)).pass()) {
          return;
        }
      }

      final com.bumptech.glide.RequestManager requestManager = Glide.with(context);
      (AssetUtils.isAssetPath(imagePath)
          ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(imagePath)))
          : requestManager.load(new File(imagePath)))
          .apply(new com.bumptech.glide.request.RequestOptions()
              .placeholder(R.drawable.store_natural_default))
          .into(image);
    }

    @Override
    public boolean hasDownloadSource() {
      // Also requires an active subscription.
      return IAPInfo.getInstance().isSubscribed() && super.hasDownloadSource();
    }

    String getBadgeText() {
      return badgeText;
    }

    @Override
    public boolean isExpandable() {
      return false;
    }


    @Override
    public int getLayoutRes() {
      return R.layout.camera_premium_grid_item;
    }

    @Override
    public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter,
                               final CameraLookItemViewHolder holder,
                               final int position,
                               final List<Object> payloads) {
      // The cast below relies on the base method, which throws for any adapter that is not a
      // BasePagingSource.
      super.bindViewHolder(adapter, holder, position, payloads);
      final View shopView = holder.itemView.findViewById(R.id.shopButton);
      final BasePagingSource pagingSource = (BasePagingSource) adapter;
      if (shopView != null) {
        // The shop button shows only on the selected position, and only for users without a
        // subscription.
        shopView.setVisibility(position == pagingSource.getSelectedPosition() && !IAPInfo.getInstance().isSubscribed()
            ? View.VISIBLE : View.GONE);
      }
    }
  }


  /**
   * A downloaded look with the premium layout. It goes through the DOWNLOADED construction path,
   * so it may be typed BUILT_IN.
   */
  class PremiumDownloadedItem extends DownloadedLookItem {

    public PremiumDownloadedItem(final String lookId) {
      super(lookId);
    }

    @Override
    public int getLayoutRes() {
      return R.layout.camera_premium_grid_item;
    }
  }


  /**
   * Expandable group of looks that always reports as loaded with the default look data. It takes
   * its name from the first sub item and its thumbnail from the metadata of that item.
   */
  class CollectionItem extends BaseLookItem
      implements eu.davidea.flexibleadapter.items.IExpandable<CameraLookItemViewHolder, BaseLookItem> {


    private final IAPWebStoreHelper.Payload payload;
    /**
     * Filled through addSubItem; the first element decides the name and the thumbnail.
     */
    final protected List<BaseLookItem> subItems = new ArrayList<>();

    CollectionItem(final IAPWebStoreHelper.Payload payload) {
      // Uses the collection guid as id. MAKEUP_COLLECTION takes the default branch of the base
      // constructor, so metadata and favorite are looked up by that guid.
      super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
      this.payload = payload;
    }

    @Override
    public YMKPrimitiveData.LookData getYmkData() {
      return defaultBuiltinLookData;
    }

    @Nonnull
    @Override
    public Observable<YMKPrimitiveData.LookData> observeData() {
      return Observable.just(defaultBuiltinLookData);
    }

    @Override
    public String getName() {
      // Returns "" until a sub item has been added.
      return !CollectionUtils2.isEmpty(subItems) ? subItems.get(0).getName() : "";
    }

    @Override
    boolean needsDownload() {
      // Shows the hot-sale path for non-subscribers while the group is collapsed.
      return !IAPInfo.getInstance().isSubscribed() && !isExpanded();
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {
      final MakeupItemMetadata metadata;
      // Whether the payload lists any sub item decides the branch, but the metadata then comes
      // from the first added sub item. subItems must therefore be non-empty whenever the payload
      // has sub items.
      final String subItemId =
          !CollectionUtils2.isEmpty(payload.subItems) ? payload.subItems.get(0).guid : null;
      if (subItemId == null) {
        metadata = MakeupItemMetadata.EMPTY;
      } else {
        metadata = subItems.get(0).metadata;
      }
      if (metadata == MakeupItemMetadata.EMPTY) {
        return;
      }

      MakeupImageLoader.loadThumbnail(metadata, image, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
    }

    @Override
    public boolean isExpandable() {
      return false;
    }

    @Override
    public boolean isLoaded() {
      // Paired with the overridden getYmkData, so the base cachedData check never runs.
      return true;
    }


    /**
     * Expansion flag for the adapter, read by needsDownload, countVisibleItems and bindViewHolder.
     */
    private boolean expanded;

    @Override
    public boolean isExpanded() {
      return expanded;
    }

    @Override
    public void setExpanded(final boolean expanded) {
      this.expanded = expanded;
    }


    @Override
    public List<BaseLookItem> getSubItems() {
      return subItems;
    }

    void addSubItem(final BaseLookItem lookItem) {
      subItems.add(lookItem);
    }

    /**
     * For example, three sub items give 3 when expanded and 0 when collapsed.
     */
    int countVisibleItems() {
      return isExpanded() && !CollectionUtils2.isEmpty(getSubItems()) ? getSubItems().size() : 0;
    }

    @Override
    public int getExpansionLevel() {
      return 0;
    }

    @Override
    public int getLayoutRes() {
      return R.layout.camera_collection_grid_item;
    }


    public IAPWebStoreHelper.Payload getPayload() {
      return payload;
    }

    @Override
    public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter,
                               final CameraLookItemViewHolder holder,
                               final int position,
                               final List<Object> payloads) {
      super.bindViewHolder(adapter, holder, position, payloads);
      // The bound layout must contain backCollection. When expanded, the back control shows and
      // the name is hidden.
      holder.itemView.findViewById(R.id.backCollection)
          .setVisibility(isExpanded() ? View.VISIBLE : View.GONE);
      holder.setThumbNameVisibility(isExpanded() ? View.GONE : View.VISIBLE);
    }
  }


  /**
   * Collection subtype whose metadata is always EMPTY. Its loaded state is fixed at construction,
   * and it keeps its own new-icon flag.
   */
  class CollectionChildItem extends CollectionItem {

    /**
     * Look data of the first sub item added, used for the thumbnail.
     */
    private YMKPrimitiveData.LookData resolvedData;

    private final boolean premium;
    /**
     * isExpandable returns the inverse of this field, so it follows the last value given to
     * setFavoriteState.
     */
    private boolean collapsed;

    @Override
    public boolean isExpandable() {
      return !collapsed;
    }


    @Override
    public void setFavoriteState(final boolean isFavorite) {
      // Stores the new-icon state locally instead of writing look data.
      collapsed = !isFavorite;
    }

    CollectionChildItem(final IAPWebStoreHelper.Payload payload, final boolean isPremium, final boolean isCollapsed) {
      super(payload);
      premium = isPremium;
      collapsed = isCollapsed;
    }

    @Override
    public boolean isLoaded() {
      // The premium flag stands in for the loaded state.
      return premium;
    }

    @Nullable
    @Override
    public MakeupItemMetadata getMetadata() {
      // Never null, so bindViewHolder's metadata check passes and the running-download lookup runs
      // for positions other than 0.
      return MakeupItemMetadata.EMPTY;
    }

    @Override
    void addSubItem(final BaseLookItem lookItem) {
      // Only the first sub item's data is resolved.
      if (resolvedData == null) {
        resolvedData = PanelDataCenter.getLookData(lookItem.id);
      }
      subItems.add(lookItem);
    }

    /**
     * Loads the first sub item's thumbnail unless that data is missing or is the default look; in
     * those cases it falls back to the collection thumbnail.
     */
    @Override
    public void loadImage(@NonNull final ImageView image) {
      final YMKPrimitiveData.LookData data = resolvedData;
      if (data != null) {
        if (!PanelDataCenter.isDefaultLook(data.getGuid())) {
          final Context context = image.getContext();
          final String imagePath = resolvedData.getThumbnailPath();

          if (context instanceof Activity) {
            // For an Activity that ActivityChecker rejects, it uses the collection thumbnail path
            // instead.
            if (!ActivityChecker.isValid(((Activity) context))) {
              super.loadImage(image);
              return;
            }
          }

          final com.bumptech.glide.RequestManager requestManager = Glide.with(context);
          (AssetUtils.isAssetPath(imagePath)
              ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(imagePath)))
              : requestManager.load(new File(imagePath)))
              .apply(new com.bumptech.glide.request.RequestOptions()
                  .placeholder(R.drawable.store_natural_default))
              .into(image);
          return;
        }
      }
      super.loadImage(image);
    }
  }

  /**
   * Look resolved by id. Construction may retype it as BUILT_IN and usually caches its data.
   */
  class DownloadedLookItem extends BaseLookItem {

    public DownloadedLookItem(final String lookId) {
      super(lookId, LookType.DOWNLOADED);
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {
      // Cached data loads at once; otherwise the placeholder shows while the data is fetched.
      if (isLoaded()) {
        loadImageData(image, getYmkData());
      } else {
        final Context context = image.getContext();
        if (context instanceof Activity) {
          if (PermissionChecker.of(((Activity) context)).pass()) {
            image.setImageResource(R.drawable.store_natural_default);
          }
        }
        observeData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((Consumer<YMKPrimitiveData.LookData>) data -> onDataReady(image, data),
                RxErrors.DEFAULT_HANDLER);
      }
    }

    private void onDataReady(@NonNull final ImageView image,
                             final YMKPrimitiveData.LookData data) throws Exception {
      // Drops the result when the view has been rebound to another item.
      if (!isBoundTo(image)) {
        return;
      }
      loadImageData(image, data);
    }

    /**
     * Applies the same asset-or-file choice as the premium item.
     */
    private void loadImageData(@NonNull final ImageView image,
                               final YMKPrimitiveData.LookData data) {
      final Context context = image.getContext();
      final String imagePath = data.getThumbnailPath();

      if (context instanceof Activity) {
        if (!PermissionChecker.of(((Activity) context)).pass()) {
          return;
        }
      }

      final com.bumptech.glide.RequestManager requestManager = Glide.with(context);
      (AssetUtils.isAssetPath(imagePath)
          ? requestManager.load(Uri.parse(AssetUtils.toAssetUri(imagePath)))
          : requestManager.load(new File(imagePath)))
          .apply(new com.bumptech.glide.request.RequestOptions()
              .placeholder(R.drawable.store_natural_default))
          .into(image);
    }
  }

  /**
   * Store look built from metadata, so isShop is true. The constructor resolves and caches its
   * data early.
   */
  final class ShopLookItem extends BaseLookItem {

    ShopLookItem(@Nonnull final MakeupItemMetadata metadata) {
      super(metadata, LookType.SHOP);
      getYmkData();
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {
      // The EMPTY metadata sentinel gets no thumbnail.
      if (getMetadata() == MakeupItemMetadata.EMPTY) {
        return;
      }

      MakeupImageLoader.loadThumbnail(getMetadata(), image, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
    }

    @Override
    public boolean isExpandable() {
      return false;
    }
  }

  /**
   * Empty slot whose id is the provider string. The PLACEHOLDER type skips the metadata and
   * favorite lookups, and binding shows it as completed.
   */
  final class PlaceholderLookItem extends BaseLookItem {

    PlaceholderLookItem(final String provider) {
      super(provider, LookType.PLACEHOLDER);
    }

    @Override
    public YMKPrimitiveData.LookData getYmkData() {
      return defaultBuiltinLookData;
    }

    @Nonnull
    @Override
    public Observable<YMKPrimitiveData.LookData> observeData() {
      return Observable.just(defaultBuiltinLookData);
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {
      final Context context = image.getContext();
      if (context instanceof Activity) {
        // Sets the placeholder drawable only for an Activity that passes the permission check.
        if (PermissionChecker.of(((Activity) context)).pass()) {
          image.setImageResource(R.drawable.store_natural_default);
        }
      }
    }

    @Override
    public String getName() {
      return "";
    }
  }

  /**
   * Separator item. The DIVIDER type takes the default constructor branch, so a metadata and
   * favorite lookup still runs for its fixed id.
   */
  final class DividerItem extends BaseLookItem {

    DividerItem() {
      super("collection_divider", LookType.DIVIDER);
    }

    @Override
    public YMKPrimitiveData.LookData getYmkData() {
      return defaultBuiltinLookData;
    }

    @Nonnull
    @Override
    public Observable<YMKPrimitiveData.LookData> observeData() {
      return Observable.just(defaultBuiltinLookData);
    }

    @Override
    public int getLayoutRes() {
      return R.layout.camera_divider_grid_item;
    }

    @Override
    public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter,
                               final CameraLookItemViewHolder holder,
                               final int position,
                               final List<Object> payloads) {
      // Does not call the base bind, so no listeners or download state are set and the view is not
      // registered in boundItems.
      holder.setDividerVisible(true);
    }

    @Override
    public void loadImage(@NonNull final ImageView image) {

    }

    @Override
    public boolean isLoaded() {
      // Never loaded, so hasDownloadSource is false and the base getName falls back to the default
      // look; the override below returns "" instead.
      return false;
    }

    @Override
    public String getName() {
      return "";
    }

    @Override
    public boolean isExpandable() {
      return false;
    }

  }
}
