/*
 * Hosts the photo makeup editor: it resolves the photo to edit, binds the shared host views and,
 * on a fresh start, adds the top and bottom toolbars and seeds the photo's first history state in
 * StatusManager. Once that state exists, enterFirstRoom opens the menu's first panel and scanFaces
 * runs; the scan result fans out to scan observers and detection listeners. Fragments reach the
 * host through BaseEditFragment, and panels drive the bars, overlays and mode flags through the
 * public setters. Undo, redo and reset walk the current history provider and push the chosen state
 * to the engine and StatusManager. Work queued with runWhenReady waits until onCreate has
 * finished.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.CloudAlbumExporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.FaceChangeController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.FineTunePageController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.events.ImageStateChangeListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.PanZoomViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LayoutConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DetailDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.MakeupMenuBottomToolbar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.TopToolBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.WatermarkToolbar;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import w.BarrierView;

/**
 * The photo makeup editor: shows the picked photo, hosts the makeup panels (bottom panel slot)
 * and toolbars, the top bar (undo, redo, reset, compare, shop and how-to buttons) and the busy, barrier
 * and look-menu overlays that panels drive.
 */
public class EditViewActivity extends BaseFragmentActivity implements AsyncTaskHelper.Host {
    /** Set while a SKU action has sent the user to another page. */
    public static boolean isSkuActionLaunched;
    /** Set while another app is open for the user, so coming back is not a fresh start. */
    public static boolean launchingExternalApp;
    /**
     * Set just before the shop button opens the web viewer; onEditResume clears it when the user
     * returns.
     */
    public static boolean launchedExternalPage;
    /**
     * Set each time the how-to button is tapped.
     */
    public static boolean helpOpened;
    /**
     * Set whenever showHowToButton is called with true.
     */
    public static boolean helpShown;
    /** The image viewer's start set-up that a subclass's initPanZoom makes. */
    protected com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.imageviewer.CloudAlbumExporter cloudAlbumExporter;

    /** Base of the fragments the editor hosts (panels and toolbars). */
    public static class BaseEditFragment extends Fragment {
        /**
         * The cast assumes the fragment is hosted by this activity. While the fragment is
         * detached, getActivity is null and so is the result.
         */
        public EditViewActivity getEditViewActivity() {
            return (EditViewActivity) getActivity();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Posting defers onViewPrepared to a later message on the main thread, so it runs
            // after onViewCreated returns rather than inside it.
            view.post(this::onViewPrepared);
        }

        /** The panel's view is laid out (run after the first layout pass); panels override it, calling super. */
        public void onViewPrepared() {
        }

        /**
         * The same dialog lock the activity wraps its own buttons with, so the host's clicks and a
         * panel's clicks guard each other.
         */
        public AsyncTaskHelper getClickWrapper() {
            return getEditViewActivity().getClickGuard();
        }

        /**
         * Always the activity's single Preview, so refresh redraws the one photo view.
         */
        public Preview getPreview() {
            return getEditViewActivity().preview;
        }

        /** Flags that panels keep across their re-creation, by beauty mode. */
        public Map<BeautyMode, PanelFlags> getFlagCollection() {
            // The map lives in the activity, so entries survive a panel fragment being re-created
            // but not the activity itself.
            return getEditViewActivity().panelFlags;
        }

        public BusySession showBusyIndicator() {
            return getEditViewActivity().openDefaultSession();
        }

        public BusySession newBusySession() {
            // Same as showBusyIndicator; both open the activity's default session.
            return showBusyIndicator();
        }

        public BusySession showBusyIndicatorWithText(int textResId) {
            return getEditViewActivity().openSession(0L, textResId);
        }

        public BusySession showDelayedBusyIndicator(long delayMillis, int textResId) {
            return getEditViewActivity().getSupport().showBusyIndicatorDelayed(0L, textResId, delayMillis);
        }

        /** Slides the fragment's view up into place. */
        public void slideIn(Animator.AnimatorListener listener) {
            // If the view is not created yet or is already gone, nothing animates and the listener
            // is never called.
            View view = getView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                // Starting one full height below its resting place makes the view rise in from the
                // bottom edge.
                view.setTranslationY(view.getHeight());
                ViewPropertyAnimator animator = view.animate().translationY(0f);
                animator.setListener(listener).start();
            }
        }

