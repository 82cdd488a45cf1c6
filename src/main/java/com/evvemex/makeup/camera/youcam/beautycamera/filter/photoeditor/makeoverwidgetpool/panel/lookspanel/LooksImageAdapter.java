/*
 * Drives the RecyclerView of looks for one toolbar tab, on top of FlexibleAdapter. setMode reads
 * the tab's looks, the edit favourites and, for the premium tab only, the collection payloads on
 * an io thread. onLooksLoaded then builds the rows on the main thread: a header for the photo
 * without a look, one expandable row per collection, and the plain looks that no collection holds.
 * topItems keeps those top-level rows apart from the adapter's own list, and removal updates
 * topItems before updateDataSet. Selection, highlight, delete mode, download state and favourites
 * are fields that bind applies to each row's holder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SoftInputUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The looks list of the photo editor's looks toolbar: the looks of one tab (natural, costume,
 * premium, my looks) after the original look, premium collections as rows that open onto their
 * looks, with the selected and highlighted rows, a delete mode for the user's own looks and the
 * download state of each look.
 */
public class LooksImageAdapter<I extends LooksImageAdapter.LookItem> extends FlexibleAdapter<LooksImageAdapter.LookItem> {
    /**
     * The guid the header row reports instead of its look data's, so getPositionOf and the guid
     * checks can find the header.
     */
    public static final String ORIGINAL_LOOK_GUID = "default_original_looks";

    /**
     * Static, so every adapter instance shares it; -1 means no scroll is pending. onLooksLoaded
     * consumes it only when it falls inside the new list; otherwise it waits for a later load.
     */
    private static int pendingScrollPosition = -1;

    /** A tab of the looks toolbar and the kind of look it lists. */
    public enum Mode {
        NATURAL(PanelDataCenter.LookType.NATURAL),
        COSTUME(PanelDataCenter.LookType.COSTUME),
        PREMIUM(PanelDataCenter.LookType.PREMIUM),
        USER(PanelDataCenter.LookType.USERMADE);

        final PanelDataCenter.LookType lookType;

        Mode(PanelDataCenter.LookType lookType) {
            this.lookType = lookType;
        }

        /**
         * The installed looks of the tab, oldest first. The premium tab also holds the looks of the
         * makeup collections downloaded from the store (the store opens them in it as premium).
         */
        List<YMKPrimitiveData.LookData> loadLooks() {
            List<YMKPrimitiveData.LookData> looks = new ArrayList<>();
            // Queries every source type and support mode, then keeps only the looks whose type
            // matches this tab, in the order PanelDataCenter returns them.
            for (String guid : PanelDataCenter.getLookGuidsBySource(Arrays.asList(YMKPrimitiveData.SourceType.values()),
                    Arrays.asList(PanelDataCenter.SupportMode.values()))) {
                PanelDataCenter.LookType type = PanelDataCenter.getLookType(guid);
                // The premium tab also keeps collection looks. For PREMIUM, a COSTUME look is
                // skipped while a MAKEUP_COLLECTION look is added.
                if (type == lookType || (this == PREMIUM && type == PanelDataCenter.LookType.MAKEUP_COLLECTION)) {
                    looks.add(PanelDataCenter.getLookData(guid));
                }
            }
            return looks;
        }

        public boolean hasNewItems() {
            // Reads every look of the tab synchronously on the calling thread and stops at the
            // first new one.
            for (YMKPrimitiveData.LookData look : loadLooks()) {
                if (look.isNew()) {
                    return true;
                }
            }
            return false;
        }

        public Single<Boolean> hasItems() {
            // fromCallable defers the read until subscription, so the caller chooses the thread
            // with subscribeOn.
            return Single.fromCallable(() -> !loadLooks().isEmpty());
        }

