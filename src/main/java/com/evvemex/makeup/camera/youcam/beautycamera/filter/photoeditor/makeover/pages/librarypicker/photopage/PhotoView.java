/*
 * Shows an album's photos as a three-column grid backed by PhotoAdapter. It routes taps, long
 * presses and finger drags into opening albums or posts and into selecting items. A tap's effect
 * depends on the mode and the zoom flag. A long press starts drag selection: it fixes an anchor
 * cell and a select-or-deselect direction. The touch listener then grows or shrinks the selected
 * range as the finger moves, until the finger is lifted or the gesture is cancelled. The drag uses
 * the shared fields selectedPosition, anchorPosition, lastPosition and gestureMode. Each selection
 * change is reported to the toggle listener.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.ItemDecorations;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.LibraryViewFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.IntentExtras;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity;
import com.pf.common.utility.PermissionChecker;

import java.io.File;
import java.util.List;

public final class PhotoView extends RecyclerView {
    /**
     * NONE lets touch events pass through untouched. A long press picks SELECT or DESELECT from
     * the pressed item's current state.
     */
    public enum GestureSelectMode {
        NONE,
        SELECT,
        DESELECT
    }

    /**
     * Called after every selection change made by a tap, a long press or a drag move.
     */
    public interface OnToggleItemSelectionListener {
        public void onToggleItemSelection();
    }

    public interface OnEnableGestureSelectionListener {
        public void onGestureSelectionEnabled();
    }

    /**
     * In SELECT mode a tap toggles an item instead of opening it. setMode keeps the adapter in the
     * same mode.
     */
    public enum Mode {
        NORMAL,
        SELECT
    }

    private PhotoAdapter adapter;

    /**
     * The adapter position of the last tapped or long-pressed photo cell.
     */
    private int selectedPosition;
    /**
     * Where the current drag began. Cells are compared by their distance and side relative to this
     * position.
     */
    private int anchorPosition;
    /**
     * The cell the finger was over at the last handled drag move.
     */
    private int lastPosition;

    private GestureSelectMode gestureMode;
    private PhotoView.OnToggleItemSelectionListener onToggleItemSelectionListener;
    private PhotoView.OnEnableGestureSelectionListener onEnableGestureSelectionListener;
    /**
     * Set through setIsZoomEnabled. When true, a tap takes the select, post or album branch even
     * in NORMAL mode.
     */
    private boolean zoomEnabled;
    private boolean gotoZoomView;

    private Mode mode;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Both constructors call this. Modes are reset before the edit-mode check, so the layout
     * preview also has defaults. The rest needs a LibraryPickerActivity context.
     */
    public void init(final Context context) {
        mode = Mode.NORMAL;
        gestureMode = GestureSelectMode.NONE;

        if (isInEditMode()) {
            return;
        }

        final LibraryPickerActivity activity = (LibraryPickerActivity) context;

        final int spanCount = 3;
        // Grid with three columns and vertical scrolling.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Placeholder positions take a whole row of three cells, and the rest take one
                // cell each. This reads the adapter field assigned further down, which works
                // because spans are only looked up at layout time, after setAdapter.
                return adapter.isPlaceholder(position) ? spanCount : 1;
            }
        });
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);

        final ItemDecorations.SpacingDecoration itemDecoration = new ItemDecorations.SpacingDecoration(R.dimen.t4dp);
        addItemDecoration(itemDecoration);

        // The ad tile (the header row) is allowed from the start; setEnableTileAD changes it.
        adapter = new PhotoAdapter(activity, this, true);
        setAdapter(adapter);

        adapter.setOnItemClickListener(new PhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps do nothing until the permission check passes.
                if (!PermissionChecker.of(activity).pass())
                    return;
                final ViewHolder itemViewHolder = findViewHolderForAdapterPosition(position);
                // view type 0 is not a photo item
                if (itemViewHolder == null || itemViewHolder.getItemViewType() == 0) {
                    return;
                }
                selectedPosition = position;

                final PhotoItemView itemView = ((PhotoAdapter.PhotoViewHolder) itemViewHolder).getPhotoItemView();
                final long itemId = itemView.getItem().getId();
                // Example: with zoom off and NORMAL mode, a tap skips this branch and opens the
                // album in the fragment below. With zoom on or SELECT mode, it takes this branch.
                if (zoomEnabled || mode != Mode.NORMAL) {

                    // Items with no media record in the image store are ignored here.
                    if (AlbumStore.getImageStore().getMediaRecord(itemId) == null) {
                        return;
                    }
                    // Saves the first visible position in StatusManager before acting on the item.
                    StatusManager.getInstance().setLastPosition(getFirstVisiblePosition());
                    if (mode == Mode.SELECT) {
                        boolean selected;
                        // Toggles the item: a selected item is deselected and any other is
                        // selected. The cell's icon is updated to match.
                        if (adapter.getSelectedIds().contains(itemId)) {
                            adapter.deselectItem(itemId);
                            selected = false;
                        } else {
                            adapter.selectItem(itemId);
                            selected = true;
                        }
                        itemView.setSelected(selected);
                        if (onToggleItemSelectionListener != null)
                            onToggleItemSelectionListener.onToggleItemSelection();
                    } else {

                        final String targetName = activity.getString(R.string.target_BCPost);

                        // The intent's "target" extra is compared case-insensitively with the post
                        // target name. A missing extra defaults to null and never matches, so the
                        // album path is taken.
                        if (targetName.equalsIgnoreCase(IntentExtras.getIntentStringOrDefault(activity, "target", null))) {
                            openItemAndFinish(activity, itemId);
                        } else {
                            final MediaRecord record = AlbumStore.getImageStore().getMediaRecord(itemId);
                            if (record == null)
                                return;

                            final long albumId = record.getAlbumId();
                            activity.openAlbum(albumId);
                        }
                    }

                } else {
                    final LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
                    // NORMAL mode without zoom: the fragment opens the album from the saved
                    // library status, positioned at this item.
                    libraryViewFragment.openAlbum(StatusManager.getInstance().getLibraryStatus(), itemId, true);
                }
            }
        });

        adapter.setOnItemLongClickListener(new PhotoAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                final ViewHolder itemViewHolder = findViewHolderForAdapterPosition(position);
                // view type 0 is not a photo item
                if (itemViewHolder == null || itemViewHolder.getItemViewType() == 0) {
                    return;
                }
                // All three positions start at the pressed cell, so the first drag move measures
                // from here.
                selectedPosition = (anchorPosition = (lastPosition = position));

                if (onEnableGestureSelectionListener != null)
                    onEnableGestureSelectionListener.onGestureSelectionEnabled();
                final PhotoItemView itemView = ((PhotoAdapter.PhotoViewHolder) itemViewHolder).getPhotoItemView();
                final long itemId = itemView.getItem().getId();
                // The pressed item's state decides the whole drag. If it is already selected, the
                // drag deselects; if not, the drag selects. The pressed item itself changes right
                // away.
                gestureMode = (adapter.getSelectedIds().contains(itemId))
                        ? GestureSelectMode.DESELECT
                        : GestureSelectMode.SELECT;
                if (gestureMode == GestureSelectMode.SELECT) {
                    adapter.selectItem(itemId);
                    itemView.setSelected(true);
                } else {
                    adapter.deselectItem(itemId);
                    itemView.setSelected(false);
                }
                if (onToggleItemSelectionListener != null)
                    onToggleItemSelectionListener.onToggleItemSelection();
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Without an active drag, returning false lets the list handle the touch, for
                // example to scroll.
                if (gestureMode == GestureSelectMode.NONE)
                    return false;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Lifting the finger or a cancel ends the drag. The event is still passed on
                    // to the list.
                    gestureMode = GestureSelectMode.NONE;
                    return false;
                }
                View child = findChildViewUnder((int) event.getX(), (int) event.getY());
                int position = getChildAdapterPosition(child);
                List<Long> listSelected = adapter.getSelectedIds();
                // The first visible position is taken once per event and used below to turn
                // adapter positions into child indices.
                int firstVisible = getFirstVisiblePosition();

                // Work is done only when the finger has moved to another valid cell.
                if (position != lastPosition && position != RecyclerView.NO_POSITION) {
                    // Every cell between the previous and the current finger position is visited,
                    // both ends included.
                    int start = Math.min(position, lastPosition);
                    int end = Math.max(position, lastPosition);

                    for (int i = start; i <= end; i++) {
                        GestureSelectMode iSelectMode = gestureMode;
                        // Cells inside the old dragged range (same side of the anchor as the old
                        // position) but outside the new one are being backed over, so they get the
                        // opposite change.
                        // Example: anchor 5, last 9, now 7. Cells 8 and 9 (distances 3 and 4, both
                        // over 2 and at most 4) are reverted, and cell 7 gets the gesture mode.
                        if (Math.abs(i - anchorPosition) <= Math.abs(lastPosition - anchorPosition)
                                && (i - anchorPosition) * (lastPosition - anchorPosition) >= 0
                                && !(Math.abs(i - anchorPosition) <= Math.abs(position - anchorPosition)
                                        && (i - anchorPosition) * (position - anchorPosition) >= 0)) {
                            if (iSelectMode == GestureSelectMode.SELECT) {
                                iSelectMode = GestureSelectMode.DESELECT;
                            } else {
                                iSelectMode = GestureSelectMode.SELECT;
                            }
                        }

                        // The child index is the adapter position minus the first visible
                        // position. Example: first visible 6, cell 8 gives child 2. Cells that are
                        // not laid out give null, fail the CardView check and are skipped.
                        View itemView = getChildAt(i - firstVisible);

                        if (!(itemView instanceof CardView)) {
                            continue;
                        }
                        CardView cardView = (CardView) getChildAt(i - firstVisible);
                        if (cardView != null) {
                            View cellView = cardView.getChildAt(0);
                            if (cellView instanceof PhotoItemView) {
                                PhotoItemView photoItemView = (PhotoItemView) cellView;
                                final long itemId = photoItemView.getItem().getId();
                                // A cell changes only when its state differs from the wanted one,
                                // so going over a cell again changes nothing.
                                boolean iSelected = listSelected.contains(itemId);
                                if (iSelectMode == GestureSelectMode.SELECT && !iSelected) {
                                    adapter.selectItem(itemId);
                                    photoItemView.setSelected(true);
                                } else if (iSelectMode == GestureSelectMode.DESELECT && iSelected) {
                                    adapter.deselectItem(itemId);
                                    photoItemView.setSelected(false);
                                }
                            }
                        }
                    }
                    // The listener is called once per move, not once per cell.
                    lastPosition = position;
                    if (onToggleItemSelectionListener != null)
                        onToggleItemSelectionListener.onToggleItemSelection();
                }
                // Drag moves are consumed, so the list does not scroll while the range is being
                // dragged.
                return true;
            }
        });
    }

    public int getFirstVisiblePosition() {
        GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
        // The adapter position of the first visible item, as found by the grid layout manager.
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int getSelectedItemPosition() {
        // Returns -1 when nothing is selected. Otherwise it returns the last tapped or pressed
        // position, even if that item has since been deselected.
        if (adapter.getSelectedIds().size() == 0)
            return -1;
        else
            return selectedPosition;
    }

    private static void openItemAndFinish(Activity activity, long itemId) {
        // Turns the photo's file path into a file URI string, opens a post with that image, and
        // then closes the picker activity.
        String pathStr = AlbumStore.getImageStore().getPhotoMeta(itemId).getFilePath();
        File file = new File(pathStr);
        final String url = file.toURI().toString();
        Intents.openPostWithImage(activity, url);
        activity.finish();
    }

    public void loadAlbum(long albumId, int scrollPos) {
        // The adapter loads the album and uses scrollPos as the scroll position.
        adapter.loadAlbum(albumId, scrollPos);
    }

    public void clearItems() {
        adapter.reset();
    }

    public void reloadItems() {
        adapter.notifyDataSetChanged();
    }

    public void setEnableTileAD(boolean val) {
        adapter.setAdAllowed(val);
    }

    public void notifyItemsChanged() {
        adapter.notifyDataSetChanged();
    }


    public void setMode(PhotoView.Mode mode) {
        this.mode = mode;
        // Keeps the adapter's select mode the same as this view's mode, so taps and cells behave
        // alike.
        adapter.setSelectMode(mode == Mode.SELECT);
    }

    public void setOnToggleItemSelectionListener(PhotoView.OnToggleItemSelectionListener l) {
        onToggleItemSelectionListener = l;
    }

    public void setOnEnableGestureSelectionListener(PhotoView.OnEnableGestureSelectionListener l) {
        onEnableGestureSelectionListener = l;
    }

    public void setIsGotoZoomView(boolean enabled) {
        gotoZoomView = enabled;
    }

    public void setIsZoomEnabled(boolean enabled) {
        // Stored here for tap routing and also passed to the adapter.
        zoomEnabled = enabled;
        adapter.setZoomEnabled(zoomEnabled);
    }
}
