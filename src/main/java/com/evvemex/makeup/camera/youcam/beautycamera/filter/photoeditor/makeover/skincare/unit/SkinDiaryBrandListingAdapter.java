/*
 * A list adapter that shows skincare brand icons between a top spacer row and a bottom spacer row.
 * The constructor works out the spacer heights from LayoutMetrics and the screen height and stores
 * them in static fields, which the ViewType constants read when they create spacer views.
 * setBrands rebuilds the rows as top padding, one row per brand, then bottom padding. When a row
 * is bound, the brand holder loads its icon, shows the indicator only on the selected row, and
 * picks a border from the shared score.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.pf.common.utility.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Presents brand listing.
 */
public final class SkinDiaryBrandListingAdapter
        extends ListAdapter<SkinDiaryBrandListingAdapter.ListItem, SkinDiaryBrandListingAdapter.ListViewHolder> {
    /**
     * These heights are static so the enum constants can read them. They are shared by every
     * adapter, so spacer views created later use the metrics of the most recently constructed
     * adapter.
     */
    private static int paddingTopHeight;
    private static int paddingBottomHeight;

    @Override
    public final void onBindViewHolder(final ListViewHolder vh, final int position) {
        super.onBindViewHolder(vh, position);
        // Spacer holders inherit the empty bind of ListViewHolder, so only brand rows change on
        // binding.
        vh.bind(getActivity(), getItem(position), (getSelectedPosition() == position));
    }

    public static class LayoutMetrics {

        /**
         * Measured from the top of the list, this is where the selected brand image should end.
         */
        int selectedItemBottom; // paddingTopHeight + brandImageSize.height()
        int brandImageHeight;
        int bottomMargin;

        public LayoutMetrics(int selectedItemBottom, int brandImageHeight, int bottomMargin) {
            this.selectedItemBottom = selectedItemBottom;
            this.brandImageHeight = brandImageHeight;
            this.bottomMargin = bottomMargin;
        }
    }


    public SkinDiaryBrandListingAdapter(final Activity activity,
                                        final Iterable<SkinCareBrand> brands,
                                        LayoutMetrics layoutMetrics,
                                        final SkinCareDaily.Score score) {
        super(activity, Arrays.asList(ViewType.values()));
        // The top spacer plus one brand image adds up to selectedItemBottom; for example 500 minus
        // 120 gives a 380 px spacer.
        paddingTopHeight = layoutMetrics.selectedItemBottom - layoutMetrics.brandImageHeight;
        int heightScreen = Globals.getInstance().getResources().getDisplayMetrics().heightPixels;
        float heightNavigationBar = ColorUtils.getDimension(R.dimen.t70dp);
        // This is the screen height minus selectedItemBottom, the 70dp bar height and the bottom
        // margin. For example, 1920 - 500 - 210 - 30 = 1180 px. The result is not clamped, and
        // ViewGroup.LayoutParams reads -1 and -2 as MATCH_PARENT and WRAP_CONTENT.
        paddingBottomHeight = Math.round(heightScreen - layoutMetrics.selectedItemBottom - heightNavigationBar - layoutMetrics.bottomMargin);

        setBrands(brands, score);
    }


    @Override
    public int getItemViewType(final int position) {
        // The ordinal indexes the same ViewType.values() list that was handed to the super
        // constructor.
        return getItem(position).viewType.ordinal();
    }


    private void setBrands (final Iterable<SkinCareBrand> brands,
                    final SkinCareDaily.Score score) {
        final List<ListItem> data = new ArrayList<>();
        // The fixed padding items put spacers at both ends, so the brands themselves sit at
        // positions 1 through n.
        data.add(ListItem.TOP_PADDING);
        for (final SkinCareBrand brand : brands) {
            // Every brand row gets the same score, which decides the border that all of them show.
            data.add(new ListItem(ViewType.BRAND, brand, score));
        }
        data.add(ListItem.BOTTOM_PADDING);

        replaceItems(data);
    }

    public void updateBrands(final Iterable<SkinCareBrand> brands,
                  final SkinCareDaily.Score score) {
         // Replaces every row, spacers included; the spacer heights still come from the static
         // fields.
         setBrands(brands, score);
    }

    public enum ViewType implements ActionTriggers.ViewTypeFactory<ListViewHolder> {
        PADDING_TOP() {
            @Override
            public ListViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public final ListViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = new View(parent.getContext());
                // The height is read when the view is created, so spacer views that are reused
                // keep the height they were created with.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingTopHeight));
                return new PaddingViewHolder(view);
            }
        },
        BRAND() {
            @Override
            public ListViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public final ListViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_skin_care_brand_image, parent, false);
                return new BrandViewHolder(view);
            }
        },
        PADDING_BOTTOM() {
            @Override
            public ListViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public final ListViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingBottomHeight));
                return new PaddingViewHolder(view);
            }
        }
    }

    static class PaddingViewHolder extends ListViewHolder {
        PaddingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    static class BrandViewHolder extends ListViewHolder {
        final ImageView brandIcon;
        final View indicator;
        final View border;

        BrandViewHolder(final View itemView) {
            super(itemView);

            brandIcon = (ImageView) findView(R.id.brandIcon);
            indicator = findView(R.id.brandIndicator);
            border = findView(R.id.brandBorder);
        }

        @Override
        public void bind(Activity context, SkinDiaryBrandListingAdapter.ListItem item, final boolean selected) {
            // The image URL is the brand's description string, parsed as a Uri.
            Glide.with(context).load(Uri.parse(item.getImageUrl())).into(this.brandIcon);
            this.indicator.setVisibility(selected ? View.VISIBLE : View.GONE);
            this.applyBorder(item);
        }

        private void applyBorder(SkinDiaryBrandListingAdapter.ListItem item){
            // Scores without a case fall to default and leave the border background unchanged.
            switch(item.getScore()){
                case ALL:
                    this.border.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                    break;
                case SPOT:
                    this.border.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                    break;
                case TEXTURE:
                    this.border.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                    break;
                case WRINKLE:
                    this.border.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                    break;
                case DARK_CIRCLE:
                    this.border.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                    break;
                default:
                    break;
            }

        }

    }

    static class ListViewHolder extends ActionTriggers.TriggerEvent {
        ListViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * This default does nothing; BrandViewHolder overrides it, and spacer rows rely on it.
         */
        public void bind(Activity context, SkinDiaryBrandListingAdapter.ListItem item, final boolean selected) {}
    }

    public static class ListItem implements ListAdapter.ListItem {
        /**
         * Spacer items carry NULL_BRAND and a null score, which is only safe because spacer
         * holders never read the image URL or the score.
         */
        private static final ListItem TOP_PADDING = new ListItem(ViewType.PADDING_TOP, SkinCareBrand.NULL_BRAND, null);
        private static final ListItem BOTTOM_PADDING = new ListItem(ViewType.PADDING_BOTTOM, SkinCareBrand.NULL_BRAND, null);

        private final ViewType viewType;
        private final SkinCareBrand brand;
        private final SkinCareDaily.Score score;

        private ListItem(final ViewType viewType, final SkinCareBrand brand, final SkinCareDaily.Score score) {
            this.viewType = viewType;
            this.brand = brand;
            this.score = score;
        }

        public String getImageUrl() {
            return brand.getDescription();
        }

        public SkinCareBrand getBrand() {
            return brand;
        }

        public SkinCareDaily.Score getScore() {
            return score;
        }

        public ViewType getViewType() {
            return viewType;
        }
    }


}