        /** The payloads of the listed collections, which the premium tab lists (a premium look downloads through its collection's). */
        public Single<Collection<IAPPayloads.IAPPayload>> getPayloads() {
            // Every other tab gets an empty list, so toCollections builds no collection rows for
            // it.
            return this == PREMIUM ? IAPPayloads.loadPayloads() : Single.just(new ArrayList<>());
        }
    }

    public interface LoadListener {
        void onPrepare();

        void onLoaded();
    }

    public interface LookClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public interface OnItemTouchListener {
        boolean onTouch(View view, MotionEvent event, int position);
    }

    /** Renames a user's look to the text typed in (DetailDialog's title). */
    public abstract static class RenameCallback implements SoftInputUtils.InputCallback {
        private final YMKPrimitiveData.LookData look;

        protected RenameCallback(YMKPrimitiveData.LookData look) {
            this.look = look;
        }

        public void onTextEntered(String trimmed) {
            // Saves the entered text as the name of the look given at construction.
            PanelDataCenter.setLookName(look.getGuid(), trimmed);
        }
    }

    /** The listed looks that are no longer favourites (found by removeLookFavorite). */
    public static final class FavoriteResult {
        final Set<String> guids;

        FavoriteResult(Set<String> guids) {
            this.guids = guids;
        }
    }

    /** The guids of the listed looks that the user may delete. */
    public static final class DeletableLooks {
        final Set<String> guids;

        DeletableLooks(Set<String> guids) {
            this.guids = guids;
        }
    }

    /** One row of the list. */
    public abstract static class LookItem extends AbstractFlexibleItem<LooksViewHolder> {
        final YMKPrimitiveData.LookData lookData;

        LookItem(YMKPrimitiveData.LookData lookData) {
            this.lookData = lookData;
        }

        public String getGuid() {
            return lookData.getGuid();
        }

        public YMKPrimitiveData.LookData getLookData() {
            return lookData;
        }

        public boolean isCollection() {
            return false;
        }

        public boolean isIapItem() {
            return false;
        }

        /** A premium collection's look: a subscription opens it. */
        public boolean isSubscriptionItem() {
            // IapLookItem rows always count. Other rows count only when their look's source is
            // MAKEUP_PREMIUM, which includes CollectionItem rows because their look data is built
            // with that source.
            return isIapItem() || lookData.getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /** A premium look the user has not bought. */
        public boolean isLocked() {
            // Reads the purchase state of IAPInfo at call time, so rebinding after a purchase can
            // change the result.
            return isSubscriptionItem() && !IAPInfo.getInstance().isPurchased();
        }

        /** A premium look shown to try before it is bought. */
        public boolean isTrialLook() {
            // Same test as isLocked, so every locked look is a trial look and no other.
            return isLocked();
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_looks_panel;
        }

        @Override
        public LooksViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LooksViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LooksViewHolder holder, int position, List<Object> payloads) {
            ((LooksImageAdapter<?>) (FlexibleAdapter) adapter).bind(holder, this, position);
        }
    }

    /** A plain look. */
    public static class PlainLookItem extends LookItem {
        PlainLookItem(YMKPrimitiveData.LookData lookData) {
            super(lookData);
        }
    }

    /** The row before the looks: the photo without a look. */
    public static final class HeaderItem extends LookItem {
        HeaderItem() {
            super(YMKPrimitiveData.LookData.EMPTY);
        }

        @Override
        public String getGuid() {
            // Returns ORIGINAL_LOOK_GUID instead of the guid of LookData.EMPTY.
            return ORIGINAL_LOOK_GUID;
        }
    }

    /** A look sold in a premium collection. */
    public static final class IapLookItem extends LookItem {
        private final String collectionGuid;

        IapLookItem(YMKPrimitiveData.LookData lookData, String collectionGuid) {
            super(lookData);
            this.collectionGuid = collectionGuid;
        }

        @Override
        public boolean isIapItem() {
            return true;
        }

        public String getCollectionGuid() {
            return collectionGuid;
        }
    }

