package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

/** A photo album of the library picker: a folder (bucket) of the platform's media store, or the sample album. */
public class Album {
    public final long id;
    public final String name;
    public final int count;
    public final long coverMediaId;
    public final long coverPhotoId;
    public final String coverPath;
    public final long lastModified;
    public final boolean sample;

    public Album(long id, String name, int count, long coverMediaId, long coverPhotoId, String coverPath,
                 long lastModified, boolean sample) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.coverMediaId = coverMediaId;
        this.coverPhotoId = coverPhotoId;
        this.coverPath = coverPath;
        this.lastModified = lastModified;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
