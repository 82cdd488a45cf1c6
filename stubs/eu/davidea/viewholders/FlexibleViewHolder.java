package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Stands in for flexible-adapter's view holder (outside code; the served release needs androidx):
 * a support-library ViewHolder whose clicks go to the adapter's item-click listener.
 */
public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /** Sticky headers are not drawn by this stand-in; the flag is accepted for the callers. */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        mAdapter = adapter;
        getContentView().setOnClickListener(this);
    }

    public View getContentView() {
        return itemView;
    }

    public int getFlexibleAdapterPosition() {
        return getAdapterPosition();
    }

    @Override
    public void onClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }

    /** Hook for scroll animations; this stand-in runs none, so the list is left as given. */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }
}
