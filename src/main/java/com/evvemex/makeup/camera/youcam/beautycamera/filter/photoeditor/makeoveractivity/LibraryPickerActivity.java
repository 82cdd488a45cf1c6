package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.Album;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ImageDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryViewFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.google.common.base.Optional;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Photo library picker: albums and photos in the library fragment; a picked photo opens the edit
 * view. It also fills the colour picker's photo chooser with the sample album.
 */
public class LibraryPickerActivity extends BaseFragmentActivity {
    private static final String TAG = "activity.LibraryPickerActivity";

    /** Where the picker hands the picked photo on to ("editView", "editViewForIntent"...). */
    public static class State implements Serializable {
        private final String target;

        public State(String target) {
            this.target = target;
        }

        public String getTarget() {
            return target;
        }
    }

    private final AtomicReference<Object> samplePhoto = new AtomicReference<>();
    private Disposable samplePicking;
    private State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_picker);
        Serializable extra = getIntent().getSerializableExtra("LibraryPickerActivity_STATE");
        state = extra instanceof State ? (State) extra : createState();
        samplePicking = pickSamplePhotos().subscribe(() -> Log.d(TAG, "sample photos ready"),
                t -> Log.e(TAG, "sample photos", t));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetPendingTag();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("libraryPickerPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        samplePicking.dispose();
        super.onDestroy();
    }

    protected State createState() {
        return new State("editView");
    }

    public State getState() {
        return state;
    }

    /** Shows the photos of one album in the library fragment. */
    public void openAlbum(long albumId) {
        LibraryViewFragment fragment = (LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        fragment.openAlbum(albumId, -1L, true);
    }

    /** Back from an album's photos returns to the albums (LibraryViewFragment.handleBackPressed); from the albums it leaves. */
    @Override
    public void handleBackPress() {
        LibraryViewFragment fragment = (LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        if (fragment != null && fragment.getStatus().getViewType() == LibraryViewFragment.ViewType.PHOTO_VIEW) {
            fragment.handleBackPressed();
        } else {
            super.handleBackPress();
        }
    }

    /** Opens the picked photo in the edit view. */
    public void openEditView(long photoId) {
        clearSession();
        Intent intent = new Intent(getApplicationContext(), getEditActivityClass()).putExtra("PhotoId", photoId);
        configureIntent(intent);
        startActivity(intent);
    }

    protected void clearSession() {
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    protected void configureIntent(Intent intent) {
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
    }

    protected void resetPendingTag() {
        Globals.getInstance().setPendingTag(null);
    }

    protected Class<?> getEditActivityClass() {
        return EditViewActivity.class;
    }

    private Completable pickSamplePhotos() {
        final AtomicReference atomicReference = samplePhoto;
        /**
         * Completable source that fills PhotoChooser with the photos of the sample album and stores the
         * first photo in the shared reference.
         */
        return Completable.create(new CompletableOnSubscribe() {
    @Override
    public void subscribe(CompletableEmitter emitter) throws Exception {

        // If the engine is not ready, picking waits for its loading through the callback, without
        // blocking this (main) thread. Otherwise picking starts at once on the AsyncTask pool.
        if (!ImageEngineUtils.isReady()) {
            final CompletableOnSubscribe outer = this;
            /**
             * Engine callback that picks the sample photos once the engine reports ready, then completes the
             * emitter. onStart, onProgress and onStep are ignored.
             */
            ImageEngineUtils.whenReady(new ImageEngineUtils.Callback() {
         @Override
         public void onStart() {
         }

         @Override
         public void onReady() {
             // Picking reads the album stores, so it runs on the AsyncTask pool. The emitter
             // completes only after picking finishes.
             AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                 pickSamplePhoto();
                 emitter.onComplete();
             });
         }

         @Override
         public void onError(String msg) {
             Log.e(TAG, "Sample photos download failed.");
             emitter.onError(new RuntimeException(msg));
         }

         @Override
         public void onProgress(int progress) {
         }

         @Override
         public void onStep(int step) {
         }
            });
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                pickSamplePhoto();
                emitter.onComplete();
            });

        }
    }

    // called in background
    void pickSamplePhoto() {
        Optional<Album> albumResult = findSampleAlbum();

        if (albumResult.isPresent()) {
            List<PhotoChooser.PhotoItem> list = buildSamplePhotoList(albumResult.get().getId());
            PhotoChooser.setPhotoItems(list);
            // The reference is set to null when the album has no usable photos. It is left
            // untouched when no album is found.
            reference.set(!list.isEmpty() ? list.get(0).getPhoto() : null);
        }
    }
    private Optional<Album> findSampleAlbum() {
        // Try to find album named 'Face Makeup Camera  Sample'.

        List<Album> albums = AlbumStore.getMediaStore().listAlbums(false);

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
        final long[] mediaIds = AlbumStore.getMediaStore().getMediaIds(albumId);
        ImageDao mediaRecordStore = AlbumStore.getImageStore();
        ImageDao photoMetaStore = AlbumStore.getImageStore();

        PhotoChooser.PhotoItem mainPhoto = null;
        List<PhotoChooser.PhotoItem> photoItemList = new ArrayList<>();

        for (long mediaId : mediaIds) {
            MediaRecord mediaRecord = mediaRecordStore.getMediaRecord(mediaId);
            // Media ids with no record, or records with no metadata, are skipped.
            if (mediaRecord == null) {
                continue;
            }

            PhotoMeta meta = photoMetaStore.getPhotoMeta(mediaRecord.getPhotoId());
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

     final AtomicReference reference = atomicReference;
        });
    }
}
