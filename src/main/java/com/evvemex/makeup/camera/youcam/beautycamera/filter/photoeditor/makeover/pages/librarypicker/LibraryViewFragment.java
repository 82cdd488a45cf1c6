/*
 * Hosts the album list and the photo grid in one FrameLayout and shows one of them at a time. Each
 * switch also updates the top bar. Status records which view is shown and the open album. It is
 * saved in onSaveInstanceState and read back in onCreateView, and onViewCreated then reopens
 * either the grid or the album list. Switching views always goes through openAlbum or showAlbums,
 * which update the status before changing the views.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage.AlbumView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.libraryviewfragment.Status;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity;

/**
 * The body of the library picker: the album list, or the photo grid of one album. Its Status (view
 * type and album id) survives a restart; back from the grid returns to the albums.
 */
public class LibraryViewFragment extends Fragment {
    private static final String KEY_STATUS = "LibraryViewFragment_STATUS";
    /**
     * Album id that openSampleAlbum passes to the photo grid.
     */
    private static final long SAMPLE_ALBUM_ID = -1L;

    public enum ViewType {
        ALBUM_VIEW, PHOTO_VIEW
    }

    /**
     * Starts as a new Status. Because onViewCreated checks for PHOTO_VIEW, the album list is shown
     * unless a saved status says otherwise.
     */
    private Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        albumView = new AlbumView(inflater.getContext(), null);
        photoView = new PhotoView(inflater.getContext(), null);
        root.addView(albumView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both views fill the frame. Only visibility, set in switchTo, decides which one the user
        // sees.
        root.addView(photoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        albumView.setLibraryViewFragment(this);
        // The saved status is read here because onViewCreated, which runs next, uses it to pick
        // the view.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_STATUS) instanceof Status) {
            status = (Status) savedInstanceState.getSerializable(KEY_STATUS);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (status.getViewType() == ViewType.PHOTO_VIEW && status.getAlbumId() != null) {
            // Passing -1 as the photo id reopens the grid without opening a photo.
            openAlbum(status.getAlbumId(), -1L, false);
        } else {
            showAlbums(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATUS, status);
    }

    public Status getStatus() {
        return status;
    }

    public void openSampleAlbum() {
        openAlbum(SAMPLE_ALBUM_ID, -1L, true);
    }

    public void openAlbum(long albumId, boolean animate) {
        openAlbum(albumId, -1L, animate);
    }

    /** Shows the photo grid of the album; a photo id (not -1) opens that photo right away. */
    public void openAlbum(long albumId, long itemId, boolean animate) {
        // The status is set before the view changes, so a save at any later point records the
        // grid.
        status.setViewType(ViewType.PHOTO_VIEW);
        status.setAlbumId(albumId);
        photoView.loadAlbum(albumId, 0);
        switchTo(photoView, albumView, animate);
        applyTopBar(TopBarFragment.ViewType.PHOTO_VIEW);
        // The photo opens only when the host is LibraryPickerActivity. Otherwise the grid alone is
        // shown.
        if (itemId != -1L && getActivity() instanceof LibraryPickerActivity) {
            ((LibraryPickerActivity) getActivity()).openEditView(itemId);
        }
    }

    /** Back from the photo grid shows the albums again; back from the albums closes the picker. */
    public void handleBackPressed() {
        // From the grid, back goes to the albums and the picker stays open.
        if (status.getViewType() == ViewType.PHOTO_VIEW) {
            showAlbums(true);
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void showAlbums(boolean animate) {
        status.setViewType(ViewType.ALBUM_VIEW);
        // Clearing the album id means a restart does not reopen this album.
        status.setAlbumId(null);
        // The grid is emptied, and the albums are reloaded every time the list is shown.
        photoView.clearItems();
        albumView.reloadAlbums();
        switchTo(albumView, photoView, animate);
        applyTopBar(TopBarFragment.ViewType.ALBUM_VIEW);
    }

    private void switchTo(View shown, View hidden, boolean animate) {
        // The other view is hidden before the new one appears, so the two are never visible
        // together.
        hidden.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        if (animate) {
            // The new view fades in from transparent over 200 ms.
            shown.setAlpha(0f);
            shown.animate().alpha(1f).setDuration(200L).start();
        }
    }

    private void applyTopBar(TopBarFragment.ViewType viewType) {
        FragmentActivity activity = getActivity();
        Fragment topBar = activity == null ? null : activity.getSupportFragmentManager().findFragmentById(R.id.library_picker_top_bar);
        // The call is skipped while the top bar has no view, for example during the first
        // onViewCreated.
        if (topBar instanceof TopBarFragment && topBar.getView() != null) {
            ((TopBarFragment) topBar).applyViewType(viewType);
        }
    }
}
