/*
 * Shows a full-screen detail page for one makeup edit state: its look title (renamable for
 * user-made looks), a product list, an optional before/after comparison, a tutorial button and a
 * row of bottom actions. The Builder collects the state and flags, and the private constructor
 * copies them into final fields. onCreate finds the views and runs initViews, which wires each
 * section and registers a show listener that starts the image load only once the window is
 * visible. Look data, look type, the tutorial map and the rendered bitmaps all arrive
 * asynchronously and write fields that click handlers read later. onStop releases the bitmaps, and
 * item taps either launch a SKU action or leave the page for the camera or an edit panel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDetailPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.DetailAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SoftInputUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LookSharingActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.touchview.TouchImageView;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

/**
 * Instances come only from Builder.build(), because the constructor is private; every option is
 * therefore fixed before onCreate runs.
 */
public final class DetailDialog extends BaseDialog {

    /**
     * The edit state the page describes. Every section reads its look guid, and onCreate dismisses
     * the dialog when it is null, so all later methods may assume it is set.
     */
    private final DataEditCenter makeupState;

    /**
     * Copied from the Builder, where each of these flags starts false except showBeforeAfter,
     * which starts true.
     */
    private final boolean tutorialEnabled;
    private final boolean allowUsermade;
    private final boolean showMakeupCam;
    private final boolean showHome;
    private final boolean showPrices;
    private final boolean fromEditView;
    private final boolean showBeforeAfter;
    private final boolean editable;

    /**
     * Told the beauty mode of a tapped product item just before the dialog dismisses; may be null,
     * in which case the tap still dismisses and navigates.
     */
    private @Nullable final SelectionCallback callback;

