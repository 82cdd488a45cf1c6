/*
 * Binds palette swatches in a colour list: each row's item wraps an SKU palette, and binding
 * paints the swatch from the item's cached colours or loads them in the background. Background
 * results are applied only if the holder still shows the same row. Selection is the base adapter's
 * single position plus an optional set of paired positions, and choosing a single position clears
 * the pairs. A selected premium row counts as locked (in consultation mode only while preview mode
 * is on), and that lock, with the trial flag, decides whether the serial label is shown. The view
 * holder owns the swatch's subviews and picks how to draw one to four colours, while subclasses
 * supply createItem, which toItems calls once per palette.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.pf.common.rx.RxErrors;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import widget.MultiColorView;
import w.TintableImageView;
import widget.TwoColorGradientView;

/**
 * Generic adapter for Palette
 */
public abstract class ColorAdapter<ITEM extends ColorAdapter.ColorItem, VH extends ColorAdapter.ColorViewHolder> extends BaseColorAdapter<ITEM, VH> {

    public ColorAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories) {
        this(activity, factories, true);
    }

    public ColorAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories, boolean subtractPadding) {
        super(activity, factories, subtractPadding);
    }

    /**
     * Extra rows shown as selected alongside the base selection. Both setters replace the list
     * rather than editing it, and setSelectedPositions copies its argument, so later changes to
     * the caller's list have no effect.
     */
    private List<Integer> pairedPositions = new ArrayList<>();

    /** Selects several rows at once (an eye shadow pair); a single selection drops them. */
    public void setSelectedPositions(List<Integer> positions) {
        // The base selection is left as it is, so a previously selected single row stays
        // highlighted together with the pairs. notifyDataSetChanged rebinds every row because any
        // of them may have changed state.
        pairedPositions = new ArrayList<>(positions);
        notifyDataSetChanged();
    }

    @Override
    public void setSelectedPosition(int position) {
        // Cleared before the base call so that isItemSelected no longer reports the old pairs once
        // the single selection changes.
        pairedPositions = new ArrayList<>();
        super.setSelectedPosition(position);
    }

    @Override
    public boolean isItemSelected(int position) {
        // With base selection 3 and pairs [5, 6], rows 3, 5 and 6 all return true.
        return super.isItemSelected(position) || pairedPositions.contains(position);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        // The base bind runs first; the steps below then lay colours, label, label visibility, hot
        // icon and picker marker over it.
        super.onBindViewHolder(holder, position);

        final ITEM item = getItem(position);

        // Only a BaseFragmentActivity can take the asynchronous load, because the subscription is
        // handed to its addDisposable; any other activity reads the colours synchronously through
        // getColors.
        if (getActivity() instanceof BaseFragmentActivity) {
            // Colours cached on the item, from an earlier load or a picked colour, are reused, so
            // the palette data is queried only when a row has none yet.
            if (!CollectionUtils2.isEmpty(item.getColors())) {
                holder.setColors(item.getColors());
            } else {
                final BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) getActivity();
                // Maps the palette's colour primitive to its colour list on the background
                // scheduler and delivers it on the main thread, where views may be touched; errors
                // go to the shared RxErrors handler.
                fragmentActivity.addDisposable(item.getPalette().getDataObservable().map(YMKPrimitiveData.ColorPrimitive::getColors).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<YMKPrimitiveData.DetectedColor>>() {
                            @Override
                            public void accept(List<YMKPrimitiveData.DetectedColor> colors) throws Exception {
                                onColorsLoaded(holder, position, colors);
                            }
                        }, RxErrors.errorHandler));
            }
        } else {
            // Synchronous fallback: reads the colours on the calling thread and does not cache
            // them on the item.
            holder.setColors(getColors(item));
        }

        holder.setSerialText(item.getSerialText());
        // The serial label is visible only when shouldShowConsultation holds, so outside
        // consultation mode it is hidden on every bind even though its text was just set.
        holder.isLocked(shouldShowConsultation(position) ? View.VISIBLE : View.GONE);

        final SkuUnit.Palette palette = item.getPalette();
        holder.setHotIconVisible(palette.hasFlag());

        // The marker follows whether the colour palette editor reports an adjustment for this SKU
        // GUID and primitive.
        holder.setPickerMarkerVisible(ColorPaletteEditor.getInstance().isAdjusted(palette.getSkuGuid(), item.getPrimitive()));
    }

    /**
     * Runs on the main thread after the background load. position is the one captured at bind
     * time, so a recycled holder now showing another row is left alone and the loaded colours are
     * dropped.
     */
    private void onColorsLoaded(final VH holder, final int position, List<YMKPrimitiveData.DetectedColor> colors) throws Exception {
        // Ignore results for holders that were rebound to another position meanwhile
        if (holder.getAdapterPosition() == position) {
            // When the item's primitive equals the empty colour primitive's GUID, neither the item
            // cache nor the swatch is updated, and the swatch keeps whatever the bind left.
            if (!getItem(position).getPrimitive().equals(YMKPrimitiveData.ColorPrimitive.EMPTY.getGuid())) {
                // Caching on the item makes later binds of this row take the synchronous branch.
                getItem(position).setColors(colors);
                holder.setColors(colors);
            }
        }
    }

    @Deprecated
    protected List<YMKPrimitiveData.DetectedColor> getColors(ITEM item) {
        // Reads the colours straight from the palette data on the caller's thread. Subclasses can
        // override it to change what the non-BaseFragmentActivity branch draws.
        return item.getPalette().getData().getColors();
    }

    /** The consultation panel's display mode (its onModeChanged index); the holders are rebound after a change. */
    private int displayMode;

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * A row is locked only while it is the base selection and its SKU is premium; consultation
     * mode also needs preview mode. For example, the selected premium row in consultation mode
     * outside preview is not locked. Paired positions never count as selected here.
     */
    private boolean isLocked(final int position) {
        final int selectedPosition = getSelectedPosition();
        boolean selected = (position == selectedPosition);

        final SkuUnit.SkuItem<?> sku = getItem(position).getSkuItem();

        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return selected && ConsultationModeUnit.isPreviewMode()
                    && sku.isPremium();
        } else {

            return selected && sku.isPremium();
        }
    }

    /**
     * Always false while the launch flag is disabled. Otherwise it needs isTrialEnabled() to be
     * true and isLocked(position) to be false.
     */
    private boolean shouldShowConsultation(final int position) {
        boolean selected = isLocked(position);
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return ConsultationModeUnit.isTrialEnabled() && (!selected);
        } else {
            return false;
        }
    }

    @Deprecated
    public void setItems(final Iterable<SkuUnit.Palette> items) {
        // Replaces the whole list with one new item per palette; DefaultColorAdapter overrides it
        // to add its default row first.
        replaceItems(toItems(items));
    }

    /**
     * Builds a fresh mutable ArrayList in the palettes' iteration order, so callers may insert
     * into the result, as DefaultColorAdapter does at index 0.
     */
    protected final List<ITEM> toItems(final Iterable<SkuUnit.Palette> items) {
        final List<ITEM> ret = new ArrayList<>();

        for (SkuUnit.Palette item : items) {
            ret.add(createItem(item));
        }
        return ret;
    }

    /**
     * Wraps one palette in the subclass's item type. Subclasses such as DefaultColorAdapter also
     * call it from a field initializer, before their constructors finish.
     */
    protected abstract ITEM createItem(SkuUnit.Palette item);


    /**
     * Item for one palette swatch; the colour cache read by getColors and written by setColors
     * comes from the base item, while the getters below read the palette.
     */
    public static class ColorItem extends BaseColorAdapter.BaseColorItem {

        public ColorItem(SkuUnit.Palette palette) {
            super(palette);
        }

        public int getColorCount() {
            // Counts the palette data's colours, not the cached list, so after setPickedColor it
            // can differ from getColors().size().
            return getPalette().getData().getColorCount();
        }

        /** The SKU item's short name shown on the swatch; "" without one. */
        public String getName() {
            return getPalette().getSkuItem() == null ? "" : getPalette().getSkuItem().getShortName();
        }

        /** The SKU item's long name; "" without one. */
        public String getDescription() {
            return getPalette().getSkuItem() == null ? "" : getPalette().getSkuItem().getLongName();
        }

        /** Reads the palette's colours and keeps them on the item. */
        public Single<List<YMKPrimitiveData.DetectedColor>> loadColors() {
            // Nothing is read until the Single is subscribed, and the subscriber picks the thread.
            // On success the list is also cached through setColors, so the next bind uses it
            // without another load.
            return Single.fromCallable(getPalette()::getColors).doOnSuccess(this::setColors);
        }

        /** A colour picked for the swatch replaces its colours. */
        public void setPickedColor(YMKPrimitiveData.DetectedColor color) {
            // Collections.singletonList is immutable, so the cached list cannot be edited in place
            // afterwards; the swatch then takes the one-colour path of setColors.
            setColors(java.util.Collections.singletonList(color));
        }

        public YmkDatabase.PaletteInfos.PaletteInfo getPaletteInfo() {
            return PanelDataCenter.getPaletteInfo(getPalette().getPattern().getId(), getPalette().getId());
        }

        public boolean hasPatterns() {
            // Compares by reference with Pattern2.NONE, so only that exact instance counts as
            // having no pattern.
            return getPalette().getPattern() != SkuUnit.Pattern2.NONE;
        }

        public SkuColors getSkuColors() {
            // Builds a new SkuColors on each call from the palette's indices and series GUID.
            return new SkuColors(getPalette().getIndices(), getPalette().getSeriesGuid());
        }
    }

    /** The SKU's colour indexes of a swatch and the series they belong to. */
    public static final class SkuColors {
        private final List<Integer> indexes;
        private final String series;

        SkuColors(List<Integer> indexes, String series) {
            // Stores the given list as is, and getIndexes hands back that same list.
            this.indexes = indexes;
            this.series = series;
        }

        public List<Integer> getIndexes() {
            return indexes;
        }

        public String getSeries() {
            return series;
        }
    }

    /**
     * @see BaseColorViewHolder
     */
    public static class ColorViewHolder extends BaseColorAdapter.BaseColorViewHolder {
        /**
         * Protected so subclasses can draw on the swatch directly. It may be null when the layout
         * lacks it, and setColors then does nothing.
         */
        protected final MultiColorView colorView;

        /**
         * Each view here is looked up by id and may be missing from a layout. The setters that use
         * the mask, hot icon, serial, none, gloss and marker views skip the work when their view
         * is null.
         */
        private final TintableImageView maskView;
        private final View hotIconView;
        private final TextView serialNumberView;
        private final TintableImageView noneButton;
        private final TwoColorGradientView gradientView;
        private final View glossMaskView;
        private final View pickerMarkerView;

        public ColorViewHolder(final View view) {
            this(view, true);
        }

        public ColorViewHolder(final View view, boolean subtractPadding) {
            super(view, subtractPadding);

            // The whole item view gets 90 for ROTATION_90, 270 for ROTATION_270 and 0 for anything
            // else, including ROTATION_180. The rotation is read only once, so a holder keeps it
            // until it is recreated.
            if (CommonAdapter.getDeviceRotation() == Surface.ROTATION_90) {
                view.setRotation(90);
            } else if (CommonAdapter.getDeviceRotation() == Surface.ROTATION_270) {
                view.setRotation(270);
            } else {
                view.setRotation(0);
            }

            this.colorView = (MultiColorView) findView(R.id.colorItemColor);

            this.maskView = (TintableImageView) findView(R.id.colorItemMask);

            this.hotIconView = findView(R.id.colorItemHotIcon);
            this.serialNumberView = (TextView) findView(R.id.colorItemSerialNumber);

            this.gradientView = (TwoColorGradientView) findView(R.id.colorItemGradientColor);
            this.noneButton = (TintableImageView) findView(R.id.btn_livecam_none);

            this.glossMaskView = findView(R.id.colorGlossMask);

            this.pickerMarkerView = findView(R.id.colorPickerAdjustMarker);
        }

        public void setLabelTextColor(int color) {
            if (serialNumberView != null) {
                serialNumberView.setTextColor(color);
            }
        }

        /** Shows the palette's shade number. */
        public void bindPalette(SkuUnit.Palette palette) {
            if (serialNumberView != null) {
                serialNumberView.setText(palette.getIndexString());
            }
        }

        /**
         * Wraps the bitmap with the view's resources, which set the drawable's density. It then
         * goes through setMaskDrawable so the tint is refreshed.
         */
        public final void setMaskBitmap(final Bitmap bitmap) {
            if (this.maskView != null) {
                setMaskDrawable(new BitmapDrawable(
                        this.maskView.getContext().getResources(), bitmap));
            }
        }

        public final void setMaskDrawable(final Drawable drawable) {
            if (this.maskView != null) {
                this.maskView.setImageDrawable(drawable);
                // Called after the new drawable is set so the view's tint is applied to it.
                this.maskView.refreshTint();
            }
        }

        /**
         * Unlike setMaskDrawable, this tints with a fixed colour filter instead of refreshing the
         * view's own tint.
         */
        public final void setMaskBitmapWithColor(final Bitmap bitmap, final int color) {
            if (this.maskView != null) {
                this.maskView.setImageBitmap(bitmap);
                this.maskView.setColorFilter(ColorStateList.valueOf(color));
            }
        }

        /**
         * Sets the bitmap as background and shows the view; hideGloss only hides the view and
         * keeps that background.
         */
        public final void setGlossBitmap(final Bitmap bitmap) {
            if (this.glossMaskView != null) {
                this.glossMaskView.setBackground(new BitmapDrawable(this.glossMaskView.getContext().getResources(), bitmap));
                this.glossMaskView.setVisibility(View.VISIBLE);
            }
        }

        public final void hideGloss() {
            if (this.glossMaskView != null) {
                this.glossMaskView.setVisibility(View.GONE);
            }
        }

        /**
         * The list size picks the drawing: one colour fills the background and also sets the label
         * colour, two to four go to MultiColorView, and zero or more than four leave a transparent
         * swatch. Only the one-colour path updates the label colour, so it keeps its previous
         * colour otherwise. colors must not be null.
         */
        public void setColors(final List<YMKPrimitiveData.DetectedColor> colors) {
            if (this.colorView == null) {
                return;
            }

            switch (colors.size()) {
                case 1: {
                    final int argb = colors.get(0).getColor();
                    updateSerialColor(colors.get(0));
                    colorView.setBackgroundColor(argb);
                    break;
                }

                case 2: {
                    final int argb1 = colors.get(0).getColor();
                    final int argb2 = colors.get(1).getColor();

                    colorView.setColors(argb1, argb2);
                    break;
                }

                case 3: {
                    final int argb1 = colors.get(0).getColor();
                    final int argb2 = colors.get(1).getColor();
                    final int argb3 = colors.get(2).getColor();
                    colorView.setColors(argb1, argb2, argb3, 0.8f);
                    break;
                }

                case 4: {
                    final int argb1 = colors.get(0).getColor();
                    final int argb2 = colors.get(1).getColor();
                    final int argb3 = colors.get(2).getColor();
                    final int argb4 = colors.get(3).getColor();
                    colorView.setColors(argb1, argb2, argb3, argb4);
                    break;
                }

                default:
                    colorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Near-white swatches, with every channel at least 230, get a grey label of (138, 138,
         * 138). For example, (240, 235, 250) turns grey, while (229, 255, 255) keeps
         * getDefaultSerialColor. A null colour also falls back to the default.
         */
        public void updateSerialColor(YMKPrimitiveData.DetectedColor color) {
            if (serialNumberView != null) {
                final int fontColor;
                if (color != null
                        && (color.getRed() >= 230 && color.getGreen() >= 230 && color.getBlue() >= 230)) {
                    fontColor = Color.rgb(138, 138, 138);
                } else {
                    fontColor = getDefaultSerialColor();
                }
                serialNumberView.setTextColor(fontColor);
            }
        }

        protected final void setHotIconVisible(final boolean visible) {
            if (this.hotIconView != null) {
                hotIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        final void setSerialText(final String serialText) {
            // The literal text "null", in any case, is ignored, and the label keeps the text it
            // had.
            if (serialNumberView != null && !"null".equalsIgnoreCase(serialText)) {
                serialNumberView.setText(serialText);
            }
        }

        /**
         * Applies the given View visibility value to the serial label.
         */
        public final void isLocked(final int state) {
            if (this.serialNumberView != null) {
                this.serialNumberView.setVisibility(state);
            }
        }

        /**
         * The argument is the serial label's text size in pixels (COMPLEX_UNIT_PX), so it is not
         * scaled by density.
         */
        public final void shouldShowConsultation(final int drawable) {
            if (this.serialNumberView != null) {
                this.serialNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawable);
            }
        }

        public final void setSerialTypeface(final Typeface serialTypeface) {
            if (this.serialNumberView != null) {
                this.serialNumberView.setTypeface(serialTypeface);
            }
        }

        void setGradientColors(int startColor, int endColor) {
            gradientView.setColors(startColor, endColor);
        }

        void setGradientVisible(boolean visible) {
            // Hiding uses INVISIBLE, so the gradient keeps its space in the layout.
            gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Shows a gradient from the palette's first colour to its second only when the palette has
         * at least two colours and PanelDataCenter gives a lipstick style other than NONE for its
         * id. Fewer colours, a missing style or NONE hide the gradient.
         */
        public void createItem(SkuUnit.Palette palette) {
            if (palette.getData().getColors().size() < 2) {
                setGradientVisible(false);
            } else {
                final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getId());
                if (style == null || style.getStyle() == YMKPrimitiveData.LipstickStyle.Style.NONE) {
                    setGradientVisible(false);
                } else {
                    setGradientColors(palette.getData().getColors().get(0).getColor(),
                            palette.getData().getColors().get(1).getColor());
                    setGradientVisible(true);
                }
            }
        }


        public void setNoneColor(int noneColor) {
            if (noneButton != null) {
                // A single-colour ColorStateList gives the button the same tint in every state.
                ColorStateList list = ColorStateList.valueOf(noneColor);
                noneButton.setColorFilter(list);
            }
        }

        void setPickerMarkerVisible(boolean show) {
            if (pickerMarkerView != null) {
                pickerMarkerView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Label colour for every swatch that is not near-white; subclasses override it to change
         * that default.
         */
        protected int getDefaultSerialColor() {
            return Color.WHITE;
        }
    }

    /** Position of the palette with the id, or -1. */
    /** Whether the row can be applied: a row that is there and not locked. */
    public boolean isItemEnabled(int position) {
        // Calls ColorAdapter's own private isLocked, so a subclass method of the same name, such
        // as DefaultColorAdapter.isLocked, does not change this result.
        return isValidPosition(position) && !isLocked(position);
    }

    /** The row of the SKU, or -1. */
    public int indexOf(SkuMetadata sku) {
        // A null sku ends the loop at once and gives -1. Otherwise the first row whose SKU
        // metadata GUID equals the argument's is returned.
        for (int i = 0; sku != null && i < getItemCount(); i++) {
            if (sku.getGuid().equals(getItem(i).getSkuItem().getSkuMetadata().getGuid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first row whose palette id equals paletteId, or -1.
     * DefaultColorAdapter.highlight passes that result straight to setSelectedPosition.
     */
    public int positionOfId(String paletteId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getPalette().getId().equals(paletteId)) {
                return i;
            }
        }
        return -1;
    }
}
