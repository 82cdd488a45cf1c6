/*
 * Feeds a FlexibleAdapter from a paged list of look keys, with the rows flattened so that an
 * expanded collection's sub-items sit right after it. refresh() checks purchases first.
 * reloadLooks() then fills the panel's shop, default, collection and downloaded lists off the main
 * thread, and initPaging() wraps the keys, after an original-look key, in a PagingUtils that calls
 * back loadPage() and getItem(key). getItemCount, resolvePosition and findLookPosition walk the
 * keys the same way, treating only paging indexes 1 to the payload count as possible collections.
 * createItem reads the panel's lists, so those lists must be filled before any page loads.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CheckPurchaseTask;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CollectionDownloadState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPromotionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import w.paging.PagingUtils;

/**
 * Serves two index spaces: paging indexes over keys, where each collection counts as one, and flat
 * adapter rows, where a collection also counts its visible sub-items.
 */
public class BasePagingSource<T extends LookEffectItem.BaseLookItem>
        extends eu.davidea.flexibleadapter.FlexibleAdapter
        implements PagingUtils.ItemProvider<LookEffectItem.BaseLookItem>, PagingUtils.PageLoader<String> {
    private boolean liveMode;
    /**
     * Kept for other classes in this package; this class only stores it.
     */
    final LiveCameraViewer viewer;
    /**
     * Starts as the original-look key, and setLiveMode updates it from the selected row;
     * getSelectedLookPosition maps it back to a flat row.
     */
    private String selectedLookGuid;

    /**
     * Guids with an operation in flight: trackDeletion adds them, and the download callbacks
     * remove them when a download finishes or resets.
     */
    final Set<String> pendingGuids;
    private PagingUtils<String, LookEffectItem.BaseLookItem> pagingUtils;
    /**
     * Read by checkLookListChanged and assembleLookGuids; when false, neither collection keys nor
     * the divider are listed.
     */
    private volatile boolean collectionsVisible;
    private ConsultationLookHowToUnit.ItemActivatedListener activationListener;
    TouchListener touchListener;
    /**
     * Built once in the constructor and subscribed again, through Single.defer, on every reload.
     */
    final Single<Collection<ShopItem>> shopItems;
    private final PagingPanel panel;

    @Override
    public eu.davidea.flexibleadapter.items.IFlexible getItem(int position) {
        // The adapter asks by flat row, so this resolves collection sub-items instead of reading
        // the adapter's own list.
        return getLookItem(position);
    }

    @Override
    public void loadPage(List list) {
        // PagingUtils calls this with the keys of a page it needs.
        loadItems(list);
    }

    /** The items of the keys whose page is loaded. */
    private final java.util.Map<String, LookEffectItem.BaseLookItem> loadedItems = new java.util.HashMap<>();
    private final LookLists lookLists = new LookLists();

    @Override
    public Optional<LookEffectItem.BaseLookItem> getItem(Object key) {
        // Absent for a key whose page has not been loaded yet, or since the last reloadLooks
        // cleared the cache.
        return Optional.fromNullable(loadedItems.get(key));
    }

    /** Makes the items of a page of keys: the original look, the divider, collections, shop looks, else downloaded looks. */
    private void loadItems(List<String> keys) {
        for (String key : keys) {
            // An item is created at most once per key until reloadLooks clears the cache, so the
            // state set on it (favourite, expansion) lasts across page loads.
            if (!loadedItems.containsKey(key)) {
                loadedItems.put(key, createItem(key));
            }
        }
    }

    /**
     * The checks run in order, so a guid that is both a payload's collection guid and a shop guid
     * becomes a collection; any key that matches nothing becomes a downloaded look.
     */
    private LookEffectItem.BaseLookItem createItem(String key) {
        if ("default_original_looks".equals(key)) {
            return new LookEffectItem.OriginalLookItem();
        }
        if ("collection_divider".equals(key)) {
            return new LookEffectItem.DividerItem();
        }
        // panel.iapPayloads must already hold the current payloads, which loadDownloadedLooks
        // fills before the keys are built.
        for (IAPPayloads.IAPPayload payload : panel.iapPayloads) {
            if (key.equals(payload.getPayload().collectionGUID)) {
                LookEffectItem.CollectionItem collection = new LookEffectItem.CollectionItem(payload.getPayload());
                for (int i = 0; payload.getPayload().subItems != null && i < payload.getPayload().subItems.size(); i++) { // loadImage reads the first
                    // Each sub-item is built from the sub-item guid alone, with null as its second
                    // argument.
                    collection.addSubItem(new LookEffectItem.PremiumLookItem(payload.getPayload().subItems.get(i).guid, null));
                }
                return collection;
            }
        }
        if (panel.shopGuids.contains(key)) {
            return new LookEffectItem.ShopLookItem(ShopEventUtils.findMetadata(key, MakeupItemMetadata.EMPTY));
        }
        return new LookEffectItem.DownloadedLookItem(key);
    }

    /** The collections, premium looks and favourite looks a reload listed. */
    static final class LookLists {
        /**
         * Not final, because the constructor points it at the panel's own list; clearing or
         * filling panel.iapPayloads therefore changes what this field shows.
         */
        List<IAPPayloads.IAPPayload> collectionPayloads = new ArrayList<>();
        final List<String> premiumLooks = new ArrayList<>();
        final List<String> favoriteLooks = new ArrayList<>();

        void clear() {
            collectionPayloads.clear();
            premiumLooks.clear();
            favoriteLooks.clear();
        }
    }

    LookLists lookData() {
        return lookLists;
    }

    BasePagingSource(PagingPanel panel, LiveCameraViewer viewer) {
        super(new ArrayList<>());
        selectedLookGuid = "default_original_looks";
        pendingGuids =  new HashSet<>();
        collectionsVisible = true;
        touchListener = TouchListener.DEFAULT;
        shopItems = ShopEventUtils.loadShopItems();
        this.panel = panel;
        // Both names refer to one list object, so there is no copy to keep in sync.
        lookLists.collectionPayloads = panel.iapPayloads; // the collections the paging sources list are the panel's
        this.viewer = viewer;
    }

    PagingPanel getPanel() {
        return panel;
    }

    void addPendingGuid(String lookGuid) {
        pendingGuids.add(lookGuid);
    }

    void removePendingGuid(String lookGuid) {
        pendingGuids.remove(lookGuid);
    }

    /**
     * Flat row of a guid, or -1 when absent or before paging exists. Sub-items are counted only
     * for collections that report isExpanded(). Example: keys [original, C1, divider, L1], one
     * payload, C1 with 2 sub-items: C1 is 1, its sub-items 2 and 3, divider 4, L1 5.
     */
    public int findLookPosition(final String lookGuid) {
        // Also reached from the download callbacks, which may run before the first refresh has
        // built the paging.
        if (pagingUtils == null || pagingUtils.size() <= 0) {
            return -1;
        }
        int pos = 0;
        for (int i = 0; i < pagingUtils.size(); ++i) {
            if (ActivityIntentSource.equal(lookGuid, pagingUtils.getKeys().get(i))) {
                return pos;
            }
            // Only indexes 1 to the payload count can hold collections, because the collection
            // keys come right after the original key; the instanceof check below skips other items
            // when collections are hidden.
            if (!CollectionUtils2.isEmpty(panel.iapPayloads) && i > 0 && i <= panel.iapPayloads.size()) {
                Optional<LookEffectItem.BaseLookItem> item = pagingUtils.getItem(i);
                LookEffectItem.BaseLookItem lookItem = item.isPresent() ? item.get() : null;
                // A collapsed collection takes one row, so its sub-items are not counted and
                // cannot be found.
                if (lookItem instanceof LookEffectItem.CollectionItem && ((LookEffectItem.CollectionItem) lookItem).isExpanded()) {
                    for (final LookEffectItem.BaseLookItem subLookItem : ((LookEffectItem.CollectionItem) lookItem).getSubItems()) {
                        ++pos;
                        if (ActivityIntentSource.equal(subLookItem.getId(), lookGuid)) {
                            return pos;
                        }
                    }
                }
            }
            // Counts the row of key i itself, after any sub-items that came before it.
            ++pos;
        }
        return -1;
    }

    /** Reloads the list, then selects the panel's pending look. */
    Completable observeSelection() {
        // The selection step runs only if refresh completes without an error.
        return refresh().andThen(Completable.fromAction(panel::selectPendingLook));
    }

    void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Hands the subscription to the panel, which holds it, while the guid stays pending.
     */
    void trackDeletion(Disposable disposable, String lookGuid) {
        addPendingGuid(lookGuid);
        panel.addDisposable(disposable);
    }

    @Override
    public int getItemCount() {
        // Zero until the first initPaging, so the adapter shows nothing before a refresh
        // completes.
        if (pagingUtils == null) {
            return 0;
        }
        int pos = 0;
        for (int i = 0; i < pagingUtils.size(); ++i) {
            // Example: keys [original, C1, divider, L1], with C1 showing 2 visible sub-items, give
            // 1 + (2 + 1) + 1 + 1 = 6 rows.
            if (!CollectionUtils2.isEmpty(panel.iapPayloads) && i > 0 && i <= panel.iapPayloads.size()) {
                Optional<LookEffectItem.BaseLookItem> item = pagingUtils.getItem(i);
                LookEffectItem.BaseLookItem lookItem = item.isPresent() ? item.get() : null;
                if (lookItem instanceof LookEffectItem.CollectionItem) {
                    pos += ((LookEffectItem.CollectionItem) lookItem).countVisibleItems();
                }
            }
            ++pos;
        }
        return pos;
    }

    public int getPagingCount() {
        return pagingUtils != null ? pagingUtils.size() : 0;
    }

    public int getSelectedPosition() {
        // Uses the adapter's first selected position, which is a single row when only one is ever
        // toggled on.
        return getSelectedItemCount() > 0 ? (Integer) getSelectedPositions().get(0) : -1;
    }

    public int getSelectedLookPosition() {
        return findLookPosition(selectedLookGuid);
    }

    void activatePosition(final int position) {
        // An out-of-range row, including -1 from findLookPosition, clears the selection instead.
        if (!isValidPosition(position)) {
            clearSelection();
            return;
        }
        toggleSelection(position);
        notifyDataSetChanged();
        LookEffectItem.BaseLookItem item = getLookItem(position);
        // The listener receives an empty string when no item is found.
        String itemGuid = item != null ? item.getId() : "";
        if (activationListener != null) {
            activationListener.onItemActivated(itemGuid);
        }
    }

    /**
     * Maps a flat position to the paging index and the index inside an expanded collection (-1 if none).
     */
    private Pair<Integer, Integer> resolvePosition(int position) {
        // pos is the flat row of key i before its sub-items. A collection claims every row from
        // pos to pos + countVisibleItems; its own row (pos) gives sub-index -1.
        int pos = 0;
        for (int i = 0; i < getPagingCount(); ++i) {
            if (!CollectionUtils2.isEmpty(panel.iapPayloads) && i > 0 && i <= panel.iapPayloads.size()) {
                Optional<LookEffectItem.BaseLookItem> item = pagingUtils.getItem(i);
                LookEffectItem.BaseLookItem lookItem = item.isPresent() ? item.get() : null;
                if (lookItem instanceof LookEffectItem.CollectionItem) {
                    LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) lookItem;
                    // With keys [original, C1, divider, L1] and 2 visible sub-items in C1: row 1
                    // gives (1, -1), row 2 gives (1, 0), row 3 gives (1, 1), and row 4 falls
                    // through to (2, -1).
                    if (collectionItem.countVisibleItems() + pos >= position) {
                        return new Pair(i, position - pos - 1);
                    }
                    pos += collectionItem.countVisibleItems();
                }
            }
            if (pos == position) {
                return new Pair(i, -1);
            }
            ++pos;
        }
        // Returned for negative rows and for rows past the end.
        return new Pair(-1, -1);
    }

    public LookEffectItem.BaseLookItem getLookItem(final int position) {
        Pair<Integer, Integer> pair  = resolvePosition(position);
        // A row that does not resolve gets a placeholder for the original-look key, so callers
        // receive an item rather than null here.
        if (pair.first >= 0) {
            Optional<LookEffectItem.BaseLookItem> item = pagingUtils.getItem(pair.first);
            if (pair.second >= 0 && item.isPresent() && item.get() instanceof LookEffectItem.CollectionItem) {
                return ((LookEffectItem.CollectionItem) item.get()).getSubItems().get(pair.second);
            } else {
                try {
                    // A key whose page is not loaded yet is shown as a placeholder carrying that
                    // key, so the row can be bound before its page arrives.
                    return item.isPresent() ? item.get() :
                            new LookEffectItem.PlaceholderLookItem(isValidPosition(pair.first) ? pagingUtils.getKeys().get(pair.first) : "default_original_looks");
                } catch (Throwable e) {
                    // Any failure while building the placeholder is logged, and the method falls
                    // through to the default placeholder below.
                    Log.info("LookEffectAdapter", "", e);
                }
            }
        }
        return new LookEffectItem.PlaceholderLookItem("default_original_looks");
    }

    public void setChecked(int position, boolean checked) {
        LookEffectItem.BaseLookItem lookItem = ActivityIntentSource.checkNotNull(getLookItem(position));
        // Toggles only when the state differs, so calling this twice with the same value leaves
        // the selection as it is.
        if (checked != isSelected(position)) toggleSelection(position);
    }

    String getItemGuid(final int position) {
        // Despite the method's name, this returns the item's label, not its id.
        return ActivityIntentSource.checkNotNull(getLookItem(position)).getLabel();
    }

    void deleteLook(final int position, final CompletionCallback callback) {
        final LookEffectItem.BaseLookItem lookItem = getLookItem(position);
        if (lookItem == null) {
            // The callback is invoked even when there is nothing to delete, so callers can always
            // wait for it.
            callback.doFinally();
            return;
        }

        // Collections go through a separate delete path, which also clears the saved collection
        // guid.
        if (lookItem.lookType == LookType.MAKEUP_COLLECTION) {
            deleteCollectionItem(lookItem, position, callback);
        } else {
            deleteLookItem(lookItem, position, callback);
        }
    }

    private void deleteLookItem(final LookEffectItem lookItem, final int position, final CompletionCallback callback) {
        // doFinally runs completeDelete whether the delete succeeds or fails, so the row is
        // removed from the list and the callback fires either way.
        panel.addDisposable(PanelDataCenter.deleteLook(lookItem.getId(), lookItem.isFavorite(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> completeDelete(lookItem, position, callback))
                .subscribe((final Boolean enableDefaultLook) -> logDeleteResult(enableDefaultLook),
                        (final Throwable throwable) -> logDeleteError(throwable)));
    }

    private void completeDelete(final LookEffectItem lookItem, final int position, final CompletionCallback callback) throws Exception {
        lookItem.setFavorite(false);
        // remove reports false when the key is no longer listed, and then no removal is announced.
        if (pagingUtils.remove(lookItem.getId())) {
            notifyItemRemoved(position);
        }
        if (lookItem.isShop() && ShopEventUtils.isShopLook(lookItem.getId())) {
            ShopEventUtils.removeShopLook(lookItem.getId());
        }
        // The panel decides whether a look delete may leave a stray divider; collection deletes
        // always check.
        if (panel.shouldRemoveDivider()) {
            removeDividerIfNeeded();
        }
        callback.doFinally();
    }

    private void logDeleteResult(final Boolean enableDefaultLook) throws Exception {
        Log.info("LookEffectAdapter", "deleteItem succeed hide red dot: " + enableDefaultLook);
        // A true result means the default look is enabled again, so the panel's red dot is hidden.
        if (enableDefaultLook) {
            panel.setRedDotShown(false);
        }
    }

    private static void logDeleteError(final Throwable throwable) throws Exception {
        Log.e("LookEffectAdapter", "deleteItem error: ", throwable);
    }

    private void deleteCollectionItem(final LookEffectItem lookItem, final int position, final CompletionCallback callback) {
        panel.addDisposable(PanelDataCenter.deleteCollection(lookItem.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> finishDeleteCollection(lookItem, position, callback))
                .subscribe(Functions.EMPTY_ACTION, RxSchedulers.LOG_ERROR));
    }

    private void finishDeleteCollection(final LookEffectItem lookItem, final int position, final CompletionCallback callback) throws Exception {
        // As with looks, this runs on success and on error through doFinally.
        if (pagingUtils.remove(lookItem.getId())) {
            notifyItemRemoved(position);
        }
        removeDividerIfNeeded();
        PreferenceHelper.removeCollectionGuid(lookItem.getId());
        callback.doFinally();
    }

    private void removeDividerIfNeeded() {
        // Looks at the row just above the divider; when that row is a collection whose last
        // sub-item is a divider, that sub-item is dropped.
        int divPos = findLookPosition("collection_divider");
        if (divPos -1 > 0) {
            LookEffectItem.BaseLookItem item = getLookItem(divPos - 1);
            if (item != null && item.lookType == LookType.MAKEUP_COLLECTION
                    && !((LookEffectItem.CollectionItem) item).getSubItems().isEmpty()) {
                LookEffectItem.CollectionItem divItem = (LookEffectItem.CollectionItem) item;
                LookEffectItem.BaseLookItem lastItem = divItem.getSubItems().get(divItem.getSubItems().size() - 1);
                if (lastItem.lookType == LookType.DIVIDER) {
                    divItem.getSubItems().remove(lastItem);
                }
            }
        }

        // The divider key is removed when it is the last key or sits right after the original key,
        // meaning it no longer separates collections from looks.
        if (ActivityIntentSource.equal(pagingUtils.getKeys().get(pagingUtils.size() - 1), "collection_divider")
                || pagingUtils.getKeys().size() > 1 && ActivityIntentSource.equal(pagingUtils.getKeys().get(1), "collection_divider")) {
            pagingUtils.remove("collection_divider");
            notifyItemRemoved(divPos);
        }
    }

    void clearFavorite(final int position) {
        // canFavorite returns false in this class, so this returns at once unless a subclass
        // overrides canFavorite.
        if (!canFavorite()) {
            return;
        }
        LookEffectItem.BaseLookItem item = getLookItem(position);
        if (item == null) {
            return;
        }
        item.setFavorite(false);
    }

    boolean canFavorite() {
        return false;
    }

    Single<Boolean> checkLookListChanged() {
        // Rebuilds, in the calling thread, the same kind of guid list that assembleLookGuids
        // produces, to compare it with what is shown.
        final List<String> guidList = new ArrayList<>();
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            if (collectionsVisible && !IAPInfo.getInstance().isSubscribed()) {
                final List<String> collectionGuids = getCollectionGuids();
                guidList.addAll(collectionGuids);
                if (!CollectionUtils2.isEmpty(collectionGuids)) {
                    guidList.add("collection_divider");
                }
            }
            guidList.addAll(getShopItemGuids());
        }
        guidList.addAll(excludeShopItems((Collection<String>) PanelDataCenter.getLookGuids(
                        getSupportedLookTypes(),
                        ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(), PanelDataCenter.SupportMode.LIVE.name()),
                        YMKPrimitiveData.SourceType.DOWNLOAD)));
        if (isLookListVisible()) {
            guidList.addAll(PanelDataCenter.getLookGuidsBySource(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                    ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)));
        }
        // getItemCount includes the original-look row, hence the -1; any size difference counts as
        // a change without checking versions.
        if (guidList.size() != getItemCount() - 1) {
            return Single.just(Boolean.valueOf(true));
        }
        // Sizes match, so the only remaining check is whether the selected look's stored version
        // changed; that check runs on the background scheduler.
        return Single.fromCallable(() -> isSelectedLookChanged()).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER);
    }

    protected List<String> getCollectionGuids() {
        List<String> collectionGuids = new ArrayList<>();
        for (IAPPayloads.IAPPayload payload : panel.iapPayloads) {
            collectionGuids.add(payload.getPayload().collectionGUID);
            // A collection not found gives -1, which getLookItem turns into a placeholder, so the
            // collection is skipped.
            int collectionIndex = findLookPosition(payload.getPayload().collectionGUID);
            if (getLookItem(collectionIndex) instanceof LookEffectItem.PlaceholderLookItem) {
                continue;
            }
            LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) getLookItem(collectionIndex);
            if (collectionItem != null) {
                for (LookEffectItem.BaseLookItem lookItem : collectionItem.getSubItems()) {
                    // blockingGet waits on the calling thread for each sub-item's readiness; a
                    // sub-item is listed only when that readiness equals its isLoaded flag.
                    boolean itemStatus = ((Boolean) CollectionDownloadState.isPanelDataReady(lookItem.getId()).blockingGet()).booleanValue();
                    if (itemStatus == lookItem.isLoaded()) {
                        collectionGuids.add(lookItem.getId());
                    }
                }
            }
        }
        return collectionGuids;
    }

    Single<Boolean> checkDefaultChanged() {
        return PanelDataCenter.queryLookGuids(getDefaultSourceTypes()).flatMap((List<String> lookGuids) -> compareDefaultLooks(lookGuids));
    }

    private SingleSource compareDefaultLooks(List<String> lookGuids) throws Exception {
        // True when the count differs or a stored default guid is missing; the same set in a
        // different order counts as unchanged.
        return Single.just(lookGuids.size() != panel.defaultGuids.size() || !lookGuids.containsAll(panel.defaultGuids));
    }

    List<String> getDefaultSourceTypes() {
        return Lists.newArrayList(YMKPrimitiveData.SourceType.DEFAULT.name(), YMKPrimitiveData.SourceType.DOWNLOAD.name());
    }

    private boolean isSelectedLookChanged() {
        LookEffectItem.BaseLookItem item = getLookItem(getSelectedPosition());
        if (item == null) {
            return false;
        }
        YMKPrimitiveData.LookData newLookData = PanelDataCenter.getLookData(item.getId());
        // Compares the version stored on the shown item with the version read again from
        // PanelDataCenter.
        return item.getYmkData().getVersion() != newLookData.getVersion();
    }

    /**
     * @return Guid list
     */
    Single<List<String>> reloadLooks() {
        if (pagingUtils != null) {
            // Clears the old keys and the item cache before the new lists are built, so pages are
            // recreated from the fresh lists.
            pagingUtils.reset();
            loadedItems.clear();
        }
        // The steps must run in this order: shop guids first, then default guids, then payloads,
        // because assembleLookGuids at the end reads all three from the panel.
        return Single.defer((Callable<SingleSource<Collection<ShopItem>>>) () -> getShopItemsObservable())
                .flatMap((Collection<ShopItem> shopItems) -> prepareShopPromotions(shopItems))
                .flatMap((Boolean prepared) -> loadDefaultSources(prepared))
                .flatMap((Boolean prepared) -> loadDownloadedLooks(prepared));
    }

    private SingleSource<Collection<ShopItem>> getShopItemsObservable() throws Exception {
        return shopItems;
    }

    private SingleSource<Boolean> prepareShopPromotions(Collection<ShopItem> shopItems) throws Exception {
        // Cleared even when the shop is off, so shop keys from an earlier reload do not linger.
        panel.shopGuids.clear();
        if (ShopEventUtils.isShopEnabled()) {
            panel.shopGuids.addAll(getShopItemGuids());
        }
        // Emits true only after the promotion refresh completes, so the next step sees updated
        // promotions.
        return IAPPromotionHelper.refreshPromotions().andThen(Single.just(Boolean.valueOf(true)));
    }

    private SingleSource<Boolean> loadDefaultSources(Boolean prepared) throws Exception {
        return PanelDataCenter.queryLookGuids(getDefaultSourceTypes()).map((List<String> defaultGuids) -> storeDefaultSources(prepared, defaultGuids));
    }

    private Boolean storeDefaultSources(Boolean prepared, List<String> defaultGuids) throws Exception {
        panel.defaultGuids.clear();
        panel.defaultGuids.addAll(defaultGuids);
        return prepared;
    }

    private SingleSource<List<String>> loadDownloadedLooks(Boolean prepared) throws Exception {
        // Subscribers get an empty payload list, so no collections or divider are listed for them.
        panel.iapPayloads.clear();
        if (!IAPInfo.getInstance().isSubscribed()) {
            panel.iapPayloads.addAll(IAPPromotionHelper.getCollectionItems());
        }
        return PanelDataCenter.loadLookGuids(getSupportedLookTypes(), ImmutableList.of(PanelDataCenter.SupportMode.ALL.name(),
                PanelDataCenter.SupportMode.LIVE.name()), YMKPrimitiveData.SourceType.DOWNLOAD)
                .observeOn(AppContextHolder.BACKGROUND_SCHEDULER).map((List<String> unfilteredList) -> assembleLookGuids(unfilteredList));
    }

    /**
     * Example: payloads C1 and C2, shop S1, downloads [D1, S1] with the shop on, and default F1
     * give [C1, C2, divider, S1, D1, F1].
     */
    private List<String> assembleLookGuids(final List<String> unfilteredList) throws Exception {
        List<String> defaultGuids = isLookListVisible() ? PanelDataCenter.getLookGuidsBySource(
                ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT),
                ImmutableList.of(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE) )
                : Collections.<String>emptyList();
        panel.downloadedGuids.clear();
        // Shop looks are dropped from the downloaded list so that they appear only once, in the
        // shop block.
        panel.downloadedGuids.addAll(excludeShopItems(unfilteredList));
        panel.defaultLooks.clear();
        panel.defaultLooks.addAll(defaultGuids);

        final List<String> guidList = new LinkedList<>();
        // The payloads are still stored on the panel when collections are hidden; only their keys
        // are left out.
        if (collectionsVisible) {
            for (final IAPPayloads.IAPPayload payload: panel.iapPayloads) {
                guidList.add(payload.getPayload().collectionGUID);
            }

            // HACK: insert divider when there are collection items.
            if (!CollectionUtils2.isEmpty(panel.iapPayloads)) {
                guidList.add("collection_divider");
            }
        }

        guidList.addAll(panel.shopGuids);
        guidList.addAll(panel.downloadedGuids);
        guidList.addAll(panel.defaultLooks);
        return guidList;
    }

    private static List<String> getSupportedLookTypes() {
        // Lists every look type except USERMADE, by name.
        final PanelDataCenter.LookType[] types =  PanelDataCenter.LookType.values();
        final ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
        for (final PanelDataCenter.LookType type : types) {
            if (type != PanelDataCenter.LookType.USERMADE) {
                builder.add(type.name());
            }
        }
        return builder.build();
    }

    Completable refresh() {
        // reloadLooks runs on the background scheduler, and initPaging runs on the main thread
        // because it notifies the adapter; its true or false result is dropped, so a failed
        // initPaging only logs and the Completable still completes.
        return CheckPurchaseTask.INSTANCE.checkPurchase().andThen(reloadLooks().subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .map((final List<String> lookGuids) -> initPaging(lookGuids))
                .ignoreElement());
    }

    private boolean initPaging(final List<String> lookGuids) {
        try {
            // The selected look's id is read before pagingUtils is replaced, so the selection can
            // be restored by guid after the rows shift.
            final LookEffectItem.BaseLookItem item = getSelectedPosition() != -1 ? getLookItem(getSelectedPosition()) : null;
            final String activatedLook = item != null ? item.getId() : "";
            List<String> itemList = new LinkedList<>();
            // The original-look key is always first, which is why collections start at paging
            // index 1.
            itemList.add("default_original_looks");
            itemList.addAll(lookGuids);
            // The three setup calls must come before notifyDataSetChanged, because that makes the
            // adapter read rows through this object.
            pagingUtils = new PagingUtils<>(itemList, this);
            pagingUtils.setPageLoader(this);
            pagingUtils.setItemProvider(this);
            notifyDataSetChanged();
            if (!TextUtils.isEmpty(activatedLook)) {
                // If the look is gone, findLookPosition gives -1 and activatePosition clears the
                // selection.
                activatePosition(findLookPosition(activatedLook));
            }
            return true;
        } catch (Throwable e) {
            Log.d("LookEffectAdapter", "setLookItems failed! ", e);
            return false;
        }
    }

    private static boolean isLookListVisible() {
        // Hidden in consultation mode unless a consultation is active, and hidden whenever the
        // event panel is on.
        return (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() || ConsultationModeUnit.isConsultationActive())
                && !UserPreferences.getInstance().isEventPanelEnabled();
    }

    boolean isLiveMode() {
        return this.liveMode;
    }

    void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
        // On entering live mode, the selected key is read from the item at the flat selected
        // position.
        if (liveMode && !CollectionUtils2.isEmpty(pagingUtils.getKeys())) {
            final int pos = getSelectedPosition();
            if (isValidPosition(pos)) {
                selectedLookGuid = getLookItem(pos).getId();
            }
        }
        // Picks the selection mode passed to the adapter: 0 in live mode, 1 otherwise.
        setMode(liveMode ? 0 : 1);
        notifyDataSetChanged();
    }

    Observable<List<YMKPrimitiveData.LookData>> getLookData() {
        // Reads the keys when subscribed, not when this Observable is built.
        return Observable.fromCallable(() -> PanelDataCenter.getLookDataList(pagingUtils.getKeys()));
    }

    public static boolean isCustomLook(final YMKPrimitiveData.LookData lookData) {
        return lookData.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    private static Collection<String> getShopItemGuids() {
        final Collection<String> guidList = new ArrayList<>();
        for (final ShopItem item : ShopEventUtils.getShopItems()) {
            guidList.add(item.getGuid());
        }
        return guidList;
    }

    private static Collection<String> excludeShopItems(final Collection<String> downloadedLookGuids) {
        if (!ShopEventUtils.isShopEnabled()) {
            return downloadedLookGuids;
        }

        final Collection<ShopItem> shopItemList = ShopEventUtils.getShopItems();
        // Works on a copy, so the caller's collection is left unchanged.
        final Collection<String> lookGuids = new ArrayList<>();
        lookGuids.addAll(downloadedLookGuids);
        for (final ShopItem shopItem : shopItemList) {
            for (final String guid : downloadedLookGuids) {
                // Matching ignores case and removes only the first match for each shop item; shop
                // items with an empty guid match nothing. Example: downloads [a, B] and shop guid
                // "b" leave [a].
                if (!TextUtils.isEmpty(shopItem.getGuid()) && shopItem.getGuid().equalsIgnoreCase(guid)) {
                    lookGuids.remove(guid);
                    break;
                }
            }
        }
        return lookGuids;
    }

    void setActivationListener(ConsultationLookHowToUnit.ItemActivatedListener activationListener) {
        this.activationListener = activationListener;
    }

    /**
     * Valid flat rows are 0 to getItemCount() - 1.
     */
    boolean isValidPosition(int position) {
        return position > -1 && position < getItemCount();
    }

    void setCollectionsVisible(boolean visible) {
        collectionsVisible = visible;
    }

    boolean areCollectionsVisible() {
        return collectionsVisible;
    }

    interface CompletionCallback {
        void doFinally();
    }

    interface TouchListener {
        /**
         * The default listener consumes no touch.
         */
        TouchListener DEFAULT = (v, e, p) -> false;

        /**
         * Listen for the touch events.
         *
         * @param v        the touched view.
         * @param e        the touch event.
         * @param position the touched position.
         * @return true if the event is consumed, false otherwise.
         */
        boolean onTouch(View v, MotionEvent e, int position);
    }

}
