/*
 * Binds one cell of the looks list to a look and tracks whether that cell shows a download in
 * progress. bind resets the cell from the look, then toggleDownloadState and setProgress drive the
 * download views until the next bind.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * One cell of the looks list: the look's thumbnail with its "new" badge, how-to mark, download
 * icon and progress, and the delete button of delete mode.
 */
public class LooksViewHolder extends ExpandableViewHolder {
    private final ImageView thumbnail;
    private final View newBadge;
    private final View howToIcon;
    private final View downloadIcon;
    private final ProgressBar downloadProgress;
    final View deleteButton;
    private boolean downloading;

    public LooksViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        thumbnail = view.findViewById(R.id.lookThumbnail);
        newBadge = view.findViewById(R.id.lookNewBadge);
        howToIcon = view.findViewById(R.id.lookHowToIcon);
        downloadIcon = view.findViewById(R.id.lookDownloadIcon);
        downloadProgress = view.findViewById(R.id.lookDownloadProgress);
        deleteButton = view.findViewById(R.id.lookDeleteButton);
    }

    void bind(YMKPrimitiveData.LookData look, boolean selected, boolean deletable) {
        // Clearing the flag first keeps a reused cell from carrying another look's download over.
        // The download icon then depends only on the look, and the progress bar starts hidden.
        downloading = false;
        itemView.setActivated(selected);
        Glide.with(thumbnail).load(look.getThumbnailPath()).into(thumbnail);
        newBadge.setVisibility(look.isNew() ? View.VISIBLE : View.GONE);
        setDownloadIconVisible(look.isDownloadable() && !look.isDownloaded() && !downloading);
        downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
    }

    public void setHowToVisible(Boolean visible) {
        // Boolean.TRUE.equals treats null as false, so a null argument hides the mark.
        howToIcon.setVisibility(Boolean.TRUE.equals(visible) ? View.VISIBLE : View.GONE);
    }

    public void setDownloadIconVisible(boolean visible) {
        downloadIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isDownloading() {
        return downloading;
    }

    /** Switches between the download icon and the progress bar. */
    public void toggleDownloadState() {
        // Each call flips the state. From idle, it shows the progress and hides the icon. The next
        // call shows the icon again, whatever the look's download state is.
        downloading = !downloading;
        downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        setDownloadIconVisible(!downloading);
    }

    public void setProgress(int progress) {
        downloadProgress.setProgress(progress);
    }
}
