/*
 * Keeps its own copy of the guids given to setLooks and binds each position to the thumbnail path
 * PanelDataCenter holds for that guid; each item view is itself the ImageView.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;

import java.util.ArrayList;
import java.util.List;

/** The looks saved during the calls, shown by their thumbnails in the call history's header. */
public final class CallingHistorySavedLooksAdapter extends RecyclerView.Adapter<CallingHistorySavedLooksAdapter.ViewHolder> {
    private final List<String> lookGuids = new ArrayList<>();

    /**
     * Copies the guids, so later changes to the caller's list do not reach the adapter; the full
     * refresh redraws every row.
     */
    void setLooks(List<String> guids) {
        lookGuids.clear();
        lookGuids.addAll(guids);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.history_saved_look, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Looked up at bind time, so the thumbnail shown is the one held when the row is bound; a
        // null or empty path clears the image instead of being parsed into a Uri.
        String thumbnail = PanelDataCenter.getLookData(lookGuids.get(position)).getThumbnailPath();
        holder.thumbnail.setImageURI(TextUtils.isEmpty(thumbnail) ? null : Uri.parse(thumbnail));
    }

    @Override
    public int getItemCount() {
        return lookGuids.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ViewHolder(View view) {
            super(view);
            // The inflated layout's root must be an ImageView, or this cast throws.
            thumbnail = (ImageView) view;
        }
    }
}
