/*
 * Vertical album list that wires an AlbumViewAdapter and a divider decoration together and turns a
 * tapped row into navigation on the owning LibraryViewFragment. Rows appear only after
 * reloadAlbums runs the adapter's background load. The fragment has to be set through
 * setLibraryViewFragment before any row is tapped, because the click handler calls it directly.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryViewFragment;

public final class AlbumView extends RecyclerView {
    private LibraryViewFragment libraryFragment;
    private AlbumViewAdapter adapter;

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    public void setupView(Context context) {
        // Load an empty view in IDE
        if (isInEditMode()) {
            // Returning here leaves adapter null, which is why reloadAlbums checks it.
            return;
        }

        LinearLayoutManager  linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(linearLayoutManager);
        addItemDecoration(new AlbumViewAdapter.DividerDecoration(R.dimen.t1dp));

        adapter = new AlbumViewAdapter(context);
        // Stable ids come from each album's id through getItemId, so album ids need to be distinct
        // for rows to be matched correctly across refreshes.
        adapter.setHasStableIds(true);
        setAdapter(adapter);

        adapter.setOnItemClickListener(new AlbumViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the holder's current adapter position, which the adapter has already
                // checked is non-negative before calling this.
                final AlbumItem item = adapter.getAlbum(position);
                // Switch to sample mode
                if (item.isSample()) {
                    libraryFragment.openSampleAlbum();
                } else {
                    // Switch to photo grid view of selected album
                    long bucketId = item.getId();
                    // The album's id is passed on as the bucket id to open that album's photo
                    // grid.
                    libraryFragment.openAlbum(bucketId, true);
                }
            }
        });
    }

    public void setLibraryViewFragment(LibraryViewFragment fragment) {
        libraryFragment = fragment;
    }

    public void reloadAlbums() {
        if (adapter != null)
            adapter.loadAlbums();
    }
}