    /**
     * Null state gives false. Otherwise this is true as soon as any feature a look keeps has an
     * edit; checking stops at the first match.
     */
    public static boolean hasContent(@Nullable final DataEditCenter s) {
        if (s == null) {
            return false;
        }
        for (BeautyMode mode : DataEditCenter.EDIT_BEAUTY_MODES) {
            if (s.hasEffect(mode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the session's current edit data and applies hasContent, so a session without edit data
     * yields false.
     */
    public static boolean hasCurrentContent() {
        return hasContent(BeautifierSession.getEditData());
    }

    /**
     * Same check as hasCurrentContent, on the same session edit data, so the two always return the
     * same value.
     */
    public static boolean hasCurrentSelection() {
        return hasContent(BeautifierSession.getEditData());
    }

    /**
     * The dismiss listener is attached here, before the dialog can be shown. No builder field is
     * checked, so a null state only surfaces in onCreate.
     */
    private DetailDialog(final Builder builder) {
        super(builder.activity, R.layout.detail_dialog);

        setOnDismissListener(builder.dismissListener);

        this.callback = builder.callback;
        this.makeupState = builder.makeupState;

        this.tutorialEnabled = builder.tutorialEnabled;
        this.allowUsermade = builder.allowUsermade;
        this.showMakeupCam = builder.showMakeupCam;
        this.showHome = builder.showHome;
        this.showPrices = builder.showPrices;
        this.fromEditView = builder.fromEditView;
        this.showBeforeAfter = builder.showBeforeAfter;
        this.editable = builder.editable;
    }

    /**
     * Created in setupProductList; both item listeners read rows from it by adapter position.
     */
    @Nullable
    private DetailAdapter adapter;

    @Nullable
    private View rootView;

    @Nullable
    private View backButton;

    @Nullable
    private TouchImageView beforeImage;

    @Nullable
    private TouchImageView afterImage;

    /**
     * hasTutorial stays false until the tutorial map arrives. showPurchase is written in
     * setupBottomButtons before the look-type callback that reads it is started.
     */
    private boolean hasTutorial;
    private boolean showPurchase;

    /**
     * Owned by the dialog from the successful image load until onStop recycles it.
     */
    @Nullable
    private Bitmap beforeBitmap;

    @Nullable
    private Bitmap afterBitmap;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a null state the dialog logs and dismisses before any view lookup. Because dismiss()
        // sends the BACK event and this path returns before logShowEvent, such a dialog logs BACK
        // without a SHOW.
        if (makeupState == null) {
            Log.e(DetailDialog.class.getSimpleName(), new NullPointerException("mMakeupState == null"));
            dismiss();
            return;
        }

        // Every setup method reads views through rootView, so it must be assigned before
        // initViews.
        rootView = getView();

        backButton = rootView.findViewById(R.id.details_back_button);

        beforeImage = (TouchImageView) rootView.findViewById(R.id.details_before_image);
        afterImage = (TouchImageView) rootView.findViewById(R.id.details_after_image);

        // The key listener forwards the back key to this button, so both the on-screen button and
        // the hardware back key end in backClickListener.
        backButton.setOnClickListener(backClickListener);
        setOnKeyListener(keyListener);

        // With adjust-nothing, the window is neither resized nor panned when the soft keyboard
        // opens.
        ActivityIntentSource.b(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // The detail is a page: its window takes the screen, so the product list gets its place.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        initViews();

        // Sent once per onCreate, after the views are wired.
        logShowEvent();
    }

    private static void logShowEvent() {
        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.SHOW).send();
    }

    @Override
    public void dismiss() {
        // Every dismissal logs BACK, including those made by a product tap, a failed image load or
        // the null-state exit, not only the back button.
        super.dismiss();

        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.BACK).send();
    }

    @Override
    protected void onStop() {

        // The views are cleared before recycling so that neither keeps drawing a bitmap that has
        // been recycled.
        if (beforeImage != null) {
            beforeImage.setImageBitmap(null);
        }

        if (afterImage != null) {
            afterImage.setImageBitmap(null);
        }

        // Nulling each field after recycling keeps a second onStop from recycling the same bitmap
        // twice.
        if (beforeBitmap != null) {
            beforeBitmap.recycle();
            beforeBitmap = null;
        }

        if (afterBitmap != null) {
            afterBitmap.recycle();
            afterBitmap = null;
        }

        super.onStop();
    }

    private void initViews() {

        setupHowTo();
        bindTitle();
        setupProductList();

        setupBottomButtons();

        // The comparison is rendered only after the dialog is shown; when the builder turned it
        // off, its container is hidden instead.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (DetailDialog.this.showBeforeAfter) {
                    DetailDialog.this.loadImages();
                } else {
                    DetailDialog.this.hideBeforeAfter();
                }
            }
        });
    }

    private void bindTitle() {
        // For an unavailable look the method returns at once, and the title views keep their
        // layout defaults.
        if (!PanelDataCenter.isLookAvailable(makeupState.getLookGuid())) {
            return;
        }

        final View titleContainer = rootView.findViewById(R.id.details_title_container);
        final TextView titleView = (TextView) rootView.findViewById(R.id.details_title);
        final View titleEditPen = rootView.findViewById(R.id.details_title_edit_pen);
        final View titleBaseline = rootView.findViewById(R.id.details_title_edit_baseline);

        final DetailDialog self = DetailDialog.this;
        // Each emission of the look data rebinds the title on the main thread, so a later change
        // to the look's data updates the shown name.
        PanelDataCenter.observeLookData(makeupState.getLookGuid())
                .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<YMKPrimitiveData.LookData>) lookData -> self.bindTitleEditor(titleView, titleEditPen, titleBaseline, titleContainer, lookData));
    }

    private void bindTitleEditor(final TextView titleView, final View titleEditPen, final View titleBaseline, final View titleContainer, final YMKPrimitiveData.LookData lookData) throws Exception {
        // The title is filled in only when makeupState.isLookApplied() is true; the same check gates the
        // purchase-all button.
        if(!makeupState.isLookApplied()) {
            return;
        }

        // The name comes from the emitted look data, not from makeupState.
        titleView.setText(PanelDataCenter.getLookName(lookData));

        final DetailDialog self = DetailDialog.this;
        // The editing affordances depend on the look type, which is read off the main thread
        // before bindLookEditor runs.
        withLookType(type -> self.bindLookEditor(titleEditPen, titleBaseline, lookData, titleView, titleContainer, type));
    }

    private void bindLookEditor(View titleEditPen, View titleBaseline, YMKPrimitiveData.LookData lookData, TextView titleView, View titleContainer, PanelDataCenter.LookType type) throws Exception {
        // Only user-made looks get the pen, the baseline and the click-to-rename; for other types
        // these views keep their layout state.
        if(!isUsermade(type)) {
            return;
        }

        titleEditPen.setVisibility(View.VISIBLE);
        titleBaseline.setVisibility(View.VISIBLE);

        // onInput casts the joined input to String and forwards it, so both entry points end in
        // the same onTextEntered. That method calls the superclass first, then shows the trimmed
        // text.
        final SoftInputUtils.InputCallback inputCallback = new LooksImageAdapter.RenameCallback(lookData) {
            @Override
            public void onInput(@NonNull final Object joined) {
                onTextEntered((String) joined);
            }

            @Override
            public void onTextEntered(@NonNull final String trimmed) {
                super.onTextEntered(trimmed);
                titleView.setText(trimmed);

                // Only an EditViewActivity is told about the rename, keyed by the look's guid.
                if (DetailDialog.this.getActivity() instanceof EditViewActivity) {
                    ((EditViewActivity) DetailDialog.this.getActivity()).onLookChanged(makeupState.getLookGuid());
                }
            }
        };

        // The host activity must implement AsyncTaskHelper.Host for this cast; its click guard
        // wraps the handler so taps pass through that guard before the input dialog opens.
        titleContainer.setOnClickListener(((AsyncTaskHelper.Host) getActivity()).getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is prefilled with the name held by the lookData captured at bind
                // time.
                SoftInputUtils.showInputDialog(getActivity(), PanelDataCenter.getLookName(lookData), inputCallback);
            }
        }));
    }

    private void loadImages() {
        final ListenableFutureTask<Bitmap[]> task = ListenableFutureTask.create(new Callable<Bitmap[]>() {
            @Override
            public Bitmap[] call() throws Exception {
                // The before and after images come from the provider of the current image id: its
                // before state and its session state.
                final StatusProvider state = StatusManager.getInstance().getOrCreateProvider(StatusManager.getInstance().getCurrentImageId());

                // Both bitmaps are rendered on a pool thread and handed to onSuccess, which stores
                // them in the fields on the main thread.
                return new Bitmap[] {toBitmap(state.getBeforeState().getViewEngine()), toBitmap(state.getSessionState().getViewEngine())};
            }

            // Renders the session into a temporary bitmap and returns the styled copy.
            @NonNull
            private Bitmap toBitmap(@NonNull final PhotoSession photoSession) {
                // The temporary bitmap has the session's size at four bytes per pixel in
                // ARGB_8888, so a 1000 by 1500 session needs 6,000,000 bytes before styling.
                final Bitmap sourceM = com.pf.common.utility.Bitmaps.createBitmap(photoSession.getWidth(), photoSession.getHeight(), Bitmap.Config.ARGB_8888);
                photoSession.copyToBitmap(sourceM);
                // The session is released as soon as its pixels are copied, so each view engine's
                // session is read only once here.
                photoSession.release();
                final Bitmap m = Stylist.applyMakeup(sourceM, true);

                // Recycled right away so only the styled result stays in memory. This relies on
                // Stylist.applyMakeup returning a bitmap other than sourceM; if it returned the same one,
                // the caller would get a recycled bitmap.
                sourceM.recycle();

                return m;
            }
        });
        // The host must be a BaseFragmentActivity. The busy session opened here stays open until
        // onComplete, after either success or failure.
        final BusySession session = ((BaseFragmentActivity) getActivity()).openSession(0L, 0);
        FutureBinder.bind(task, PermissionChecker.wrap(PermissionChecker.of(getActivity()), new FutureResultListener<Bitmap[]>() {

            @Override
            public void onSuccess(@Nullable final Bitmap[] m) {
                // If the dialog stopped while the task ran, the rendered bitmaps are released
                // instead of being kept.
                if (!DetailDialog.this.isShowing()) {
                    m[0].recycle();
                    m[1].recycle();
                    return;
                }

                // Stored so that onStop can clear and recycle them later.
                beforeBitmap = m[0];
                afterBitmap = m[1];
                showImages();
            }

            @Override
            public void onFailure(@Nullable final Throwable t) {
                // A failed render logs the error and closes the page rather than leaving an empty
                // comparison.
                Log.e(DetailDialog.class.getSimpleName(), "initImage()", t);
                DetailDialog.this.dismiss();
            }

            @Override
            public void onComplete() {
                session.close();
            }
        }));

        // The listener is bound before the task is submitted. onComplete() closes the busy session
        // opened above.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private void hideBeforeAfter() {
        // The event barrier is hidden on this path and in showImages; until one of them runs it
        // keeps its layout visibility.
        rootView.findViewById(R.id.before_after_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
    }

    private void setupHowTo() {
        // With an empty guid the button's listener and visibility are never set, and it keeps
        // whatever the layout gives it.
        if (TextUtils.isEmpty(makeupState.getLookGuid())) {
            return;
        }

        final View howToButton = rootView.findViewById(R.id.details_how_to_btn);

        // The tutorial map is fetched asynchronously; the button's visibility and click handler
        // are set only when the fetch succeeds.
        FutureBinder.bind(MakeupImageLoader.fetchDisplayMakeupMap(), new FutureResultListener<Map<String, MakeupListResponse.Entry>>() {
            @Override
            public void onSuccess(@NonNull Map<String, MakeupListResponse.Entry> map) {

                // Lookup uses the lower-cased id, so a getLookGuid() of "Look-A1" looks up "look-a1". With
                // tutorials disabled, the button is hidden even when the map has an entry.
                hasTutorial = tutorialEnabled && map.containsKey(makeupState.getLookGuid().toLowerCase());

                howToButton.setVisibility(!hasTutorial ? View.GONE : View.VISIBLE);

                howToButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@Nullable final View v) {
                        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.TUTORIAL).send();

                        // The entry is looked up again at click time with the same lower-cased
                        // key. When it is missing, the TUTORIAL event has already been sent and
                        // nothing else happens.
                        MakeupListResponse.Entry value = map.get(makeupState.getLookGuid().toLowerCase());

                        if (value == null) {
                            return;
                        }

                        // The entry's url is opened through ActivityNavigator with false as its
                        // last argument.
                        ActivityNavigator.openUrl(getActivity(), value.url, false);
                    }
                });
            }
        });
    }

    private void setupProductList() {
        final RecyclerView detail = (RecyclerView) rootView.findViewById(R.id.look_details);
        // The adapter reads the same edit state as the dialog, and the editable flag is handed to
        // it unchanged.
        adapter = new DetailAdapter(getActivity(), makeupState, editable);
        // Row items are enabled only when the builder asked for prices.
        adapter.setItemsEnabled(showPrices);
        detail.setAdapter(adapter);

        // Listeners are keyed by view-type ordinal. The loop below runs after this call, so for
        // any type in VIEW_TYPES the product listener is the one registered later.
        adapter.setOnItemTriggerListener(DetailAdapter.ViewType.PRODUCT.ordinal(), purchaseClickListener);

        for (DetailAdapter.ViewType viewType : DetailAdapter.VIEW_TYPES) {
            adapter.setOnItemTriggerListener(viewType.ordinal(), productClickListener);
        }
    }

    private void setupBottomButtons() {
        final View bottomButton = rootView.findViewById(R.id.details_bottom_button);
        final View shareButton = rootView.findViewById(R.id.details_share_btn);
        final View purchaseAllButton = rootView.findViewById(R.id.details_purchase_all_btn);
        final View makeupCamButton = rootView.findViewById(R.id.details_makeup_cam_btn);
        final View homeButton = rootView.findViewById(R.id.details_home_btn);

        // For example, with showMakeupCam and showHome false, the look applied and a shopping link
        // present, this is true; setting either camera or home to true makes it false.
        showPurchase = !showMakeupCam && !showHome && makeupState.isLookApplied() && MakeupStoreShoppingHelper.hasShoppingLink(makeupState.getLookGuid());

        final DetailDialog self = DetailDialog.this;
        // The bottom container's visibility is decided only once the look type is known;
        // showPurchase is assigned just above so that this later callback reads its final value.
        withLookType(type -> self.updateBottomButtons(bottomButton, shareButton, type));

        // Unlike the share button, these three buttons depend only on flags known now and are set
        // at once.
        purchaseAllButton.setVisibility(showPurchase ? View.VISIBLE : View.GONE);
        purchaseAllButton.setOnClickListener(purchaseAllClickListener);

        makeupCamButton.setVisibility(showMakeupCam ? View.VISIBLE : View.GONE);
        makeupCamButton.setOnClickListener(makeupCamClickListener);

        homeButton.setVisibility(showHome ? View.VISIBLE : View.GONE);
        homeButton.setOnClickListener(homeClickListener);
    }

    private void updateBottomButtons(View bottomButton, View shareButton, PanelDataCenter.LookType key) throws Exception {
        // Sharing needs both the builder's permission and a user-made look; either one alone keeps
        // the share button hidden.
        final boolean share = allowUsermade && isUsermade(key);

        // The container shows when any one of its four buttons will show; for example, showHome
        // true with share false still makes it visible.
        bottomButton.setVisibility(showPurchase || share || this.showMakeupCam || this.showHome ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(share ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(shareClickListener);
    }

    /** Reads the type of the state's look off the main thread and hands it on on the main thread. */
    private void withLookType(final Consumer<PanelDataCenter.LookType> consumer) {
        final String lookGuid = makeupState.getLookGuid();
        Single.fromCallable(() -> PanelDataCenter.getLookType(lookGuid)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
    }

    private boolean isUsermade(PanelDataCenter.LookType key) {
        return key == PanelDataCenter.LookType.USERMADE;
    }

    /**
     * Clickability of the back button doubles as a flag: the product listener clears it after the
     * first selection and ignores every later tap.
     */
    private void setBackClickable(final boolean clickable) {
        backButton.setClickable(clickable);
    }

    private boolean isBackClickable() {
        return backButton.isClickable();
    }

    private void showImages() {
        // Keeps zoom and pan of the before and after images in sync.
        beforeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(@NonNull final View v, @NonNull final MotionEvent event) {
                if (beforeImage.isZoomEnabled()) {
                    afterImage.handleTouch(event, false);
                }

                return true;
            }
        });

        afterImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(@NonNull final View v, @NonNull final MotionEvent event) {
                if (afterImage.isZoomEnabled()) {
                    beforeImage.handleTouch(event, false);
                }

                return true;
            }
        });

        // The barrier is hidden and both bitmaps are set only after the touch listeners are
        // attached.
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImage.setImageBitmap(beforeBitmap);
        afterImage.setImageBitmap(afterBitmap);
    }

    private final ActionTriggers.OnItemTriggerListener purchaseClickListener = new ActionTriggers.OnItemTriggerListener() {
        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent trigger) {
            final YMKDetailPageEvent.Builder event;

            // The operation follows whichever action view is visible in the tapped row, with
            // purchase checked before more info. A row showing neither returns false, and no event
            // is sent.
            if (isVisible(trigger, R.id.details_purchase)) {
                event = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE);
            } else if (isVisible(trigger, R.id.details_more_info)) {
                event = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.MORE_INFO);
            } else {
                return false;
            }

            // The SKU item is built from the row at the trigger's adapter position; its id tags
            // the event before any action runs.
            final SkuUnit.SkuItem<?> product = adapter.getItem(trigger.getAdapterPosition()).param.createSkuItem();
            event.setSkuGuid(product.getId()).send();

            final SkuActionListener handler = new SkuActionHandler();
            // The first matching flag wins: community, purchase link, more info, free sample. A
            // product matching none only logs the event.
            if (product.canOpenCommunity()) {
                handler.openCommunity(getActivity(), product);
            } else if (product.canShop()) {
                handler.purchase(getActivity(), product);
            } else if (product.canRequestInfo()) {
                handler.requestMoreInfo(getActivity(), product);
            } else if (product.canRequestSample()) {
                handler.requestFreeSample(getActivity(), product);
            }

            return true;
        }

        // A view that is absent from the row counts as not visible.
        boolean isVisible(final ActionTriggers.TriggerEvent trigger, final int id) {
            final View view = trigger.itemView.findViewById(id);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * The activity and the edit state are required; every other option has a setter and a default.
     * build() passes the builder straight to the constructor without checks.
     */
    public static final class Builder {
        private final Activity activity;
        private final DataEditCenter makeupState;

        @Nullable
        private SelectionCallback callback;
        @Nullable
        private DialogInterface.OnDismissListener dismissListener;
        private boolean tutorialEnabled;
        private boolean allowUsermade;
        private boolean showMakeupCam;
        private boolean showHome;
        private boolean showPrices;
        private boolean fromEditView;
        /**
         * The comparison is the only option that is on unless turned off.
         */
        private boolean showBeforeAfter = true;
        private boolean editable;

        public Builder(final Activity activity, final DataEditCenter makeupState) {
            this.activity = activity;
            this.makeupState = makeupState;
        }

        @NonNull
        public Builder setDismissListener(@Nullable final DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        @NonNull
        public Builder setCallback(@Nullable final SelectionCallback callback) {
            this.callback = callback;
            return this;
        }

        @NonNull
        public Builder setTutorialEnabled(boolean tutorialEnabled) {
            this.tutorialEnabled = tutorialEnabled;
            return this;
        }

        @NonNull
        public Builder setAllowUsermade(boolean allowUsermade) {
            this.allowUsermade = allowUsermade;
            return this;
        }

        @NonNull
        public Builder setShowMakeupCam(boolean showMakeupCam) {
            this.showMakeupCam = showMakeupCam;
            return this;
        }

        @NonNull
        public Builder setShowHome(boolean showHome) {
            this.showHome = showHome;
            return this;
        }

        @NonNull
        public Builder setShowPrices(boolean showPrices) {
            this.showPrices = showPrices;
            return this;
        }

        public Builder setShowBeforeAfter(boolean showBeforeAfter) {
            this.showBeforeAfter = showBeforeAfter;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setFromEditView(boolean fromEditView) {
            this.fromEditView = fromEditView;
            return this;
        }

        @NonNull
        public DetailDialog build() {
            return new DetailDialog(this);
        }
    }

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@Nullable final View v) {
            // SHARE_LOOK is sent before the network check, so it is logged even when sharing stops
            // at the alert.
            new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.SHARE_LOOK).send();

            if (!YMKNetworkAPI.isNetworkAvailable()) {
                // Without a network the user sees only an OK alert, and no activity starts.
                new AlertDialog.Builder(getActivity()).setDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).show();
                return;
            }

            final Intent intent = new Intent(getActivity(), LookSharingActivity.class);
            // The sharing screen receives every extra of the host activity's intent plus the look
            // guid under the key "Guid".
            intent.putExtras(getActivity().getIntent());
            intent.putExtra("Guid", DetailDialog.this.makeupState.getLookGuid());
            getActivity().startActivity(intent);
        }
    };

    private final ActionTriggers.OnItemTriggerListener productClickListener = new ActionTriggers.OnItemTriggerListener() {
        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent trigger) {
            // Both ignored cases still return true, so the trigger counts as handled even though
            // nothing runs.
            if (!isBackClickable() || isFaceArt(trigger)) {
                return true;
            }

            final DetailAdapter.ParamData item = adapter.getItem(trigger.getAdapterPosition()).param;

            // The callback hears the selection before the dialog dismisses.
            if (DetailDialog.this.callback != null) {
                DetailDialog.this.callback.onSelect(item.getBeautyMode());
            }

            DetailDialog.this.dismiss();
            // Cleared after dismiss so that any further product tap falls into the early return
            // above.
            setBackClickable(false);

            // A page opened from the edit view hands the SKU to the camera, keeping the current
            // setting. Otherwise, only an EditViewActivity host switches to the matching makeup
            // panel, and any other host just sees the dismissal.
            if (DetailDialog.this.fromEditView) {
                final Intent i = new Intent(getActivity(), CameraActivity.class);
                i.putExtra("SkuType", item.getSkuMetadata().getType());
                i.putExtra("SkuGuid", item.getSkuMetadata().getGuid());
                i.putExtra("KEEP_CURRENT_SETTING", true);
                getActivity().startActivity(i);
            } else if (getActivity() instanceof EditViewActivity) {
                final EditViewActivity activity = (EditViewActivity) getActivity();
                // The edit view's click guard is held for one second before the panel switch.
                activity.getClickGuard().acquire(1L, TimeUnit.SECONDS, (View) null);
                activity.setLooksMode(false);
                activity.enterMakeupPanelWithSubType(item.getBeautyMode().getMakeupMode(), item.getBeautyMode(), item.getSubType());
            }
            return true;
        }

        private boolean isFaceArt(ActionTriggers.TriggerEvent trigger) {
            final DetailAdapter.ParamData item = adapter.getItem(trigger.getAdapterPosition()).param;
            // Face art is excluded only for pages opened from the edit view; elsewhere it is
            // handled like any other product.
            return fromEditView && item.getBeautyMode() == BeautyMode.FACE_ART;
        }
    };

    private final View.OnClickListener purchaseAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@Nullable final View v) {
            new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE_ALL).send();

            final Intent intent = new Intent(getActivity(), WebViewerExActivity.class);
            // The link comes from the same shopping helper whose check decided whether this button
            // is shown.
            intent.putExtra("RedirectUrl", MakeupStoreShoppingHelper.getShoppingLink(DetailDialog.this.makeupState.getLookGuid()));
            getActivity().startActivity(intent);
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@Nullable final View v) {
            // The page is dismissed first; the look list is prepared again only when the makeup
            // mode is LOOKS and the host is an EditViewActivity.
            dismiss();
            if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS && getActivity() instanceof EditViewActivity) {
                ((EditViewActivity) getActivity()).prepareLooks();
            }
        }
    };


    private final View.OnClickListener makeupCamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@Nullable final View v) {
            // The live camera is opened and the host activity finishes, so the user does not come
            // back to this page.
            ActivityNavigator.openLiveCamera((Context) getActivity());
            getActivity().finish();
        }
    };

    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@Nullable final View v) {
            final Activity a = getActivity();
            // CLEAR_TOP brings the launcher forward and clears the activities above it; the
            // current one also finishes.
            a.startActivity(new Intent(a, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            a.finish();
        }
    };

    private final OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, @NonNull final KeyEvent event) {
            // While the back button is disabled, every key is consumed and ignored.
            if (!backButton.isEnabled()) {
                return true;
            }

            // Acting only on ACTION_UP makes one press give one click; other keys return false and
            // keep their default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
                return true;
            }

            return false;
        }
    };

    @FunctionalInterface
    public interface SelectionCallback {
        void onSelect(BeautyMode beautyMode);
    }
}
