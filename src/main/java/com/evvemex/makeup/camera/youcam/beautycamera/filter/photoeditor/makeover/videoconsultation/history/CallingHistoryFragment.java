/*
 * Shows the video-call history between the signed-in user and one other party in a FlexibleAdapter
 * list, with a header card for that party on top. The other party is a BA when BAInfo arrives in
 * the arguments, or a customer otherwise. onActivityCreated decodes URL-encoded JSON arguments and
 * builds the adapter. The adapter's start-up load-more call reaches refresh, which reloads the
 * saved-look header, re-queries the header party through refreshTargetInfo, and pages call history
 * through loadCallHistory into historyCallback. Each page is drawn at once with loading product
 * rows, then rebuilt when the product lookups for its looks return. The volatile flags
 * targetInfoLoading and historyLoading make refresh a no-op while either request is running, and
 * isGuestHistoryPending locks every action while a guest history is shown to a user who is not
 * signed in.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.CallInfoHelper;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.torletro.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.torletro.you.activity.ChatDialogActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.RedirectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneCallingEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneHistory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.CallingHistoryActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.check.Checks;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlParser;
import com.pf.common.utility.ViewGroupFinder;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import w.PfImageView;
import w.dialogs.AlertDialog;

public class CallingHistoryFragment extends Fragment implements FlexibleAdapter.EndlessScrollListener, FlexibleAdapter.OnItemClickListener {
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance from this
     * ThreadLocal. The callbacks that format call times can then share one pattern without
     * locking.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        // The pattern gives a two-digit day, an English short month name, a four-digit year and a
        // 12-hour clock with an AM/PM marker. Locale.US keeps the month and marker text the same
        // on every device language.
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }
    };
    /**
     * Both loadSavedLooks and reloadSavedLooks subscribe with this one consumer, so either path
     * ends in onSavedLooksLoaded. That call shows or hides the saved-look header based on the
     * adapter's item count.
     */
    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = (adapter) -> onSavedLooksLoaded(adapter);
    /**
     * Receives every page of call history: network pages from loadCallHistory, and the guest
     * history wrapped in an already-completed future. Its success path draws rows in two passes,
     * first with loading product rows and then with looked-up products.
     */
    private final FutureCallback<DoNetworkCall.CallHistoryResponse> historyCallback = new FutureResultListener<DoNetworkCall.CallHistoryResponse>() {
        @Override
        public void onSuccess(DoNetworkCall.CallHistoryResponse response) {
            handleCallHistory(response);
        }

        public void handleCallHistory(final DoNetworkCall.CallHistoryResponse response) {
            // historyLooks collects every look GUID on this page so that one batched product query
            // covers them all. newItems remembers only this page's rows, so later passes can swap
            // them without touching rows from earlier pages.
            List<String> historyLooks = new ArrayList<>();
            final List<AbstractFlexibleItem> newItems = new ArrayList<>();

            try {
                // A missing next cursor is stored as -2, which makes onLoadMore(int, int) stop asking for
                // more pages. Any other value is passed back to listCallHistory as the cursor.
                nextCursor = response.getNext() != null ? response.getNext() : -2L;
                for (DoNetworkCall.CallHistory item : response.getHistories()) {
                    // Each history entry becomes one row titled with its call time, formatted
                    // through the thread's own date format.
                    CallHistoryItem newItem = new CallHistoryItem(Checks.checkNotNull(dateFormat.get()).format(new Date(item.getCallTime())));
                    // The empty-row text depends on who is viewing: one string when the header
                    // party is a BA, another when it is a customer.
                    newItem.setEmptyText(baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                    if (item.getLookInfo() != null && !CollectionUtils2.isEmpty(item.getLookInfo().getLookGuids())) {
                        for (String look : item.getLookInfo().getLookGuids()) {
                            // A HistoryProductItem with a null product binds as a progress bar. It
                            // stands in for the look until the lookup below returns.
                            newItem.addSubItem(new HistoryProductItem(look, null));
                        }

                        historyLooks.addAll(item.getLookInfo().getLookGuids());
                    }

                    // The row goes into items, which the adapter displays, and into newItems, so
                    // the lookup callbacks can find and replace exactly this page's rows.
                    items.add(newItem);
                    newItems.add(newItem);
                }

                // The first render happens now, so the call times appear before any product data
                // arrives.
                adapter.updateDataSet(items, false);
            } finally {
                // This runs even if building the rows threw. With no looks on the page,
                // historyLoading is cleared here. Otherwise it stays set until the lookup's
                // onComplete, so a refresh cannot start in the middle.
                if (CollectionUtils2.isEmpty(historyLooks)) {
                    setHistoryLoading(false);
                } else {
                    FutureBinder.bind(VideoConsultationUtility.queryProductsByLooks(historyLooks), new FutureResultListener<List<QueryProductByLookResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductByLookResponse> lookResponses) {
                            applyProductLookups(lookResponses);
                        }

                        // Rebuilds this page from the response instead of patching the placeholder
                        // rows. The placeholders are removed and fresh rows are appended in
                        // response order. Example: entry A has looks L1 and L2, entry B has none,
                        // and only L1 comes back. A is rebuilt with one product row for L1, and B
                        // has no product rows and shows its empty text.
                        public void applyProductLookups(List<QueryProductByLookResponse> lookResponses) {
                            items.removeAll(newItems);

                            for (DoNetworkCall.CallHistory item : response.getHistories()) {
                                CallHistoryItem historyItem = new CallHistoryItem(Checks.checkNotNull(dateFormat.get()).format(new Date(item.getCallTime())));
                                historyItem.setEmptyText(baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                                // An empty lookup result leaves every rebuilt row without product
                                // rows, so only its empty text shows.
                                if (!CollectionUtils2.isEmpty(lookResponses) && item.getLookInfo() != null && !CollectionUtils2.isEmpty(item.getLookInfo().getLookGuids())) {
                                    for (String look : item.getLookInfo().getLookGuids()) {
                                        // A look the lookup did not return is dropped rather than
                                        // left as a spinning placeholder.
                                        if (VideoConsultationUtility.findLook(lookResponses, look) != null) {
                                            historyItem.addSubItem(new HistoryProductItem(look, VideoConsultationUtility.findLook(lookResponses, look)));
                                        }
                                    }
                                }

                                // Nothing is pushed to the adapter here; onComplete calls
                                // updateDataSet after the rebuild.
                                items.add(historyItem);
                            }

                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            // On failure, this page is rebuilt without any product rows, so no
                            // spinners remain. Entries that had looks show the retry message.
                            // Entries without looks keep the usual empty text for the viewer's
                            // mode.
                            items.removeAll(newItems);

                            for (DoNetworkCall.CallHistory item : response.getHistories()) {
                                CallHistoryItem historyItem = new CallHistoryItem(Checks.checkNotNull(dateFormat.get()).format(new Date(item.getCallTime())));
                                if (item.getLookInfo() != null && !CollectionUtils2.isEmpty(item.getLookInfo().getLookGuids())) {
                                    historyItem.setEmptyText(AppContext.get().getString(R.string.unable_to_load_please_try_again));
                                } else {
                                    historyItem.setEmptyText(baInfo != null ? AppContext.get().getString(R.string.no_product_try_on) : AppContext.get().getString(R.string.history_no_item_for_ba));
                                }

                                items.add(historyItem);
                            }

                        }

                        @Override
                        public void onComplete() {
                            // The rebuilt list is pushed here, and historyLoading is cleared so
                            // refresh and load-more can run again.
                            adapter.updateDataSet(items, false);
                            setHistoryLoading(false);
                        }
                    });
                }

            }
        }

        @Override
        public void onFailure(Throwable error) {
            // A failed page shows the connection prompt. The finally block clears historyLoading
            // even if the dialog cannot be built, so the user can pull to refresh and retry.
            try {
                super.onFailure(error);
                showErrorDialog(R.string.check_connection_prompt, false);
            } finally {
                setHistoryLoading(false);
            }

        }

        @Override
        public void onComplete() {
            // Stops the pull-to-refresh spinner and closes the adapter's load-more round with no
            // extra items. Rows reach the adapter through updateDataSet, not through this call.
            swipeRefreshLayout.setRefreshing(false);
            adapter.onLoadMoreComplete((List) null);
        }
    };
    /**
     * Holds the Rx subscriptions for the saved-look header and the listCalledBA lookup; onDestroy
     * disposes them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Shared by showErrorDialog and showBAOfflineDialog, so at most one of these dialogs is open
     * at a time. Each dialog's dismiss listener clears it.
     */
    private volatile boolean dialogShowing;
    /**
     * Supplies the BusySession that addAllToCart holds open while products are being added.
     */
    private BaseFragmentActivity.Support support;
    /**
     * Set while refreshTargetInfo or refreshCustomerInfo is querying the header party. Every
     * finishing path of those calls clears it.
     */
    private volatile boolean targetInfoLoading;
    private volatile boolean historyLoading;
    /**
     * At most one of baInfo and customerInfo is filled from the arguments, and baInfo takes
     * precedence. hasTargetInfo checks for either, and baInfo != null selects the
     * customer-viewing-BA mode used throughout.
     */
    private DoNetworkUser.BAInfo baInfo;
    private DoNetworkUser.CustomerInfo customerInfo;
    private String backActivity;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlexibleAdapter<AbstractFlexibleItem> adapter;
    /**
     * The header row for the other party. refreshTargetInfo either updates it in place or replaces
     * it.
     */
    private AbstractFlexibleItem targetItem;
    /**
     * The list the adapter displays. refresh swaps in a new empty list, and the next updateDataSet
     * call replaces the adapter's content with it.
     */
    private List<AbstractFlexibleItem> items = new ArrayList<>();
    // -1: nothing loaded yet, -2: the server reported no further page
    private volatile long nextCursor = -1L;
    /**
     * Guest history decoded from the arguments. loadCallHistory clears it once a signed-in user is
     * present, which also ends isGuestHistoryPending.
     */
    private DoNetworkCall.CallHistory guestCallHistory;
    /**
     * Starts as an empty list, so SavedLookHeaderItem always receives a non-null list even without
     * the GuestSavedLook argument.
     */
    private List<String> guestSavedLooks;
    private SavedLookHeaderItem savedLookHeaderItem;
    /**
     * Pull-to-refresh runs refresh(false), which keeps the saved-look header and only adds its
     * look section again.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener;

    public CallingHistoryFragment() {
        this.guestSavedLooks = Collections.emptyList();
        this.refreshListener = () -> {
            onRefreshRequested();
        };
    }

    /**
     * Either flag counts as loading, so refresh waits for both the header query and the history
     * query to finish.
     */
    private boolean isLoading() {
        return this.targetInfoLoading || this.historyLoading;
    }

    private void setTargetLoading(boolean loading) {
        this.targetInfoLoading = loading;
    }

    private void setHistoryLoading(boolean loading) {
        this.historyLoading = loading;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses the host's Support when the host is a BaseFragmentActivity. Any other activity
        // gets a new Support wrapping it.
        Activity sourceActivity = Checks.checkNotNull(this.getActivity());
        if (sourceActivity instanceof BaseFragmentActivity) {
            this.support = ((BaseFragmentActivity) sourceActivity).getSupport();
        } else {
            this.support = new BaseFragmentActivity.Support(sourceActivity);
        }

        // A failure while decoding the core arguments sends the user back through navigateBack and
        // skips initRecyclerView, so no list is built from half-read state.
        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                Gson gson;
                String info;
                // BAInfo is checked first, so when both keys are present CustomerInfo is ignored.
                // Both values are URL-encoded JSON strings that Gson turns back into objects.
                if (!TextUtils.isEmpty(bundle.getString("BAInfo"))) {
                    info = URLDecoder.decode(bundle.getString("BAInfo"), "UTF-8");
                    gson = new Gson();
                    this.baInfo = gson.fromJson(info, new TypeToken<DoNetworkUser.BAInfo>() {
                    }.getType());
                } else if (!TextUtils.isEmpty(bundle.getString("CustomerInfo"))) {
                    info = URLDecoder.decode(bundle.getString("CustomerInfo"), "UTF-8");
                    gson = new Gson();
                    this.customerInfo = gson.fromJson(info, new TypeToken<DoNetworkUser.CustomerInfo>() {
                    }.getType());
                }

                // The back-activity name is kept for later analytics events and also handed
                // straight to the history event.
                if (!TextUtils.isEmpty(bundle.getString("BackActivity"))) {
                    this.backActivity = bundle.getString("BackActivity");
                    YMKOneToOneHistory.setBackActivity(this.backActivity);
                }

                if (!TextUtils.isEmpty(bundle.getString("GuestCallHistory"))) {
                    // A malformed guest history is only logged. The screen still opens, just
                    // without the guest data.
                    try {
                        String json = URLDecoder.decode(bundle.getString("GuestCallHistory"), "UTF-8");
                        this.guestCallHistory = (DoNetworkCall.CallHistory) (new Gson()).fromJson(json, new TypeToken<DoNetworkCall.CallHistory>() {
                        }.getType());
                    } catch (Throwable t) {
                        Log.e("CallingHistoryFragment", t + "");
                    }
                }

                ArrayList<String> savedLook = bundle.getStringArrayList("GuestSavedLook");
                if (!CollectionUtils2.isEmpty(savedLook)) {
                    try {
                        // The guest saved-look list is wrapped read-only before it is shared with
                        // SavedLookHeaderItem.
                        this.guestSavedLooks = Collections.unmodifiableList(savedLook);
                    } catch (Throwable t) {
                        Log.e("CallingHistoryFragment", t + "");
                    }
                }
            }
        } catch (Throwable t) {
            Log.d("CallingHistoryFragment", t + "");
            this.navigateBack();
            return;
        }

        // initRecyclerView needs rootView, and the fragment lifecycle runs onCreateView before
        // onActivityCreated, so rootView is already inflated here.
        this.initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.trackOperation(YMKOneToOneHistory.Operation.SHOW, (String) null);
        // Each resume logs a SHOW event and loads the saved-look header again. The first call
        // creates the header item; later calls reload it.
        this.loadSavedLooks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (this.swipeRefreshLayout != null) {
            // The spinner uses the same color four times, so it never changes color while
            // spinning. The refresh listener is attached only if the layout contains the swipe
            // layout.
            this.swipeRefreshLayout.setBackgroundColor(AppContext.get().getResources().getColor(R.color.livecore_background_black_alpha_75));
            this.swipeRefreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            this.swipeRefreshLayout.setEnabled(true);
            this.swipeRefreshLayout.setOnRefreshListener(this.refreshListener);
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops any pending saved-look or listCalledBA result from reaching a
        // destroyed fragment.
        this.disposables.dispose();
    }

    /**
     * Asks a guest who is not signed in whether to leave without registering. Nothing is shown if
     * the activity is already finishing or destroyed. The SHOW event is sent only when the dialog
     * actually appears.
     */
    private static void showPromoteRegisterDialog(Activity activity, Runnable callback) {
        if (ActivityChecker.isAlive(activity)) {
            // The dialog cannot be cancelled, so the user must choose Continue, which runs the
            // callback, or Register, which does not.
            new AlertDialog.Builder(activity).setTitle(R.string.promote_register_title).setMessage(R.string.promote_register_message).setPositiveButtonStyle(AlertDialog.BUTTON_STYLE_PRIMARY).setPositiveButton(R.string.dialog_continue, (dialog, which) -> {
                onContinueClicked(callback, dialog, which);
            }).setNegativeButtonStyle(AlertDialog.BUTTON_STYLE_SECONDARY).setNegativeButton(R.string.dialog_register, (dialog, which) -> {
                onRegisterClicked(dialog, which);
            }).setCancelable(false).show();
            (new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW)).send();
        }
    }

    /**
     * Continue logs its event, dismisses the dialog and then runs the pending navigation task.
     */
    private static void onContinueClicked(Runnable callback, DialogInterface dialog, int which) {
        (new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE)).send();
        dialog.dismiss();
        callback.run();
    }

    /**
     * Register only logs and dismisses. The navigation callback is not run, so the user stays on
     * this screen.
     */
    private static void onRegisterClicked(DialogInterface dialog, int which) {
        (new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER)).send();
        dialog.dismiss();
    }

    /**
     * Leaves the screen. When a guest history is pending without an account, the register prompt
     * comes first and navigation waits for Continue.
     */
    public void navigateBack() {
        // Checks are made in order, and the first match wins. A finish-only extra just finishes. A
        // back-target class is started and then this activity finishes. A consultation origin only
        // records the source and returns without finishing. Otherwise a redirect intent is
        // started, or home is opened when this is the task's root, and then the activity finishes.
        Runnable navigateTask = new Runnable() {
            @Override
            public void run() {
                if (ActivityChecker.isAlive(CallingHistoryFragment.this.getActivity())) {
                    Intent backToTarget = CallingHistoryFragment.this.getActivity().getIntent();
                    if (backToTarget != null) {
                        if (backToTarget.getBooleanExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                            CallingHistoryFragment.this.getActivity().finish();
                            return;
                        }

                        // The back-target class is read from the launching intent's serializable
                        // extra and started from the application context.
                        if (ActivityNavigator.hasBackTargetClass(CallingHistoryFragment.this.getActivity())) {
                            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), (Class) backToTarget.getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                            CallingHistoryFragment.this.startActivity(intent);
                            CallingHistoryFragment.this.getActivity().finish();
                            return;
                        }

                        if (ActivityNavigator.isFromConsultation(CallingHistoryFragment.this.getActivity())) {
                            YMKOneToOneConsultationEvent.recordSource(YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.getValue(), (String) null);
                            return;
                        }
                    }

                    if (RedirectHelper.hasRedirect(CallingHistoryFragment.this.getActivity())) {
                        CallingHistoryFragment.this.startActivity(RedirectHelper.getRedirectIntent(CallingHistoryFragment.this.getActivity()));
                    } else if (CallingHistoryFragment.this.getActivity().isTaskRoot()) {
                        ActivityNavigator.navigateToHome(CallingHistoryFragment.this.getActivity());
                    }

                    CallingHistoryFragment.this.getActivity().finish();
                }
            }
        };
        if (this.isGuestHistoryPending()) {
            showPromoteRegisterDialog(this.getActivity(), navigateTask);
        } else {
            navigateTask.run();
        }

    }

    /**
     * Builds the adapter over items and wires this fragment as its endless-scroll and item-click
     * listener. It also places the header row for the other party.
     */
    private void initRecyclerView() {
        this.adapter = new FlexibleAdapter<>(this.items);
        // expandItemsAtStartUp shows each history row's product rows without a tap. Auto-collapse
        // is off, so opening one row leaves the others open.
        this.adapter.addListener(this).setAnimationOnForwardScrolling(true).expandItemsAtStartUp().setAutoCollapseOnExpand(false).setAutoScrollOnExpand(true).setAnimateToLimit(Integer.MAX_VALUE).setNotifyMoveOfFilteredItems(true).setNotifyChangeOfUnfilteredItems(true).setAnimationEntryStep(true).setAnimationDelay(200L);
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.bc_flexible_recyclerview);
        this.recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(Checks.checkNotNull(this.getActivity())));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Throwaway HistoryProductItem instances supply the product row's layout resource.
        // FlexibleAdapter uses that resource as the view type, so the offset and divider apply
        // only to product rows.
        this.recyclerView.addItemDecoration((new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(this.getActivity())).addItemViewType(new HistoryProductItem((String) null, (QueryProductByLookResponse) null).getLayoutRes()).withOffset(1).withDivider(R.drawable.divider_history_product_item, new Integer[]{Integer.valueOf((new HistoryProductItem((String) null, (QueryProductByLookResponse) null)).getLayoutRes())}));
        // With loading-more at start-up enabled, the adapter calls onLoadMore before any page
        // exists. nextCursor is still -1 then, so onLoadMore runs refresh(false), which makes the
        // first history request.
        this.adapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);
        if (this.baInfo != null) {
            // The header starts from the argument data. A BA header uses the online flag passed
            // in; a customer header is always offline and uses an empty avatar URL when none is
            // set.
            this.targetItem = new BAInfoItem(this.baInfo.getUser().getId(), true, this.baInfo.getUser().getAvatarUrl(), this.baInfo.getUser().getDisplayName(), this.baInfo.isOnline());
        } else if (this.customerInfo != null) {
            this.targetItem = new BAInfoItem(this.customerInfo.getUser().getId(), false, !TextUtils.isEmpty(this.customerInfo.getUser().getAvatarUrl()) ? this.customerInfo.getUser().getAvatarUrl() : "", this.customerInfo.getUser().getDisplayName(), false);
        }

        if (this.targetItem != null) this.adapter.addScrollableHeaderWithDelay(this.targetItem, 0L, true);
    }

    /**
     * Starts over from the first page: new empty items, cursor back to -1, then the saved looks,
     * header party and history are loaded again. While a previous load is running, it only stops
     * the spinner and changes nothing.
     */
    public void refresh(boolean clearSavedLooks) {
        if (!this.isLoading()) {
            this.items = new ArrayList<>();
            this.nextCursor = -1L;
            // true reloads the whole saved-look header; false keeps it and only adds its look
            // section again.
            if (clearSavedLooks) {
                this.loadSavedLooks();
            } else {
                this.reloadSavedLooks();
            }

            this.refreshTargetInfo(false);
            this.loadCallHistory(false);
        } else {
            this.swipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Only applies when the other party is a BA. The first call creates the header item with the
     * BA's saved-look info and the guest's saved looks and initializes it; later calls reload it.
     * Errors are only logged.
     */
    private void loadSavedLooks() {
        if (this.baInfo != null && ActivityChecker.isAlive(this.getActivity())) {
            Single source;
            if (this.savedLookHeaderItem == null) {
                this.savedLookHeaderItem = new SavedLookHeaderItem(this.getActivity(), this.baInfo.getSavedLookInfo(), this.guestSavedLooks);
                // Later count changes from the header item show or hide it directly, without a
                // reload.
                this.savedLookHeaderItem.setOnSavedLookCountListener((count) -> {
                    this.onSavedLookCountChanged(count);
                });
                source = this.savedLookHeaderItem.initialize();
            } else {
                source = this.savedLookHeaderItem.reload();
            }

            Disposable disposable = source.subscribe(this.savedLooksConsumer, (Consumer<Throwable>) (error) -> {
                logSavedLookHeaderError(error);
            });
            this.disposables.add(disposable);
        }
    }

    private void onSavedLookCountChanged(int count) {
        this.updateSavedLookHeader(count > 0);
    }

    private static void logSavedLookHeaderError(Throwable throwable) throws Exception {
        Log.e("CallingHistoryFragment", "[initSavedLookHeaderItem] failed", throwable);
    }

    /**
     * Needs savedLookHeaderItem from an earlier loadSavedLooks. Without it, this only logs and
     * does nothing.
     */
    private void reloadSavedLooks() {
        if (this.savedLookHeaderItem == null) {
            Log.e("CallingHistoryFragment", "savedLookHeaderItem is null");
        } else {
            Disposable disposable = this.savedLookHeaderItem.addLookSection().subscribe(this.savedLooksConsumer, (Consumer<Throwable>) (error) -> {
                logAddLookSectionError(error);
            });
            this.disposables.add(disposable);
        }
    }

    private static void logAddLookSectionError(Throwable throwable) throws Exception {
        Log.e("CallingHistoryFragment", "[addLookSection] failed", throwable);
    }

    private void onSavedLooksLoaded(CallingHistorySavedLooksAdapter adapter) throws Exception {
        this.updateSavedLookHeader(adapter.getItemCount() != 0);
    }

    /**
     * Removes the header before anything else, so it never appears twice. When visible, it is
     * re-inserted expanded at index 0, above every history row. The full list is then pushed to
     * the adapter.
     */
    private void updateSavedLookHeader(boolean savedLooksVisible) {
        this.items.remove(this.savedLookHeaderItem);
        if (savedLooksVisible) {
            this.savedLookHeaderItem.setExpanded(true);
            this.items.add(0, this.savedLookHeaderItem);
        }

        this.adapter.updateDataSet(this.items, false);
    }

    private boolean hasTargetInfo() {
        return this.baInfo != null || this.customerInfo != null;
    }

    /**
     * Sets targetInfoLoading before the request, and every finishing path clears it. For a BA,
     * isBA decides whether the user still has a BA record; if not, the query falls back to
     * refreshCustomerInfo with the same user id. A customer header goes straight to
     * refreshCustomerInfo with the customer id.
     */
    private void refreshTargetInfo(boolean baChanged) {
        if (this.hasTargetInfo()) {
            this.setTargetLoading(true);
            if (this.baInfo != null) {
                DoNetworkBA.isBA(this.baInfo.getUser().getId(), baChanged).done(new PromisedTask.SimpleCallback() {
                    @Override
                    protected void onDone(Object result) {
                        this.onBAResult((DoNetworkBA.Result) result);
                    }

                    protected void onBAResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResultResult) {
                        // A null result goes through onError, so it shows the same connection
                        // prompt as a network failure.
                        if (isBAResultResult == null) {
                            this.onError((new PromisedTask.TaskError(new IOException("Query result is empty!"))).withErrorCode(-2147483645));
                        } else {
                            if (isBAResultResult.getResult() != null) {
                                this.updateBATarget(isBAResultResult);
                            } else {
                                // A result with no payload means the user is not a BA.
                                // targetInfoLoading stays set until refreshCustomerInfo finishes.
                                CallingHistoryFragment.this.refreshCustomerInfo(CallingHistoryFragment.this.baInfo.getUser().getId());
                            }

                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        try {
                            Log.info("CallingHistoryFragment", "refreshTargetInfo isBA onError: " + error);
                            CallingHistoryFragment.this.showErrorDialog(R.string.check_connection_prompt, false);
                        } finally {
                            CallingHistoryFragment.this.setTargetLoading(false);
                        }

                    }

                    @Override
                    protected void onCancel() {
                        try {
                            super.onCancel();
                        } finally {
                            CallingHistoryFragment.this.setTargetLoading(false);
                        }

                    }

                    // If the first scrollable header is already a BAInfoItem, it is updated in
                    // place and position 0 is redrawn; headers come before all rows, so that
                    // position is the header. Any other header is removed and replaced. With no
                    // header, a new one is added. targetInfoLoading is cleared on every path.
                    private void updateBATarget(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResultResult) {
                        try {
                            if (!CollectionUtils2.isEmpty(CallingHistoryFragment.this.adapter.getScrollableHeaders())) {
                                if (CallingHistoryFragment.this.adapter.getScrollableHeaders().get(0) instanceof BAInfoItem) {
                                    CallingHistoryFragment.this.targetItem = CallingHistoryFragment.this.adapter.getScrollableHeaders().get(0);
                                    ((BAInfoItem) CallingHistoryFragment.this.targetItem).isBA = true;
                                    ((BAInfoItem) CallingHistoryFragment.this.targetItem).online = isBAResultResult.getResult().isOnline();
                                    CallingHistoryFragment.this.adapter.notifyItemChanged(0);
                                } else {
                                    CallingHistoryFragment.this.adapter.removeAllScrollableHeaders();
                                    CallingHistoryFragment.this.targetItem = new BAInfoItem(CallingHistoryFragment.this.baInfo.getUser().getId(), true, CallingHistoryFragment.this.baInfo.getUser().getAvatarUrl(), CallingHistoryFragment.this.baInfo.getUser().getDisplayName(), isBAResultResult.getResult().isOnline());
                                    CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetItem, 0L, true);
                                }
                            } else {
                                CallingHistoryFragment.this.targetItem = new BAInfoItem(CallingHistoryFragment.this.baInfo.getUser().getId(), true, CallingHistoryFragment.this.baInfo.getUser().getAvatarUrl(), CallingHistoryFragment.this.baInfo.getUser().getDisplayName(), isBAResultResult.getResult().isOnline());
                                CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetItem, 0L, true);
                            }

                        } finally {
                            CallingHistoryFragment.this.setTargetLoading(false);
                        }
                    }
                });
            } else if (this.customerInfo != null) {
                this.refreshCustomerInfo(this.customerInfo.getCustomerId());
            }

        }
    }

    /**
     * Needs a signed-in account; without one it only clears targetInfoLoading. The target's
     * profile is requested with the viewer's id and token, and the header is turned into a non-BA,
     * offline card with the returned name and avatar.
     */
    private void refreshCustomerInfo(final long targetUserId) {
        UserInfo accountInfo = AccountManager.getUserInfo();
        if (accountInfo == null) {
            Log.d("CallingHistoryFragment", "getAccountInfo is null", new IllegalArgumentException());
            this.setTargetLoading(false);
            return;
        }

        NetworkUser.queryUserInfo(targetUserId, accountInfo.id, AccountManager.getAccountToken()).done(new PromisedTask.SimpleCallback<UserInfo>() {
            @Override
            protected void onDone(UserInfo userInfo) {
                this.onUserInfoLoaded(userInfo);
            }

            protected void onUserInfoLoaded(UserInfo userInfo) {
                // A null profile goes through onError, so it shows the same dialog as a failed
                // request.
                if (userInfo == null) {
                    this.onError((new PromisedTask.TaskError(new IOException("Target userInfo is null!"))).withErrorCode(-2147483645));
                } else {
                    try {
                        // The header is updated in place when it is a BAInfoItem, otherwise
                        // replaced or added, the same way as in updateBATarget. A missing avatar
                        // URL becomes an empty string, which the header binds as the default
                        // avatar.
                        if (!CollectionUtils2.isEmpty(CallingHistoryFragment.this.adapter.getScrollableHeaders())) {
                            if (CallingHistoryFragment.this.adapter.getScrollableHeaders().get(0) instanceof BAInfoItem) {
                                CallingHistoryFragment.this.targetItem = CallingHistoryFragment.this.adapter.getScrollableHeaders().get(0);
                                ((BAInfoItem) CallingHistoryFragment.this.targetItem).isBA = false;
                                ((BAInfoItem) CallingHistoryFragment.this.targetItem).online = false;
                                ((BAInfoItem) CallingHistoryFragment.this.targetItem).displayName = userInfo.displayName;
                                ((BAInfoItem) CallingHistoryFragment.this.targetItem).avatarUrl = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                                CallingHistoryFragment.this.adapter.notifyItemChanged(0);
                            } else {
                                CallingHistoryFragment.this.adapter.removeAllScrollableHeaders();
                                CallingHistoryFragment.this.targetItem = new BAInfoItem(targetUserId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "", userInfo.displayName, false);
                                CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetItem, 0L, true);
                            }
                        } else {
                            CallingHistoryFragment.this.targetItem = new BAInfoItem(targetUserId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "", userInfo.displayName, false);
                            CallingHistoryFragment.this.adapter.addScrollableHeaderWithDelay(CallingHistoryFragment.this.targetItem, 0L, true);
                        }
                    } finally {
                        CallingHistoryFragment.this.setTargetLoading(false);
                    }

                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                try {
                    super.onError(error);
                    Log.info("CallingHistoryFragment", "refreshTargetInfo NetworkUser.userInfo onError: " + error);
                    // Error codes 400 and 426 show the user-does-not-exist message. Every other
                    // error, or a null error, shows the connection prompt.
                    if (error != null && (error.errorCode == 400 || error.errorCode == 426)) {
                        CallingHistoryFragment.this.showErrorDialog(R.string.bc_user_user_does_not_exist, false);
                    } else {
                        CallingHistoryFragment.this.showErrorDialog(R.string.check_connection_prompt, false);
                    }
                } finally {
                    CallingHistoryFragment.this.setTargetLoading(false);
                }

            }

            @Override
            protected void onCancel() {
                try {
                    super.onCancel();
                } finally {
                    CallingHistoryFragment.this.setTargetLoading(false);
                }

            }
        });
    }

    /**
     * True only while guest history data is present and nobody is signed in. Clicks, avatar and
     * call actions check it to stay inactive, and navigateBack uses it to show the register
     * prompt.
     */
    private boolean isGuestHistoryPending() {
        return this.guestCallHistory != null && AccountManager.getUserInfo() == null;
    }

    /**
     * The guest path freezes the list and disables pull-to-refresh, then feeds the guest entry to
     * historyCallback through an already-completed future. It does not set historyLoading. The
     * signed-in path clears the guest data, unlocks the list and requests the next page from the
     * server.
     */
    private void loadCallHistory(boolean loadMore) {
        if (this.hasTargetInfo()) {
            if (this.isGuestHistoryPending()) {
                this.swipeRefreshLayout.setEnabled(false);
                this.recyclerView.setLayoutFrozen(true);
                FutureBinder.bind(Futures.immediateFuture(DoNetworkCall.CallHistoryResponse.of(this.guestCallHistory)), this.historyCallback);
            } else {
                this.guestCallHistory = null;
                this.swipeRefreshLayout.setEnabled(true);
                this.recyclerView.setLayoutFrozen(false);
                this.setHistoryLoading(true);
                UserInfo accountInfo = AccountManager.getUserInfo();
                if (accountInfo == null) {
                    Log.d("CallingHistoryFragment", "getAccountInfo is null", new IllegalArgumentException());
                    this.setHistoryLoading(false);
                    return;
                }

                long sourceId = accountInfo.id;
                // sourceRole is the viewer's role: USER when the other party is a BA, and BA when
                // the other party is a customer.
                DoNetworkManager.UserRole sourceRole = this.baInfo != null ? DoNetworkManager.UserRole.USER : DoNetworkManager.UserRole.BA;
                long targetId = this.baInfo != null ? this.baInfo.getUser().getId() : (this.customerInfo != null ? this.customerInfo.getCustomerId() : -1L);
                // A cursor of -1 is sent as null, asking for the first page. Any other value
                // continues from the cursor the previous page returned.
                FutureBinder.bind(VideoConsultationUtility.listCallHistory(sourceId, sourceRole, targetId, this.nextCursor == -1L ? null : this.nextCursor, loadMore), this.historyCallback);
            }

        }
    }

    private void onRefreshRequested() {
        this.refresh(false);
    }

    /**
     * Branches on the page cursor. Example: after a page whose response had no next value,
     * nextCursor is -2, so load-more closes at once. Before any page, it is -1, so a full refresh
     * runs. With a real cursor such as 40, the next page is requested with loadMore true.
     */
    @Override
    public void onLoadMore(int currentPage, int itemCount) {
        if (-2L == this.nextCursor) {
            this.adapter.onLoadMoreComplete((List) null);
        } else if (-1L == this.nextCursor) {
            this.refresh(false);
        } else {
            this.loadCallHistory(true);
        }

    }

    @Override
    public void noMoreLoad(int position) {
    }

    /**
     * While a guest history is pending, taps are consumed and do nothing. A tap on a product row
     * acts like its try-it button. Any other row returns false and is left to the adapter.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        if (this.isGuestHistoryPending()) {
            return true;
        } else {
            AbstractFlexibleItem item = this.adapter.getItem(position);
            if (item != null && item instanceof HistoryProductItem) {
                ((HistoryProductItem) item).tryItListener.onClick(null);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing if the activity is finishing or another dialog is open. Dismissing the dialog
     * clears dialogShowing and, when needToFinish is true, leaves the screen through navigateBack.
     */
    private void showErrorDialog(int stringId, boolean needToFinish) {
        if (ActivityChecker.isAlive(this.getActivity()) && !this.dialogShowing) {
            this.dialogShowing = true;
            AlertDialog dialog = new AlertDialog.Builder(this.getActivity()).setNoTitle().setPositiveButton(R.string.dialog_Ok, (dialog1, which) -> {
                onErrorOkClicked(dialog1, which);
            }).setMessage(stringId).create();
            dialog.setOnDismissListener((dialog1) -> {
                this.onErrorDialogDismissed(needToFinish, dialog1);
            });
            dialog.show();
        }
    }

    private static void onErrorOkClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onErrorDialogDismissed(boolean needToFinish, DialogInterface dialog) {
        this.dialogShowing = false;
        if (needToFinish) {
            this.navigateBack();
        }

    }

    /**
     * Shows that the BA is offline, with the name colored. Dismissing the dialog queries the BA's
     * status again through refreshTargetInfo, so the header can pick up a change.
     */
    private void showBAOfflineDialog(String displayName) {
        if (ActivityChecker.isAlive(this.getActivity()) && !this.dialogShowing) {
            this.dialogShowing = true;
            Spannable str = new SpannableString(String.format(AppContext.get().getResources().getString(R.string.ba_is_not_online), displayName));
            // The color span starts at the first '%' of the unformatted template and covers the
            // name's length. Example: for a template such as "%s is not online", start is 0 and
            // the name "Mia" gives a span from 0 to 3, exactly over the name.
            int start = AppContext.get().getResources().getString(R.string.ba_is_not_online).indexOf("%");
            str.setSpan(new ForegroundColorSpan(AppContext.get().getResources().getColor(R.color.call_panel_text_color_pink)), start, start + displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog dialog = new AlertDialog.Builder(this.getActivity()).setNoTitle().setMessage(str).setPositiveButton(R.string.dialog_Ok, (dialog1, which) -> {
                onBAOfflineOkClicked(dialog1, which);
            }).create();
            dialog.setOnDismissListener((dialog1) -> {
                this.onBAOfflineDismissed(dialog1);
            });
            dialog.show();
        }
    }

    private static void onBAOfflineOkClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onBAOfflineDismissed(DialogInterface dialog) {
        this.refreshTargetInfo(false);
        this.dialogShowing = false;
    }

    /**
     * Only records the CART event; opening the cart itself happens outside this method.
     */
    public void openCart() {
        this.trackOperation(YMKOneToOneHistory.Operation.CART, (String) null);
    }

    /**
     * In BA mode, the event is filled from baInfo and sent at once. Otherwise, for a signed-in
     * user, a BA check runs first, and the event is sent only when the viewer turns out to be a
     * BA. Any exception is logged, so analytics never interrupt a click.
     */
    private void trackOperation(final YMKOneToOneHistory.Operation operation, final String productGuid) {
        try {
            if (this.baInfo != null) {
                (new YMKOneToOneHistory.Builder()).withParams((builder) -> {
                    this.fillEventParams(productGuid, builder);
                }).send(operation);
            } else if (AccountManager.getUserInfo() != null) {
                FutureBinder.bind(VideoConsultationUtility.isBA(AccountManager.getUserInfo().id, true), new FutureResultListener<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    public void onSuccess(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        this.onBAResultLoaded(result);
                    }

                    public void onBAResultLoaded(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        // Without a BA result, no event is sent for this operation.
                        if (result.getResult() != null) {
                            (new YMKOneToOneHistory.Builder()).withParams((builder) -> {
                                this.fillBAParams(result, productGuid, builder);
                            }).send(operation);
                        }
                    }

                    // Fills the event from the BA viewer's side: its own id, its store, the
                    // customer's id and the isBA flag set.
                    private void fillBAParams(DoNetworkBA.Result result, String productGuid, YMKOneToOneHistory.Builder builderInput) throws Exception {
                        builderInput.baId = String.valueOf(AccountManager.getUserInfo().id);
                        builderInput.storeId = String.valueOf(((DoNetworkBA.IsBAResult) result.getResult()).getStoreInfo().getId());
                        builderInput.userId = String.valueOf(CallingHistoryFragment.this.customerInfo.getCustomerId());
                        builderInput.backActivity = CallingHistoryFragment.this.backActivity;
                        builderInput.isBA = true;
                        if (!TextUtils.isEmpty(productGuid)) {
                            builderInput.productGuid = productGuid;
                        }

                    }
                });
            }
        } catch (Throwable t) {
            Log.info("CallingHistoryFragment", "", t);
        }

    }

    /**
     * Fills the event from the customer's side: the BA's id and store, and the viewer's id only
     * when signed in. The product GUID is set only when one is given.
     */
    private void fillEventParams(String productGuid, YMKOneToOneHistory.Builder builderInput) throws Exception {
        builderInput.baId = String.valueOf(this.baInfo.getUser().getId());
        builderInput.storeId = String.valueOf(this.baInfo.getStoreInfo().getId());
        if (AccountManager.getUserInfo() != null) {
            builderInput.userId = String.valueOf(AccountManager.getUserInfo().id);
        }

        builderInput.backActivity = this.backActivity;
        builderInput.isBA = false;
        if (!TextUtils.isEmpty(productGuid)) {
            builderInput.productGuid = productGuid;
        }

    }

    /**
     * Holds the header card's views. callViews groups the call button and its label so they are
     * shown, hidden or enabled together.
     */
    private static class BAViewHolder extends FlexibleViewHolder {
        final PfImageView avatarView;
        final TextView nameView;
        final TextView infoView;
        final TextView onlineStatusView;
        final View messageButton;
        final View callButton;
        final View callButtonText;
        ViewGroupFinder callViews;

        BAViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.avatarView = (PfImageView) view.findViewById(R.id.ba_avatar);
            this.nameView = (TextView) view.findViewById(R.id.ba_name_text);
            this.infoView = (TextView) view.findViewById(R.id.ba_info_text);
            this.onlineStatusView = (TextView) view.findViewById(R.id.ba_online_status);
            this.messageButton = view.findViewById(R.id.ba_message_button);
            this.callButton = view.findViewById(R.id.ba_calling_button);
            this.callButtonText = view.findViewById(R.id.ba_calling_button_text);
            this.callViews = ViewGroupFinder.of(new View[]{this.callButton, this.callButtonText});
        }
    }

    /**
     * Header card for the other party. Its fields other than baId can be changed, because
     * refreshTargetInfo and refreshCustomerInfo update an existing header in place before calling
     * notifyItemChanged. A baId of -1 makes the profile and message actions show the
     * user-does-not-exist dialog.
     */
    private class BAInfoItem extends AbstractFlexibleItem<BAViewHolder> {
        private final long baId;
        private String avatarUrl;
        private String displayName;
        private boolean online;
        private boolean isBA;

        BAInfoItem(long baId, boolean isBA, String avatarUrl, String displayName, boolean online) {
            this.baId = baId;
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.online = online;
            this.isBA = isBA;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }

        @Override
        public BAViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new BAViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter flexibleAdapter, BAViewHolder holder, int position, List payloads) {
            // Binding is skipped while the fragment is not visible, so the views keep their
            // previous content.
            if (CallingHistoryFragment.this.isVisible()) {
                if (!TextUtils.isEmpty(this.avatarUrl)) {
                    holder.avatarView.setImageURI(Uri.parse(this.avatarUrl));
                } else {
                    holder.avatarView.setImageResource(R.drawable.bc_avatar_mugshot);
                }

                holder.avatarView.setOnClickListener((v) -> {
                    this.onAvatarClicked(v);
                });
                holder.nameView.setText(!TextUtils.isEmpty(this.displayName) ? this.displayName : "");
                // The online status and call button show only for a BA. The call controls are
                // enabled only while the BA is online, and the status text and dot are tinted to
                // match.
                holder.onlineStatusView.setVisibility(this.isBA ? View.VISIBLE : View.GONE);
                if (this.isBA) {
                    holder.infoView.setText(R.string.history_have_a_look);
                    holder.onlineStatusView.setText(this.online ? R.string.bc_online : R.string.bc_offline);
                    holder.onlineStatusView.setTextColor(AppContext.get().getResources().getColor(this.online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background));
                    Drawable dot = ResourcesCompat.getDrawable(AppContext.get().getResources(), R.drawable.dot_online_status, null);
                    if (dot != null) {
                        dot.setColorFilter(AppContext.get().getResources().getColor(this.online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background), PorterDuff.Mode.SRC_ATOP);
                    }

                    holder.onlineStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, (Drawable) null, (Drawable) null, (Drawable) null);
                    holder.callButton.setOnClickListener((v) -> {
                        this.onCallClicked(v);
                    });
                    holder.callViews.setVisibility(View.VISIBLE);
                    holder.callViews.setEnabled(this.online);
                } else {
                    // A customer header shows the name inside its info text and hides the call
                    // controls.
                    holder.infoView.setText(String.format(AppContext.get().getString(R.string.history_have_a_look_for_ba), this.displayName));
                    holder.callViews.setVisibility(View.GONE);
                }

                holder.messageButton.setOnClickListener((v) -> {
                    this.onMessageClicked(v);
                });
            }

        }

        private void onAvatarClicked(View view) {
            if (CallingHistoryFragment.this.isGuestHistoryPending()) {
                return;
            }

            if (this.baId != -1L) {
                Intents.openUserPage(CallingHistoryFragment.this.getActivity(), this.baId, MeTabItem.MeListMode.Unknown);
                CallingHistoryFragment.this.trackOperation(YMKOneToOneHistory.Operation.BA_PROFILE, (String) null);
            } else {
                CallingHistoryFragment.this.showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }

        }

        /**
         * When the BA is online with a known id, call info is queried first: success starts the
         * call and failure shows the offline dialog. When offline, the offline dialog shows at
         * once. A CALL event is logged in either case unless a guest history is pending.
         */
        private void onCallClicked(View view) {
            if (CallingHistoryFragment.this.isGuestHistoryPending()) {
                return;
            }

            if (this.online && this.baId != -1L) {
                FutureResultListener<UrlParser> showBAOfflineDlgTask = new FutureResultListener<UrlParser>() {
                    @Override
                    public void onSuccess(UrlParser urlParser) {
                        onUrlReady(urlParser);
                    }

                    public void onUrlReady(UrlParser urlParser) {
                        // Nothing happens unless the activity passes the permission check.
                        if (PermissionChecker.of(CallingHistoryFragment.this.getActivity()).pass()) {
                            Intent intent = new Intent(AppContext.get(), CallingHistoryActivity.class);
                            // This intent is passed to startVideoCall and brings the user back to
                            // a history screen. It carries the same encoded target info as this
                            // screen and the back-target class this screen received. CLEAR_TOP
                            // reuses an existing history activity instead of stacking another.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            try {
                                if (CallingHistoryFragment.this.customerInfo != null) {
                                    ActivityNavigator.putExtra(intent, "CustomerInfo", URLEncoder.encode((new Gson()).toJson(CallingHistoryFragment.this.customerInfo), "UTF-8"));
                                }

                                if (CallingHistoryFragment.this.baInfo != null) {
                                    ActivityNavigator.putExtra(intent, "BAInfo", URLEncoder.encode((new Gson()).toJson(CallingHistoryFragment.this.baInfo), "UTF-8"));
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.info("CallingHistoryFragment", "", e);
                            }

                            if (ActivityChecker.isAlive(CallingHistoryFragment.this.getActivity()) && ActivityNavigator.hasBackTargetClass(CallingHistoryFragment.this.getActivity())) {
                                intent.putExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS), CallingHistoryFragment.this.getActivity().getIntent().getSerializableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_CLASS)));
                            }

                            // The per-minute fee comes from the call-info URL and is passed on
                            // unchanged.
                            String feePerMin = urlParser.getParameter("FeePerMin");
                            // With a known store id, the call starts with the store id as the user
                            // key. A store id of -1 makes the code look up the BA from
                            // listCalledBA instead and use the BA and store from that result.
                            if (CallingHistoryFragment.this.baInfo.getStoreInfo().getId() != -1L) {
                                String userKey = String.valueOf(CallingHistoryFragment.this.baInfo.getStoreInfo().getId());
                                ActivityNavigator.startVideoCall(CallingHistoryFragment.this.getActivity(), String.valueOf(CallingHistoryFragment.this.baInfo.getUser().getId()), CallingHistoryFragment.this.baInfo.getUser().getDisplayName(), userKey, CallingHistoryFragment.this.baInfo.getUser().getAvatarUrl(), String.valueOf(BAInfoItem.this.online), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                            } else {
                                // Without a user id, the lookup cannot run, so the call is not
                                // started.
                                if (AccountManager.getUserId() == null) {
                                    return;
                                }

                                // The first entry of the result list supplies the BA. An empty
                                // result throws in extractBaInfo and ends in the error handler,
                                // which only logs. The subscription is added to disposables so
                                // onDestroy can cancel it.
                                CallingHistoryFragment.this.disposables.add(DoNetworkUser.listCalledBA(AccountManager.getUserId(), 1, (String) null, false).toSingle().map((result) -> {
                                    return this.extractBaInfo(result);
                                }).subscribe(new Consumer<DoNetworkUser.BAInfo>() {
                                    @Override
                                    public void accept(DoNetworkUser.BAInfo baInfo) throws Exception {
                                        this.onBAInfoLoaded(baInfo);
                                    }

                                    public void onBAInfoLoaded(DoNetworkUser.BAInfo baInfo) throws Exception {
                                        ActivityNavigator.startVideoCall(CallingHistoryFragment.this.getActivity(), String.valueOf(baInfo.getUser().getId()), baInfo.getUser().getDisplayName(), String.valueOf(baInfo.getStoreInfo().getId()), baInfo.getUser().getAvatarUrl(), String.valueOf(BAInfoItem.this.online), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                                    }
                                }, (error) -> {
                                    logListCalledBaError(error);
                                }));
                            }
                        }

                    }

                    private DoNetworkUser.BAInfo extractBaInfo(DoNetworkUser.Result result) throws Exception {
                        if (result != null && !CollectionUtils2.isEmpty(result.getResults())) {
                            return (DoNetworkUser.BAInfo) result.getResults().get(0);
                        } else {
                            throw new IllegalArgumentException("The listCalledBA result is null or empty");
                        }
                    }

                    private void logListCalledBaError(Throwable throwable) throws Exception {
                        Log.e("CallingHistoryFragment", "Something wrong when listCalledBA at meeting finish", throwable);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        CallingHistoryFragment.this.showBAOfflineDialog(CallingHistoryFragment.this.baInfo.getUser().getDisplayName());
                    }
                };
                FutureBinder.bind(CallInfoHelper.queryCallInfo(CallingHistoryFragment.this.baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name), showBAOfflineDlgTask);
            } else {
                CallingHistoryFragment.this.showBAOfflineDialog(CallingHistoryFragment.this.baInfo.getUser().getDisplayName());
            }

            CallingHistoryFragment.this.trackOperation(YMKOneToOneHistory.Operation.CALL, (String) null);
        }

        /**
         * Opens a chat with the header party when its id is known, otherwise shows the
         * user-does-not-exist dialog. Guests with a pending history cannot message.
         */
        private void onMessageClicked(View view) {
            if (CallingHistoryFragment.this.isGuestHistoryPending()) {
                return;
            }

            if (this.baId != -1L) {
                Intent chatIntent = new Intent(CallingHistoryFragment.this.getActivity(), ChatDialogActivity.class);
                chatIntent.putExtra("userId", this.baId);
                CallingHistoryFragment.this.startActivity(chatIntent);
                CallingHistoryFragment.this.trackOperation(YMKOneToOneHistory.Operation.MESSAGE, (String) null);
            } else {
                CallingHistoryFragment.this.showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }

        }

        /**
         * Identity equality: two headers for the same user are still different items, so list
         * removals and replacements act only on the exact instance.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }

    /**
     * One product or look row under a history entry. A null product means its lookup has not
     * returned yet, and the row shows a progress bar. The three click listeners are built once in
     * the constructor and use the given productGuid.
     */
    public class HistoryProductItem extends AbstractFlexibleItem<HistoryProductItem.HistoryProductViewHolder> {
        private final String productGuid;
        private QueryProductByLookResponse product;
        private final View.OnClickListener addToCartListener;
        private final View.OnClickListener tryItListener;
        private final View.OnClickListener addAllToCartListener;

        /**
         * product is assigned only when non-null, so a row built with null keeps its loading
         * state.
         */
        HistoryProductItem(String productGuid, QueryProductByLookResponse product) {
            this.addToCartListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityChecker.isAlive(CallingHistoryFragment.this.getActivity())) {
                        if (CallingHistoryFragment.this.isGuestHistoryPending()) {
                            return;
                        }

                        // The cast requires the host activity to be CallingHistoryActivity, which
                        // supplies the cart widget.
                        ShoppingCartWidget cartWidget = ((CallingHistoryActivity) CallingHistoryFragment.this.getActivity()).getShoppingCartWidget();
                        if (cartWidget != null) {
                            // The event is tracked before the add is requested, and only when the
                            // cart widget exists.
                            CallingHistoryFragment.this.trackOperation(YMKOneToOneHistory.Operation.ADD_TO_CART, productGuid);
                            cartWidget.addToCart(productGuid);
                        } else {
                            Log.e("HistoryProductItem", "onAddToCartButtonClickListener shoppingCartWidget is null");
                        }

                    }
                }
            };
            // Opens the in-app try-on link for this row. A look GUID takes priority and opens the
            // look link. Otherwise a SKU GUID opens a link whose path uses skuType. Any exception
            // is logged and not thrown.
            this.tryItListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PermissionChecker.of(CallingHistoryFragment.this.getActivity()).pass()) {
                        if (CallingHistoryFragment.this.isGuestHistoryPending()) {
                            return;
                        }

                        try {
                            CallingHistoryFragment.this.trackOperation(YMKOneToOneHistory.Operation.TRY_IT, productGuid);
                            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);
                            UrlParser urls;
                            if (!TextUtils.isEmpty(product.lookGuid)) {
                                urls = new UrlParser("ymk://action/shopmakeupcam/look?");
                                urls.addParameter("Guid", product.lookGuid);
                                urls.addParameter("SourceType", product.sourceType);
                                urls.addParameter("FROM_ONE_ON_ONE_HISTORY", true);
                                Intents.openUri(CallingHistoryFragment.this.getActivity(), Uri.parse(urls.build()));
                            } else if (!TextUtils.isEmpty(product.skuGuid)) {
                                urls = new UrlParser("ymk://action/shopmakeupcam/" + product.skuType + "?");
                                urls.addParameter("SkuGuid", product.skuGuid);
                                urls.addParameter("SkuItemGuid", product.skuItemGuid);
                                urls.addParameter("SourceType", product.sourceType);
                                urls.addParameter("FROM_ONE_ON_ONE_HISTORY", true);
                                Intents.openUri(CallingHistoryFragment.this.getActivity(), Uri.parse(urls.build()));
                            }
                        } catch (Throwable t) {
                            Log.d("HistoryProductItem", "", t);
                        }

                    }
                }
            };
            // Adds every buyable product of a look to the cart. Nothing happens if the activity is
            // finishing or a guest history is pending.
            this.addAllToCartListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityChecker.isAlive(CallingHistoryFragment.this.getActivity())) {
                        if (CallingHistoryFragment.this.isGuestHistoryPending()) {
                            return;
                        }

                        ShoppingCartWidget cartWidget = ((CallingHistoryActivity) CallingHistoryFragment.this.getActivity()).getShoppingCartWidget();
                        if (cartWidget != null) {
                            this.addAllToCart(product.productRefs, cartWidget);
                        } else {
                            Log.e("HistoryProductItem", "onAddAllToCartClickListener shoppingCartWidget is null");
                        }

                    }
                }

                // With no products, only logs. Otherwise a BusySession stays open until the chain
                // ends; doFinally closes it after success or error. Work runs on the io scheduler
                // and results arrive on the main thread.
                private void addAllToCart(Collection<QueryProductBySkuResponse> products, final ShoppingCartWidget shoppingCartWidget) {
                    if (CollectionUtils2.isEmpty(products)) {
                        Log.e("HistoryProductItem", "addAllToCart no available products");
                    } else {
                        final BusySession busySession = CallingHistoryFragment.this.support.openSession(0L, 0);
                        // Filtering to buyable products runs inside the Single, so it also runs
                        // off the main thread.
                        Single.fromCallable((Callable<List<QueryProductBySkuResponse>>) () -> {
                            return this.toBuyableList(products);
                        }).flatMap(new Function<List<QueryProductBySkuResponse>, SingleSource<Pair<String, Integer>>>() {
                            @Override
                            public SingleSource<Pair<String, Integer>> apply(List<QueryProductBySkuResponse> products) throws Exception {
                                return this.buildAddToCartStream(products);
                            }

                            public SingleSource<Pair<String, Integer>> buildAddToCartStream(List<QueryProductBySkuResponse> products) throws Exception {
                                // An empty buyable list becomes an error, so the subscriber logs
                                // it and does not update the cart.
                                return !CollectionUtils2.isEmpty(products) ? this.addFirstProduct(products) : Single.error(new RuntimeException("There is no available products!"));
                            }

                            // The first product is added alone, with the widget's current cart id.
                            // Its response supplies the cart id that all other adds then use.
                            // remove(0) takes it out of the list, so it is not added twice.
                            private SingleSource<Pair<String, Integer>> addFirstProduct(final List<QueryProductBySkuResponse> products) {
                                Long cartId = shoppingCartWidget.getCartId();
                                String productId = products.remove(0).productId;
                                if (productId == null) {
                                    return Single.error(new RuntimeException("firstProduct.productId is null"));
                                } else {
                                    return Single.fromFuture(NetworkStore.INSTANCE.addProduct(productId, cartId)).flatMap((Function<AddProductResponse, SingleSource<? extends Pair<String, Integer>>>) (addProductResponse) -> {
                                        return this.addRemaining(products, addProductResponse);
                                    });
                                }
                            }

                            // A response without a cart id fails the chain. When only one product
                            // was buyable, its response's total quantity is the result. Otherwise
                            // the remaining adds run through Single.zip, and any single failure
                            // fails the whole chain.
                            private SingleSource addRemaining(List products, AddProductResponse addProductResponse) throws Exception {
                                if (addProductResponse.cartId == null) {
                                    return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                                } else {
                                    // The cart id arrives as a string and is parsed here. A
                                    // non-numeric value throws and reaches the error handler.
                                    long cartId = Long.valueOf(addProductResponse.cartId);
                                    if (CollectionUtils2.isEmpty(products)) {
                                        return Single.just(Pair.create(addProductResponse.cartId, addProductResponse.totalQuantity));
                                    } else {
                                        Iterable productRequests = this.buildProductRequests(products, cartId);
                                        return Single.zip(productRequests, this.totalQuantityFor(addProductResponse.cartId, addProductResponse.totalQuantity));
                                    }
                                }
                            }

                            private Function<Object[], Pair<String, Integer>> totalQuantityFor(String cartId, int baseQuantity) {
                                return (responses) -> {
                                    return maxTotalQuantity(baseQuantity, cartId, responses);
                                };
                            }

                            // The adds may finish in any order, and each response reports the cart
                            // total after its own add, so the largest total is kept. Example: the
                            // first add reports 3 and the others report 5 and 4, so the result is
                            // 5. Null responses are skipped.
                            private Pair<String, Integer> maxTotalQuantity(int baseQuantity, String cartId, Object[] responses) throws Exception {
                                for (Object response : responses) {
                                    AddProductResponse addProductResponse = (AddProductResponse) response;
                                    if (addProductResponse != null && baseQuantity < addProductResponse.totalQuantity) {
                                        baseQuantity = addProductResponse.totalQuantity;
                                    }
                                }

                                return Pair.create(cartId, baseQuantity);
                            }

                            // Products without a product id are skipped, so no request is built
                            // for them.
                            private Iterable<SingleSource<AddProductResponse>> buildProductRequests(Iterable<QueryProductBySkuResponse> products, long cartId) {
                                Collection<SingleSource<AddProductResponse>> requests = new ArrayList<>();
                                for (QueryProductBySkuResponse item : products) {
                                    if (item.productId != null) {
                                        requests.add(Single.fromFuture(NetworkStore.INSTANCE.addProduct(item.productId, Long.valueOf(cartId))));
                                    }
                                }

                                return requests;
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close).subscribe((pair) -> {
                            this.onAddAllComplete(shoppingCartWidget, pair);
                        }, (throwable) -> {
                            logAddAllError(throwable);
                        });
                    }

                }

                // Buyable products are those not sold out, marked buyable, and allowed to be added
                // to the cart.
                private List<QueryProductBySkuResponse> toBuyableList(Collection<QueryProductBySkuResponse> products) throws Exception {
                    return HistoryProductItem.this.getBuyableProducts(products);
                }

                // A null quantity becomes 0. The toast and the cart update happen only if the
                // activity passes the permission check.
                private void onAddAllComplete(ShoppingCartWidget shoppingCartWidget, Pair<String, Integer> pair) throws Exception {
                    int totalQuantity = 0;
                    if (pair.second != null) {
                        totalQuantity = pair.second;
                    }

                    Log.info("HistoryProductItem", "addAllToCart complete with total: " + totalQuantity);
                    if (PermissionChecker.of(CallingHistoryFragment.this.getActivity()).pass()) {
                        ToastUtils.show(CallingHistoryFragment.this.getActivity(), R.layout.add_to_cart);
                        shoppingCartWidget.updateCart(pair.first, totalQuantity);
                    }

                }

                private void logAddAllError(Throwable throwable) throws Exception {
                    Log.e("HistoryProductItem", "addAllToCart error: ", throwable);
                }
            };
            this.productGuid = productGuid;
            if (product != null) {
                this.product = product;
            }

        }

        /**
         * BA mode means the viewer sees a BA's history. Only in that mode do rows get try-it and
         * cart buttons.
         */
        private boolean isBAMode() {
            return CallingHistoryFragment.this.baInfo != null;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        @Override
        public HistoryProductViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new HistoryProductViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter flexibleAdapter, HistoryProductViewHolder holder, int position, List payloads) {
            // A row without product data shows only the progress bar and hides its clickable
            // parts.
            if (this.product == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.clickableViews.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                Glide.with(holder.itemView).load(this.product.imageUrl).into(holder.thumbView);
                // With a brand, the brand is the title and the product name is the description.
                // Without one, the product name becomes the title and the description is hidden.
                if (!TextUtils.isEmpty(this.product.brandName)) {
                    holder.titleView.setText(this.product.brandName);
                    holder.descriptionView.setText(this.product.productName);
                    holder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setText(this.product.productName);
                    holder.descriptionView.setVisibility(View.GONE);
                }

                holder.priceView.setText(this.product.formattedSellingPrice);
                // Example: original 20 and selling 15 shows a struck-through 20. Original 15 and
                // selling 15, or an original of 0, hides the strike. Selling 0 with original 20
                // hides the strike and shows the formatted original as the price. Missing prices
                // fall through to the later branches.
                if (this.product.originalPrice != null && this.product.sellingPrice != null && Float.valueOf(this.product.originalPrice) <= Float.valueOf(this.product.sellingPrice) || this.product.originalPrice != null && Float.valueOf(this.product.originalPrice).equals(Float.valueOf("0"))) {
                    holder.strikethroughPriceView.setVisibility(View.GONE);
                } else if (this.product.sellingPrice != null && Float.valueOf(this.product.sellingPrice).equals(Float.valueOf("0"))) {
                    holder.strikethroughPriceView.setVisibility(View.GONE);
                    holder.priceView.setText(this.product.formattedOriginalPrice);
                } else {
                    holder.strikethroughPriceView.setVisibility(View.VISIBLE);
                    holder.strikethroughPriceView.setText(this.product.formattedOriginalPrice);
                }

                holder.clickableViews.setVisibility(View.VISIBLE);
                // A single product shows its price and add-to-cart button. A look keeps the
                // product data but shows the generic look title instead.
                if (TextUtils.isEmpty(this.product.lookGuid)) {
                    holder.addToCartButton.setVisibility(View.VISIBLE);
                    holder.priceContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.titleView.setText(R.string.item_look_title);
                }

                if (this.isBAMode()) {
                    // Try-it is hidden when there is neither a SKU nor a look GUID, or when a SKU
                    // has no skuType. The SKU link needs skuType in its path.
                    if (TextUtils.isEmpty(this.product.skuGuid) && TextUtils.isEmpty(this.product.lookGuid) || !TextUtils.isEmpty(this.product.skuGuid) && TextUtils.isEmpty(this.product.skuType)) {
                        holder.tryLookView.setVisibility(View.GONE);
                    } else {
                        holder.tryLookView.setVisibility(View.VISIBLE);
                        holder.tryLookView.setOnClickListener(this.tryItListener);
                    }

                    // A sold-out product, or a look with no buyable products, shows a disabled
                    // sold-out button with no click listener. Otherwise a look adds all of its
                    // products and a single product adds just itself.
                    if (!this.product.isSoldOut && !this.hasNoAvailableProducts()) {
                        boolean addToCartAll = !TextUtils.isEmpty(this.product.lookGuid);
                        holder.addToCartText.setText(addToCartAll ? R.string.shop_add_all_to_cart : R.string.livecore_shopping_list_add_to_cart);
                        holder.addToCartText.setBackgroundResource(R.drawable.livecore_squircle_btn_light_pink_background_selector);
                        holder.addToCartButton.setOnClickListener(addToCartAll ? this.addAllToCartListener : this.addToCartListener);
                    } else {
                        holder.addToCartText.setText(R.string.ycs_sold_out);
                        holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                        holder.addToCartButton.setOnClickListener(null);
                    }
                } else {
                    // When the viewer is not in BA mode, the whole cart area is hidden.
                    holder.cartContainer.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Only a look can have no available products. A single product's availability comes from
         * isSoldOut alone.
         */
        private boolean hasNoAvailableProducts() {
            return !TextUtils.isEmpty(this.product.lookGuid) && CollectionUtils2.isEmpty(this.getBuyableProducts(this.product.productRefs));
        }

        /**
         * Returns a new list, which is never null, so addAllToCart can safely remove from it.
         * Items must be not sold out, buyable and allowed in the cart.
         */
        private List<QueryProductBySkuResponse> getBuyableProducts(Iterable<QueryProductBySkuResponse> products) {
            if (products == null) {
                return Collections.emptyList();
            } else {
                List<QueryProductBySkuResponse> availableProducts = new ArrayList<>();
                for (QueryProductBySkuResponse item : products) {
                    if (!item.isSoldOut && item.isBuyable && item.isAbleToAddToCart) {
                        availableProducts.add(item);
                    }
                }

                return availableProducts;
            }
        }

        /**
         * Identity equality keeps two rows for the same GUID separate, so removing one row never
         * removes a matching row under another history entry.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        class HistoryProductViewHolder extends FlexibleViewHolder {
            private final View itemRoot;
            private final ImageView thumbView;
            private final View detailContainer;
            private final TextView titleView;
            private final TextView descriptionView;
            private final View priceContainer;
            private final TextView priceView;
            private final TextView strikethroughPriceView;
            private final View cartContainer;
            private final View tryLookView;
            private final View addToCartButton;
            private final TextView addToCartText;
            private final View progressBar;
            private final ViewGroupFinder clickableViews;

            HistoryProductViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                this.itemRoot = view;
                this.thumbView = (ImageView) view.findViewById(R.id.shopping_thumb);
                this.detailContainer = view.findViewById(R.id.detail_container);
                this.titleView = (TextView) view.findViewById(R.id.shopping_title);
                this.descriptionView = (TextView) view.findViewById(R.id.shopping_description);
                this.priceContainer = view.findViewById(R.id.shopping_price_container);
                this.priceView = (TextView) view.findViewById(R.id.shopping_price);
                this.strikethroughPriceView = (TextView) view.findViewById(R.id.shopping_price_strikethrough);
                this.cartContainer = view.findViewById(R.id.shopping_cart_container);
                this.tryLookView = view.findViewById(R.id.shopping_try_look);
                this.addToCartButton = view.findViewById(R.id.add_to_cart_btn);
                this.addToCartText = (TextView) view.findViewById(R.id.add_to_cart_text);
                this.progressBar = view.findViewById(R.id.shopping_progress_bar);
                // clickableViews groups the thumbnail, price, details and cart area so a loading
                // row can hide and show them together.
                this.clickableViews = ViewGroupFinder.of(new View[]{this.thumbView, this.priceContainer, this.detailContainer, this.cartContainer});
            }

            /**
             * Product rows slide in from the right as the list scrolls, using the adapter's
             * RecyclerView and a 0.1 factor.
             */
            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
                AnimatorHelper.slideInFromRightAnimator(animators, this.itemView, mAdapter.getRecyclerView(), 0.1F);
            }
        }
    }
}
