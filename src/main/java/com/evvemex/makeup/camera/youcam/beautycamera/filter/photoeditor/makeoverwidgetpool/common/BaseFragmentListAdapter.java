/*
 * Shows pattern items of a fragment's RecyclerView and lets premium items be downloaded in place.
 * Binding a premium item gives its holder the adapter's single shared trigger, which shows the
 * download button. A tap checks the network, offers a retry dialog when offline, and otherwise
 * starts a metadata download whose progress and result reach an ItemDownloadCallback on the main
 * thread. Binding also reattaches to a download already running for the item's key. Subscriptions
 * go to the fragment, which must implement DisposableHost, and the panel is notified only when the
 * finished key matches the last key a tap started.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadTaskManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadTask;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EmptyTemplate;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.List;

import w.dialogs.AlertDialog;

public abstract class BaseFragmentListAdapter <
        ITEM extends BaseFragmentListAdapter.PatternItem,
        VH extends BaseFragmentListAdapter.FragmentViewHolder> extends CommonAdapter<ITEM, VH> {

    /**
     * Action run when a holder's download button is tapped; the holder ignores the returned
     * boolean.
     */
    public interface Trigger {
        static boolean ignore(FragmentViewHolder holder) {
            return false;
        }

        /**
         * Shared sentinel: holders compare against it by identity to decide whether the download
         * button is shown.
         */
        Trigger NONE = BaseFragmentListAdapter.Trigger::ignore;

        boolean onTrigger(FragmentViewHolder holder);
    }

    /**
     * Implemented by panels that want to be told when an in-place download has finished.
     */
    public interface DownloadPanel {
        void onItemDownloaded(int itemPosition);
        boolean isAttached();
    }

    /**
     * The fragment and recycler are held only weakly, so the adapter does not keep them alive; the
     * in-place download trigger is built once here and shared by every premium row.
     */
    public BaseFragmentListAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends ActionTriggers.ViewTypeFactory<VH>> viewTypeFactories) {
        super(ActivityIntentSource.of(fragment.getActivity()), viewTypeFactories);

        this.fragmentRef = new WeakReference<>(fragment);
        this.recyclerRef = new WeakReference<>(recyclerView);

        setupInplaceDownloadTrigger();
    }

    /**
     * Throws IllegalArgumentException both when the fragment does not implement DisposableHost and
     * when it has already been collected, since a cleared weak reference yields null and null
     * fails instanceof.
     */
    private void addDisposable(Disposable disposable) {
        Fragment fragment = fragmentRef.get();
        if (! (fragment instanceof DisposableHost)) throw new IllegalArgumentException("Panel should implement interface BaseActivityDisposable!");
        ((DisposableHost)fragment).addDisposable(disposable);
    }

    private final WeakReference<Fragment> fragmentRef;
    private final WeakReference<RecyclerView> recyclerRef;

    /**
     * Key of the download most recently started by a tap; a later tap overwrites it, so an earlier
     * download still refreshes its row on completion but does not notify the panel.
     */
    private String inProgressKey;
    private void setupInplaceDownloadTrigger() {
        setTrigger(new Trigger() {
            private String key;

            private int position;

            @Override
            public boolean onTrigger(FragmentViewHolder holder) {
                // The position is read at tap time; if isValidPosition rejects it, the error is
                // reported with the current item count and the tap is dropped.
                position = holder.getAdapterPosition();
                if (!isValidPosition(position)) {
                    Log.reportError("BasePatternAdapter", "bindInplaceDownload#onTrigger",
                            new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                    return false;
                }

                key = getItem(position).getKey();

                triggerDownload(holder);

                // False is returned on every path, including after a download has started.
                return false;
            }

            private void triggerDownload(FragmentViewHolder holder) {
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    // Captured when the dialog opens so the retry can check that the holder still
                    // shows the same row.
                    int p = holder.getAdapterPosition();
                    new AlertDialog.Builder(getActivity())
                            .setDefaultStyle()
                            .setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.more_retry, (dialog, which) -> {
                                retryIfSamePosition(p, holder, dialog, which);
                            }).setNegativeButton(R.string.dialog_Cancel, null)
                            .show();
                } else {
                    startDownload(holder);
                }
            }

            // if position not changed(scroll or notifyDataSetChanged), start retry
            private void retryIfSamePosition(int position, FragmentViewHolder holder, DialogInterface dialog, int which) {
                // For example, with 3 captured and the holder rebound to 5 after a scroll, the
                // retry is skipped silently.
                if (position == holder.getAdapterPosition()) {
                    triggerDownload(holder);
                }
            }
        });
    }

    private void startDownload(FragmentViewHolder holder) {
        // The order matters: the progress views are shown, the callback resets the row, and
        // inProgressKey is set before the download begins, so a fast completion still finds a
        // matching key.
        PatternItem item = getItem(holder.getAdapterPosition());

        holder.setDownloadVisible(true);

        ItemDownloadCallback callback = new ItemDownloadCallback(holder.getAdapterPosition());
        inProgressKey = item.getKey();

        // Progress events are forwarded as they arrive; observeOn moves only the completion and
        // error to the main thread.
        Single<DownloadCompleteEvent> observable =
                DownloadTaskManager.downloadMetadata(item.getKey(), event ->
                        forwardProgress(callback, event))
                        .observeOn(AndroidSchedulers.mainThread());

        addDisposable(observable.subscribe((Consumer<DownloadCompleteEvent>)
                event -> forwardComplete(callback, event), callback::onError));
    }

    /**
     * Adapts the event to the callback's fraction-based progress method.
     */
    private void forwardProgress(ItemDownloadCallback callback, DownloadProgressEvent event) throws Exception {
        callback.onProgress(event.getProgress());
    }

    /**
     * The completion event's contents are dropped; the callback only needs to know that the
     * download ended.
     */
    private void forwardComplete(ItemDownloadCallback callback, DownloadCompleteEvent event) throws Exception {
        callback.onComplete();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The parent binds first; this override then adds download state, accessibility text and
        // the palette marker.
        super.onBindViewHolder(holder, position);
        PatternItem item = getItem(position);
        if (item.isPremium()) {
            holder.setTrigger(getTrigger());

            // Reattaches to a download that is already running, so a row scrolled back into view
            // keeps showing its progress.
            boolean downloading = DownloadTaskManager.isLoading(item.getKey());
            if (downloading) {
                DownloadTask task = DownloadManager.getTask(DownloadKey.Factory.create(item.getKey()));
                DownloadTaskManager.DownloadCallback callback = new ItemDownloadCallback(position);

                // With no task yet, progress starts at 0 and the callback is registered with
                // DownloadTaskManager; with a task, its fraction is scaled, so 0.42 shows as 42.
                if (task == null) {
                    holder.setProgress(0);
                    DownloadTaskManager.registerCallback(item.getKey(), callback);
                } else {
                    holder.setProgress((int) (task.getProgress() * 100));
                    Single<DownloadCompleteEvent> observable =
                            task.toSingle(event -> forwardProgress(callback, event),
                                    AndroidSchedulers.mainThread());
                    addDisposable(observable.subscribe((Consumer<DownloadCompleteEvent>)
                            event -> forwardComplete(callback, event), callback::onError));
                }
            }
            holder.setDownloadVisible(downloading);
        } else {
            // NONE hides the download button; the progress container is touched only when the
            // layout has one.
            holder.setTrigger(Trigger.NONE);
            if (((FragmentViewHolder) holder).progressContainer != null) {
                holder.setDownloadVisible(false);
            }
        }

        SkuUnit.Pattern2 pattern = ((PatternItem)getItem(position)).getPattern();
        String label = ConsultationModeUnit.getPatternName(pattern);
        if (StringUtils.isNullOrEmpty(label)) {
            // Falls back to the pattern string plus a 1-based index, so position 2 gives "... 3";
            // the button string is then appended with no separator.
            label = Globals.getInstance().getString(R.string.accessibility_pattern) + " " + (position + 1);
        }
        label = label + Globals.getInstance().getString(R.string.accessibility_button);

        holder.setAccessibilityLabel(label);
        // The marker shows when the color palette editor holds an adjustment for this SKU GUID and
        // pattern ID.
        holder.setMarkerVisible(ColorPaletteEditor.getInstance()
                .isAdjusted(pattern.getSkuGuid(), pattern.getId()));

    }

    /**
     * Static overloads typed on the callback interface, used in onBindViewHolder, where the
     * callback variable has that interface type.
     */
    private static void forwardProgress(DownloadTaskManager.DownloadCallback callback, DownloadProgressEvent event) throws Exception {
        callback.onProgress(event.getProgress());
    }

    private static void forwardComplete(DownloadTaskManager.DownloadCallback callback, DownloadCompleteEvent event) throws Exception {
        callback.onComplete();
    }

    /**
     * Wraps a Pattern2 and passes its data to ColorItem, using an EmptyTemplate when the pattern
     * has no template.
     */
    public static class PatternItem extends ColorItem {
        /**
         * Built from Pattern2.NONE.
         */
        public static final PatternItem EMPTY = new PatternItem();

        protected final SkuUnit.Pattern2 pattern;

        public PatternItem() {
            this(SkuUnit.Pattern2.NONE);
        }

        public PatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern.getId(),
                    pattern.getData().getTemplate() == null ?
                            new EmptyTemplate() :
                            pattern.getData().getTemplate(),
                    pattern.getData().getThumbnail(),
                    pattern.getData().getName(),
                    pattern.getData().isNew(),
                    pattern.getData().getSourceType());

            this.pattern = pattern;
        }

        public SkuUnit.Pattern2 getPattern() {
            return pattern;
        }

        @Override
        public final void clearNewBadge() {
            // Final, so subclasses cannot skip storing the cleared badge in PanelDataCenter under
            // this item's key.
            super.clearNewBadge();
            PanelDataCenter.setNewBadge(getKey(), false);
        }

        boolean isPremium() {
            // Requires the pattern's data to be PatternData; any other type makes the cast throw
            // ClassCastException.
            return ( (YMKPrimitiveData.PatternData)pattern.getData()).isPremium();
        }

        @Override
        public SkuUnit.SkuItem<?> getSkuItem() {
            return getPattern();
        }

        public String getSkuId() {
            return getPattern().getSkuGuid();
        }

        /** A row can be chosen unless its pattern is still downloading. */
        public boolean isSelectable() {
            return !DownloadTaskManager.isLoading(getKey());
        }
    }

    /**
     * Holds the in-place download views, which the layout may omit; only the progress container
     * and the progress bar are used without a null check.
     */
    public static class FragmentViewHolder extends CommonAdapter.PanelViewHolder {
        final View colorPickerMarker;

        private Trigger trigger = Trigger.NONE;
        /**
         * Field initializers run after super(itemView), so findView can already see the item view
         * here.
         */
        private final View downloadButton = findView(R.id.item_inplace_download_button);
        private final View progressContainer = findView(R.id.inplace_download_progress_container);
        private final ProgressBar progressBar = (ProgressBar) findView(R.id.inplace_download_progress);

        public FragmentViewHolder(View itemView) {
            super(itemView);
            if (downloadButton != null) {
                // The listener always calls whatever trigger is current, so rebinding changes the
                // tap behaviour without replacing the listener.
                downloadButton.setOnClickListener(wrapListener(v -> onButtonClick(v)));
            } else {
                Log.error("BasePatternAdapter", "if you want in-place download, please include item_inplace_download.xml in your item layout.");
            }
            colorPickerMarker = findView(R.id.colorPickerAdjustMarker);
        }

        private void onButtonClick(View view) {
            trigger.onTrigger(this);
        }

        void setMarkerVisible(boolean visible) {
            if (colorPickerMarker == null) return;

            colorPickerMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        final void setButtonVisible(boolean visible) {
            // INVISIBLE rather than GONE, so the row keeps its layout space when the button hides.
            downloadButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        void setDownloadVisible(boolean visible) {
            progressContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        public final void setProgress(int progress) {
            progressBar.setProgress(progress);
        }

        void setTrigger(Trigger trigger) {
            // Null is turned into NONE, and the button is shown only when a real trigger is set.
            this.trigger = resolveTrigger(trigger);
            if (downloadButton != null) {
                setButtonVisible(! isNoTrigger(this.trigger));
            }
        }

        /** Shows a thumbnail (file path or URL) in the item's image, when its layout has one. */
        public void setThumbnail(String thumbnail) {
            // Does nothing when the layout has no ImageView with this ID; Glide loads the path or
            // URL asynchronously.
            View image = findView(R.id.panel_beautify_template_button_image);
            if (image instanceof android.widget.ImageView) {
                com.bumptech.glide.Glide.with(image.getContext()).load(thumbnail).into((android.widget.ImageView) image);
            }
        }

        /** Shows the pattern: its thumbnail, and its name where the layout has a name text. */
        public void bind(SkuUnit.SkuItem<?> item) {
            if (item instanceof SkuUnit.Pattern2) {
                // Other SKU item types are ignored.
                setPattern((SkuUnit.Pattern2) item);
            }
        }

        public void setPattern(SkuUnit.Pattern2 pattern) {
            setThumbnail(pattern.getData().getThumbnail());
            View name = findView(R.id.camera_lipstick_pattern_text);
            if (name instanceof android.widget.TextView) {
                ((android.widget.TextView) name).setText(pattern.getData().getName());
            }
        }
    }

    /**
     * Set once by the constructor; every premium holder gets this same instance.
     */
    private Trigger trigger = Trigger.NONE;

    private void setTrigger(Trigger trigger) {
        this.trigger = resolveTrigger(trigger);
    }

    private static Trigger resolveTrigger(Trigger trigger) {
        return trigger == null ? Trigger.NONE : trigger;
    }

    private static boolean isNoTrigger(Trigger trigger) {
        return trigger == null || trigger == Trigger.NONE;
    }

    private Trigger getTrigger() {
        return trigger;
    }

    protected abstract int getItemLayout();

    /** The view type of pattern (texture) items; the first factory's unless a subclass says otherwise. */
    protected int getPatternViewType() {
        return 0;
    }

    /**
     * Drives one row's download views; holder lookups go through the item's key, so updates follow
     * the row if its position changes.
     */
    class ItemDownloadCallback implements DownloadTaskManager.DownloadCallback {
        /**
         * Progress and visibility updates happen only while this combined activity and fragment
         * check passes; button visibility skips the check.
         */
        private final ActivityChecker.HangUpFilter filter =
                PermissionChecker.combine(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(fragmentRef.get()));
        private final int position;
        private final ITEM item;

        /**
         * Resets the row whether it was created by a tap or by a bind: button shown, progress at
         * 0, progress views visible.
         */
        ItemDownloadCallback(int position) {
            this.position = position;
            this.item = getItem(position);
            setButtonVisible(true);
            setProgress(0);
            setDownloadVisible(true);
        }

        @Override
        public void onProgress(final double progress) {
            setProgress((int) (progress * 100));
        }

        @Override
        public void onComplete() {
            // Uses the position saved at creation, which may differ from the row's current
            // position.
            notifyItemChanged(position);

            Fragment fragment = fragmentRef.get();
            if (item.getKey() != null && item.getKey().equals(inProgressKey) && fragment instanceof DownloadPanel) {
                DownloadPanel panel = (DownloadPanel) fragment;
                if (panel.isAttached()) {
                    panel.onItemDownloaded(position);
                }

                // Cleared only when the fragment is a DownloadPanel, whether or not it is still
                // attached.
                inProgressKey = null;
            }
        }

        @Override
        public void onError(Throwable e) {
            // Every error, whatever its cause, resets the row and shows the network-unavailable
            // dialog.
            setProgress(0);
            setDownloadVisible(false);
            if (item.getKey() != null && item.getKey().equals(inProgressKey)) {
                inProgressKey = null;
            }
            new AlertDialog.Builder(getActivity())
                    .setDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).setMessage(R.string.network_not_available)
                    .show();
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // Used when the download manager subscribes for this callback, so the subscription is
            // owned by the fragment as well.
            addDisposable(disposable);
        }

        private void setProgress(int progress) {
            FragmentViewHolder holder = getHolder();
            if (holder == null || !filter.pass()) {
                return;
            }
            holder.setProgress(progress);
        }

        private void setDownloadVisible(boolean visible) {
            FragmentViewHolder holder = getHolder();
            if (holder == null || !filter.pass()) {
                return;
            }
            holder.setDownloadVisible(visible);
        }

        private void setButtonVisible(boolean visible) {
            FragmentViewHolder holder = getHolder();
            if (holder == null) {
                return;
            }
            holder.setButtonVisible(visible);
        }

        private VH getHolder() {
            // Returns null when the RecyclerView has been collected or no holder is bound at the
            // key's current position, for example when the row is off screen.
            RecyclerView recyclerView = recyclerRef.get();
            String key = item.getKey();
            return recyclerView == null ? null :
                    (VH) recyclerView.findViewHolderForAdapterPosition(getPositionByKey(key));
        }
    }
}
