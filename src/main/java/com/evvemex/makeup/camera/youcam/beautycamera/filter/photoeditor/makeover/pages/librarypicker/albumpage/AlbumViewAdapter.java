/*
 * Supplies the album list's rows and loads the album entries off the main thread. loadAlbums
 * queues an AlbumLoadTask on a static single-thread executor, so loads from every adapter run one
 * after another. The task's background step queries the media store and can append a sample album;
 * its post-execute step replaces albumList and refreshes the whole list on the main thread.
 * Binding reuses each holder's AlbumItemView and starts a LibraryItem thumbnail task only when the
 * row's album changed or has no thumbnail loaded or loading.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.controller.adapter.BaseViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.Album;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview.ItemViewTag;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DebugLogger;
import com.pf.common.utility.ColorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.AlbumViewHolder> {
    /**
     * One worker thread shared by all instances, so album queries run strictly in submission
     * order.
     */
    private final static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Read by each AlbumLoadTask when it is created, to decide whether the sample album is
     * appended.
     */
    private final boolean showSample;
    /**
     * Changed only in publishAlbums on the main thread; positions and stable ids are read from it.
     */
    private final List<AlbumItem> albumList;
    private final Context context;
    /**
     * Executor for the per-row thumbnail tasks, taken from Globals when the adapter is created.
     */
    private final ThreadPoolExecutor loadExecutor;
    private OnItemClickListener itemClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public AlbumViewAdapter(Context context, boolean showSample) {
        this.context = context;
        loadExecutor = Globals.getInstance().getLibraryView();
        albumList = new ArrayList<AlbumItem>();
        this.showSample = showSample;
    }

    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    @Override
    public AlbumViewAdapter.AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_photo_cardview, parent, false);
        return new AlbumViewAdapter.AlbumViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AlbumViewAdapter.AlbumViewHolder holder, int position) {
        AlbumItem album = getAlbum(position);
        bindItem(holder.albumItemView, album);
        holder.albumItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time; a negative
                // value means the row is no longer tied to an item, so the click is dropped.
                if (holder.getAdapterPosition() < 0) return;
                if (itemClickListener != null) itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the album id itself, so two albums sharing an id would be treated as
        // one row.
        return getAlbum(position).getId();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void loadAlbums() {
        // Each call starts a new task; because the executor is single-threaded, a later call's
        // result is published after an earlier one's, so the last request wins.
        AlbumLoadTask task = new AlbumLoadTask(this);
        task.executeOnExecutor(executor);
    }

    class AlbumViewHolder extends BaseViewHolder {
        private AlbumItemView albumItemView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            // Created with no album, so the first bindItem sees getItem() == null and initializes
            // the view.
            this.albumItemView = new AlbumItemView(context, null);

            final CardView cv = (CardView) itemView.findViewById(R.id.photo_library_cardView);
            cv.addView(albumItemView);
            cv.setCardElevation(0);
        }

    }

    public static final class DividerDecoration extends RecyclerView.ItemDecoration {

        private int dividerHeight;
        private Paint dividerPaint;

        public DividerDecoration(int dividerResId) {
            // The resource is converted to pixels once, and only half of it is used below, e.g. a
            // 3 px height gives a 1 px strip by integer division.
            dividerHeight = ColorUtils.toPixels(dividerResId);
            dividerPaint = new Paint();
            dividerPaint.setColor(ColorUtils.getColor(R.color.main_top_divider_line_color));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Reserves the strip under each child that onDraw paints, so the divider does not
            // overlap the next row.
            outRect.bottom = dividerHeight / 2;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int count = parent.getChildCount();
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < count; i++) {
                final View child = parent.getChildAt(i);
                // Spans the padded width, from each child's bottom edge down by dividerHeight / 2.
                c.drawRect(left, child.getBottom(), right, child.getBottom() + dividerHeight / 2, dividerPaint);
            }
        }
    }

    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<AlbumItem>> {
        /**
         * Held weakly so a pending query does not keep a discarded adapter alive; publishAlbums
         * then skips the update.
         */
        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean includeSample;

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            this.adapterRef = new WeakReference<AlbumViewAdapter>(adapter);
            // Captured here so the background step never reads the adapter.
            this.includeSample = adapter.showSample;
        }

        @Override
        protected ArrayList<AlbumItem> doInBackground(Void... voids) {
            return queryAlbums(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> albums) {
            publishAlbums(albums);
        }

        protected ArrayList<AlbumItem> queryAlbums(Void... voids) {
            DebugLogger.logDebug("AlbumViewAdapter", "doInBackground start");
            //prepare sample data
            if (ImageEngineUtils.hasSampleData()) {
                ImageEngineUtils.prepareSampleData();
            }
            // Engine initialization runs on every load, whether or not sample data exists.
            ImageEngineUtils.initialize();
            final ArrayList<AlbumItem> items = new ArrayList<AlbumItem>();
            final List<Album> albumGroups = AlbumStore.getMediaStore().listAlbums(true);
            // An extra Album built from fixed values is appended only when this adapter allows
            // samples and sample data is present, so it always ends up last in the list.
            if (includeSample && ImageEngineUtils.hasSampleData()) {
                albumGroups.add(new Album(-1L,
                                "Face Makeup Camera  Sample",
                                0, -1L, -1L,
                                null, 0L, true));
            }
            for (Album grp : albumGroups) {
                AlbumItem item = new AlbumItem(grp);
                DebugLogger.logDebug("AlbumViewAdapter", "album name:" + item.name + " album id:" + item.id);
                items.add(item);
            }
            DebugLogger.logDebug("AlbumViewAdapter", "doInBackground end");
            return items;
        }

        protected void publishAlbums(ArrayList<AlbumItem> albums) {
            final AlbumViewAdapter adapter = adapterRef.get();
            // This runs on the main thread, so replacing the list and notifying cannot overlap
            // with binding.
            if (adapter != null) {
                adapter.albumList.clear();
                adapter.albumList.addAll(albums);
                DebugLogger.logDebug("AlbumViewAdapter", "mAlbumList size:" + adapter.albumList.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    public AlbumItem getAlbum(int position) {
        return albumList.get(position);
    }

    private void bindItem(AlbumItemView itemView, AlbumItem album) {
        // A fresh holder's view has no album yet: it is bound and marked Init so that updateView's
        // state check starts a thumbnail load.
        if (itemView.getItem() == null) {
            album.setState(ItemViewTag.ItemState.Init);
            itemView.setAlbum(album);
        }
        updateView(itemView, album);
        // Sample rows get the bundled thumbnail after updateView has run.
        if (album.isSample()) {
            itemView.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }

    private void updateView(AlbumItemView itemView, AlbumItem album) {
        final AlbumItem item = itemView.getItem();
        DebugLogger.logDebug("AlbumViewAdapter", "updateView AlbumItem name" + album.name);
        // Reloads when the shown album differs in revision or count, or when its thumbnail is
        // neither Loaded nor Loading (e.g. Init on first bind); otherwise the current thumbnail or
        // the running load is kept.
        if (item.getRevision() != album.getRevision() ||
                item.getCount() != album.getCount() ||
                (item.getState() != ItemViewTag.ItemState.Loaded &&
                        item.getState() != ItemViewTag.ItemState.Loading)) {
            // The previous load is cancelled before a new one is stored, so at most one task is
            // tracked per view.
            cancelThumbnailTask(itemView);
            itemView.setAlbum(album);
            LibraryItem task = new LibraryItem(itemView, album.getRevision());
            task.executeOnExecutor(loadExecutor);
            itemView.thumbnailTask = task;
        }
    }

    private void cancelThumbnailTask(AlbumItemView itemView) {
        // Does nothing when no task is tracked; cancel(true) may interrupt a load that is already
        // running.
        if (itemView == null || itemView.thumbnailTask == null) return;
        itemView.thumbnailTask.cancel(true);
        itemView.thumbnailTask = null;
    }
}
