/*
 * Pairs a media record with its photo metadata for the picker, giving the library photo item base
 * the record's id and the metadata's id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.photopicker;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;

final class PhotoItem extends com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoItem {
    final MediaRecord photo;
    final PhotoMeta photoInfo;

    PhotoItem(MediaRecord photo, PhotoMeta photoInfo) {
        // Both arguments are dereferenced here, so a null record or null metadata fails at
        // construction.
        super(photo.getId(), photoInfo.getId());
        this.photo = photo;
        this.photoInfo = photoInfo;
    }
}
