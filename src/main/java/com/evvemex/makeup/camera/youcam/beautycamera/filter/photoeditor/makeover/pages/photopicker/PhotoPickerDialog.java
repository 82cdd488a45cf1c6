/*
 * Runs a two-step photo picker: first an album list, then a three-column grid of the chosen
 * album's photos. switchView is the one place that swaps the two lists, sets the title and starts
 * or cancels the album's photo query. That query's future is shared with watchPhotoListFuture so a
 * busy session covers the load. In single-select mode a tap on a photo returns it at once. With
 * allowMultiple, taps collect photos in PhotoPickerAdapter and the accept button returns them in
 * order. Back from the grid returns to the albums, and back from the albums dismisses the dialog.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.photopicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.Album;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage.AlbumViewAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SessionFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;
import w.dialogs.BaseDialog;
import w.dialogs.DialogCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhotoPickerDialog extends BaseDialog {
    /**
     * View type for selecting album and photo.
     */
    private enum ViewType {
        ALBUM,
        PHOTO
    }

    /**
     * Fixed at construction. When it is false, onCreate hides the accept button and the selected
     * strip, and onPhotoClicked returns the tapped photo at once instead of collecting it.
     */
    private final boolean allowMultiple;

    private View backButton;
    private TextView titleView;
    private View acceptButton;

    private RecyclerView albumRecyclerView;
    private RecyclerView photoRecyclerView;
    private TextView selectedTextView;
    private RecyclerView selectedRecyclerView;

    private AlbumViewAdapter albumAdapter;
    private PhotoViewAdapter photoAdapter;
    private PhotoPickerAdapter selectedAdapter;

    /**
     * Null until the first switchView call, so that call always takes effect, even for ALBUM.
     */
    private ViewType viewType;
    private Album selectedAlbum;
    private ResultCallback resultCallback = ResultCallback.NO_OP;
    /**
     * Starts as an already finished empty future, so the ALBUM branch of switchView can cancel it
     * with no effect before any album has been opened.
     */
    private ListenableFuture<List<PhotoItem>> photoListFuture = Futures.immediateFuture(Collections.emptyList());

    public PhotoPickerDialog(Activity activity, boolean allowMultiple) {
        super(activity, R.layout.dialog_photo_picker);
        this.allowMultiple = allowMultiple;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        backButton = findViewById(R.id.backButton);
        titleView = findViewById(R.id.titleTextView);
        acceptButton = findViewById(R.id.acceptButton);
        albumRecyclerView = findViewById(R.id.albumRecyclerView);
        photoRecyclerView = findViewById(R.id.photoRecyclerView);
        selectedTextView = findViewById(R.id.selectedTextView);
        selectedRecyclerView = findViewById(R.id.selectedPhotoRecyclerView);

        if (!allowMultiple) {
            acceptButton.setVisibility(View.GONE);
            selectedTextView.setVisibility(View.GONE);
            selectedRecyclerView.setVisibility(View.GONE);
        }

        bindClickListeners();
        setupAlbumList();
        setupPhotoList();
        setupSelectedList();

        // Must follow the setup calls, because the ALBUM branch uses albumAdapter and
        // photoAdapter.
        switchView(ViewType.ALBUM);
    }

    @Override
    public void onBackPressed() {
        // callOnClick returns true whenever a click listener is attached, and bindClickListeners
        // attaches one in onCreate. Back presses therefore go to onBackClicked, and the default
        // back handling runs only if no listener is set.
        if (!backButton.callOnClick()) {
            super.onBackPressed();
        }
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        acceptButton.setOnClickListener(this::onAcceptClicked);
    }

    private void onBackClicked(View view) {
        // switchView returns false when the album list is already showing, and that is the only
        // case that dismisses.
        if (switchView(ViewType.ALBUM)) {
            return;
        }
        dismiss();
    }

    private void onAcceptClicked(View view) {
        // Copies the selections in their displayed order; an empty selection still completes, with
        // an empty list.
        List<PhotoSelection> list = new ArrayList<>();
        int count = selectedAdapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            PhotoSelection selection = selectedAdapter.getItem(i);
            list.add(selection);
        }
        resultCallback.onComplete(list);
        dismiss();
    }

    private void setupAlbumList() {
        albumRecyclerView.addItemDecoration(new AlbumViewAdapter.DividerDecoration(R.dimen.t1dp));
        albumAdapter = new AlbumViewAdapter(getActivity(), false);
        albumAdapter.setHasStableIds(true);
        albumRecyclerView.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(this::onAlbumClicked);
    }

    private void onAlbumClicked(int position) {
        // The album has to be stored before switching, because the PHOTO branch reads
        // selectedAlbum for the title and for the query.
        selectedAlbum = albumAdapter.getAlbum(position).getAlbum();
        switchView(ViewType.PHOTO);
    }

    private void setupPhotoList() {
        ((GridLayoutManager) photoRecyclerView.getLayoutManager()).setSpanCount(3);

        photoRecyclerView.addItemDecoration(new PhotoViewAdapter.GridSpacingDecoration(R.dimen.t4dp));
        photoAdapter = new PhotoViewAdapter(getActivity());
        // Stable ids come from PhotoViewAdapter.getItemId, which is the PhotoItem's id.
        photoAdapter.setHasStableIds(true);
        photoRecyclerView.setAdapter(photoAdapter);
        photoAdapter.setItemClickListener(this::onPhotoClicked);
    }

    private void onPhotoClicked(int position) {
        // With allowMultiple the tap only adds to the selected strip, where a second tap on the
        // same file is ignored. Otherwise the single photo is returned and the dialog closes.
        if (allowMultiple) {
            PhotoItem item = photoAdapter.getPhoto(position);
            selectedAdapter.addPhoto(new PhotoSelection(item.photo, item.photoInfo));
        } else {
            PhotoItem item = photoAdapter.getPhoto(position);
            resultCallback.onComplete(Collections.singletonList(new PhotoSelection(item.photo, item.photoInfo)));
            dismiss();
        }
    }

    private void setupSelectedList() {
        selectedRecyclerView.addItemDecoration(new PhotoChooser.ItemSpacingDecoration());
        selectedAdapter = new PhotoPickerAdapter(getActivity());
        selectedRecyclerView.setAdapter(selectedAdapter);
        // Only onChanged is overridden, so the count label follows full data-set notifications
        // such as the one addPhoto sends; finer-grained notifications leave it unchanged.
        selectedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onChanged() {
                selectedTextView.setText("Selected (" + selectedAdapter.getItemCount() + ")");
            }
        });
    }

    private boolean switchView(ViewType newViewType) {
        // Returning false on a repeat lets onBackClicked tell that the album list was already
        // showing.
        if (viewType == newViewType) {
            return false;
        }
        viewType = newViewType;
        switch (newViewType) {
            case ALBUM:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.INVISIBLE);

                updateTitle(null);
                albumAdapter.loadAlbums();
                // Leaving the grid empties photoList and cancels the pending query with
                // interruption, so a late result cannot refill the hidden grid.
                photoAdapter.clearPhotos();
                photoListFuture.cancel(true);
                break;

            case PHOTO:
                backButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                photoRecyclerView.setVisibility(View.VISIBLE);
                albumRecyclerView.setVisibility(View.INVISIBLE);

                updateTitle(selectedAlbum);
                // The old grid is cleared before the new query starts, so the previous album's
                // photos don't show while this one loads. The new future replaces photoListFuture
                // before it is watched.
                photoAdapter.clearPhotos();
                photoListFuture = photoAdapter.loadPhotoList(selectedAlbum.getId());
                watchPhotoListFuture();
                break;
        }
        return true;
    }

    /**
     * The busy session opens only when the activity is a SessionFactory, and it is closed when the
     * load succeeds, fails or is cancelled.
     */
    private void watchPhotoListFuture() {
        Activity activity = getActivity();
        if (activity instanceof SessionFactory) {
            // The session is opened before the callback is added, and each of the three callbacks
            // closes it.
            BusySession session = ((SessionFactory) activity).openDefaultSession();
            if (session instanceof ViewSession) {
                ViewSession viewSession = ((ViewSession) session);
                // Only backButton is handed to the session. A back press on the session's dialog
                // goes through handleBack to this dialog's onBackPressed, which leaves the photo
                // grid and cancels the load.
                viewSession.setViews(Collections.singleton(backButton));
                viewSession.setWindowCallback(this);
                viewSession.setVisible(true);
                viewSession.showDialog((DialogCallback) this::handleBack);
            }
            FutureBinder.addCallback(photoListFuture, new FutureResultListener<List<PhotoItem>>() {
                @Override
                public void onFailure(Throwable throwable) {
                    session.close();
                    // switchView cancels this future when returning to albums, so a cancellation
                    // reported here is not logged as an error.
                    if (!photoListFuture.isCancelled()) {
                        Log.e("PhotoPickerDialog", "loadPhotoListFuture failed", throwable);
                    }
                }

                @Override
                public void onSuccess(List<PhotoItem> photoItems) {
                    session.close();
                }

                @Override
                public void onCancel() {
                    session.close();
                }
            });
        }
    }

    private boolean handleBack() {
        onBackPressed();
        // Always reports the back press as handled after routing it.
        return true;
    }

    private void updateTitle(Album album) {
        // A null album and an album with id -1 both get the default title, and so does an album
        // whose name is empty.
        if (album == null || album.getId() == -1) {
            titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            String title = album.getName();
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            } else {
                titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
            }
        }
    }

    public void setResultCallback(ResultCallback callback) {
        // A null callback becomes NO_OP, so the accept and photo handlers can call resultCallback
        // without checks.
        this.resultCallback = callback != null ? callback : ResultCallback.NO_OP;
    }

    @FunctionalInterface
    public interface ResultCallback {
        ResultCallback NO_OP = ResultCallback::noOp;

        void onComplete(List<PhotoSelection> selectionList);

        static void noOp(List<PhotoSelection> selectionList) {
        }
    }

    /**
     * Implements ListItem so that PhotoPickerAdapter can hold it; both fields are copied from the
     * PhotoItem that was tapped.
     */
    public static final class PhotoSelection implements ListAdapter.ListItem {
        public final MediaRecord photo;
        public final PhotoMeta photoInfo;

        public PhotoSelection(MediaRecord photo, PhotoMeta photoInfo) {
            this.photo = photo;
            this.photoInfo = photoInfo;
        }
    }
}