        /** Slides the fragment's view down out of sight. */
        public void slideOut(Animator.AnimatorListener listener) {
            // The view stays VISIBLE after sliding; only its translation moves it out of sight. As
            // in slideIn, a null view means no animation and no listener call.
            View view = getView();
            if (view != null) {
                view.animate().translationY(view.getHeight()).setListener(listener).start();
            }
        }
    }

    /** A panel's state that outlives the panel fragment. */
    public interface PanelFlags {
    }

    /** The busy sessions that entering a feature room passes from one step to the next. */
    public static final class BusySessions {
        public final BusySession.SessionHolder scanAndLaunch = new BusySession.SessionHolder();
        public final BusySession.SessionHolder scanFaceObserver = new BusySession.SessionHolder();
        public final BusySession.SessionHolder previousFeature = new BusySession.SessionHolder();

        /**
         * Closes all three holders at once. onDestroy and prepareImageSwitch call it so no busy
         * indicator outlives the image or the activity.
         */
        public void refresh() {
            scanAndLaunch.close();
            scanFaceObserver.close();
            previousFeature.close();
        }
    }

    public interface ScanFaceCompleteObserver {
        /** info is null when no usable face was found. */
        void onComplete(ImageStateInfo info, boolean useBeauty);
    }

    public interface CloseListener {
        void onClose();
    }

    public interface LookMenuListener {
        void onFavoriteClicked();

        void onApplyClicked();

        void onDismissed();
    }

    public interface LookChangedListener {
        void onLookChanged(String lookGuid);
    }

    public interface DetectionListener {
        void onDetectionResult(ImageStateInfo result, boolean isMulti);
    }

    /** Tells registered listeners that the edited image state changed (StatusManager's image state events: apply, undo, redo). */
    public static final class StateChangeNotifier {
        /**
         * Copy-on-write, so a listener may unregister while a caller is iterating getListeners.
         */
        private final List<ImageStateChangeListener> listeners = new CopyOnWriteArrayList<>();

        public void register(ImageStateChangeListener listener) {
            // The local list refuses duplicates, but the StatusManager registration below runs on
            // every call.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            StatusManager.getInstance().addImageStateListener(listener);
        }

        public void unregister(ImageStateChangeListener listener) {
            // Removes the listener from both the local list and StatusManager, matching register.
            listeners.remove(listener);
            StatusManager.getInstance().removeImageStateListener(listener);
        }

        /**
         * Returns the live list itself, not a copy.
         */
        public List<ImageStateChangeListener> getListeners() {
            return listeners;
        }
    }

    /** The photo on screen. */
    public final class Preview {
        public void refresh() {
            // Invalidation only redraws the view; it does not reload the bitmap.
            imageView.invalidate();
        }
    }

    /** The panel slots of the editor. */
    public final class PanelState {
        /**
         * Closing this session, through BusySession's single method, removes the bottom panel and
         * shows the bottom bar again.
         */
        public final BusySession bottomPanel = EditViewActivity.this::closeBottomToolbar;
        /**
         * Closing this one removes the top tool bar fragment.
         */
        public final BusySession topPanel = EditViewActivity.this::closeTopToolbar;
    }

    /** Shows the original photo while the compare button is held. */
    public final View.OnTouchListener compareTouchListener = (v, event) -> {
        // Each press decodes the photo file anew through originalBitmap.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.imageView.setImageBitmap(originalBitmap());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            showPhoto();
        }
        // Returning false leaves the event unconsumed, so the button's own pressed state and click
        // handling still run.
        return false;
    };

    private final Preview preview = new Preview();
    private final PanelState panelState = new PanelState();
    private final BusySessions busySessions = new BusySessions();
    private final StateChangeNotifier stateChangeNotifier = new StateChangeNotifier();
    /**
     * Keyed by BeautyMode; an EnumMap holds at most one PanelFlags per mode.
     */
    private final Map<BeautyMode, PanelFlags> panelFlags = new EnumMap<>(BeautyMode.class);
    /**
     * Copy-on-write, so an observer may remove itself from inside onComplete while
     * onScanFaceComplete is still iterating.
     */
    private final List<ScanFaceCompleteObserver> scanFaceObservers = new CopyOnWriteArrayList<>();
    private final List<LookChangedListener> lookChangedListeners = new CopyOnWriteArrayList<>();
    private final List<DetectionListener> detectionListeners = new CopyOnWriteArrayList<>();
    /**
     * A PublishSubject replays nothing: subscribers get only the events emitted after they
     * subscribe.
     */
    private final PublishSubject<FaceChangeController.Source> faceChangeEvents = PublishSubject.create();
    private final PublishSubject<FineTunePageController.Source> fineTuneEvents = PublishSubject.create();
    /**
     * Work queued by runWhenReady before onCreate finishes. It is a plain list, so it is only
     * touched from the main thread.
     */
    private final List<Runnable> whenReady = new ArrayList<>();

    private ImageView imageView;
    private View topBar;
    private View bottomBar;
    private View undoButton;
    private View redoButton;
    private View resetButton;
    private View detailButton;
    private View quickLaunchButton;
    private View footer;
    private View shopButton;
    private TextView shopInfo;
    private View howToButton;
    private ImageView howToImage;
    private TextView collectionText;
    private TextView lookName;
    private BarrierView barrier;

    /**
     * The NO_OP defaults let closeBottomToolbar call close without a null check.
     */
    private LayoutConfig layoutConfig = LayoutConfig.DEFAULT;
    private BaseMakeupPanel.PanelCloser panelCloser = BaseMakeupPanel.PanelCloser.NO_OP;
    private CloseListener closeListener;
    private PopupMenu lookMenu;
    private Uri shopUri;
    private String photoPath;
    private String lastLookGuid;
    private boolean ready;
    private boolean looksMode;
    private boolean colorPickerMode;
    private boolean applyingStyle;
    private boolean restoring;
    private boolean multiFaceMode;
    private boolean undoRedoOnly;
    private boolean inFineTune;
    private boolean panelAnimating;
    /**
     * Starts true; setBackEnabled(false) makes goBack ignore back until prepareLooks or a caller
     * sets it true again.
     */
    private boolean backEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be in place before any findViewById below.
        initLayout();
        // imageUrl returns Object, so a subclass override must return a String or null; anything
        // else throws ClassCastException here.
        photoPath = (String) imageUrl();
        initPanZoom();
        // photoPath must already be set here, because bindHostViews ends by decoding the photo
        // into the image view.
        bindHostViews();
        initViews();
        // Registered before the toolbars are added, so fragments looking the editor up through
        // Globals find this instance.
        Globals.getInstance().setEditViewActivity(this);
        // On re-creation the FragmentManager restores the toolbars and the history stays in
        // StatusManager, so adding fragments and seeding the state happen only on a fresh start.
        if (savedInstanceState == null) {
            // Observable.just with no scheduler delivers synchronously, so the toolbars'
            // transactions are committed before openImageState runs.
            Observable.just(this).subscribe(createFragmentCallback());
            openImageState();
        }
        ConsultationModeUnit.startSessionTimerIfPhotoMakeup();
        // Everything queued before this point runs once, in the order it was added, and the queue
        // is emptied.
        ready = true;
        for (Runnable r : whenReady) {
            r.run();
        }
        whenReady.clear();
    }

    protected void initLayout() {
        setContentView(R.layout.activity_edit_view_host);
    }

    protected Object imageUrl() {
        long photoId = getIntent().getLongExtra("PhotoId", -1L);
        // A missing PhotoId extra reads as -1, so any negative id means the photo came by its
        // path. Example: PhotoId 42 asks the media store for id 42's path, while a missing PhotoId
        // uses the PhotoPath extra.
        return photoId < 0 ? getIntent().getStringExtra("PhotoPath") : AlbumStore.getMediaStore().getPath(photoId);
    }

    protected void initPanZoom() {
    }

    /** The image id of a photo opened by its path rather than its gallery id (an engine image id). */
    private static final long PATH_IMAGE_ID = -2L;

    /**
     * The opened photo becomes the current image. Its history starts with the photo as picked (a
     * history kept from an earlier opening of the same file goes on); then the makeup menu enters
     * its first room, which waits for the face scan.
     */
    private void openImageState() {
        long photoId = getIntent().getLongExtra("PhotoId", -1L);
        long imageId = photoId >= 0 ? photoId : PATH_IMAGE_ID;
        StatusManager status = StatusManager.getInstance();
        // The current id is set first, so the lookup below and saveImageState both work on this
        // image.
        status.setCurrentImageId(imageId, null);
        ImageStateInfo kept = status.getImageStateInfo(imageId);
        // An existing state for the same file keeps its history, and only the first room is
        // entered. A state for a different file under the same id is dropped by removeProvider
        // below.
        if (kept != null && TextUtils.equals(kept.getImagePath(), photoPath)) {
            // Posting lets the fragment transactions committed in onCreate run before the menu is
            // looked up.
            mainHandler.post(this::enterFirstRoom);
            return;
        }
        status.removeProvider(imageId);
        // canRead filters missing or unreadable files before decoding, and decodeFile yields null
        // for a file that is not an image. Either case ends in the dialog below.
        android.graphics.Bitmap photo = photoPath != null && new java.io.File(photoPath).canRead() ? originalBitmap() : null;
        if (photo == null) {
            // The picked file can't be read as a photo: the user is told, and the edit view closes.
            new w.dialogs.AlertDialog.Builder(this).setDefaultStyle().setMessage(R.string.Message_Dialog_File_Not_Found)
                    .setCancelable(false).setPositiveButton(R.string.dialog_Ok, (dialog, which) -> finish()).show();
            return;
        }
        // With no current state, saveImageState builds the first history entry from these width,
        // height and empty edit data, holding the decoded photo.
        ListenableFuture<ImageStateInfo> first = saveImageState(false, ImageStateInfo.newBuilder().setImageWidth(photo.getWidth())
                .setImageHeight(photo.getHeight()).setEditCenterData(new EditCenterHolder()));
        // The listener runs on whichever thread completes the future, success or failure, so the
        // next step is posted to the main thread.
        first.addListener(() -> mainHandler.post(this::enterFirstRoom), com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /** Runs a step after the one under way (the menu's fragments are made first). */
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private void enterFirstRoom() {
        // Stops if the activity is closing or if no state was stored, for example when the first
        // save failed.
        if (isFinishing() || StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getCurrentImageId()) == null) {
            return;
        }
        // Runs the pending toolbar transaction now so findFragmentById sees the menu toolbar.
        getSupportFragmentManager().executePendingTransactions();
        Fragment bottom = getSupportFragmentManager().findFragmentById(R.id.edit_view_host_bottom_bar);
        // Only the makeup menu has a first room to enter. Any other fragment in the slot skips
        // straight to the face scan.
        if (bottom instanceof MakeupMenuBottomToolbar) {
            ((MakeupMenuBottomToolbar) bottom).enterPanel();
        }
        scanFaces();
    }

    /** Finds the faces of the current image and reports the end of the scan (onScanFaceComplete). */
    private void scanFaces() {
        StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectCallback() {
            @Override
            public void onComplete(List<com.pf.ymk.engine.EngineItem> items) {
                // The engine may answer off the UI thread, hence runOnUiThread. More than one item
                // means several faces, so one face or an empty list reports isMulti false.
                runOnUiThread(() -> onScanFaceComplete(BeautifierSession.getImageState(), false, items.size() > 1));
            }

            @Override
            public void onFailure() {
                // A failed detection reports no state and no multi-face, which observers read as
                // no usable face.
                runOnUiThread(() -> onScanFaceComplete(null, false, false));
            }
        });
    }

    /**
     * The host's views (the photo, the bars and the look's labels), which every edit page's layout holds; a subclass
     * (AiBaEditViewActivity) sets up its own controls in initViews.
     */
    private void bindHostViews() {
        imageView = findViewById(R.id.edit_view_host_image);
        topBar = findViewById(R.id.edit_view_host_top_bar);
        bottomBar = findViewById(R.id.edit_view_host_bottom_bar);
        undoButton = findViewById(R.id.edit_view_host_undo);
        redoButton = findViewById(R.id.edit_view_host_redo);
        resetButton = findViewById(R.id.edit_view_host_reset);
        detailButton = findViewById(R.id.edit_view_host_detail);
        quickLaunchButton = findViewById(R.id.edit_view_host_quick_launch);
        footer = findViewById(R.id.edit_view_host_footer);
        shopButton = findViewById(R.id.edit_view_host_shop);
        shopInfo = findViewById(R.id.edit_view_host_shop_info);
        howToButton = findViewById(R.id.edit_view_host_how_to);
        howToImage = findViewById(R.id.edit_view_host_how_to_image);
        collectionText = findViewById(R.id.edit_view_host_collection);
        lookName = findViewById(R.id.lookNameTextView);
        barrier = findViewById(R.id.edit_view_host_barrier);
        // Fills the image view with the decoded original photo right after binding.
        showPhoto();
    }

    protected void initViews() {
        findViewById(R.id.edit_view_host_compare).setOnTouchListener(compareTouchListener);
        // undo and redo go through the click guard. Whatever event they return is handed to
        // showHistoryState, which ignores null.
        undoButton.setOnClickListener(getClickGuard().wrap(v -> showHistoryState(StatusManager.getInstance().getCurrentProvider().undo())));
        redoButton.setOnClickListener(getClickGuard().wrap(v -> showHistoryState(StatusManager.getInstance().getCurrentProvider().redo())));
        // Reset steps back to the photo as opened, the history's first state.
        resetButton.setOnClickListener(getClickGuard().wrap(v -> {
            ImageStateChangedEvent first = null;
            // Undoes until nothing is left and keeps the last event, which is the history's first
            // state. Example: three edits give three undos, and the third event is shown. With
            // nothing to undo, first stays null and nothing changes.
            while (StatusManager.getInstance().getCurrentProvider().canUndo()) {
                first = StatusManager.getInstance().getCurrentProvider().undo();
            }
            showHistoryState(first);
        }));
        // The look's detail: the products applied to the photo (as the camera's result page opens it).
        detailButton.setOnClickListener(getClickGuard().wrap(v -> new DetailDialog.Builder(this, BeautifierSession.getEditData())
                .setShowPrices(true).setFromEditView(true).build().show()));
        // Save exports the edited photo to the gallery; share sends the saved file on; the
        // watermark toolbar takes the panel slot.
        findViewById(R.id.edit_view_host_save).setOnClickListener(getClickGuard().wrap(v -> exportPhoto(file ->
                Toast.makeText(getApplicationContext(), R.string.common_saved_successfully, Toast.LENGTH_SHORT).show())));
        findViewById(R.id.edit_view_host_share).setOnClickListener(getClickGuard().wrap(v -> exportPhoto(file ->
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        getString(R.string.common_Share))))));
        // The watermark toolbar takes the panel slot, replacing any open panel.
        findViewById(R.id.edit_view_host_watermark).setOnClickListener(getClickGuard().wrap(v -> replacePanel(new WatermarkToolbar()).commitAllowingStateLoss()));
        findViewById(R.id.edit_view_host_back).setOnClickListener(getClickGuard().wrap(v -> onBackPressed()));
        shopButton.setOnClickListener(getClickGuard().wrap(v -> {
            // Does nothing until setShopUri has given a URL. The flag is set before the web viewer
            // starts so onEditResume can clear it on return.
            if (shopUri != null) {
                launchedExternalPage = true;
                startActivity(new Intent(getApplicationContext(), WebViewerExActivity.class).putExtra("RedirectUrl", shopUri.toString()));
            }
        }));
        // This toggle is not wrapped by the click guard, so it works even while a guarded action
        // holds the lock.
        howToButton.setOnClickListener(v -> {
            helpOpened = true;
            howToImage.setVisibility(howToImage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
    }

    protected Consumer<Object> createFragmentCallback() {
        // The consumer ignores the value it receives; it only adds the top tool bar and puts the
        // makeup menu in the bottom bar.
        return activity -> {
            getSupportFragmentManager().beginTransaction().replace(R.id.topToolBar, new TopToolBar()).commitAllowingStateLoss();
            showBottomToolbar(new MakeupMenuBottomToolbar());
        };
    }

    /**
     * Empty here; a subclass that sets up pan and zoom can override it.
     */
    protected void disablePanZoom() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses hook onEditResume and onEditPause instead of overriding the lifecycle
        // methods.
        onEditResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onEditPause();
    }

    protected void onEditPause() {
    }

    protected void onEditResume() {
        // Clearing all three flags on every resume means each one stays true only while the user
        // is away from this screen.
        launchingExternalApp = false;
        launchedExternalPage = false;
        isSkuActionLaunched = false;
    }

    @Override
    protected void onDestroy() {
        ConsultationModeUnit.stopSessionTimerIfPhotoMakeup();
        busySessions.refresh();
        // Clears the global reference only if it still points here, so a newer editor instance
        // that registered itself is not unset.
        if (Globals.getInstance().getEditViewActivity() == this) {
            Globals.getInstance().setEditViewActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void handleBackPress() {
        goBack();
    }

    protected void goBack() {
        // Back waits while a step (such as entering the looks) asks for it.
        if (!backEnabled) {
            return;
        }
        // An open look list or panel closes first.
        if (looksMode && closeListener != null) {
            closeListener.onClose();
            return;
        }
        // The panel slot closes before the base class handles back, so one press closes at most
        // one layer.
        if (getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel) != null) {
            closeBottomToolbar();
            return;
        }
        handleBack();
    }

    protected void handleBack() {
        super.handleBackPress();
    }

    /** An undo or redo step: its state comes in force, the engine renders it and the panels and buttons follow. */
    private void showHistoryState(ImageStateChangedEvent event) {
        // undo and redo return null when there is nothing to step to; the reset loop does the same
        // when the history is already at its start.
        if (event == null) {
            return;
        }
        ImageStateInfo info = event.getSessionState().getImageStateInfo();
        // The engine renders the state's edits, or none when it has no edit center, before
        // StatusManager applies the event and tells its image state listeners.
        VenusHelper.getVenus().applyMakeup(info.imageId, info.getEditCenterData() != null ? info.getEditCenterData().getDataEditCenter() : null);
        StatusManager.getInstance().applyImageStateChangedEvent(event);
    }

    /** Exports the edited photo to the gallery (CloudAlbumExporter), then hands the file on; a failure shows the export error. */
    private void exportPhoto(Consumer<java.io.File> then) {
        // The busy indicator is opened before the export starts and closed in both callbacks.
        BusySession busy = openDefaultSession();
        String lookGuid = BeautifierSession.getEditData().getLookGuid();
        // The look GUID is passed for both of the last two arguments.
        Futures.addCallback(CloudAlbumExporter.getInstance().exportFromAlbum(StatusManager.getInstance().getCurrentImageId(), lookGuid, lookGuid),
                new com.google.common.util.concurrent.FutureCallback<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult result) {
                        busy.close();
                        try {
                            // An exception thrown by the follow-up step is reported through
                            // onFailure, like a failed export.
                            then.accept(result.getFile());
                        } catch (Exception e) {
                            onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        busy.close();
                        Log.e("EditViewActivity", "export", t);
                        // String.valueOf turns a null message into the text "null" instead of
                        // failing.
                        Toast.makeText(getApplicationContext(), String.valueOf(t.getMessage()), Toast.LENGTH_LONG).show();
                    }
                }, mainHandler::post);
    }

    private android.graphics.Bitmap originalBitmap() {
        // Decodes the file on every call; an empty or null path and an undecodable file both give
        // null.
        return TextUtils.isEmpty(photoPath) ? null : BitmapFactory.decodeFile(photoPath);
    }

    private void showPhoto() {
        imageView.setImageBitmap(originalBitmap());
    }

    @Override
    public AsyncTaskHelper getClickGuard() {
        // getClickGuard and getTaskHelper hand out the same dialog lock.
        return getDialogLock();
    }

    public AsyncTaskHelper getTaskHelper() {
        return getDialogLock();
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public String getDataSource() {
        return photoPath;
    }

    public StateChangeNotifier getStateChangeNotifier() {
        return stateChangeNotifier;
    }

    public BusySessions getBusySessions() {
        return busySessions;
    }

    public BusySession createBusySession() {
        return openDefaultSession();
    }

    public BusySession startBusySession(long timeoutMillis, int textResId) {
        return openSession(timeoutMillis, textResId);
    }

    public BusySession showBusyIndicator(long timeoutMillis, int textResId) {
        return openSession(timeoutMillis, textResId);
    }

    public Observable<FaceChangeController.Source> getFaceChangeEvents() {
        return faceChangeEvents;
    }

    public Observable<FineTunePageController.Source> getFineTuneEvents() {
        return fineTuneEvents;
    }

    public void notifyFaceChanged(FaceChangeController.Source source) {
        // Only subscribers already attached when this runs receive the source.
        faceChangeEvents.onNext(source);
    }

    public void notifyFineTune(FineTunePageController.Source source) {
        // The flag is set before emitting, so subscribers already see isInFineTune as true;
        // resetView clears it.
        inFineTune = true;
        fineTuneEvents.onNext(source);
    }

    // Scan-face, detection and look listeners

    public void addScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceObservers.add(observer);
    }

    public void removeScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceObservers.remove(observer);
    }

    /** Reports the end of the face scan: info null means no usable face. */
    public void onScanFaceComplete(ImageStateInfo info, boolean useBeauty, boolean isMulti) {
        // Stored before notifying, so observers calling isMultiFaceMode see this scan's answer.
        // Scan observers run before detection listeners.
        multiFaceMode = isMulti;
        for (ScanFaceCompleteObserver o : scanFaceObservers) {
            o.onComplete(info, useBeauty);
        }
        for (DetectionListener l : detectionListeners) {
            l.onDetectionResult(info, isMulti);
        }
    }

    public void addLookChangedListener(LookChangedListener listener) {
        lookChangedListeners.add(listener);
    }

    public void removeLookChangedListener(LookChangedListener listener) {
        lookChangedListeners.remove(listener);
    }

    public void addDetectionListener(DetectionListener listener) {
        detectionListeners.add(listener);
    }

    public void onLookChanged(String lookGuid) {
        // Stored before the listeners run, so restoreLastLook can resend it later.
        lastLookGuid = lookGuid;
        for (LookChangedListener l : lookChangedListeners) {
            l.onLookChanged(lookGuid);
        }
    }

    /** Applies again the look the user had before. */
    public void restoreLastLook() {
        // Does nothing until some look has been reported through onLookChanged.
        if (lastLookGuid != null) {
            onLookChanged(lastLookGuid);
        }
    }

    public void setCloseListener(CloseListener listener) {
        closeListener = listener;
    }

    // Panels and bars

    public FragmentTransaction replacePanel(Fragment panel) {
        // Returns the transaction uncommitted; the caller must commit it, as the watermark button
        // does.
        return getSupportFragmentManager().beginTransaction().replace(R.id.edit_view_host_panel, panel);
    }

    /** Takes the top tool bar off (AiBaEditViewActivity closes both bars before its try-look page). */
    public void closeTopToolbar() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.topToolBar);
        if (top != null) {
            getSupportFragmentManager().beginTransaction().remove(top).commitAllowingStateLoss();
        }
    }

    public void closeBottomToolbar() {
        Fragment panel = getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel);
        if (panel != null) {
            getSupportFragmentManager().beginTransaction().remove(panel).commitAllowingStateLoss();
        }
        // The closer runs once and is then reset to NO_OP, so a second close does not call it
        // again.
        panelCloser.close();
        panelCloser = BaseMakeupPanel.PanelCloser.NO_OP;
        // The bottom bar is shown again whether or not a panel was open.
        restoreBottomBar();
    }

    public void setPanelCloser(BaseMakeupPanel.PanelCloser closer) {
        panelCloser = closer;
    }

    public boolean isPanelVisible() {
        return getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel) != null;
    }

    public boolean isPanelAnimating() {
        return panelAnimating;
    }

    public void setBottomBarVisibility(int visibility) {
        // Takes any View visibility constant; restoreBottomBar always sets VISIBLE.
        bottomBar.setVisibility(visibility);
    }

    public void restoreBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    /** Back to the makeup menu in the bottom bar. */
    public void resetBottomBar() {
        // In looks mode only the bar is shown again. Otherwise both mode flags are cleared and the
        // menu returns, and showBottomToolbar skips the swap if the menu is already there.
        if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS) { restoreBottomBar(); return; } // entering looks keeps the looks toolbar
        looksMode = false;
        colorPickerMode = false;
        showBottomToolbar(new MakeupMenuBottomToolbar());
        restoreBottomBar();
    }

    public void setFooterVisible(boolean visible) {
        footer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLayoutConfig(LayoutConfig config) {
        layoutConfig = config;
    }

    public void applyLayoutConfig(LayoutConfig config) {
        setLayoutConfig(config);
        refreshLayout();
    }

    public void refreshLayout() {
        // The bar's minimum height comes from the config's firstValue; requestLayout makes the new
        // minimum take effect.
        bottomBar.setMinimumHeight(layoutConfig.firstValue);
        bottomBar.requestLayout();
    }

    public void resetView() {
        inFineTune = false;
        showPhoto();
    }

    public void prepareImageSwitch() {
        // Stays true until onBeautifierTaskDone clears it.
        restoring = true;
        busySessions.refresh();
    }

    public void setTopBarEnabled(boolean enabled) {
        topBar.setEnabled(enabled);
        // A disabled bar is also dimmed to half opacity.
        topBar.setAlpha(enabled ? 1f : 0.5f);
    }

    public void updateUndoRedo(boolean canUndo, boolean canRedo) {
        undoButton.setEnabled(canUndo);
        redoButton.setEnabled(canRedo);
    }

    /**
     * Boxed parameters: passing null for any of them throws NullPointerException on unboxing.
     */
    public void updateEditButtons(Boolean compare, Boolean undo, Boolean redo, Boolean reset) {
        findViewById(R.id.edit_view_host_compare).setEnabled(compare);
        updateUndoRedo(undo, redo);
        resetButton.setEnabled(reset);
    }

    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    public void setToolBarVisibility(int visibility) {
        topBar.setVisibility(visibility);
    }

    public void setCompareEnabled(boolean enabled) {
        findViewById(R.id.edit_view_host_compare).setEnabled(enabled);
    }

    public void setDetailVisibility(int visibility) {
        detailButton.setVisibility(visibility);
    }

    /** The compare button: shown pressed while the original is compared, and whether it can be used. */
    public void updateCompareState(boolean comparing, boolean enabled) {
        View compare = findViewById(R.id.edit_view_host_compare);
        // Selected shows the pressed look while comparing; enabled decides whether it can be
        // touched at all.
        compare.setSelected(comparing);
        compare.setEnabled(enabled);
    }

    public void setDetailEnabled(boolean enabled) {
        detailButton.setEnabled(enabled);
    }

    public void setQuickLaunchVisible(boolean visible) {
        quickLaunchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setColorPickerMode(boolean colorPickerMode) {
        this.colorPickerMode = colorPickerMode;
    }

    public void setApplyingStyle(boolean applyingStyle) {
        this.applyingStyle = applyingStyle;
    }

    public void setLooksMode(boolean looksMode) {
        this.looksMode = looksMode;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public boolean isMultiFaceMode() {
        return multiFaceMode;
    }

    public boolean isUndoRedoOnly() {
        return undoRedoOnly;
    }

    public boolean isInFineTune() {
        return inFineTune;
    }

    /** The intensity slider shows only while no style is being applied and no colour is picked. */
    public boolean canShowSeekBar() {
        // Example: while a style is applying, applyingStyle is true and the slider is hidden,
        // whatever colorPickerMode is.
        return !applyingStyle && !colorPickerMode;
    }

    public void runWhenReady(Runnable runnable) {
        // Once onCreate has set ready, the runnable runs at once on the calling thread; before
        // that it waits in the queue.
        if (ready) {
            runnable.run();
        } else {
            whenReady.add(runnable);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    // Overlays

    public void showBarrier(View target, BarrierView.OnBarrierTouchListener listener) {
        // The listener is set before the barrier becomes visible, so the first touch on it already
        // reaches the listener.
        barrier.setOnBarrierTouchListener(listener);
        barrier.setVisibility(View.VISIBLE);
    }

    public void hideBarrier() {
        barrier.setVisibility(View.GONE);
    }

    public boolean isBarrierShown() {
        // Reads the barrier's visibility, so it agrees with showBarrier and hideBarrier.
        return barrier.getVisibility() == View.VISIBLE;
    }

    /** The look's menu: favourite (add or remove) and apply. */
    public void showLookMenu(boolean favorite, int menuFlags, final LookMenuListener listener) {
        // Anchored to the look name label. The field keeps the menu so dismissTips can close it.
        lookMenu = new PopupMenu(this, lookName);
        // Item id 1 is the favourite toggle, whose label depends on whether the look is already a
        // favourite; id 2 is apply.
        lookMenu.getMenu().add(0, 1, 0, favorite ? R.string.edit_view_host_unfavorite : R.string.edit_view_host_favorite);
        lookMenu.getMenu().add(0, 2, 1, R.string.edit_view_host_apply);
        lookMenu.setOnMenuItemClickListener(item -> {
            // Any id other than 1 counts as apply.
            if (item.getItemId() == 1) {
                listener.onFavoriteClicked();
            } else {
                listener.onApplyClicked();
            }
            return true;
        });
        // A PopupMenu also dismisses after an item click, so onDismissed follows each click as
        // well as an outside tap.
        lookMenu.setOnDismissListener(menu -> listener.onDismissed());
        lookMenu.show();
    }

    public void dismissTips() {
        howToImage.setVisibility(View.GONE);
        // lookMenu is null until the first showLookMenu call.
        if (lookMenu != null) {
            lookMenu.dismiss();
        }
    }

    public void setHowToImage(Uri uri) {
        howToImage.setImageURI(uri);
    }

    public void showHowToButton(boolean show) {
        howToButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            helpShown = true;
        }
    }

    public void setShopUri(Uri uri) {
        shopUri = uri;
    }

    public void setShopInfo(String info) {
        shopInfo.setText(info);
    }

    public void showShopButton(boolean show, boolean animate) {
        // Without a shop URL the button stays hidden even when show is true. Example: show true
        // with no URL set gives GONE.
        shopButton.setVisibility(show && shopUri != null ? View.VISIBLE : View.GONE);
    }

    public void showShopInfo(boolean show, boolean animate) {
        // Info with empty text stays hidden even when show is true.
        shopInfo.setVisibility(show && !TextUtils.isEmpty(shopInfo.getText()) ? View.VISIBLE : View.GONE);
    }

    public void setCollectionText(String text) {
        collectionText.setText(text);
        // The label hides itself when given empty or null text.
        collectionText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setLookNameVisible(boolean visible) {
        lookName.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Edit state

    public PanZoomViewer getEditCenter() {
        // Null when the current layout has no view with this id.
        return findViewById(R.id.panZoomViewer);
    }

    public ListenableFuture<ImageStateInfo> saveImageState(boolean withThumbnail, ImageStateInfo.Builder builder) {
        StatusManager status = StatusManager.getInstance();
        // Works on whatever image is current, so setCurrentImageId must have run first, as
        // openImageState does.
        long imageId = status.getCurrentImageId();
        ImageStateInfo current = status.getImageStateInfo(imageId);
        builder.setImageId(imageId).setImagePath(photoPath);
        // With no earlier state, the builder's own width, height and edit data stand, since the
        // caller supplies them for the first entry.
        if (current != null) {
            // A later state holds the edits the panel saved (StatusManager's edit center) on the same image.
            DataEditCenter edits = status.getDataEditCenter();
            // StatusManager's edit center is copied, so later edits do not change this history
            // step. Without one, the current state's edit data is reused.
            builder.setEditCenterData(edits != null ? new EditCenterHolder(new DataEditCenter(edits)) : current.getEditCenterData())
                    .setImageWidth(current.imageWidth).setImageHeight(current.imageHeight)
                    // and the photo's faces, which the face scan found once.
                    .setPrimaryItems(current.getPrimaryItems()).setSecondaryItems(current.getSecondaryItems()).setSelectedIndex(current.selectedIndex)
                    .setVenusPrimary(current.getVenusPrimary()).setVenusSecondary(current.getVenusSecondary());
        }
        // A history state holds the image it shows: the id's current image, or the photo itself
        // for the first state.
        PhotoSession session = current != null ? ViewEngine.getInstance().acquireSession(imageId, 1.0, null) : new PhotoSession();
        if (current == null) {
            session.setImage(originalBitmap());
        }
        ListenableFuture<ImageStateInfo> future = status.applyImageStateAsync(builder.build(), session);
        // The session is released once the save finishes, whether it succeeded or failed.
        future.addListener(session::release, MoreExecutors.directExecutor());
        return future;
    }

    public ListenableFuture<ImageStateInfo> saveHistory(boolean withThumbnail, ImageStateInfo.Builder builder) {
        // Same as saveImageState.
        return saveImageState(withThumbnail, builder);
    }

    /** Done with a beautify task: tells the state listeners; the future says whether it applied. */
    public ListenableFuture<Boolean> onBeautifierTaskDone(BeautifierTaskInfo info) {
        // Both flags and the preview are cleared or refreshed before any result, even for a failed
        // task.
        applyingStyle = false;
        restoring = false;
        preview.refresh();
        if (info == null || !info.isSuccessful()) {
            // A null or failed task yields false without touching the history.
            return Futures.immediateFuture(false);
        }
        // The look's edits become a step of the photo's history, as a panel's do (BaseMakeupPanel.saveHistory).
        return Futures.transform(saveImageState(false, ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL)), state -> true,
                MoreExecutors.directExecutor());
    }

    /** Enters the looks room: the looks toolbar takes the bottom bar. */
    public void prepareLooks() {
        // Sets the flag before the toolbar swap, so goBack and resetBottomBar treat the screen as
        // the looks room right away.
        looksMode = true;
        showBottomToolbar(new MakeupLooksBottomToolbar());
        // Entering the looks is done: back works again.
        backEnabled = true;
    }

    private void showBottomToolbar(Fragment toolbar) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.edit_view_host_bottom_bar);
        // Replaces only when the class differs, so re-showing the same toolbar keeps its existing
        // fragment and state.
        if (current == null || current.getClass() != toolbar.getClass()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.edit_view_host_bottom_bar, toolbar).commitAllowingStateLoss();
        }
    }

    /**
     * The free trial goes through the store page, which asks billing; premium items stay locked
     * unless billing reports the purchase.
     */
    public Completable startFreeTrial() {
        // Nothing starts until the Completable is subscribed; it completes as soon as
        // startActivity returns.
        return Completable.fromAction(() -> startActivity(new Intent(getApplicationContext(), IAPWebViewActivity.class)));
    }

    /** Leaves the current room for a beauty mode's room (and sub type) through the makeup menu, which takes the bottom bar. */
    public void enterMakeupPanelWithSubType(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subType) {
        showBottomToolbar(new MakeupMenuBottomToolbar());
        // Runs the swap now, so the fragment in the bottom bar is the menu toolbar by the time of
        // the cast below.
        getSupportFragmentManager().executePendingTransactions();
        ((MakeupMenuBottomToolbar) getSupportFragmentManager().findFragmentById(R.id.edit_view_host_bottom_bar))
                .enterMakeupPanelWithSubType(makeupMode, beautyMode, subType);
    }

    /** Applies a style to the photo; the style counts as being applied until the Stylist's task ends. */
    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request) {
        applyingStyle = true;
        // The flag is set before the request, so canShowSeekBar is false while the Stylist works.
        ListenableFuture<BeautifierTaskInfo> future = Stylist.getInstance().applyStyle(request);
        // Runs when the task ends, successfully or not, on the thread that completes it.
        future.addListener(() -> applyingStyle = false, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        return future;
    }

    /** Palettes whose colours the user fine-tuned in this edit session, by palette id. */
    private final Map<String, Boolean> modifiedPalettes = new java.util.HashMap<>();

    public boolean isPaletteModified(String paletteId) {
        // An unknown palette id reads as not modified, since get returns null.
        return Boolean.TRUE.equals(modifiedPalettes.get(paletteId));
    }

    public void setPaletteModified(String paletteId, boolean modified) {
        // Storing false keeps the key, which reads the same as an absent one.
        modifiedPalettes.put(paletteId, modified);
    }

    /** A feature room was entered from the makeup menu: the look's shop and how-to buttons leave with the look. */
    public void onBeautyModeChanged(BeautyMode beautyMode) {
        // Leaving looks mode here means the next back press goes to the panel check instead of the
        // look list's close listener.
        looksMode = false;
        showShopButton(false, false);
        showShopInfo(false, false);
        showHowToButton(false);
    }
}
