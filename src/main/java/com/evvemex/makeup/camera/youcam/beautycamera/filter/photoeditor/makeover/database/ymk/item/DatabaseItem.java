package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.item;

/** A makeup item of the app's database, as StatusManager keeps the current one (lean: no caller reads its fields yet). */
public class DatabaseItem {
}
