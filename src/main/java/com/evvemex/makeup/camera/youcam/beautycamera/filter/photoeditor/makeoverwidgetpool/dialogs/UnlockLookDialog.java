/*
 * Dialog that shows a series name and a horizontal strip of look thumbnails, with an OK button
 * that closes it. onCreateView takes the item URIs and names from the global makeup metadata, and
 * onActivityCreated puts a LookGridAdapter view inside the scroll view and starts loading. Each
 * URI is downloaded to a file, and when a file is ready its path and a name are added to the
 * adapter. Downloads can finish in any order, so each callback searches the URIs for the file name
 * before picking the name.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.DownloadGridItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.LookGridAdapter;
import com.pf.common.utility.ActivityChecker;

import java.io.File;
import java.net.URI;
import java.util.List;

public class UnlockLookDialog extends BaseDialogFragment {
    private View contentView;
    private View okButton;
    private String seriesName;
    /**
     * The adapter is itself a view, added as the only child of the horizontal scroll view.
     */
    LookGridAdapter adapter;
    private HorizontalScrollView lockLooksScrollView;
    private TextView seriesTextView;
    private MakeupItemMetadata metadata;
    private List<URI> itemUris;
    private List<String> itemNames;

    /**
     * Returns this so calls can be chained; it must be called before onActivityCreated puts the
     * name into the series text view.
     */
    public UnlockLookDialog setSeriesName(String seriesName) {
        this.seriesName = seriesName;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.congratulation_unlock_look_dialog, container);
        lockLooksScrollView = (HorizontalScrollView) contentView.findViewById(R.id.LockLooksScrollView);
        // itemUris and itemNames are read together by index, so they must be parallel lists of
        // equal length.
        metadata = Globals.getInstance().getMakeupItemMetadata();

        itemUris = metadata.getItemUris();
        itemNames = metadata.getItemNames();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new LookGridAdapter(
                getActivity(),
                DownloadGridItem.LayoutType.LOOK
        );
        // Wrap-content width lets the adapter grow past the screen, so the scroll view can scroll
        // sideways.
        lockLooksScrollView.addView(adapter,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Relies on itemUris having been set in onCreateView.
        loadLookImages();
        seriesTextView = (TextView) contentView.findViewById(R.id.series_for_unlock);
        seriesTextView.setText(seriesName);
        okButton = contentView.findViewById(R.id.OKBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void loadLookImages() {
        // Skips all loading when the activity is gone, because Glide.with rejects a destroyed
        // activity.
        if (ActivityChecker.isAlive(getActivity())) {
            for (int i = 0; i < itemUris.size(); i++) {
                final int lookIndex = i;
                // downloadOnly stores the source in Glide's cache and delivers it as a File, not
                // as a decoded image.
                Glide.with(getActivity())
                        .downloadOnly()
                        .load(itemUris.get(i).toString())
                        .into(new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(File resource, Transition<? super File> transition) {
                                String thumbnailPath = resource.getPath();
                                // Keeps the last path segment including its leading slash, so
                                // "/cache/abc.jpg" gives "/abc.jpg".
                                String lookMediaFileName = thumbnailPath.substring(thumbnailPath.lastIndexOf("/"));
                                int index = lookIndex;
                                // The name starts at the outer loop index, captured as lookIndex.
                                // If a URI contains the file name, that URI's index is used
                                // instead.
                                for (int i = 0; i < itemUris.size(); i++) {
                                    if (itemUris.get(i).toString().contains(lookMediaFileName)) {
                                        index = i;
                                        break;
                                    }
                                }
                                // Items are added in the order downloads complete, so the strip's
                                // order can differ from the order of itemUris.
                                if (lockLooksScrollView != null)
                                    adapter.addItem(330, 400, thumbnailPath, itemNames.get(index), true);
                            }
                        });
            }
        }
    }
}