    /** A premium collection: a row that opens onto its looks. */
    public static final class CollectionItem extends LookItem implements IExpandable<LooksViewHolder, LookItem> {
        private final IAPWebStoreHelper.Payload payload;
        private final List<LookItem> subItems = new ArrayList<>();
        private boolean expanded;

        CollectionItem(IAPWebStoreHelper.Payload payload, List<YMKPrimitiveData.LookData> looks) {
            // The collection row's own look carries the collection guid, MAKEUP_PREMIUM source and
            // the list thumbnail, or an empty thumbnail when the payload has none.
            super(new YMKPrimitiveData.LookData(payload.collectionGUID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM,
                    payload.thumbnail == null ? "" : payload.thumbnail.list, 0f));
            this.payload = payload;
            for (YMKPrimitiveData.LookData look : looks) {
                // Each look becomes an IapLookItem tagged with this collection's guid, in the
                // given order.
                subItems.add(new IapLookItem(look, payload.collectionGUID));
            }
        }

        @Override
        public boolean isCollection() {
            return true;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public List<LookItem> getSubItems() {
            return subItems;
        }

        @Override
        public int getExpansionLevel() {
            // Collections sit at the top level, and their looks form the only level below.
            return 0;
        }
    }

    private final Activity activity;
    private final RecyclerView recyclerView;
    private final ItemClickListener itemClickListener;
    private final ItemLongClickListener longClickListener;
    private final AsyncTaskHelper clickGuard;
    /**
     * The top-level rows as last built or edited, without the expanded sub-rows of collections
     * that FlexibleAdapter may insert into its own list.
     */
    private final List<LookItem> topItems = new ArrayList<>();
    /**
     * Guids between markDownloading and resetDownloadState; bind toggles each row's holder to
     * match.
     */
    private final Set<String> downloading = new HashSet<>();
    /**
     * Guids whose rows may show a delete button. setDeletableLooks replaces the whole set.
     */
    private Set<String> deletable = new HashSet<>();
    private Mode mode = Mode.NATURAL;
    private Set<String> favoriteGuids = new HashSet<>();
    private boolean favoriteMode;
    private OnItemTouchListener itemTouchListener;
    private LoadListener loadListener;
    private LookClickListener lookClickListener;
    private ItemClickListener deleteClickListener;
    private HowToClickListener howToClickListener;
    private boolean preview;
    private boolean selectable = true;
    private boolean deleteMode;
    /**
     * Adapter positions, -1 for none. They are not adjusted here when rows are inserted, removed
     * or expanded.
     */
    private int selectedPosition = -1;
    private int highlightedPosition = -1;
    /**
     * The pending load of setMode. A new setMode disposes it, so an older tab's result cannot
     * overwrite the newer one.
     */
    private Disposable loading;

    /** Opens the how-to post of a look. */
    public interface HowToClickListener {
        void onHowToClick(String lookGuid);
    }

    public LooksImageAdapter(Activity activity, RecyclerView recyclerView, ItemClickListener itemClickListener,
                             ItemLongClickListener longClickListener, AsyncTaskHelper clickGuard) {
        // Starts empty; rows arrive through updateItems once setMode's load finishes.
        super(new ArrayList<>());
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.itemClickListener = itemClickListener;
        this.longClickListener = longClickListener;
        this.clickGuard = clickGuard;
    }

    public static LooksViewHolder getViewHolder(RecyclerView recyclerView, int position) {
        // Null when the row has no holder, for example off-screen, or when position is -1 from
        // getPositionOf.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        return holder instanceof LooksViewHolder ? (LooksViewHolder) holder : null;
    }

    /** The list scrolls to the position once the next load has finished. */
    public static void setPendingScrollPosition(int position) {
        pendingScrollPosition = position;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setOnLookClickListener(LookClickListener listener) {
        lookClickListener = listener;
    }

    public void setOnDeleteClickListener(ItemClickListener listener) {
        deleteClickListener = listener;
    }

    public void setHowToClickListener(HowToClickListener listener) {
        howToClickListener = listener;
    }

    /** Rows then report their touches here (taps and long presses) instead of their clicks. */
    public void setOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListener = listener;
    }

