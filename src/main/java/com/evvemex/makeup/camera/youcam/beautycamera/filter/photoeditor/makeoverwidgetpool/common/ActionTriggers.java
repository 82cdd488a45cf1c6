package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Base of the app's list adapters: view holders come from one factory per view type, a tap or a
 * long press on an item is handed to the trigger listener of its view type, and one position is
 * kept as the selection (shown as the item view's activated and selected state).
 */
public abstract class ActionTriggers<VH extends ActionTriggers.TriggerEvent> extends RecyclerView.Adapter<VH> {
    private static final int ALL_TYPES = Integer.MIN_VALUE;

    private final Activity activity;
    private final List<? extends ViewTypeFactory<VH>> factories;
    private final SparseArray<OnItemTriggerListener> listeners = new SparseArray<>();
    private int selectedPosition = RecyclerView.NO_POSITION;

    public ActionTriggers(Activity activity, List<? extends ViewTypeFactory<VH>> factories) {
        this.activity = activity;
        this.factories = factories;
    }

    /** Offers the event to each listener in turn; true once one of them handles it. */
    public static boolean dispatch(TriggerEvent event, OnItemTriggerListener... triggers) {
        for (OnItemTriggerListener trigger : triggers) {
            if (trigger != null && trigger.onTrigger(event)) {
                return true;
            }
        }
        return false;
    }

    public static OnItemTriggerListener orNoOp(OnItemTriggerListener listener) {
        return listener != null ? listener : OnItemTriggerListener.NO_OP;
    }

    public static boolean isNoOp(OnItemTriggerListener listener) {
        return listener == null || listener == OnItemTriggerListener.NO_OP;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder = factories.get(viewType).createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        holder.adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setActivated(isItemSelected(position));
        holder.itemView.setSelected(isItemSelected(position));
    }

    /** The listener for items of every view type that has none of its own. */
    public void setOnItemTriggerListener(OnItemTriggerListener listener) {
        listeners.put(ALL_TYPES, listener);
    }

    public void setOnItemTriggerListener(int viewType, OnItemTriggerListener listener) {
        listeners.put(viewType, listener);
    }

    boolean onItemTriggered(TriggerEvent event) {
        int position = event.getAdapterPosition();
        if (!isValidPosition(position)) {
            return false;
        }
        OnItemTriggerListener listener = listeners.get(getItemViewType(position), listeners.get(ALL_TYPES));
        return listener != null && listener.onTrigger(event);
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Moves the selection, redrawing the item left and the one chosen. */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (isValidPosition(old)) {
            notifyItemChanged(old);
        }
        if (isValidPosition(position)) {
            notifyItemChanged(position);
        }
    }

    public void clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    public boolean isItemSelected(int position) {
        return position != RecyclerView.NO_POSITION && position == selectedPosition;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Handles an item's tap; true if it was handled. */
    public interface OnItemTriggerListener {
        OnItemTriggerListener NO_OP = event -> false;

        boolean onTrigger(TriggerEvent event);
    }

    /** Makes the view holder of one view type. */
    public interface ViewTypeFactory<VH extends RecyclerView.ViewHolder> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    /** A view holder whose taps and long presses go to its adapter's trigger listeners. */
    public static class TriggerEvent extends RecyclerView.ViewHolder {
        ActionTriggers<?> adapter;

        public TriggerEvent(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> handleClick());
            itemView.setOnLongClickListener(v -> handleLongClick());
        }

        public final View findView(int id) {
            return itemView.findViewById(id);
        }

        protected boolean handleClick() {
            return adapter != null && adapter.onItemTriggered(this);
        }

        protected boolean handleLongClick() {
            return false;
        }
    }

    /** An item is selected. */
    public boolean hasSelection() {
        return isValidPosition(selectedPosition);
    }

    /** The selected positions: selection is single, so the selected one or none. */
    public java.util.Collection<Integer> getSelectedPositions() {
        return hasSelection() ? java.util.Collections.singletonList(selectedPosition) : java.util.Collections.<Integer>emptyList();
    }

    public boolean hasSelectedPositions() {
        return hasSelection();
    }
}
