package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

/** A row of the database that changed, as told to StatusManager's item listeners (lean: no caller reads its fields yet). */
public class ItemRecord {
}