    /** Lists the looks of the tab: read in the background, shown on the main thread. */
    public void setMode(Mode mode) {
        // Set before loading, so getLookType reports the new tab even while the old rows are still
        // shown.
        this.mode = mode;
        if (loadListener != null) {
            loadListener.onPrepare();
        }
        if (loading != null) {
            loading.dispose();
        }
        // The three reads run together. The combiner wraps the result in a Runnable so that
        // onLooksLoaded runs only after observeOn has moved to the main thread, where it touches
        // the views.
        loading = Single.zip(Single.fromCallable(mode::loadLooks), PanelDataCenter.getEditFavoriteLookGuids(), mode.getPayloads().map(LooksImageAdapter::toCollections),
                (looks, favorites, collections) -> (Runnable) () -> onLooksLoaded(looks, favorites, collections))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Runnable::run, throwable -> {
                    // On failure the rows stay as they were, but onLoaded is still called so
                    // whatever onPrepare started can end.
                    Log.e("LooksImageAdapter", "setMode", throwable);
                    if (loadListener != null) {
                        loadListener.onLoaded();
                    }
                });
    }

    /** A row for each collection, opening onto its looks: installed ones as stored, the others to download (thumbnails of their metadata). */
    private static List<CollectionItem> toCollections(Collection<IAPPayloads.IAPPayload> payloads) {
        // Metadata of the known items, used only for the thumbnails of looks that are not
        // installed.
        Map<String, MakeupItemMetadata> metadata = IAPPayloads.load().getMetadataMap();
        List<CollectionItem> collections = new ArrayList<>();
        for (IAPPayloads.IAPPayload payload : payloads) {
            List<YMKPrimitiveData.LookData> looks = new ArrayList<>();
            for (IAPWebStoreHelper.SubItemInfo item : payload.getPayload().subItems) {
                YMKPrimitiveData.LookData installed = PanelDataCenter.getLookData(item.guid);
                MakeupItemMetadata meta = metadata.get(item.guid);
                // LookData.NONE means the guid has no installed look. Such a look is built from
                // the sub item's guid with MAKEUP_PREMIUM source and the metadata thumbnail URI,
                // or an empty thumbnail when the metadata lacks the guid.
                looks.add(installed != YMKPrimitiveData.LookData.NONE ? installed : new YMKPrimitiveData.LookData(item.guid,
                        YMKPrimitiveData.SourceType.MAKEUP_PREMIUM, meta == null ? "" : String.valueOf(meta.getThumbnailUri()), 0f));
            }
            collections.add(new CollectionItem(payload.getPayload(), looks));
        }
        return collections;
    }

