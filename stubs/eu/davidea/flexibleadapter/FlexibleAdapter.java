/*
 * Keeps scrollable headers, items, shown sub items and the progress item in one list that adapter
 * positions index directly. It takes the filter notification settings without acting on them, and
 * it refreshes the whole list where the library can notify changes item by item.
 */
package eu.davidea.flexibleadapter;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for flexible-adapter's FlexibleAdapter (outside code; the served release needs
 * androidx): a support-library RecyclerView.Adapter over IFlexible items that makes each row from
 * its item, shows expandable items' sub items while expanded, keeps scrollable headers on top,
 * loads more at the end through an EndlessScrollListener and reports item clicks. Scroll and
 * change animations are not run; their settings are accepted.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Item clicks, as set through addListener. */
    public interface OnItemClickListener {
        /** Returns true when the click was handled. */
        boolean onItemClick(View view, int position);
    }

    /** Asked for more items when the end of the list is bound. */
    public interface EndlessScrollListener {
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    public static final int MODE_IDLE = 0;
    public static final int MODE_SINGLE = 1;

    public OnItemClickListener mItemClickListener;
    private final List<Integer> mSelectedPositions = new ArrayList<>();
    private int mMode = MODE_IDLE;
    private final List<T> mItems = new ArrayList<>();
    private final List<T> mScrollableHeaders = new ArrayList<>();
    private final Map<Integer, T> mTypeInstances = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RecyclerView mRecyclerView;
    private boolean mAutoCollapseOnExpand;
    private boolean mAutoScrollOnExpand;
    private EndlessScrollListener mEndlessScrollListener;
    private T mProgressItem;
    private boolean mEndlessLoading;
    private boolean mLoadingMoreAtStartUp;
    private boolean mTopEndless;
    private int mEndlessCurrentPage;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        setItems(items);
        if (listeners != null) {
            addListener(listeners);
        }
    }

    public FlexibleAdapter<T> addListener(Object listener) {
        // Only item clicks are taken from the object. Any other listener interface it implements
        // is ignored here, whereas the library also wires listeners such as long clicks, moves,
        // swipes and updates from the same object.
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        return this;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (mLoadingMoreAtStartUp && mEndlessScrollListener != null) {
            mHandler.post(this::loadMore);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && item.isEnabled();
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        int type = item.getItemViewType();
        mTypeInstances.put(type, item);
        return type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A view type that getItemViewType has not recorded gives null here, which then fails with
        // a NullPointerException below. The library throws an IllegalStateException for an unknown
        // view type instead.
        T item = mTypeInstances.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutRes(), parent, false);
        return item.createViewHolder(view, (FlexibleAdapter) this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        T item = getItem(position);
        if (item != null) {
            item.bindViewHolder((FlexibleAdapter) this, holder, position, payloads);
        }
        if (mEndlessScrollListener != null && !mEndlessLoading && item != mProgressItem
                && position == (mTopEndless ? 0 : getItemCount() - 1)) {
            mHandler.post(this::loadMore);
        }
    }

    public void updateDataSet(List<T> items) {
        updateDataSet(items, false);
    }

    /** Replaces the items below the scrollable headers; changes are not animated here. */
    public void updateDataSet(List<T> items, boolean animate) {
        mEndlessLoading = false;
        setItems(items);
        // This is always a full refresh. With animate true, the library instead works out the
        // differences and notifies each insert, removal and move on its own.
        notifyDataSetChanged();
    }

    private void setItems(List<T> items) {
        mItems.clear();
        mItems.addAll(mScrollableHeaders);
        if (items != null) {
            for (T item : items) {
                mItems.add(item);
                if (item instanceof IExpandable && ((IExpandable) item).isExpanded()) {
                    mItems.addAll(subItemsOf(item));
                }
            }
        }
    }

    // Selection

    public void setMode(int mode) {
        if (mode == MODE_IDLE) {
            clearSelection();
        }
        mMode = mode;
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    /** Selects or unselects position; in single mode the former selection is dropped first. */
    public void toggleSelection(int position) {
        if (position < 0 || mMode == MODE_IDLE) {
            return;
        }
        if (mMode == MODE_SINGLE && !isSelected(position)) {
            clearSelection();
        }
        if (!mSelectedPositions.remove(Integer.valueOf(position))) {
            mSelectedPositions.add(position);
        }
    }

    public void clearSelection() {
        List<Integer> cleared = new ArrayList<>(mSelectedPositions);
        mSelectedPositions.clear();
        for (int position : cleared) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    // Expandable items

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    public int expand(T item) {
        return expand(getGlobalPositionOf(item));
    }

    /** Shows the sub items of the expandable item at position; returns how many were added. */
    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || ((IExpandable) item).isExpanded()) {
            return 0;
        }
        if (mAutoCollapseOnExpand) {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                if (i != position && isExpanded(i)) {
                    int removed = collapse(i);
                    if (i < position) {
                        position -= removed;
                    }
                }
            }
        }
        List<T> subItems = subItemsOf(item);
        ((IExpandable) item).setExpanded(true);
        mItems.addAll(position + 1, subItems);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, subItems.size());
        if (mAutoScrollOnExpand && mRecyclerView != null && !subItems.isEmpty()) {
            mRecyclerView.smoothScrollToPosition(position + subItems.size());
        }
        return subItems.size();
    }

    /** Hides the sub items of the expandable item at position; returns how many were removed. */
    public int collapse(int position) {
        T item = getItem(position);
        if (!isExpanded(position)) {
            return 0;
        }
        int count = 0;
        List<T> subItems = subItemsOf(item);
        while (position + 1 + count < mItems.size() && subItems.contains(mItems.get(position + 1 + count))) {
            count++;
        }
        mItems.subList(position + 1, position + 1 + count).clear();
        ((IExpandable) item).setExpanded(false);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }

    public int collapseAll() {
        int collapsed = 0;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            collapsed += collapse(i);
        }
        return collapsed;
    }

    /** Shows the sub items of every item that starts expanded. */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        boolean autoCollapse = mAutoCollapseOnExpand;
        boolean autoScroll = mAutoScrollOnExpand;
        mAutoCollapseOnExpand = false;
        mAutoScrollOnExpand = false;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            T item = mItems.get(i);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded()
                    && (i + 1 >= mItems.size() || !subItemsOf(item).contains(mItems.get(i + 1)))) {
                ((IExpandable) item).setExpanded(false);
                expand(i);
            }
        }
        mAutoCollapseOnExpand = autoCollapse;
        mAutoScrollOnExpand = autoScroll;
        return this;
    }

    /** Puts the header of every sectionable item that lacks it in the list just before it. */
    public FlexibleAdapter<T> showAllHeaders() {
        for (int i = 0; i < mItems.size(); i++) {
            T item = mItems.get(i);
            if (item instanceof ISectionable) {
                IHeader header = ((ISectionable) item).getHeader();
                if (header != null && !mItems.contains(header)) {
                    mItems.add(i, (T) header);
                    notifyItemInserted(i);
                    i++;
                }
            }
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private List<T> subItemsOf(T item) {
        List<T> subItems = ((IExpandable) item).getSubItems();
        return subItems != null ? subItems : Collections.<T>emptyList();
    }

    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapseOnExpand) {
        mAutoCollapseOnExpand = collapseOnExpand;
        return this;
    }

    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scrollOnExpand) {
        mAutoScrollOnExpand = scrollOnExpand;
        return this;
    }

    // Animation settings: accepted, no animations are run by this stand-in.

    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        return this;
    }

    public FlexibleAdapter<T> setAnimationEntryStep(boolean entryStep) {
        return this;
    }

    public FlexibleAdapter<T> setAnimationDelay(long delay) {
        return this;
    }

    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        return this;
    }

    /**
     * Ignored here. In the library this sets whether filtering and animated data set updates also
     * notify items that moved.
     */
    public FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notifyMove) {
        return this;
    }

    /**
     * Ignored here. In the library this sets whether items kept after filtering or an animated
     * update are notified as changed so they rebind.
     */
    public FlexibleAdapter<T> setNotifyChangeOfUnfilteredItems(boolean notifyChange) {
        return this;
    }

    // Scrollable headers

    public List<T> getScrollableHeaders() {
        return Collections.unmodifiableList(new ArrayList<>(mScrollableHeaders));
    }

    /** Adds a header below the other scrollable headers after delay ms. */
    public boolean addScrollableHeaderWithDelay(final T headerItem, long delay, final boolean scrollToPosition) {
        mHandler.postDelayed(() -> {
            int position = mScrollableHeaders.size();
            mScrollableHeaders.add(headerItem);
            mItems.add(position, headerItem);
            notifyItemInserted(position);
            if (scrollToPosition && mRecyclerView != null) {
                mRecyclerView.scrollToPosition(position);
            }
        }, delay);
        return true;
    }

    public void removeAllScrollableHeaders() {
        int count = mScrollableHeaders.size();
        mItems.removeAll(mScrollableHeaders);
        mScrollableHeaders.clear();
        notifyItemRangeRemoved(0, count);
    }

    // Endless scrolling

    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        mEndlessScrollListener = listener;
        mProgressItem = progressItem;
        return this;
    }

    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean enabled) {
        mLoadingMoreAtStartUp = enabled;
        return this;
    }

    public FlexibleAdapter<T> setTopEndless(boolean topEndless) {
        mTopEndless = topEndless;
        return this;
    }

    private void loadMore() {
        if (mEndlessLoading || mEndlessScrollListener == null) {
            return;
        }
        mEndlessLoading = true;
        int lastPosition = mItems.size() - mScrollableHeaders.size();
        if (mProgressItem != null && !mItems.contains(mProgressItem)) {
            int position = mTopEndless ? mScrollableHeaders.size() : mItems.size();
            mItems.add(position, mProgressItem);
            notifyItemInserted(position);
        }
        mEndlessScrollListener.onLoadMore(lastPosition, mEndlessCurrentPage);
    }

    /** Ends a load: adds newItems; null or none means there is no more to load. */
    public void onLoadMoreComplete(List<T> newItems) {
        mEndlessLoading = false;
        int progress = mItems.indexOf(mProgressItem);
        if (mProgressItem != null && progress >= 0) {
            mItems.remove(progress);
            notifyItemRemoved(progress);
        }
        int size = newItems == null ? 0 : newItems.size();
        if (size == 0) {
            EndlessScrollListener listener = mEndlessScrollListener;
            mEndlessScrollListener = null;
            if (listener != null) {
                listener.noMoreLoad(0);
            }
            return;
        }
        mEndlessCurrentPage++;
        int position = mTopEndless ? mScrollableHeaders.size() : mItems.size();
        mItems.addAll(position, newItems);
        notifyItemRangeInserted(position, size);
    }
}
