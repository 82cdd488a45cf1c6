/*
 * Runs as an AsyncTask for one picker cell. onPreExecute marks the item Loading. doInBackground
 * fetches a mini thumbnail from the media store, using the album's cover media id for albums.
 * onPostExecute shows the result only if the cell still holds the same item and, for albums, the
 * same revision. Cancellation returns the item to Init.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage.AlbumItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview.ItemViewTag;

/**
 * Loads the thumbnail of one picker cell (a photo, or an album's cover) from the media store and
 * puts it into the cell, unless the cell was rebound to another item or the task was cancelled.
 */
public class LibraryItem extends AsyncTask<Void, Void, Bitmap> {
    private final ItemView itemView;
    private final BaseLibraryItem item;
    /**
     * The album revision at the time the task was started. It is -1 when the item was passed in
     * directly.
     */
    private final long revision;

    public LibraryItem(ItemView itemView, long revision) {
        // Captures the item bound to the cell now, so a later rebind can be detected in
        // onPostExecute.
        this(itemView, itemView.getItem(), revision);
    }

    public LibraryItem(ItemView itemView, BaseLibraryItem item) {
        this(itemView, item, -1L);
    }

    private LibraryItem(ItemView itemView, BaseLibraryItem item, long revision) {
        this.itemView = itemView;
        this.item = item;
        this.revision = revision;
    }

    @Override
    protected void onPreExecute() {
        item.setState(ItemViewTag.ItemState.Loading);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        long mediaId = item instanceof AlbumItem ? ((AlbumItem) item).getCoverMediaId() : item.getId();
        // A negative media id, for example an album with no cover, skips the media store lookup.
        if (mediaId < 0 || isCancelled()) {
            return null;
        }
        return MediaStore.Images.Thumbnails.getThumbnail(itemView.getContext().getContentResolver(),
                mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        BaseLibraryItem current = itemView.getItem();
        // A rebound cell, or an album whose revision changed, drops the result and leaves the item
        // state unchanged.
        if (current == null || current.getId() != item.getId()
                || (item instanceof AlbumItem && ((AlbumItem) current).getRevision() != revision)) {
            return;
        }
        if (bitmap != null) {
            itemView.getImageView().setImageBitmap(bitmap);
        } else if (!(item instanceof AlbumItem && ((AlbumItem) item).isSample())) {
            itemView.getImageView().setImageDrawable(ItemView.badDrawable);
        }
        // Loaded is set even when the thumbnail failed, so the cell is not loaded again.
        item.setState(ItemViewTag.ItemState.Loaded);
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // Resetting to Init lets a later bind start a new load.
        item.setState(ItemViewTag.ItemState.Init);
    }
}