    private void onLooksLoaded(List<YMKPrimitiveData.LookData> looks, List<String> favorites, List<CollectionItem> collections) {
        // Replaces the favourites wholesale with the freshly read guids.
        favoriteGuids = new HashSet<>(favorites);
        List<LookItem> items = new ArrayList<>();
        // Row order is the header at position 0, then collections, then plain looks. For example,
        // two collections and three uncollected looks give six rows.
        items.add(new HeaderItem());
        items.addAll(collections);
        Set<String> inCollections = new HashSet<>();
        for (CollectionItem collection : collections) {
            for (LookItem look : collection.getSubItems()) {
                inCollections.add(look.getGuid());
            }
        }
        for (YMKPrimitiveData.LookData look : looks) {
            // A look that a listed collection holds is shown in it only.
            if (!inCollections.contains(look.getGuid())) {
                items.add(new PlainLookItem(look));
            }
        }
        updateItems(items);
        // Checked against the new count, so a position beyond the list stays pending for a later
        // load.
        if (pendingScrollPosition >= 0 && pendingScrollPosition < getItemCount()) {
            recyclerView.scrollToPosition(pendingScrollPosition);
            pendingScrollPosition = -1;
        }
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    public PanelDataCenter.LookType getLookType() {
        return mode.lookType;
    }

    public List<LookItem> getItems() {
        // A copy, so callers cannot change topItems through it.
        return new ArrayList<>(topItems);
    }

    public void updateItems(List<LookItem> items) {
        topItems.clear();
        topItems.addAll(items);
        // The adapter gets its own copy, so FlexibleAdapter's changes to its list, such as
        // inserted sub-rows, do not reach topItems.
        updateDataSet(new ArrayList<>(items));
    }

    @Override
    public LookItem getItem(int position) {
        return super.getItem(position);
    }

    public List<CollectionItem> getCollections() {
        List<CollectionItem> collections = new ArrayList<>();
        for (LookItem item : topItems) {
            if (item instanceof CollectionItem) {
                collections.add((CollectionItem) item);
            }
        }
        return collections;
    }

    /** Collapses every collection but the given one, which opens onto its looks. */
    public void collapseOthers(CollectionItem keep) {
        // Walks from the end so that collapsing a row, which removes the sub-rows below it, does
        // not shift the indexes still to visit.
        for (int i = getItemCount() - 1; i >= 0; i--) {
            if (getItem(i) != keep) {
                collapse(i);
            }
        }
        // The position of keep is looked up after the collapses, since they can move it.
        expand(getGlobalPositionOf(keep));
    }

    public int getLookCount() {
        return getItemCount();
    }

    /** The look of the row; null outside the list. */
    public YMKPrimitiveData.LookData getLookData(int position) {
        LookItem item = getItem(position);
        return item == null ? null : item.getLookData();
    }

    public String getLookGuid(int position) {
        LookItem item = getItem(position);
        return item == null ? null : item.getGuid();
    }

    /** The row of the look, or -1. */
    public int getPositionOf(String lookGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            // Case-insensitive match. String.valueOf makes a null guid compare as the text "null"
            // instead of throwing.
            if (getItem(i).getGuid().equalsIgnoreCase(String.valueOf(lookGuid))) {
                return i;
            }
        }
        return -1;
    }

    public YMKPrimitiveData.LookData getSelectedLookData() {
        return getLookData(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // While selection is off, every position is stored as -1.
        selectedPosition = selectable ? position : -1;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!selectable) {
            selectedPosition = -1;
        }
    }

