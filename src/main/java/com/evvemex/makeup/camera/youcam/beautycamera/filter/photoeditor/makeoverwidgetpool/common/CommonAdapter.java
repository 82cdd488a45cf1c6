package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.common.AppContext;
import com.pf.ymk.template.MakeupTemplate;

import java.util.List;

/**
 * List adapter of the makeup panels: items are keyed by their guid and carry a template, a
 * thumbnail, a name and a "new" badge; holders label themselves for accessibility.
 */
public class CommonAdapter<ITEM extends CommonAdapter.ColorItem, VH extends CommonAdapter.PanelViewHolder> extends ListAdapter<ITEM, VH> implements SkuItemActionUnit.ItemActionAdapter {

    public CommonAdapter(Activity activity, List<? extends ActionTriggers.ViewTypeFactory<VH>> factories) {
        super(activity, factories);
    }

    /** The display's rotation (Surface.ROTATION_*), which item views follow. */
    public static int getDeviceRotation() {
        WindowManager windowManager = (WindowManager) AppContext.get().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /** The item buttons' triggers (SKU actions, the delete barrier), kept for the holders that show them. */
    ActionTriggers.OnItemTriggerListener onMoreInfo, onPurchase, onFreeSample, onCommunity, onBarrierTrigger, onBarrierDismiss, onDelete;
    private boolean editMode;

    public void setOnMoreInfoClickListener(ActionTriggers.OnItemTriggerListener l) { onMoreInfo = l; }
    public void setOnPurchaseClickListener(ActionTriggers.OnItemTriggerListener l) { onPurchase = l; }
    public void setOnFreeSampleClickListener(ActionTriggers.OnItemTriggerListener l) { onFreeSample = l; }
    public void setOnCommunityClickListener(ActionTriggers.OnItemTriggerListener l) { onCommunity = l; }
    public void setOnBarrierTriggerListener(ActionTriggers.OnItemTriggerListener l) { onBarrierTrigger = l; }
    public void setOnBarrierDismissListener(ActionTriggers.OnItemTriggerListener l) { onBarrierDismiss = l; }
    public void setOnDeleteListener(ActionTriggers.OnItemTriggerListener l) { onDelete = l; }

    /** Edit (delete) mode: downloaded items show their delete buttons. */
    public boolean isInEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        refresh();
    }

    public void exitEditMode() {
        setEditMode(false);
    }

    /** Whether an item may be deleted: a downloaded one. */
    public boolean hasEditableItem() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getSource() == com.pf.ymk.model.YMKPrimitiveData.SourceType.DOWNLOAD) {
                return true;
            }
        }
        return false;
    }

    public int getPosition(String guid) {
        return getPositionByKey(guid);
    }

    /** Position of the item with the key, or -1. */
    public int getPositionByKey(String key) {
        for (int i = 0; i < getItemCount(); i++) {
            if (key != null && key.equals(getItem(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** An item of a panel's list. */
    public static class ColorItem implements ListAdapter.ListItem {
        private final String guid;
        private final MakeupTemplate template;
        private final String thumbnail;
        private final String name;
        private boolean isNew;
        private final Object source;

        public ColorItem(String guid, MakeupTemplate template, String thumbnail, String name, boolean isNew, Object source) {
            this.guid = guid;
            this.template = template;
            this.thumbnail = thumbnail;
            this.name = name;
            this.isNew = isNew;
            this.source = source;
        }

        public String getKey() {
            return guid;
        }

        public MakeupTemplate getTemplate() {
            return template;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getName() {
            return name;
        }

        public boolean isNew() {
            return isNew;
        }

        public Object getSource() {
            return source;
        }

        public void clearNewBadge() {
            isNew = false;
        }

        /** The SKU item behind this entry; none for a plain item. */
        public SkuUnit.SkuItem<?> getSkuItem() {
            return null;
        }

        public String getGuid() {
            return guid;
        }

        /** The feature of the entry's SKU; UNDEFINED for a plain item. */
        public com.pf.ymk.model.BeautyMode getBeautyMode() {
            return getSkuItem() == null ? com.pf.ymk.model.BeautyMode.UNDEFINED
                    : SkuTemplateUtils.getBeautyMode(getSkuItem().getSkuMetadata().getType());
        }
    }

    /** A holder of a panel's list item; its shopping-cart and free-sample buttons call the adapter's stored triggers. */
    public static class PanelViewHolder extends ActionTriggers.TriggerEvent {
        public PanelViewHolder(View itemView) {
            super(itemView);
            View cart = findView(R.id.item_shopping_cart_button);
            if (cart != null) {
                cart.setOnClickListener(wrapListener(v -> ActionTriggers.dispatch(this, adapter instanceof CommonAdapter ? ((CommonAdapter<?, ?>) adapter).onPurchase : null)));
            }
            View sample = findView(R.id.item_free_sample_button);
            if (sample != null) {
                sample.setOnClickListener(wrapListener(v -> ActionTriggers.dispatch(this, adapter instanceof CommonAdapter ? ((CommonAdapter<?, ?>) adapter).onFreeSample : null)));
            }
        }

        /** A click listener that acts only while the holder is bound to an item. */
        protected final View.OnClickListener wrapListener(View.OnClickListener listener) {
            return v -> {
                if (getAdapterPosition() != android.support.v7.widget.RecyclerView.NO_POSITION) {
                    listener.onClick(v);
                }
            };
        }

        public void setAccessibilityLabel(String label) {
            itemView.setContentDescription(label);
        }
    }
}
