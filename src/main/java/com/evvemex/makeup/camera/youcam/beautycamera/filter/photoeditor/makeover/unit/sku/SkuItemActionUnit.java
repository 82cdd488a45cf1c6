/*
 * Connects the item buttons of SKU panel adapters to SKU actions. bindItem builds four
 * SkuItemTrigger subclasses: more info, purchase, free sample and community. When a button is
 * tapped, its trigger finds the item at the tapped position and reports the click, with its event
 * feature, to the panel's event listener. It then runs a shared finish callback and, once the
 * network check passes, hands the item to the SkuActionListener chosen at construction.
 * passCondition gates both the report and the launch. bindItemWithBarrier wires the edit-mode
 * barrier and the delete button; ItemDeleter asks for confirmation when needed, adjusts the
 * selection, deletes from the database and removes the adapter entry. startCategoryDownload opens
 * the download screen for a category.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationPurchaseLauncher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.URI;

import w.BarrierView;
import w.dialogs.AlertDialog;

/**
 * Unit of sku panel.
 */
public class SkuItemActionUnit {

    /**
     * After either constructor this field is non-null, because a null handler falls back to
     * initActionHandler.
     */
    private SkuActionListener actionHandler;

    private final SkuPanel panel;
    /**
     * Triggers read this field when they fire, not when they are bound, so calling
     * setPassCondition after bindItem still affects triggers that are already bound.
     */
    private PassCondition passCondition = PassCondition.ALWAYS;

    public SkuItemActionUnit(SkuPanel panel) {
        this.panel = panel;
        // The consultation-mode flag is read once here; a later change to the flag does not switch
        // the handler of this instance.
        initActionHandler();
    }

    public SkuItemActionUnit(SkuPanel panel, SkuActionListener handler) {
        this.panel = panel;
        if (handler != null) {
            this.actionHandler = handler;
        } else {
            initActionHandler();
        }
    }

    public void setPassCondition(PassCondition passCondition) {
        this.passCondition = passCondition;
    }

    /**
     * The convenience overloads pass null for the finish callback, the trigger listener or the
     * subtype they omit.
     */
    public <T extends ItemActionAdapter> T bindItem(T listener) {
        return bindItem(listener, null, null, null);
    }

    public <T extends ItemActionAdapter> T bindItemWithSubType(T listener, ItemSubType subType) {
        return bindItem(listener, null, null, subType);
    }

    public <T extends ItemActionAdapter> T bindItemWithListener(T listener, ActionTriggers.OnItemTriggerListener triggerListener) {
        return bindItem(listener, null, triggerListener, null);
    }

