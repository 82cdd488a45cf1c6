package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.Album;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.BaseLibraryItem;

/**
 * An album row of the library picker: the album's name, photo count and cover, with its last
 * change time as the revision that tells when the cover thumbnail must be loaded again.
 */
public class AlbumItem extends BaseLibraryItem {
    public final long id;
    public final String name;
    private final int count;
    private final long coverMediaId;
    private final long revision;
    private final boolean sample;
    private final Album album;

    public AlbumItem(Album album) {
        super(album.id, album.id);
        this.id = album.id;
        this.name = album.name;
        this.count = album.count;
        this.coverMediaId = album.coverMediaId;
        this.revision = album.lastModified;
        this.sample = album.sample;
        this.album = album;
    }

    public Album getAlbum() {
        return album;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getCoverMediaId() {
        return coverMediaId;
    }

    public long getRevision() {
        return revision;
    }

    public boolean isSample() {
        return sample;
    }
}
