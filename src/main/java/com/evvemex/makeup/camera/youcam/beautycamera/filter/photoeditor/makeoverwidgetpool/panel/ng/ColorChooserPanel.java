/*
 * Shows a row of color swatches and optional arrow markers inside an already inflated root view,
 * and reports taps on them. The Builder gathers view ids, drawables, text styling, an image
 * transformation and a listener, and build() passes it to the constructor, which looks up every
 * view under root once. Selection is not kept in a field: each swatch view's activated flag holds
 * it, and select, deselectAll and getSelectedIndex all read or write that flag. A tap reads the
 * swatch's previous flag, clears every selection and arrow, and then passes the index and that
 * previous flag to the listener, which decides what to select again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import w.RoundedColorView;
import w.StrokeTextView;

/**
 * <p/>
 * UI for choosing a color.
 */
public final class ColorChooserPanel {

  /**
   * Default swatch ids, in order; a swatch's position in this list is the index given to listeners
   * and matched against the colors and urls lists, so colorChooser1 is index 0.
   */
  public static final List<Integer> chooserIds = ImmutableList.of(
          R.id.colorChooser1,
          R.id.colorChooser2,
          R.id.colorChooser3,
          R.id.colorChooser4,
          R.id.colorChooser5);

  /**
   * Default arrow ids, matched to swatches by position, so showArrow(i) reveals the arrow that
   * goes with swatch i.
   */
  public static final List<Integer> arrowIds = ImmutableList.of(
          R.id.colorArrow1,
          R.id.colorArrow2,
          R.id.colorArrow3,
          R.id.colorArrow4,
          R.id.colorArrow5
  );

  private final View root;
  /**
   * Unmodifiable, with one entry per chooser id in the builder's order.
   */
  private final List<ColorSwatch> swatches;
  private final List<View> arrows;
  /**
   * Drawn over texture colors; inactiveDrawable is drawn over plain colors, and stateDrawable
   * picks between them.
   */
  private final Drawable activeDrawable;
  private final Drawable inactiveDrawable;
  private final int textFillColor;
  private final int textStrokeColor;
  private final BitmapTransformation transformation;

  /**
   * Fields are assigned before createSwatches because createSwatch reads root and the text colors;
   * hideArrows runs last so every arrow starts invisible.
   */
  private ColorChooserPanel(final Builder builder) {
    root = builder.root;
    textFillColor = builder.fillColor;
    textStrokeColor = builder.strokeColor;
    inactiveDrawable = builder.inactiveDrawable;
    activeDrawable = builder.activeDrawable;
    transformation = builder.transformation;
    swatches = createSwatches(builder);
    arrows = findViews(builder.arrowIds);
    hideArrows();
  }

  private List<ColorSwatch> createSwatches(final Builder builder) {
    final List<ColorSwatch> swatches = new ArrayList<>();
    for (int i = 0; i < builder.chooserIds.size(); i++) {
      final int viewId = builder.chooserIds.get(i);
      swatches.add(createSwatch(root.findViewById(viewId), i, builder));
    }
    return Collections.unmodifiableList(swatches);
  }

  private ColorSwatch createSwatch(final View itemView, final int index, final Builder builder) {
    // With no listener, the item view gets no click listener at all.
    final ColorSwatch swatch = new ColorSwatch(itemView, builder.listener != null ? createClickListener(index, builder.listener) : null);
    if (builder.textEnabled) {
      swatch.setTextFillColor(textFillColor);
      swatch.setTextStrokeColor(textStrokeColor);
      // The label is one-based, so the swatch at index 0 shows "1".
      swatch.setText(String.valueOf(index + 1));
      swatch.setTextHeightRatio(builder.textHeightRatio);
    }
    // The swatch only stores the transformation; it is applied later, when loadImage runs.
    if (builder.transformation != null) {
      swatch.setTransformation(builder.transformation);
    }
    return swatch;
  }

