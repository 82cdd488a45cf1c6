package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.Album;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecordStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMetaStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Uninterruptibles;

import io.reactivex.CompletableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Completable source that fills PhotoChooser with the photos of the sample album and stores the
 * first photo in the shared reference.
 */
final class LibraryPickerActivity$3 implements CompletableOnSubscribe {
    LibraryPickerActivity$3(AtomicReference atomicReference) {
        this.reference = atomicReference;
    }

    @Override
    public void a(io.reactivex.CompletableEmitter emitter) throws Exception {

        // If the engine is ready, its loading future is awaited without interruption before the
        // callback is registered. Otherwise picking starts at once on the AsyncTask pool.
        if (ImageEngineUtils.isReady()) {
            Uninterruptibles.getUninterruptibly(ImageEngineUtils.getLoadingFuture());
            ImageEngineUtils.whenReady(new LibraryPickerActivity$3$1(this, emitter));
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                pickSamplePhoto();
                emitter.a();
            });

        }
    }

    // called in background
    void pickSamplePhoto() {
        Optional<Album> albumResult = findSampleAlbum();

        if (albumResult.isPresent()) {
            List<PhotoChooser.PhotoItem> list = buildSamplePhotoList(albumResult.get().getId());
            PhotoChooser.setItems(list);
            // The reference is set to null when the album has no usable photos. It is left
            // untouched when no album is found.
            reference.set(!list.isEmpty() ? list.get(0).getPhoto() : null);
        }
    }
    private Optional<Album> findSampleAlbum() {
        // Try to find album named 'Face Makeup Camera  Sample'.

        List<Album> albums = AlbumStore.getInstance().listAlbums(false);

        for (Album album : albums) {
            // The match ignores case but needs the exact spacing, including the double space. The
            // first matching album wins.
            if (album.getName().equalsIgnoreCase("Face Makeup Camera  Sample")) {
                return Optional.of(album);
            }
        }

        return Optional.absent();
    }

    private List<PhotoChooser.PhotoItem> buildSamplePhotoList(long albumId) {
        final long[] mediaIds = AlbumStore.getInstance().getMediaIds(albumId);
        MediaRecordStore mediaRecordStore = AlbumStore.getMediaRecordStore();
        PhotoMetaStore photoMetaStore = AlbumStore.getPhotoMetaStore();

        PhotoChooser.PhotoItem mainPhoto = null;
        List<PhotoChooser.PhotoItem> photoItemList = new ArrayList<>();

        for (long mediaId : mediaIds) {
            MediaRecord mediaRecord = mediaRecordStore.findById(mediaId);
            // Media ids with no record, or records with no metadata, are skipped.
            if (mediaRecord == null) {
                continue;
            }

            PhotoMeta meta = photoMetaStore.findById(mediaRecord.getPhotoId());
            if (meta == null) {
                continue;
            }

            // Only the last photo carrying the sample tag is kept as the main photo. Earlier
            // tagged photos are left out of the list.
            if (meta.getTags().contains(ImageEngineUtils.getSampleTag())) {
                // The photo carrying the sample tag goes first in the list.
                mainPhoto = new PhotoChooser.PhotoItem(mediaRecord, meta, true);
            } else {
                photoItemList.add(new PhotoChooser.PhotoItem(mediaRecord, meta, true));
            }
        }
        if (mainPhoto != null) {
            // For example, ids A, B, C with only B tagged give the list B, A, C.
            photoItemList.add(0, mainPhoto);
        }
        return photoItemList;
    }

     final AtomicReference reference;
}
