package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

/** AlbumStore's store of photo thumbnails; thumbnails come from the platform's media store, so it keeps none. */
public class ThumbnailDao {
}