    public void selectItem(int position, boolean notify) {
        setSelectedPosition(position);
        if (notify) {
            // Redraws every row, since both the old and the new selected rows change.
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the list's selection and highlight; the applied look stays selected (its re-tap opens its store, hot sale
     * or how-to page), as resetSelection is what unselects it.
     */
    @Override
    public void clearSelection() {
        // The highlight is reset before FlexibleAdapter clears its own selection; selectedPosition
        // is left unchanged.
        highlightedPosition = -1;
        super.clearSelection();
    }

    public void setHighlightedPosition(int position) {
        highlightedPosition = position;
        notifyDataSetChanged();
    }

    /** The look at the row was applied: it is selected and no longer new. */
    public void notifyLookApplied(int position, boolean scroll) {
        setSelectedPosition(position);
        YMKPrimitiveData.LookData look = getLookData(position);
        if (look != null) {
            // Clears the new flag on the row's LookData before the redraw, so its badge goes away.
            look.setNew(false);
        }
        notifyDataSetChanged();
        // A -1 position, as from getPositionOf, skips the scroll.
        if (scroll && position >= 0) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    public boolean isDefaultLook(int position) {
        return getItem(position) instanceof HeaderItem;
    }

    public boolean isPlaceholder(int position) {
        LookItem item = getItem(position);
        // A position outside the list counts as a placeholder.
        return item == null || PanelDataCenter.getLookType(item.getGuid()) == PanelDataCenter.LookType.PLACEHOLDER;
    }

    public boolean isCustomLook(int position) {
        LookItem item = getItem(position);
        return item != null && PanelDataCenter.getLookType(item.getGuid()) == PanelDataCenter.LookType.USERMADE;
    }

    /** A look the user marked as a favourite. */
    public boolean isFavorite(int position) {
        LookItem item = getItem(position);
        // Checks the in-memory set from the last load plus addFavoriteItem and removeFavoriteById
        // changes, not the stored favourites.
        return item != null && favoriteGuids.contains(item.getGuid());
    }

    public void addFavoriteItem(YMKPrimitiveData.LookData look) {
        favoriteGuids.add(look.getGuid());
    }

    public void removeFavoriteById(String lookGuid) {
        favoriteGuids.remove(lookGuid);
    }

    /** On while a favourite change is shown in the list; the long-press menu's dismissal ends it. */
    public boolean isFavoriteMode() {
        return favoriteMode;
    }

    public void setFavoriteMode(boolean favoriteMode) {
        this.favoriteMode = favoriteMode;
    }

    public boolean hasSelection() {
        return selectedPosition >= 0;
    }

    /**
     * The listed looks that are no longer favourites, read from the favourites table; own looks
     * count too only when ownLooksToo (they stay in My Looks without being favourites).
     */
    public Single<FavoriteResult> removeLookFavorite(boolean ownLooksToo) {
        // Copies topItems at call time, so later row changes are not seen; the header row is never
        // in the result.
        List<LookItem> items = new ArrayList<>(topItems);
        return PanelDataCenter.getEditFavoriteLookGuids().map(favorites -> {
            Set<String> gone = new HashSet<>();
            for (LookItem item : items) {
                boolean own = PanelDataCenter.getLookType(item.getGuid()) == PanelDataCenter.LookType.USERMADE;
                // For example, with ownLooksToo false a non-favourite user-made look is left out
                // of the result, while a non-favourite costume look is in it.
                if (!(item instanceof HeaderItem) && !favorites.contains(item.getGuid()) && (ownLooksToo || !own)) {
                    gone.add(item.getGuid());
                }
            }
            return new FavoriteResult(gone);
        });
    }

    /** Takes the rows found by removeLookFavorite off the list. */
    public void removeFavoriteItem(FavoriteResult result) {
        for (String guid : result.guids) {
            removeLook(guid);
            favoriteGuids.remove(guid);
        }
        // removeLook only edits topItems; this pushes the result to the adapter in one update.
        updateDataSet(new ArrayList<>(topItems));
    }

    public boolean hasHowTo(String lookGuid) {
        return !getHowToPostId(lookGuid).isEmpty();
    }

    /** The how-to post of a look: its tutorial link, keyed by the lower-cased look guid. */
    public String getHowToPostId(String lookGuid) {
        // Lower-cases with Locale.US so the key does not depend on the device's locale.
        Uri uri = TutorialHelper.getTutorialUri(String.valueOf(lookGuid).toLowerCase(Locale.US));
        // An empty string means no tutorial, which is what hasHowTo tests.
        return uri == null ? "" : uri.toString();
    }

    /** The shop line of a look: its name. */
    public String getShopInfo(String lookGuid) {
        return PanelDataCenter.getLookName(lookGuid);
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        // Redraws every row so bind shows or hides the delete buttons.
        notifyDataSetChanged();
    }

    /** The user's own and downloaded looks of the list (only those of collections for favorites). */
    public Single<DeletableLooks> loadDeletableLooks(boolean favorite) {
        // Reads the rows on the calling thread before the io work, including any expanded sub-rows
        // of collections, unlike topItems.
        List<LookItem> items = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            items.add(getItem(i));
        }
        return Single.fromCallable(() -> {
            Set<String> guids = new HashSet<>();
            for (LookItem item : items) {
                PanelDataCenter.LookType type = PanelDataCenter.getLookType(item.getGuid());
                boolean own = type == PanelDataCenter.LookType.USERMADE || type == PanelDataCenter.LookType.DOWNLOADED;
                // With favorite set, only collection looks count; otherwise user-made and
                // downloaded looks do.
                if (favorite ? item instanceof IapLookItem : own) {
                    guids.add(item.getGuid());
                }
            }
            return new DeletableLooks(guids);
        }).subscribeOn(Schedulers.io());
    }

    public void setDeletableLooks(DeletableLooks looks) {
        // Keeps the result's own set, and removeLook later removes guids from that same set.
        deletable = looks.guids;
    }

    public boolean hasDeletableLooks() {
        return !deletable.isEmpty();
    }

    public void removeLook(String lookGuid) {
        // Walks backwards so a removal does not skip the next row. Every row whose guid matches,
        // ignoring case, is removed.
        for (int i = topItems.size() - 1; i >= 0; i--) {
            if (topItems.get(i).getGuid().equalsIgnoreCase(lookGuid)) {
                topItems.remove(i);
            }
        }
        // Removes with an exact-case match, unlike the row match above.
        deletable.remove(lookGuid);
    }

    public void markDownloading(String lookGuid) {
        downloading.add(lookGuid);
    }

    /** progress is the downloaded share, from 0 to 1. */
    public void updateDownloadProgress(String lookGuid, RecyclerView recyclerView, double progress) {
        // A holder exists only while the row is laid out; otherwise nothing is updated.
        LooksViewHolder holder = getViewHolder(recyclerView, getPositionOf(lookGuid));
        if (holder != null) {
            // Scales the share to a whole percent, truncating: 0.456 shows as 45.
            holder.setProgress((int) (progress * 100));
        }
    }

    public void resetDownloadState(String lookGuid) {
        downloading.remove(lookGuid);
    }

    void bind(LooksViewHolder holder, LookItem item, int position) {
        // A delete button needs both delete mode and the guid in the deletable set.
        boolean canDelete = deleteMode && deletable.contains(item.getGuid());
        // Selected and highlighted rows are drawn the same way.
        holder.bind(item.getLookData(), position == selectedPosition || position == highlightedPosition, canDelete);
        holder.setHowToVisible(preview && hasHowTo(item.getGuid()));
        // Toggles only on a mismatch, since the holder offers a toggle rather than a setter.
        if (downloading.contains(item.getGuid()) != holder.isDownloading()) {
            holder.toggleDownloadState();
        }
        if (itemTouchListener != null) {
            // Clears any click listener left from an earlier bind of this recycled holder, because
            // holders are reused whether or not a touch listener is set.
            holder.itemView.setOnClickListener(null);
            // getAdapterPosition is read when the event arrives, since the holder's row can change
            // after binding.
            holder.itemView.setOnTouchListener((v, event) -> itemTouchListener.onTouch(v, event, holder.getAdapterPosition()));
        } else {
            holder.itemView.setOnClickListener(clickGuard.wrap(v -> onItemClicked(v, holder)));
        }
        // Without a long-click listener the press is reported as not handled.
        holder.itemView.setOnLongClickListener(v -> longClickListener != null
                && longClickListener.onItemLongClick(v, holder.getAdapterPosition()));
        holder.deleteButton.setOnClickListener(v -> {
            if (deleteClickListener != null) {
                deleteClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    private void onItemClicked(View view, LooksViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A position below 0 means the row was removed or is not laid out yet. Taps while the
        // activity is finishing are ignored.
        if (position < 0 || activity.isFinishing()) {
            return;
        }
        // A tap on the already selected row that has a tutorial opens the how-to page instead.
        // Otherwise the look listener takes precedence over the item listener given at
        // construction.
        if (howToClickListener != null && position == selectedPosition && hasHowTo(getLookGuid(position))) {
            howToClickListener.onHowToClick(getLookGuid(position));
        } else if (lookClickListener != null) {
            lookClickListener.onItemClick(view, position);
        } else if (itemClickListener != null) {
            itemClickListener.onItemClick(view, position);
        }
    }
}