  private View.OnClickListener createClickListener(final int index, final OnSwatchClickListener listener) {
    return new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Read before deselectAll clears the flag, or the listener would always get false; tapping
        // the already selected swatch 2 gives onSwatchClick(2, true).
        final boolean activated = v.isActivated();
        deselectAll();
        hideArrows();
        // Runs after clearing, so no swatch is selected when the listener is called; it must call
        // select(index) to keep one.
        listener.onSwatchClick(index, activated);
      }
    };
  }

  private List<View> findViews(final Iterable<Integer> viewIds) {
    List<View> views = new ArrayList<>();
    for (final int id : viewIds) {
      views.add(root.findViewById(id));
    }
    return Collections.unmodifiableList(views);
  }

  /**
   * A null or empty list leaves every swatch as it was, including its visibility. Otherwise
   * swatches past the end of the list are hidden: with 3 colors and 5 swatches, swatches 0–2 are
   * shown and 3–4 are gone. Colors beyond the swatch count are ignored.
   */
  public void setColors(final List<YMKPrimitiveData.DetectedColor> colors) {
    if (colors == null || colors.isEmpty()) {
      return;
    }
    for (int i = 0; i < swatches.size(); i++) {
      final ColorSwatch item = swatches.get(i);
      if (i < colors.size()) {
        final YMKPrimitiveData.DetectedColor color = colors.get(i);
        item.show();
        item.setColor(color.getColor());
        item.setImage(stateDrawable(color.isTexture()));
      } else {
        item.hide();
      }
    }
  }

  /**
   * Unlike setColors there is no empty check, so an empty list hides every swatch. An empty url
   * within range leaves that swatch's visibility and image untouched.
   */
  public void setImageUrls(final Context context, final List<String> urls) {
    for (int i = 0; i < swatches.size(); i++) {
      final ColorSwatch item = swatches.get(i);
      if (i < urls.size()) {
        final String url = urls.get(i);
        if (!TextUtils.isEmpty(url)) {
          item.show();
          item.loadImage(context, url);
        }
      } else {
        item.hide();
      }
    }
  }

  /**
   * Keeps at most one swatch selected by clearing all first; arrows are left as they are.
   */
  public void select(final int index) {
    deselectAll();
    swatches.get(index).setSelected(true);
  }

  /**
   * Returns the first activated swatch, or -1 when none is activated.
   */
  public int getSelectedIndex() {
    for (int i = 0; i < swatches.size(); i++) {
      if (swatches.get(i).isSelected()) {
        return i;
      }
    }
    return -1;
  }

  private Drawable stateDrawable(final boolean isTexture) {
    return isTexture ? activeDrawable : inactiveDrawable;
  }

  /**
   * With no arrow ids configured this only hides arrows; otherwise index must be within the arrow
   * list or get throws.
   */
  public void showArrow(final int index) {
    hideArrows();
    if (arrows.isEmpty()) {
      return;
    }
    arrows.get(index).setVisibility(View.VISIBLE);
  }

  /**
   * Clears selection and arrows only; colors, images and visibility stay.
   */
  public void reset() {
    deselectAll();
    hideArrows();
  }

  public void deselectAll() {
    for (ColorSwatch sc : swatches) {
      sc.setSelected(false);
    }
  }

  /**
   * INVISIBLE keeps the arrow's layout space, while hide() uses GONE for swatches.
   */
  private void hideArrows() {
    for (View arrow : arrows) {
      arrow.setVisibility(View.INVISIBLE);
    }
  }

  public View getRoot() {
    return root;
  }

  public interface OnSwatchClickListener {
    /**
     * This method will be invoked when a color swatch is clicked.
     *
     * @param index    Index of the clicked swatch
     * @param selected Whether the swatch was selected before the click
     */
    void onSwatchClick(int index, boolean selected);
  }

  /**
   * Wraps one item view and its child color, texture image and label views; the image and label
   * views may be absent, which is why their setters check for null.
   */
  private static final class ColorSwatch {

    private final View itemView;
    private final RoundedColorView mColorView;
    private final RoundedImageView mImageView;
    private final StrokeTextView mTextView;
    /**
     * Not final because createSwatch sets it after construction.
     */
    private BitmapTransformation transformation;

    public ColorSwatch(final View rootView, final View.OnClickListener listener) {
      this.itemView = rootView;
      if (listener != null) {
        this.itemView.setOnClickListener(listener);
      }
      mColorView = (RoundedColorView) itemView.findViewById(R.id.colorView);
      mImageView = (RoundedImageView) itemView.findViewById(R.id.textureImageView);
      mTextView = (StrokeTextView) itemView.findViewById(R.id.strokeText);
    }

    /**
     * Stored as the view's activated state, which Android state selectors can draw, and which
     * isSelected reads back.
     */
    public void setSelected(final boolean selected) {
      itemView.setActivated(selected);
    }

    public boolean isSelected() {
      return itemView.isActivated();
    }

    public void show() {
      itemView.setVisibility(View.VISIBLE);
    }

    public void hide() {
      itemView.setVisibility(View.GONE);
    }

    public void setColor(final int color) {
      mColorView.setColor(color);
    }

    public void setImage(final Drawable drawable) {
      if (mImageView != null) {
        mImageView.setImageDrawable(drawable);
      }
    }

    public void loadImage(final Context context, final String url) {
      if (mImageView != null) {
        // The current drawable is taken as placeholder before the next line clears the view, so
        // the old image stays on screen while the new one loads.
        final RequestOptions options = new RequestOptions().placeholder(mImageView.getDrawable());
        if (transformation != null) {
          options.transform(transformation);
        }
        mImageView.setImageBitmap(null);
        // Glide loads the url into the image view with a cross-fade, using the placeholder and
        // optional transformation set above.
        Glide.with(context)
                .load(url)
                .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                .apply(options)
                .into(mImageView);
      }
    }

    public void setTextHeightRatio(final float ratio) {
      if (mTextView != null) {
        mTextView.setTextHeightRatio(ratio);
      }
    }

    public void setTextFillColor(final int color) {
      if (mTextView != null) {
        mTextView.setTextFillColor(color);
      }
    }

    public void setTextStrokeColor(final int color) {
      if (mTextView != null) {
        mTextView.setTextStrokeColor(color);
      }
    }

    public void setText(final String text) {
      if (mTextView != null) {
        mTextView.setText(text);
      }
    }

    public void setTransformation(final BitmapTransformation transformation) {
      this.transformation = transformation;
    }
  }

  public static final class Builder {

    private final View root;
    private boolean textEnabled;
    private Drawable activeDrawable;
    private Drawable inactiveDrawable;
    private OnSwatchClickListener listener;
    /**
     * This ratio and the two colors below are used only if enableText is called.
     */
    private float textHeightRatio = 0.4f;
    private int fillColor = Color.parseColor("#FF3A3A3A");
    private int strokeColor = Color.parseColor("#99FFFFFF");
    /**
     * Shared default lists; the setters store immutable copies, so later changes to the caller's
     * collection have no effect.
     */
    private List<Integer> chooserIds = ColorChooserPanel.chooserIds;
    private List<Integer> arrowIds = ColorChooserPanel.arrowIds;
    private BitmapTransformation transformation;

    public Builder(final View root) {
      this.root = root;
    }

    public Builder setListener(final OnSwatchClickListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enableText() {
      this.textEnabled = true;
      return this;
    }

    public Builder setInactiveDrawable(final Drawable inactiveDrawable) {
      this.inactiveDrawable = inactiveDrawable;
      return this;
    }

    public Builder setActiveDrawable(final Drawable activeDrawable) {
      this.activeDrawable = activeDrawable;
      return this;
    }

    public Builder setChooserIds(final Collection<Integer> chooserIds) {
      // ImmutableList.copyOf throws on null elements, so ids must not contain null.
      this.chooserIds = ImmutableList.copyOf(chooserIds);
      return this;
    }

    public Builder setArrowIds(final Collection<Integer> arrowIds) {
      this.arrowIds = ImmutableList.copyOf(arrowIds);
      return this;
    }

    public Builder setTextHeightRatio(final float ratio) {
      this.textHeightRatio = ratio;
      return this;
    }

    public Builder setTransformation(final BitmapTransformation transformation) {
      this.transformation = transformation;
      return this;
    }

    public ColorChooserPanel build() {
      return new ColorChooserPanel(this);
    }

    // The camera/live adapters' names for the same settings (first-commit callers of both namings).
    public Builder setHiddenIds(final Collection<Integer> ids) {
      return setArrowIds(ids);
    }

    public Builder setTextureViewIds(final Collection<Integer> ids) {
      return setArrowIds(ids);
    }

    public Builder setColorViewIds(final Collection<Integer> ids) {
      return setChooserIds(ids);
    }

    /** No swatch listener: tapping a swatch changes nothing. */
    public Builder readOnly() {
      // Clears any listener set earlier; a later setListener call sets it again, so call order
      // matters.
      this.listener = null;
      return this;
    }

    /** The drawable of plain colours (setInactiveDrawable). */
    public Builder setColorDrawable(final Drawable drawable) {
      return setInactiveDrawable(drawable);
    }

    /** The drawable of shine (texture) colours (setActiveDrawable). */
    public Builder setShineDrawable(final Drawable drawable) {
      return setActiveDrawable(drawable);
    }
  }
}