    /**
     * Binds the more info, purchase, free sample and community triggers to the adapter.
     * A non-null triggerListener replaces the default purchase trigger.
     */
    public <T extends ItemActionAdapter> T bindItem(T listener, final Runnable callback, ActionTriggers.OnItemTriggerListener triggerListener, final ItemSubType subType) {
        // The host activity is fetched once at bind time and captured by all four triggers for
        // their network dialogs.
        final Activity activity = getActivity();
        final SkuItemTrigger onMore = new SkuItemTrigger(activity, listener, subType) {
            @Override
            protected void onActionWithFeature(SkuUnit.SkuItem<?> _item, YMKFeatures.EventFeature feature) {
                // Reporting and launching each check the pass condition, so a failing condition
                // suppresses both the event-listener call and the launch.
                if (passCondition.pass()) {
                    panel.getEventListener().onMoreInfoClicked(_item, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit.SkuItem<?> item) {
                if (passCondition.pass()) {
                    // Each allowed action sets this static flag on EditViewActivity before it
                    // calls the action handler.
                    EditViewActivity.isSkuActionLaunched = true;
                    launchMoreInfo(item);
                }
            }
        };

        final SkuItemTrigger onPurchased = new SkuItemTrigger(activity, listener, subType) {
            @Override
            protected void onActionWithFeature(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().onPurchaseClicked(item, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit.SkuItem<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.isSkuActionLaunched = true;
                    launchPurchase(item);
                }
            }
        };

        final SkuItemTrigger onRequestSample = new SkuItemTrigger(activity, listener, subType) {
            @Override
            protected void onActionWithFeature(SkuUnit.SkuItem<?> _item, YMKFeatures.EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().onFreeSampleClicked(_item, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit.SkuItem<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.isSkuActionLaunched = true;
                    launchRequestSample(item);
                }
            }
        };

        final SkuItemTrigger onCommunity = new SkuItemTrigger(activity, listener, subType) {
            @Override
            protected void onActionWithFeature(SkuUnit.SkuItem<?> _item, YMKFeatures.EventFeature feature) {
                if (passCondition.pass()) {
                    panel.getEventListener().onCommunityClicked(_item, feature);
                }
            }

            @Override
            protected void onAction(SkuUnit.SkuItem<?> item) {
                if (passCondition.pass()) {
                    EditViewActivity.isSkuActionLaunched = true;
                    launchCommunity(item);
                }
            }
        };
        // All four triggers share the same callback, which may be null. It runs after the click
        // report and before the network check, so it runs even when the device is offline.
        onMore.setFinishCallback(callback);
        onPurchased.setFinishCallback(callback);
        onRequestSample.setFinishCallback(callback);
        onCommunity.setFinishCallback(callback);

        listener.setOnMoreInfoClickListener(onMore);
        // A custom trigger listener replaces only the purchase trigger; in that case the
        // onPurchased built above is never attached.
        listener.setOnPurchaseClickListener(triggerListener == null ? onPurchased : triggerListener);
        listener.setOnFreeSampleClickListener(onRequestSample);
        listener.setOnCommunityClickListener(onCommunity);
        return listener;
    }

    public <T extends CommonAdapter<?, ?>> T bindItemWithBarrier(
        T item, ItemBarrierListener barrierListener) {
        item.setOnBarrierTriggerListener(new ActionTriggers.OnItemTriggerListener() {
            // A touch on a focusable view is not consumed. Any other touch reports dismissal and
            // leaves edit mode unless the listener asks to retain focus, and it consumes the
            // touch.
            private final BarrierView.OnBarrierTouchListener focusListener = (view, motionEvent, focusable) -> {
                if (focusable) return false;
                barrierListener.onBarrierDismissed();
                if (!barrierListener.shouldRetainFocus()) {
                    item.exitEditMode();
                }
                return true;
            };

            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                // Each barrier trigger hands the same focusListener instance to the barrier
                // listener.
                barrierListener.onBarrierEvent(focusListener);
                return true;
            }
        });
        item.setOnBarrierDismissListener(event -> {
            barrierListener.onBarrierDismissed();
            return true;
        });
        item.setOnDeleteListener(new ItemDeleter<>(item, barrierListener));
        return item;

    }

    private final class ItemDeleter<T extends CommonAdapter<?, ?>> implements ActionTriggers.OnItemTriggerListener {
        final T item;
        final ItemBarrierListener listener;

        private ItemDeleter(final T item, final ItemBarrierListener barrierListener) {
            this.item = item;
            this.listener = barrierListener;
        }

        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent event) {
            // The tapped entry is cast to CommonAdapter.ColorItem to get its guid. isDeletable
            // chooses between the general and the SKU-specific warning check. The result is
            // observed on the main thread because it shows a dialog and changes the adapter. An
            // error goes to ERROR_CONSUMER, and nothing is deleted.
            final String guid = ((CommonAdapter.ColorItem) item.getItem(event.getPosition())).getGuid();
            (isDeletable() ? PanelDataCenter.needDeleteWarning(guid) : PanelDataCenter.needDeleteWarningForSku(guid))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    needWarning -> {
                        // When a warning is needed, only "yes" deletes; "no" leaves the item in
                        // place.
                        if (needWarning) {
                            new AlertDialog.Builder(getActivity())
                                .setDefaultStyle()
                                .setMessage(R.string.beautifier_download_delete_warning)
                                .setPositiveButton(R.string.btn_yes, (dialog, which) -> {
                                    removeFromDb(guid);
                                    // If edit mode has no editable item left after the removal,
                                    // the barrier is dismissed and edit mode ends.
                                    if (item.isInEditMode() && !item.hasEditableItem()) {
                                        listener.onBarrierDismissed();
                                        item.exitEditMode();
                                    }
                                })
                                .setNegativeButton(R.string.btn_no, null)
                                .show();
                        } else {
                            removeFromDb(guid);
                            if (item.isInEditMode() && !item.hasEditableItem()) {
                                listener.onBarrierDismissed();
                                item.exitEditMode();
                            }
                        }
                    },
                    RxSchedulers.ERROR_CONSUMER
                );
            // The trigger reports handled at once; the deletion completes later, after the warning
            // check emits.
            return true;
        }

