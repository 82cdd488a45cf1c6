package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

/** AlbumStore's store of library settings; no setting is kept yet. */
public class SettingDao {
}
