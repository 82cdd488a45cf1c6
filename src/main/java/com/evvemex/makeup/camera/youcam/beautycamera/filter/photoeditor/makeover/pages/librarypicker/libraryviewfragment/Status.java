/*
 * Holds the library picker's saved view state: which view type is shown and which album is open. A
 * new instance starts in album view with no album id. Its two fields are written and read through
 * Java's default serialization.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.libraryviewfragment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryViewFragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Status implements Serializable {
    /**
     * Fixed serialization version, so saved instances stay readable as long as the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1l;

    private LibraryViewFragment.ViewType mViewType;

    /**
     * A boxed Long that stays null until setAlbumId is called, so callers must check for null
     * before unboxing.
     */
    private Long mAlbumId;

    public Status() {
        mViewType = LibraryViewFragment.ViewType.ALBUM_VIEW;
    }

    public LibraryViewFragment.ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(LibraryViewFragment.ViewType viewType) {
        this.mViewType = viewType;
    }

    public Long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(Long albumId) {
        this.mAlbumId = albumId;
    }

    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (Exception e) {
        }
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Exception e) {
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
}
