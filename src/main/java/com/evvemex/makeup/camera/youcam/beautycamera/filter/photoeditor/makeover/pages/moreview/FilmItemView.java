/*
 * Builds a film row in code: a frame holding a full-width thumbnail with a badge pinned to its
 * top-end corner, above a full-width description. Callers fill it through setFilmId,
 * setDescription, setNewBadgeVisible and the ImageView from getThumbnailView, and reset puts back
 * the placeholder between bindings.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

/**
 * One row of a beauty-tip film list: the film's thumbnail with a "new" badge over it and its
 * description below. The film id it shows tells a recycled row whether it must be bound again.
 */
public class FilmItemView extends LinearLayout {
    /**
     * Marks a row with no film bound yet; reset leaves filmId untouched, so callers set it
     * themselves on each binding.
     */
    private static final long NO_FILM = -1L;

    private final ImageView thumbnailView;
    private final ImageView newBadgeView;
    private final TextView descriptionView;
    private long filmId = NO_FILM;

    public FilmItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        FrameLayout frame = new FrameLayout(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With adjustViewBounds, the height follows the image's aspect ratio across the full
        // width.
        thumbnailView.setAdjustViewBounds(true);
        frame.addView(thumbnailView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newBadgeView = new ImageView(context);
        newBadgeView.setImageResource(R.drawable.banner_new);
        // Hidden until setNewBadgeVisible(true); GONE also keeps it out of layout.
        newBadgeView.setVisibility(View.GONE);
        // Added after the thumbnail, so the frame draws it on top, in the top-end corner.
        frame.addView(newBadgeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(frame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        descriptionView = new TextView(context);
        addView(descriptionView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A fresh row starts with the placeholder thumbnail and no text.
        reset();
    }

    public static int getDefaultThumbnail() {
        return R.drawable.photo_default;
    }

    public long getFilmId() {
        return filmId;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    /**
     * Returns the live view, not a copy; whatever is set on it stays until reset.
     */
    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void setDescription(CharSequence description) {
        descriptionView.setText(description);
    }

    public void setNewBadgeVisible(boolean visible) {
        newBadgeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Puts back the default thumbnail and clears the description before a new film is bound. */
    public void reset() {
        thumbnailView.setImageResource(getDefaultThumbnail());
        descriptionView.setText(null);
    }
}
