/*
 * Backs the picker's photo grid. loadPhotoList runs on a background executor, reading an album's
 * photo ids and then each photo's media record and metadata. It then swaps the result into
 * photoList on the main thread. Binding a cell reuses its PhotoItemView and starts a LibraryItem
 * thumbnail load on the library executor only when the cell shows a different photo or its last
 * load is neither finished nor running. Clicks are forwarded by adapter position to an
 * ItemClickListener, which the dialog uses to look the photo up again with getPhoto.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.photopicker;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.controller.adapter.BaseViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ImageDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoItemView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview.ItemViewTag;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DebugLogger;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.ColorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Runs the per-cell LibraryItem thumbnail loads; the album query itself goes to
     * PhotoAdapter.albumExecutor.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Changed only by clearPhotos and by PhotoListLoader.updateAdapter, which replaces its whole
     * contents.
     */
    private final List<PhotoItem> photoList;
    private ItemClickListener itemClickListener;

    PhotoViewAdapter(Activity activity) {
        this.activity = activity;
        this.executor = Globals.getInstance().getLibraryView();
        this.photoList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        bindItem(viewHolder.photoView, getPhoto(position));
        viewHolder.photoView.setOnClickListener(new AsyncTaskHelper().wrapClick(v -> onPhotoViewClicked(viewHolder, v)));
    }

    private void onPhotoViewClicked(PhotoViewHolder viewHolder, View v) {
        // A negative adapter position drops the click.
        if (viewHolder.getAdapterPosition() < 0) {
            return;
        }
        if (itemClickListener != null) {
            // The position is read again at click time rather than captured at bind, so it stays
            // correct after rows move.
            itemClickListener.onItemClick(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    void clearPhotos() {
        photoList.clear();
        notifyDataSetChanged();
    }

    /**
     * The query runs on PhotoAdapter.albumExecutor, and the transform writes the result into photoList
     * on the main thread. Cancelling the returned future stops that write.
     */
    ListenableFuture<List<PhotoItem>> loadPhotoList(long albumId) {
        DebugLogger.logDebug("PhotoViewAdapter", "loadPhotoList albumId:" + albumId);
        // One loader object serves as both the background Callable and the main-thread transform,
        // so both steps share the album id and the adapter reference.
        PhotoListLoader loader = new PhotoListLoader(this, albumId);
        ListenableFutureTask<List<PhotoItem>> task = ListenableFutureTask.create(loader);
        PhotoAdapter.albumExecutor.execute(task);
        // The caller gets the transformed future, so its value is the list after it has been
        // written into the adapter.
        return Futures.transform(task, loader, CallingThread.MAIN);
    }

    public PhotoItem getPhoto(int position) {
        return photoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Used because the dialog enables stable ids; getPhoto throws for a position outside
        // photoList.
        return getPhoto(position).getId();
    }

    private void bindPhotoItem(PhotoItemView itemView, PhotoItem item) {
        com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoItem oldItem = itemView.getItem();
        // For example, a recycled cell showing photo 5 that is bound to photo 7 reloads. Rebinding
        // photo 5 skips the reload if its state is Loaded or Loading and restarts it in any other
        // state.
        if (oldItem.getId() != item.getId()
                || (oldItem.getState() != ItemViewTag.ItemState.Loaded && oldItem.getState() != ItemViewTag.ItemState.Loading)) {
            // The earlier task is cancelled before the view takes the new item, and the new task
            // is kept in info so the next rebind can cancel it.
            cancelLoading(itemView);
            itemView.setItem(item);

            LibraryItem loadingInfo = new LibraryItem(itemView, item);
            loadingInfo.executeOnExecutor(executor);
            itemView.info = loadingInfo;
        }
    }

    private static void cancelLoading(PhotoItemView itemView) {
        if (itemView != null && itemView.info != null) {
            itemView.info.cancel(true);
            itemView.info = null;
        }
    }

    private void bindItem(PhotoItemView itemView, PhotoItem item) {
        // A fresh view has no item, yet bindPhotoItem reads the old item's id and state, so the
        // first bind installs this item in the Init state. bindPhotoItem then sees the same id
        // with state Init and starts the load.
        if (itemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }
        bindPhotoItem(itemView, item);
    }

    static final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        GridSpacingDecoration(int spacingDimen) {
            spacing = ColorUtils.toPixels(spacingDimen);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Half the spacing on every side gives neighbours a full gap between them. With 8
            // pixels, each cell gets 4 all round, so two cells sit 8 apart and the grid's outer
            // edge is padded by 4.
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }

    static class PhotoViewHolder extends BaseViewHolder {
        private final PhotoItemView photoView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            // The PhotoItemView is built in code and added inside the card found in the inflated
            // layout.
            photoView = new PhotoItemView(itemView.getContext(), null);
            CardView card = itemView.findViewById(R.id.photo_library_cardView);
            card.addView(photoView);
        }
    }

    @FunctionalInterface
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private static final class PhotoListLoader
            implements Function<List<PhotoItem>, List<PhotoItem>>, Callable<List<PhotoItem>> {

        /**
         * A weak reference lets the adapter be collected while a query is still running; the
         * finished load then just returns its list.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private PhotoListLoader(PhotoViewAdapter adapter, long albumId) {
            adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoItem> call() throws Exception {
            return queryPhotos();
        }

        //Callable
        public List<PhotoItem> queryPhotos() {
            DebugLogger.logDebug("PhotoViewAdapter", "call albumId:" + albumId);
            List<PhotoItem> list = new ArrayList<>();
            // Ids with no media record, or whose record has no metadata, are skipped, so the list
            // can be shorter than photoIds.
            long[] photoIds = AlbumStore.getMediaStore().getPhotoIds(albumId);
            ImageDao metaStore = AlbumStore.getImageStore();
            for (long id : photoIds) {
                MediaRecord photo = metaStore.getMediaRecord(id);
                if (photo != null) {
                    PhotoMeta info = metaStore.getPhotoMeta(photo.getPhotoId());
                    if (info != null) {
                        list.add(new PhotoItem(photo, info));
                    }
                }
            }
            // Returned read-only; updateAdapter copies it into photoList rather than keeping it.
            return Collections.unmodifiableList(list);
        }

        //Function
        @Override
        public List<PhotoItem> apply(List<PhotoItem> input) {
            return updateAdapter(input);
        }

        public List<PhotoItem> updateAdapter(List<PhotoItem> input) {
            List<PhotoItem> list = input;
            PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Replaces the whole list and refreshes all rows in one step.
                adapter.photoList.clear();
                adapter.photoList.addAll(list);
                DebugLogger.logDebug("PhotoViewAdapter", "mPhotoList size:" + adapter.photoList.size());
                adapter.notifyDataSetChanged();
            }
            return list;
        }
    }
}