        private void removeFromDb(final String guid) {
            // When an item at or before the selection is removed, the selection moves back one.
            // For example, with current 3 and deleted 1, the selection becomes 2.
            int current = item.getSelectedPosition();
            final int deleted = item.getPosition(guid);
            final boolean isCurrentDeleted = current == deleted;
            // -1 means nothing is selected, so the selection is simply cleared.
            if (current == -1) {
                item.clearSelection();
            } else {
                // Shift the selection back when an item at or before it is removed.
                if (deleted >= 0 && current >= deleted) {
                    current--;
                }
                // Deleting the selected first item gives current 0 and deleted 0, which becomes -1
                // and is clamped to 0.
                item.setSelectedPosition(current < 0 ? 0 : current);
            }
            // The database delete is not awaited; the adapter entry is removed right after it is
            // requested.
            PanelDataCenter.deleteItem(isDeletable(), guid).subscribe(b -> Log.d("ItemActionUnit", "deleteFromDb " + guid + ": " + b), RxSchedulers.ERROR_CONSUMER);
            // If the guid is not found, deleted is -1 and is passed on as is.
            onItemRemoved(deleted, isCurrentDeleted, guid);
        }

        protected void onItemRemoved(int removed, boolean isCurrentDeleted, String guid) {
            item.removeItem(removed);
            Log.d("OnItemDeleted"," deletePosition: " + removed);
            SkuItemActionUnit.this.onItemDeleted(isCurrentDeleted, guid);
        }
    }

    /**
     * A no-op hook that subclasses can override. It runs after the adapter removal and is told
     * whether the removed item was the selected one.
     */
    protected void onItemDeleted(boolean isCurrentDeleted, String guid) {

    }

    /**
     * When a subclass returns false, both the warning check and the database delete switch to
     * their SKU-specific variants.
     */
    protected boolean isDeletable() {
        return true;
    }

    private void initActionHandler() {
        actionHandler = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ?
            new ConsultationPurchaseLauncher() : new SkuActionHandler();
    }

    public interface PassCondition {
        /**
         * Never blocks an action.
         */
        public static final PassCondition ALWAYS = () -> true;

        boolean pass();
    }

    public interface ItemBarrierListener {
        /**
         * A no-op listener. Because shouldRetainFocus is false, a barrier touch on a non-focusable
         * view always ends edit mode.
         */
        ItemBarrierListener NONE = new ItemBarrierListener() {
            @Override
            public void onBarrierEvent(BarrierView.OnBarrierTouchListener focusListener) {
            }

            @Override
            public boolean shouldRetainFocus() {
                return false;
            }

            @Override
            public void onBarrierDismissed() {
            }
        };

        void onBarrierEvent(BarrierView.OnBarrierTouchListener focusListener);

        boolean shouldRetainFocus();

        void onBarrierDismissed();
    }

    public abstract static class SkuItemTrigger
        implements ActionTriggers.OnItemTriggerListener {

        private final Activity activity;
        private final ItemActionAdapter item;
        private final ItemSubType subType;
        private Runnable finishCallback;

        public SkuItemTrigger(Activity activity, ItemActionAdapter listener, ItemSubType subType) {
            this.activity = activity;
            this.item = listener;
            this.subType = subType;
        }

        @Override
        public final boolean onTrigger(ActionTriggers.TriggerEvent event) {
            // -1 means the event has no item, so it is left unhandled.
            if (event.getPosition() == -1) {
                return false;
            }
            final SkuUnit.SkuItem<?> holder = getItemHolder(event);
            final YMKFeatures.EventFeature feature = getEventFeature(event);
            // A web-shop item with a URL, or an item with a non-null SKU item, proceeds. Anything
            // else is consumed with no report and no launch.
            final boolean hasFeatureItem = holder.isWebShopItem() && holder.hasWebShopUrl();
            if (hasFeatureItem) {
                onActionWithFeature(holder, feature);
                runFinishCallback();
                // The network check runs last, so the click is reported even when the action
                // cannot launch.
                checkNetworkThenRun(holder);
            } else if (hasSkuItem(holder)) {
                onActionWithFeature(holder, feature);
                runFinishCallback();
                checkNetworkThenRun(holder);
            } else {
                return true;
            }
            return true;
        }

        void setFinishCallback(final Runnable finishCallback) {
            this.finishCallback = finishCallback;
        }

        private void runFinishCallback() {
            if (finishCallback != null) {
                finishCallback.run();
            }
        }

        protected abstract void onAction(SkuUnit.SkuItem<?> item);

        protected abstract void onActionWithFeature(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature);

        private static boolean hasSkuItem(SkuUnit.SkuItem<?> holder) {
            // A null SKU item is logged with a Throwable to capture the stack, and the tap is
            // dropped.
            if (holder.getSkuItem() == null) {
                Log.e("ItemActionUnit",
                        "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" + holder.getSkuGuid(),
                        new Throwable("Sku item is null."));
                return false;
            }
            return true;
        }

        private void checkNetworkThenRun(final SkuUnit.SkuItem<?> item) {
            // The check is skipped in consultation preview mode. When offline, Retry re-runs the
            // whole check, so the dialog reappears until the network is back or the user cancels;
            // Cancel drops the action.
            if (!YMKNetworkAPI.isNetworkAvailable() &&
                !ConsultationModeUnit.isPreviewMode()) {
                new AlertDialog.Builder(activity)
                    .setDefaultStyle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.more_retry, (DialogInterface dialog, int which) -> onRetryClicked(item, dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
                return;
            }
            onAction(item);
        }

        private void onRetryClicked(SkuUnit.SkuItem<?> item, DialogInterface dialog, int which) {
            checkNetworkThenRun(item);
        }

        private SkuUnit.SkuItem<?> getItemHolder(ActionTriggers.TriggerEvent event) {
            final int position = event.getPosition();
            // skuItemOf picks the accessor by entry type.
            return skuItemOf(item.getItem(position));
        }

        private YMKFeatures.EventFeature getEventFeature(ActionTriggers.TriggerEvent event) {
            final int position = event.getPosition();
            final BeautyMode mode = beautyModeOf(skuItemOf(item.getItem(position)));
            // Face contour and eyelash items report their subtype's feature when a subtype was
            // bound; every other mode reports its own feature.
            if ((mode == BeautyMode.FACE_CONTOUR || mode == BeautyMode.EYE_LASHES) && subType != null) {
                return subType.getEventFeature();
            }
            return mode.getEventFeature();
        }
    }

    public final void startCategoryDownload(final CategoryType category, final String title) {
        // The event listener is notified before the download intent is built.
        panel.getEventListener().onDownloadMoreClicked();
        long categoryId = CategoryType.getCategoryId(category);
        Intent downloadIntent = new Intent(getActivity(), ExtraDownloadActivity.class);
        downloadIntent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId);
        downloadIntent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", title);
        downloadIntent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", category);
        // The download screen is told not to return to main and not to hide its top new tab, and
        // DownloadUseUtils marks the items to be used after download.
        downloadIntent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        downloadIntent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.setUseAfterDownload(downloadIntent, true);
        // The download screen is launched through the panel's host rather than directly from this
        // unit.
        panel.startHostActivity(downloadIntent);
    }

    private Activity getActivity() {
        return panel.getHostActivity();
    }

    // ------- Action launchers -------
    static boolean isValidUri(URI uri) {
        // Same rule as SkuActionHandler.isValidUri.
        return uri != null && !uri.toString().isEmpty();
    }

    private void launchPurchase(SkuUnit.SkuItem<?> item) {
        // The four launchers fetch the panel's host activity at click time, whereas the triggers
        // captured theirs at bind time.
        actionHandler.purchase(getActivity(), item);
    }

    private void launchRequestSample(final SkuUnit.SkuItem<?> item) {
        actionHandler.requestFreeSample(getActivity(), item);
    }

    private void launchMoreInfo(SkuUnit.SkuItem<?> item) {
        actionHandler.requestMoreInfo(getActivity(), item);
    }

    private void launchCommunity(SkuUnit.SkuItem<?> item) {
        actionHandler.openCommunity(getActivity(), item);
    }

    /** Hears SKU state changes for a panel: a change of its selected SKU counts as a selection not made by the user. */
    public static class SkuStateListener implements SkuItemDownloadUnit.OnSkuStateListener {
        private final SkuPanel panel;
        private final SkuPanel.SkuPanelListener listener;

        public SkuStateListener(SkuPanel panel, SkuPanel.SkuPanelListener listener) {
            this.panel = panel;
            this.listener = listener;
        }

        @Override
        public void onSkuStateChanged(SkuMetadata sku) {
            // Only a SKU that this panel currently has selected is forwarded; other state changes
            // are ignored.
            if (panel.isSelected(sku)) {
                listener.onSkuSelected(sku, false);
            }
        }
    }

    /** An adapter whose item buttons carry the SKU actions (CommonAdapter, BaseColorAdapter; ListAdapter has getItem). */
    public interface ItemActionAdapter {
        ListAdapter.ListItem getItem(int position);

        void setOnMoreInfoClickListener(ActionTriggers.OnItemTriggerListener listener);

        void setOnPurchaseClickListener(ActionTriggers.OnItemTriggerListener listener);

        void setOnFreeSampleClickListener(ActionTriggers.OnItemTriggerListener listener);

        void setOnCommunityClickListener(ActionTriggers.OnItemTriggerListener listener);
    }

    /** The SKU item of a list entry: a panel item's, or a colour swatch's palette. */
    static SkuUnit.SkuItem<?> skuItemOf(Object entry) {
        // Any entry that is not a BaseColorItem is cast to CommonAdapter.ColorItem, so an entry of
        // another type throws ClassCastException.
        return entry instanceof BaseColorAdapter.BaseColorItem ? ((BaseColorAdapter.BaseColorItem) entry).getSkuItem()
                : ((CommonAdapter.ColorItem) entry).getSkuItem();
    }

    /** The feature of a SKU item, as CommonAdapter.ColorItem reads it; UNDEFINED without one. */
    static BeautyMode beautyModeOf(SkuUnit.SkuItem<?> skuItem) {
        // Without a SKU item the result is UNDEFINED; otherwise the mode is derived from the
        // metadata type.
        return skuItem == null ? BeautyMode.UNDEFINED : SkuTemplateUtils.getBeautyMode(skuItem.getSkuMetadata().getType());
    }
}
