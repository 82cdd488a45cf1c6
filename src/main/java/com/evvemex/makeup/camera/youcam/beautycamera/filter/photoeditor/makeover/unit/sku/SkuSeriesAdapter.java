/*
 * Turns a list of SKU series items into selectable row views, each with an image, an optional
 * title and a checkmark. The constructor registers a single view-type factory, which inflates the
 * given layout into a SkuSeriesViewHolder. The holder's constructor lays out the row for the
 * shared static orientation. onBindViewHolder then fills the row through bind and marks it with
 * setSelected against the adapter's selected position. select, hasSelection and indexOf let
 * callers move and query that selection, and indexOf matches items by SKU guid.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.pf.common.utility.ColorUtils;

import java.util.Collections;
import java.util.List;

class SkuSeriesAdapter extends ListAdapter<SkuPanel.SeriesItem, SkuSeriesAdapter.SkuSeriesViewHolder>
{
    /**
     * When true, consultation-mode rows get the smaller text sizes and two lines; it is passed to
     * every bind call.
     */
    private final boolean compact;

    /**
     * Shared by every adapter and holder, read from the device rotation once when the class loads
     * and changed only through setOrientation. Holders apply it in their constructors, so rows
     * that already exist keep their earlier layout.
     */
    private static int orientation = CommonAdapter.getDeviceRotation();
    /**
     * Horizontal margin put on both sides of each row when it is not rotated.
     */
    private static final int itemMargin = ColorUtils.getDimensionPixelSize(R.dimen.t4dp);

    SkuSeriesAdapter(Activity activity, List<SkuPanel.SeriesItem> items, int itemLayout, boolean compact)
    {
        // Only one view type exists, so the factory list has a single entry; compact is assigned
        // before the items are loaded.
        super(activity, Collections.singletonList(createViewHolderFactory(itemLayout)));
        this.compact = compact;
        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(SkuSeriesViewHolder viewHolder, int position)
    {
        // The base class binds first; bind and setSelected then write the row's content and
        // checkmark for this position.
        super.onBindViewHolder(viewHolder, position);
        viewHolder.bind(this, getItem(position), compact);
        viewHolder.setSelected(position == getSelectedPosition());
    }

    private static ActionTriggers.ViewTypeFactory<SkuSeriesViewHolder> createViewHolderFactory(int itemLayout)
    {
        return new ActionTriggers.ViewTypeFactory<SkuSeriesViewHolder>()
        {
            @Override
            public SkuSeriesViewHolder createViewHolder(LayoutInflater inflater, ViewGroup retainedActionsContainer)
            {
                return inflateViewHolder(inflater, retainedActionsContainer);
            }

            public SkuSeriesViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup retainedActionsContainer)
            {
                // Inflating against the parent with attachToRoot false gives the view layout
                // params from that parent, which the holder's constructor casts to
                // MarginLayoutParams. The passed inflater is unused; the container's context is
                // used instead.
                View view = LayoutInflater.from(retainedActionsContainer.getContext()).inflate(
                        itemLayout,
                        retainedActionsContainer,
                        false);
                return new SkuSeriesViewHolder(view, itemLayout);
            }
        };
    }

    static class SkuSeriesViewHolder extends ActionTriggers.TriggerEvent
    {
        private final ImageView seriesImage;
        private final ImageView thumbnailImage;
        private final TextView seriesText;
        private final View background;
        private final View checkmark;
        private final Drawable defaultTextBackground;
        private final Drawable defaultItemBackground;

        private final int layoutId;
        SkuSeriesViewHolder (View itemView, int layoutId)
        {
            super(itemView);

            //item orientation.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)itemView.getLayoutParams();
            // Orientation 1 drops the margins, scales the row to 90% and rotates it 90 degrees,
            // and 3 does the same with 270 degrees. Any other value restores itemMargin, full
            // scale and no rotation, with every property set explicitly in each branch.
            if (1 == getOrientation())
            {
                params.setMargins(0, 0, 0, 0);
                itemView.setLayoutParams(params);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(90);
            }
            else if (3 == getOrientation())
            {
                params.setMargins(0, 0, 0, 0);
                itemView.setLayoutParams(params);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(270);
            }
            else
            {
                params.setMargins(itemMargin, 0, itemMargin, 0);
                itemView.setLayoutParams(params);
                itemView.setScaleX(1);
                itemView.setScaleY(1);
                itemView.setRotation(0);
            }

            seriesImage = (ImageView) findView(R.id.sku_series_image);
            thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
            seriesText = (TextView) findView(R.id.sku_series_text);
            background = findView(R.id.sku_series_background);
            checkmark = findView(R.id.checkmarkIcon);
            // The layout's own backgrounds are captured once here so bind can put them back on a
            // row that earlier showed a luxury item.
            defaultTextBackground = seriesText.getBackground();
            defaultItemBackground = background.getBackground();
            this.layoutId = layoutId;
        }

        void bind(SkuSeriesAdapter seriesAdapter, SkuPanel.SeriesItem item, boolean compact)
        {
            // A badged item loads its image into the thumbnail view and hides the series image;
            // otherwise it is the reverse. INVISIBLE keeps both views' space in the layout.
            ActivityImageLoader.displayImage(item.showBadge ? thumbnailImage : seriesImage, item.imageUrl);
            seriesImage.setVisibility(item.showBadge ? View.INVISIBLE : View.VISIBLE);
            thumbnailImage.setVisibility(item.showBadge ? View.VISIBLE : View.INVISIBLE);
            // Text size and line count change only in consultation mode. In each branch the
            // one-brand layouts (plain and accessibility) get the smaller dimension; for example,
            // compact gives t6dp for them and t7dp for every other layout.
            if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
            {
                if (compact)
                {
                    seriesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (layoutId == R.layout.item_live_one_brand_sku_series || layoutId == R.layout.item_live_one_brand_sku_series_accessibility) ? ColorUtils.getDimensionPixelSize(R.dimen.t6dp) : ColorUtils.getDimensionPixelSize(R.dimen.t7dp));
                    seriesText.setLines(2);
                }

                else
                {
                    seriesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (layoutId == R.layout.item_live_one_brand_sku_series || layoutId == R.layout.item_live_one_brand_sku_series_accessibility) ? ColorUtils.getDimensionPixelSize(R.dimen.t9dp) : ColorUtils.getDimensionPixelSize(R.dimen.t10dp));
                    seriesText.setLines(1);
                    seriesText.setPadding(0, 0, 0, 0);
                }
            }
            String seriesTextValue = item.title;
            if (!TextUtils.isEmpty(seriesTextValue))
            {
                // The content description is the title followed by the accessibility button
                // string.
                seriesText.setText(seriesTextValue);
                seriesText.setVisibility(View.VISIBLE);
                seriesText.setContentDescription(seriesTextValue + Globals.getInstance().getString(R.string.accessibility_button));
            }
            else
            {
                // A null or empty title hides the text view but keeps its space.
                seriesText.setVisibility(View.INVISIBLE);
            }
            // Luxury backgrounds are set only for luxury SKUs; other items get the layout's backgrounds.
            if (SkuUnit.isLuxurySku(item.metadata))
            {
                seriesText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                background.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
            else
            {
                seriesText.setBackground(defaultTextBackground);
                background.setBackground(defaultItemBackground);
            }
        }

        void setSelected(boolean selected)
        {
            // When the checkmark view is null, this holder shows no selection state.
            if(checkmark != null) {
                checkmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Selects the position; false when it already was the selection, so nothing needs redrawing. */
    boolean select(int position)
    {
        if (position == getSelectedPosition())
        {
            return false;
        }
        setSelectedPosition(position);
        return true;
    }

    public boolean hasSelection()
    {
        // True only when the stored selected position passes the base class's isValidPosition
        // check.
        return isValidPosition(getSelectedPosition());
    }

    int indexOf(SkuMetadata metadata)
    {
        // Linear scan comparing SKU guids. For example, items with guids a, b, c and a metadata
        // with guid b give 1, and a guid not in the list gives -1.
        for(int i=0; i<getItemCount(); i++)
        {
            if(getItem(i).metadata.getGuid().equals(metadata.getGuid()))
            {
                return i;
            }
        }
        return -1;
    }
    //getter and setter for orientation
    public static int getOrientation() {
        return orientation;
    }

    /**
     * Although this is an instance method, it writes the shared static field, so it changes the
     * layout of rows created afterwards by every adapter.
     */
    public void setOrientation(int orientation) {
        SkuSeriesAdapter.orientation = orientation;
    }
}
