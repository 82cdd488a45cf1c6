/*
 * Top toolbar of the photo library picker. It titles itself from the current session's album and
 * shows back, camera, delete and cancel controls. applyViewType picks the mode. It then calls
 * setRightButtonAction, which runs updateToolbar to arrange the right-hand controls. Back clicks
 * are forwarded to the LibraryViewFragment. Camera clicks log an analytics event and hand off to
 * the camera. Right-button clicks report the current action to a listener. A StatusManager
 * listener is registered in onCreateView and removed in onDestroyView. It keeps the title in step
 * with session changes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLivePhotoEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSelectPhotoEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.Album;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.UUID;

public class TopBarFragment extends Fragment implements StatusManager.StatusListener {
    /**
     * Generated once when the class loads, so the value differs on each process start.
     */
    public static final UUID uniqueId = UUID.randomUUID();

    public interface RightButtonListener {
        void onRightButtonAction(RightButtonAction action) ;
    }

    private TextView titleView;
    private View backButtonContainer;
    private View backTextButton;
    private View cameraButton;
    private View deleteButton;
    private TextView rightCancelText;
    /**
     * Gates the camera button in updateCameraButton. setActive does not refresh visibility, so a
     * change only shows on the next updateCameraButton call.
     */
    private boolean active;
    /**
     * Remembered so PHOTO_ZOOM_VIEW can restore the camera button from the last setCameraEnabled
     * value.
     */
    private boolean cameraEnabled;

    public enum ViewType {
        PHOTO_VIEW,
        ALBUM_VIEW,
        PHOTO_ZOOM_VIEW
    }

    //determine top bar view
    private ViewType viewType;

    public enum RightButtonAction {
        NONE, SELECT, CANCEL
    }

    /**
     * Sent to the listener when either the delete button or the cancel text is clicked. Both
     * controls share rightButtonClickListener.
     */
    private RightButtonAction rightButtonAction = RightButtonAction.NONE;

    private RightButtonListener rightButtonListener;

    @Override
    public void onResume() {
        super.onResume();
        // While inactive, the camera button is forced hidden each time the fragment resumes.
        if (!active) {
            updateCameraButton(false);
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackClick();
        }
    };
    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // viewType must have been set by applyViewType first, because a switch on a null enum
            // throws NullPointerException.
            switch (viewType) {
                case PHOTO_ZOOM_VIEW:
                    new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
                    break;
                case PHOTO_VIEW:
                    new YMKSelectPhotoEvent.SelectPhotoEventBuilder(YMKSelectPhotoEvent.Operation.LIVE_CAM,
                            YMKSelectPhotoEvent.Page.SELECT_PHOTO).send();
                    break;
                case ALBUM_VIEW:
                    new YMKSelectPhotoEvent.SelectPhotoEventBuilder(YMKSelectPhotoEvent.Operation.LIVE_CAM,
                            YMKSelectPhotoEvent.Page.ALBUM).send();
                    break;
            }
            // Runs after the event in every view type.
            returnToLauncher();
        }
    };
    private final View.OnClickListener rightButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rightButtonListener != null) {
                rightButtonListener.onRightButtonAction(rightButtonAction);
            }
        }
    };

    public void handleBackClick() {
        try {
            // Looks up the sibling library fragment by id. A missing activity, an absent fragment
            // or a fragment of another type all end in the catch and are only logged.
            LibraryViewFragment albumLibraryViewFragment = (LibraryViewFragment) Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            albumLibraryViewFragment.handleBackPressed();
        } catch (Exception e) {
            Log.e(TopBarFragment.class.getSimpleName(), "handleButtonBackClicked " + e);
        }
    }

    public void returnToLauncher() {
        final Activity activity = getActivity();
        // getActivity is null once the fragment is detached. Nothing is opened in that case.
        if (activity == null) {
            return;
        }

        final String backTargetClassKey = Globals.getInstance().getString(R.string.BACK_TARGET_CLASS);
        // Starts from all extras of the current activity's intent. It adds the back-target class
        // and KEEP_CURRENT_SETTING before passing them to the camera.
        final Intent intent = new Intent()
                .putExtras(activity.getIntent())
                .putExtra(backTargetClassKey, LauncherActivity.class)
                .putExtra("KEEP_CURRENT_SETTING", true);

        if (intent.getExtras() != null) {
            // The extras are non-empty here because of the puts above. A default ALBUM_CAM source
            // is attached only when the caller supplied none.
            if (intent.getExtras().get("Source") == null) {
                YMKLiveCamEvent.Source.ALBUM_CAM.attachTo(intent);
            }
        }

        if (intent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE")) {
            // Stripped so it is not forwarded to the camera.
            intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        }

        ActivityNavigator.openCamera(activity, intent);

        // The picker activity closes after the camera has been opened.
        activity.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_top_bar, container, false);
        titleView = rootView.findViewById(R.id.moduleTitle);
        // Set once now. After that, onSessionChanged keeps the title current.
        updateTitle(StatusManager.getInstance().getSessionId());
        StatusManager.getInstance().addStatusListener(this);

        backButtonContainer = rootView.findViewById(R.id.topToolBarBackBtnContainer);
        backButtonContainer.setOnClickListener(backClickListener);
        backTextButton = rootView.findViewById(R.id.topToolBarBackTextBtn);
        backTextButton.setOnClickListener(backClickListener);
        cameraButton = rootView.findViewById(R.id.topToolBarCameraBtn);
        cameraButton.setOnClickListener(cameraClickListener);
        deleteButton = rootView.findViewById(R.id.topToolBarDeleteBtn);
        deleteButton.setOnClickListener(rightButtonClickListener);

        rightCancelText = rootView.findViewById(R.id.topToolBarRightCancelText);
        rightCancelText.setOnClickListener(rightButtonClickListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        StatusManager.getInstance().removeStatusListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the app's ref watcher.
        Globals.getRefWatcher().watch(this);
    }

    @Override
    public void onSessionChanged(long newStatus) {
        // Notifications for any id other than the current session id are ignored.
        if (StatusManager.getInstance().getSessionId() != newStatus) {
            return;
        }
        updateTitle(newStatus);
    }

    private void updateTitle(long status) {
        // The title view is null before onCreateView, so updates arriving that early are dropped.
        if (titleView == null) return;
        // -1: no album, show the default title
        if (status == -1L) {
            titleView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
        } else {
            // If the album lookup returns null, or the album has a null or empty name, the default
            // title is shown as well. For example, status 5 with no album 5 shows the default.
            Album album = AlbumStore.getMediaStore().getAlbum(status);
            String title = null;
            if (album != null) {
                title = album.getName();
            }

            if (title == null || title.isEmpty()) {
                titleView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
            } else {
                titleView.setText(title);
            }
        }
    }

    /**
     * Requires onCreateView to have run, because every view field is dereferenced. viewType is
     * stored first since updateToolbar reads it.
     */
    public void applyViewType(ViewType viewType) {
        this.viewType = viewType;
        switch (viewType) {
            case PHOTO_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                updateCameraButton(true);
                backTextButton.setVisibility(View.GONE);
                // SELECT in PHOTO_VIEW shows the delete button, as arranged in updateToolbar.
                setRightButtonAction(RightButtonAction.SELECT);
                break;
            case ALBUM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                updateCameraButton(true);
                backTextButton.setVisibility(View.GONE);
                rightCancelText.setVisibility(View.INVISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
            case PHOTO_ZOOM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                // The zoom view follows the last setCameraEnabled value instead of always showing
                // the camera.
                updateCameraButton(cameraEnabled);
                backTextButton.setVisibility(View.VISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
            default:
                break;
        }
    }

    private void updateCameraButton(boolean show) {
        // Both conditions must hold. For example, active false with show true still gives GONE.
        cameraButton.setVisibility(active && show ? View.VISIBLE : View.GONE);
    }

    public void clickCameraButton() {
        // Fires cameraClickListener directly, even while the button is hidden.
        cameraButton.performClick();
    }

    public void setRightButtonAction(RightButtonAction rightButtonAction) {
        this.rightButtonAction = rightButtonAction;
        updateToolbar();
    }

    public void setRightButtonListener(RightButtonListener rightButtonListener) {
        this.rightButtonListener = rightButtonListener;
    }

    private void updateToolbar() {
        // Only PHOTO_VIEW with SELECT or CANCEL returns early. Every other combination falls
        // through to the default layout below.
        if (this.viewType == ViewType.PHOTO_VIEW) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // A new LEFT_OF rule replaces the previous anchor, so the title stops before the
            // cancel text.
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarRightCancelText);

            switch (rightButtonAction) {
                case SELECT:
                    deleteButton.setVisibility(View.VISIBLE);
                    rightCancelText.setVisibility(View.GONE);
                    backButtonContainer.setVisibility(View.VISIBLE);
                    updateCameraButton(true);
                    return;
                case CANCEL:
                    deleteButton.setVisibility(View.GONE);
                    rightCancelText.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the back button's space so the layout does not shift while
                    // cancelling. The camera button is hidden in this state.
                    backButtonContainer.setVisibility(View.INVISIBLE);
                    updateCameraButton(false);
                    return;
                default:
                    break;
            }
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // In the default layout the title is anchored before the apply container, and both
        // right-hand controls are hidden.
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);
        deleteButton.setVisibility(View.GONE);
        rightCancelText.setVisibility(View.GONE);
        backButtonContainer.setVisibility(View.VISIBLE);
    }

    public void setCameraEnabled(boolean enabled) {
        this.cameraEnabled = enabled;
        // Applies at once, still subject to active, and is also remembered for the zoom view.
        updateCameraButton(enabled);
    }

    public void setActive(boolean active) {
        // Only stored. Call before applyViewType or setCameraEnabled for the camera button to
        // reflect it.
        this.active = active;
    }

}
