package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview.ItemViewTag;

/**
 * An entry of the library picker (a photo or an album), with its id, its album's id and the load
 * state of its thumbnail.
 */
public class BaseLibraryItem {

    private final long id;
    private final long albumId;
    private ItemViewTag.ItemState state = ItemViewTag.ItemState.Init;

    public BaseLibraryItem(long id, long albumId) {
        this.id = id;
        this.albumId = albumId;
    }

    public long getId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public ItemViewTag.ItemState getState() {
        return state;
    }

    public void setState(ItemViewTag.ItemState state) {
        this.state = state;
    }
}
