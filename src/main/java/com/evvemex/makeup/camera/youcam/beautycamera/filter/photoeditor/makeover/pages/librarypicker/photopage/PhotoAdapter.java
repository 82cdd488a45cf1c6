/*
 * Shows an album's photos as a RecyclerView grid, with an optional header tile at the top that
 * hosts an ad. loadAlbum starts LoadPhotosTask, which reads photo ids on a background thread. On
 * the UI thread the task rebuilds photoItems, adds the PLACEHOLDER header when an ad can be shown,
 * notifies the view and scrolls it. Binding starts a LibraryItem task per item view on a shared
 * executor, and it draws selection and zoom state from fields that the select and zoom setters
 * change. Callers should call release when done, to destroy the ad and remove the scroll listener.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSelectPhotoEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview.ItemViewTag;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DebugLogger;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.AsyncTaskHelper;
import com.pfAD.AdInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@UiThread
public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdConfig.Callback {
    /**
     * Static single-thread pool shared by every adapter, so album loads run one at a time in the
     * order they were submitted.
     */
    public static final ExecutorService albumExecutor = Executors.newFixedThreadPool(1);
    private final Activity activity;
    private final PhotoView photoView;
    @Nullable
    private OnItemClickListener itemClickListener;
    @Nullable
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Executor for per-item LibraryItem tasks, taken from Globals and shared beyond this adapter.
     */
    private final ThreadPoolExecutor itemExecutor;
    /**
     * When an ad is shown, index 0 holds PhotoItem.PLACEHOLDER and photos start at index 1.
     */
    private final List<PhotoItem> photoItems;
    /**
     * selectItem keeps ids unique, and setSelectMode empties the list.
     */
    private final ArrayList<Long> selectedIds;
    private boolean selectMode;
    private boolean zoomEnabled;
    private final FrameLayout headerView;
    private AdController adController;
    private boolean adVisible;
    private boolean adAllowedFlag;
    /**
     * Set each time a load adds the header, and cleared once the AD_SHOW event is sent, so at most
     * one impression is logged per load.
     */
    private boolean pendingAdImpression;
    private final AdListener adListener = new AdListener() {
    };
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Fires only on scroll, and only while the header row at position 0 is the first one
            // visible.
            if (pendingAdImpression && photoView.getFirstVisiblePosition() == 0) {
                new YMKSelectPhotoEvent.SelectPhotoEventBuilder(YMKSelectPhotoEvent.Operation.AD_SHOW, YMKSelectPhotoEvent.Page.NONE).setPlacement("tile").send();
                Log.info("AdImpression", "send tile show in onScroll");
                pendingAdImpression = false;
            }

        }
    };

    PhotoAdapter(Activity activity, PhotoView photoView, boolean adAllowed) {
        this.activity = activity;
        this.photoView = photoView;
        this.itemExecutor = Globals.getInstance().getLibraryView();
        this.photoItems = new ArrayList<>();
        this.selectedIds = new ArrayList<>();
        this.adAllowedFlag = adAllowed;
        this.photoView.addOnScrollListener(this.scrollListener);
        // Inflated once against photoView without attaching, so it gets RecyclerView layout
        // params; this one instance is reused by every header holder.
        this.headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, this.photoView, false);
        if (AdController.isAdEnabled()) {
            this.initAd();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.buildViewHolder(parent, viewType);
    }

    public PhotoViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        PhotoViewHolder holder = null;
        // Type 0 is the header built around the shared headerView; any other type gets a fresh
        // PhotoItemView.
        if (viewType == 0) {
            // The Throwable is only logged, for its stack trace, and the holder is still built.
            if (this.headerView.getParent() != null) {
                Log.e("fabric PhotoViewAdapter", "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            }


            holder = new PhotoViewHolder(this.headerView);
        } else {
            PhotoItemView photoItemView = new PhotoItemView(this.photoView.getContext(), null);
            if (photoItemView.getParent() != null) {
                Log.e("fabric PhotoViewAdapter", "", new Throwable("photoItemView's parent is not null."));
            }

            holder = new PhotoViewHolder(photoItemView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows skip item setup and only wire the ad container. The header exists only when
        // shouldShowAd saw a non-null adController.
        if (viewHolder.getItemViewType() != 0) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;
            this.prepareItem(photoHolder.getPhotoItemView(), this.getItem(position));
            // Listeners are set again on every bind and capture the holder, so the position is
            // read when the click happens rather than at bind time.
            photoHolder.getPhotoItemView().setOnClickListener(new AsyncTaskHelper().wrap(new View.OnClickListener() {
                public void onClick(View view) {
                    PhotoAdapter.this.onItemClick(photoHolder, view);
                }
            }));
            photoHolder.getPhotoItemView().setOnLongClickListener(new AsyncTaskHelper().wrapLongClick(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    return PhotoAdapter.this.onItemLongClick(photoHolder, view);
                }
            }));
        } else if (this.adController.getContainer() == null) {
            this.adController.attachContainer(this.headerView, R.id.library_photo_ad_container);
            this.adController.setAdListener(this.adListener);
        }

    }

    private void onItemClick(PhotoViewHolder holder, View v) {
        // A negative adapter position drops the click.
        if (holder.getAdapterPosition() < 0) {
            return;
        }
        // The reported position counts the header, so with an ad showing the first photo is
        // position 1.
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private boolean onItemLongClick(PhotoViewHolder holder, View v) {
        if (this.itemLongClickListener != null) {
            this.itemLongClickListener.onItemLongClick(holder.getAdapterPosition());
        }

        // Returning true consumes the long press even when no listener is set.
        return true;
    }

    @Override
    public int getItemCount() {
        // The count includes the header placeholder when one is present.
        return this.photoItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares by reference with PLACEHOLDER; positions out of range fall through to type 1.
        return this.isValidPosition(this.photoItems, position) && this.photoItems.get(position) == PhotoItem.PLACEHOLDER ? 0 : 1;
    }

    boolean isPlaceholder(int position) {
        return this.isValidPosition(this.photoItems, position) && this.photoItems.get(position) == PhotoItem.PLACEHOLDER;
    }

    private static boolean isValidPosition(Collection<PhotoItem> c, int position) {
        // With 3 items, position 3 or -1 gives false, and an empty or null collection always gives
        // false.
        return !CollectionUtils2.isEmpty(c) && position >= 0 && position < c.size();
    }

    void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    void setOnItemLongClickListener(@Nullable OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    void initAd() {
        this.adController = new AdController();
        this.adController.init(this.activity, this, AdConfig.getDefaultConfig(), true);
        this.adController.requestAd(this.adListener);
        this.adController.setAnimationType(AdController.AnimationType.FADE_IN);
        // The ad starts as visible; refreshAd sets this to false before reloading.
        this.adVisible = true;
    }

    /**
     * Items are cleared but selectedIds is kept.
     */
    void reset() {
        this.photoItems.clear();
        this.notifyDataSetChanged();
        this.refreshAd();
    }

    private void refreshAd() {
        if (this.adController != null) {
            AdInfo adInfo = this.adController.getAdInfo();
            // Reloads only when the current ad has finished loading; if it is still loading or
            // absent, nothing happens.
            if (adInfo != null && adInfo.isLoaded()) {
                this.adVisible = false;
                this.adController.setReload(true);
                this.adController.clearAd();
                this.adController.requestAd(this.adListener);
                this.adController.refresh();
            }

        }
    }

    /**
     * Read only by shouldShowAd when a load finishes, so a change shows up on the next loadAlbum.
     */
    void setAdAllowed(boolean value) {
        this.adAllowedFlag = value;
    }

    void pauseAd() {
        if (this.adController != null) {
            this.adController.pause(this.activity);
        }

    }

    public void release() {
        if (this.adController != null) {
            this.adController.destroy();
        }
        if (this.photoView != null) {
            this.photoView.removeOnScrollListener(this.scrollListener);
        }

    }

    /**
     * focusedPosition becomes the scroll target once the load finishes, indexed into the new list
     * including any header.
     */
    void loadAlbum(long albumId, int focusedPosition) {
        DebugLogger.logDebug("PhotoViewAdapter", "resetPhotoList albumId:" + albumId);
        (new PhotoAdapter.LoadPhotosTask(this, albumId, focusedPosition)).executeOnExecutor(albumExecutor);
    }

    @NonNull
    public PhotoItem getItem(int position) {
        // An empty list returns EMPTY for any position; otherwise ArrayList.get throws for an
        // out-of-range position.
        return this.photoItems.isEmpty() ? PhotoItem.EMPTY : this.photoItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.getItem(position).getId();
    }

    private void setupItem(PhotoItemView itemView, PhotoItem item) {
        PhotoItem oldItem = itemView.getItem();
        this.updateSelectIcon(itemView);
        this.updateSelected(itemView, item);
        this.updateZoom(itemView);
        // Reloads when the id changed or the old item is neither Loaded nor Loading. For example,
        // the same id in state Loaded keeps its image, while the same id in state Init starts a
        // load.
        if (oldItem.getId() != item.getId() || oldItem.getState() != ItemViewTag.ItemState.Loaded && oldItem.getState() != ItemViewTag.ItemState.Loading) {
            // cancel(true) on the earlier task may interrupt it, so a recycled view does not keep
            // loading its old item.
            cancelLoading(itemView);
            itemView.setItem(item);
            LibraryItem libraryItem = new LibraryItem(itemView, item);
            libraryItem.executeOnExecutor(this.itemExecutor);
            // Kept on the view so cancelLoading can find and cancel it on the next rebind.
            itemView.info = libraryItem;
        }
    }

    private static void cancelLoading(@Nullable PhotoItemView itemView) {
        if (itemView != null && itemView.info != null) {
            itemView.info.cancel(true);
            itemView.info = null;
        }
    }

    private boolean shouldShowAd() {
        // Requires the flag, a controller and ad info, and then either a slot that is always shown
        // or an ad that has content.
        return this.adAllowedFlag && this.adController != null && this.adController.getAdInfo() != null && (AdController.isAdSlotAlwaysShown() || this.adController.getAdInfo().hasContent());
    }

    private void prepareItem(PhotoItemView itemView, PhotoItem item) {
        // A fresh view gets the item marked Init, so setupItem sees the same id in a state that is
        // neither Loaded nor Loading and starts a load.
        if (itemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }

        this.setupItem(itemView, item);
    }

    private void updateZoom(PhotoItemView itemView) {
        // Zoom shows only when it is enabled and select mode is off.
        if (!this.zoomEnabled) {
            itemView.setZoomVisible(false);
        } else {
            itemView.setZoomVisible(!this.selectMode);
        }

    }

    private void updateSelectIcon(PhotoItemView itemView) {
        itemView.setSelectIconVisible(this.selectMode);
    }

    private void updateSelected(PhotoItemView itemView, PhotoItem item) {
        if (!this.selectedIds.isEmpty()) {
            itemView.setSelected(this.selectedIds.contains(item.getId()));
        } else {
            itemView.setSelected(false);
        }

    }

    @NonNull
    public ArrayList<Long> getSelectedIds() {
        // Returns the field itself, so changes the caller makes alter the adapter's selection.
        return this.selectedIds;
    }

    public void selectItem(long id) {
        if (!this.selectedIds.contains(id)) {
            this.selectedIds.add(id);
        }
    }

    void deselectItem(long id) {
        // A long cannot widen to int, so the value is boxed and remove(Object) runs. This removes
        // the id by value, not by index.
        this.selectedIds.remove(id);
    }

    /**
     * Changing mode empties the selection; views reflect the new mode and selection only when they
     * are next bound.
     */
    void setSelectMode(boolean enabled) {
        this.selectMode = enabled;
        this.selectedIds.clear();
    }

    void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    @FunctionalInterface
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    @FunctionalInterface
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Header holders use the View constructor and leave photoItemView null.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private PhotoItemView photoItemView;

        PhotoItemView getPhotoItemView() {
            return this.photoItemView;
        }


        public PhotoViewHolder(View itemView) {
            super(itemView);
        }

        public PhotoViewHolder(PhotoItemView photoItemView) {
            super(photoItemView);
            this.photoItemView = photoItemView;
        }
    }

    private static final class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<PhotoItem>> {
        /**
         * Weak, so a pending load does not keep the adapter alive; applyItems skips the update if
         * it has been collected.
         */
        final WeakReference<PhotoAdapter> adapterRef;
        final long albumId;
        final int position;

        private LoadPhotosTask(PhotoAdapter adapter, long albumId, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
            this.position = position;
        }

        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... args) {
            DebugLogger.logDebug("PhotoViewAdapter", "doInBackground albumId:" + this.albumId);
            ArrayList<PhotoItem> newPhotoItems = new ArrayList<>();
            // Runs on albumExecutor's thread, off the UI thread.
            for (long photoId : AlbumStore.getMediaStore().getPhotoIds(this.albumId)) {
                PhotoItem item = new PhotoItem(photoId, this.albumId);
                newPhotoItems.add(item);
            }

            return newPhotoItems;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> items) {
            this.applyItems(items);
        }

        protected void applyItems(ArrayList<PhotoItem> items) {
            PhotoAdapter adapter = this.adapterRef.get();
            if (adapter != null) {
                // onPostExecute runs on the UI thread. The header goes in before the photos so it
                // sits at index 0.
                adapter.photoItems.clear();
                if (adapter.shouldShowAd()) {
                    adapter.photoItems.add(PhotoItem.PLACEHOLDER);
                    adapter.pendingAdImpression = true;
                }

                adapter.photoItems.addAll(items);
                DebugLogger.logDebug("PhotoViewAdapter", "mPhotoList size:" + adapter.photoItems.size());
                adapter.notifyDataSetChanged();
                RecyclerView.LayoutManager manager = adapter.photoView.getLayoutManager();
                // The position is an index into the new list, so it is offset by one when the
                // header was added.
                manager.scrollToPosition(this.position);
            }

        }


    }

}
