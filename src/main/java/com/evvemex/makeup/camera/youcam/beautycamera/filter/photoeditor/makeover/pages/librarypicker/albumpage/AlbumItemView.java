/*
 * Shows one album row: a thumbnail, the album name and its photo count, inflated from
 * view_item_album into this view. The adapter rebinds the row by calling setAlbum, which resets
 * the thumbnail to the default image before the text is refreshed. The adapter also stores the
 * running thumbnail load in thumbnailTask, so the next rebind can cancel it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.ItemView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryItem;

@SuppressLint("ViewConstructor")
public class AlbumItemView extends ItemView {
    protected TextView nameView;
    protected TextView countView;
    protected AlbumItem album;
    /**
     * Thumbnail load the adapter started for the current album; null when none has been started or
     * after it was cancelled.
     */
    protected LibraryItem thumbnailTask;

    public AlbumItemView(Context context, AlbumItem album) {
        super(context);
        this.album = album;
        final LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated, and imageView, nameView and countView stay
        // null.
        if (inflater != null) {
            final View rootView = inflater.inflate(R.layout.view_item_album, this);
            imageView = (ImageView) rootView.findViewById(R.id.albumItemImage);
            nameView = (TextView) rootView.findViewById(R.id.albumDisplayName);
            countView = (TextView) rootView.findViewById(R.id.albumDisplayPhotoCount);
        }
    }

    public void setAlbum(AlbumItem album) {
        showDefaultImage();
        this.album = album;
        bindText();
    }

    private void bindText() {
        final String name = album.getName();
        final int count = album.getCount();
        final StringBuilder countText = new StringBuilder();
        // Counts above 65536 are capped in the label, e.g. 70000 shows as "65536+" while exactly
        // 65536 shows as "65536".
        if (count > 65536) {
            countText.append(65536);
            countText.append("+");
        } else {
            countText.append(count);
        }
        final String countStr = countText.toString();
        nameView.setText(name);
        countView.setText(countStr);
    }

    @Override
    public AlbumItem getItem() {
        return album;
    }
}
