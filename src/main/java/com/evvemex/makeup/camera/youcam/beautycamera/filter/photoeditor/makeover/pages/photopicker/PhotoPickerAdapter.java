/*
 * Holds the photos chosen so far in multi-select mode and shows each one as a thumbnail with a
 * delete button. PhotoPickerDialog adds entries through addPhoto, which skips any entry whose file
 * path matches one already held. A delete click on a row goes through the view holder to
 * onDeleteTriggered, which shifts the adapter's selected position before removing the row.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.photopicker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.glide.module.GlideImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * There is a single view type, so every row is a PhotoPickerViewHolder built by createItemView.
 */
final class PhotoPickerAdapter extends ListAdapter<PhotoPickerDialog.PhotoSelection, PhotoPickerAdapter.PhotoPickerViewHolder> {
    private final ActionTriggers.OnItemTriggerListener deleteListener;

    PhotoPickerAdapter(Activity activity) {
        super(activity, Collections.singletonList((ActionTriggers.ViewTypeFactory<PhotoPickerViewHolder>) PhotoPickerAdapter::createItemView));
        // One shared listener is handed to every bound holder, and the holder passes itself back
        // so the current adapter position can be read at click time.
        deleteListener = trigger -> onDeleteTriggered(trigger);
    }

    private static PhotoPickerViewHolder createItemView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_color_picker_photo_view, parent, false);
        return new PhotoPickerViewHolder(view);
    }

    private boolean onDeleteTriggered(ActionTriggers.TriggerEvent trigger) {
        int position = trigger.getAdapterPosition();
        // A negative position means the holder is no longer bound to a row, so the click is
        // ignored and reported as unhandled.
        if (position < 0) {
            return false;
        }
        int selectedPosition = getSelectedPosition();
        // When getSelectedPosition reports -1 there is no position to shift, so the selection is
        // cleared instead.
        if (selectedPosition == -1) {
            clearSelection();

        } else {
            // This keeps the selection on the same photo after a row at or above it is removed.
            // Deleting row 2 moves a selection at 3 to 2 and a selection at 2 to 1, while deleting
            // row 0 with row 0 selected gives -1, which is clamped to 0.
            if (position >= 0 && selectedPosition >= position) {
                --selectedPosition;
            }
            setSelectedPosition(selectedPosition < 0 ? 0 : selectedPosition);
        }
        removeItem(position);
        return true;
    }

    @Override
    public void onBindViewHolder(PhotoPickerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PhotoPickerDialog.PhotoSelection item = getItem(position);
        holder.loadThumbnail(getActivity(), item);
        holder.setDeleteHandler(deleteListener);
    }

    void addPhoto(PhotoPickerDialog.PhotoSelection item) {
        for (PhotoPickerDialog.PhotoSelection existItem : items) {
            // Duplicates are judged by isSameFile on the two file paths, not by record identity,
            // so picking the same photo twice leaves the list and its notifications untouched.
            if (ActivityIntentSource.isSameFile(existItem.photoInfo.getFilePath(), item.photoInfo.getFilePath())) {
                return;
            }
        }

        // A new list replaces items instead of growing in place, so a list obtained earlier from
        // the adapter keeps its old contents. notifyDataSetChanged then refreshes the rows and the
        // dialog's Selected count.
        List<PhotoPickerDialog.PhotoSelection> clonedItems = new ArrayList<>(items);
        clonedItems.add(item);
        items = clonedItems;
        notifyDataSetChanged();
    }

    static final class PhotoPickerViewHolder extends ActionTriggers.TriggerEvent {
        private final ImageView thumbnail;
        private final View deleteButton;
        /**
         * Starts as NO_OP so that a delete click before the first bind does nothing.
         */
        private ActionTriggers.OnItemTriggerListener deleteHandler = ActionTriggers.OnItemTriggerListener.NO_OP;

        PhotoPickerViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            deleteButton = findView(R.id.deletionButton);
            deleteButton.setOnClickListener(this::onDeleteClicked);
        }

        private void onDeleteClicked(View view) {
            deleteHandler.onTrigger(this);
        }

        void loadThumbnail(Activity activity, PhotoPickerDialog.PhotoSelection item) {
            GlideImageLoader.with(activity).load(item.photoInfo.getFilePath()).into(thumbnail);
        }

        void setDeleteHandler(ActionTriggers.OnItemTriggerListener deleteHandler) {
            this.deleteHandler = ActionTriggers.orNoOp(deleteHandler);
        }
    }
}
