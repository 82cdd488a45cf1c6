/*
 * Represents one photo in the library grid by its photo id and album id, both held through
 * BaseLibraryItem.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.BaseLibraryItem;

public class PhotoItem extends BaseLibraryItem
{
    /**
     * EMPTY and PLACEHOLDER are separate objects with the same ids (-1, -1), so only reference
     * identity tells them apart.
     */
    public static final PhotoItem EMPTY = new PhotoItem(-1, - 1);
    public static final PhotoItem PLACEHOLDER = new PhotoItem(-1, - 1);

    public PhotoItem(long id, long albumId)
    {
        super(id, albumId);
    }

}
