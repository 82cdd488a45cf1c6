/*
 * Builds the rows of a look-details list from the applied makeup edits and binds each kind of row
 * to its own view holder. The constructor takes a working DataEditCenter, walks its edited modes
 * (or its consultation modes), wraps each mode's record in a ParamData subclass, and sorts the
 * resulting DetailItems into a product section and a detail section. Each section gets a header
 * row only when it has rows. A DetailItem's ViewType is also the factory for its holder, so the
 * ordinal returned by getItemViewType selects the holder class that inflates and binds the row.
 * ParamData implementations read records, SKU metadata, and pattern, palette and color tables to
 * supply labels, bitmaps, colors, intensities and SKU items, and the holders only call those
 * getters. Product rows show a purchase or more-info button that follows the SKU item's
 * capabilities and, in consultation mode, preview mode; the same visibility decides whether the
 * row is enabled.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDetailPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.PaletteInfos;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SkuSetProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BitmapLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductInfoLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.palette.drawable.ColorBitmapPair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import widget.MultiColorView;
import w.RoundedColorView;
import w.TintableImageView;
import widget.TwoColorGradientView;

/**
 * Rows live in two lists, productItems and detailItems, which the constructor joins once and hands
 * to replaceItems. Later, isLastInSection compares rows by identity against the last element of
 * these same lists. Any code that rebuilds one list must therefore also replace the adapter's
 * items, or the dividers will be placed on the wrong rows.
 */
public class DetailAdapter extends ListAdapter<DetailAdapter.DetailItem, DetailAdapter.ItemViewHolder> {
    /**
     * The feature view types in their own order: 15 of the 19 constants, leaving out
     * SECTION_PRODUCT, SECTION_DETAIL, PRODUCT and PRODUCTS. The order differs from the enum's
     * declaration order (for example, HAIR_DYE comes before WIG here), so an index into this list
     * is not an ordinal.
     */
    public static final List<ViewType> VIEW_TYPES = ImmutableList.of(ViewType.GENERAL_FEATURE,
            ViewType.EYE_SHADOW,
            ViewType.EYE_BROW,
            ViewType.EYE_CONTACT,
            ViewType.EYE_LINES,
            ViewType.EYE_LASHES,
            ViewType.FOUNDATION,
            ViewType.HAIR_DYE,
            ViewType.WIG,
            ViewType.FACE_ART,
            ViewType.FACE_CONTOUR_PATTERN,
            ViewType.ACCESSORY,
            ViewType.BLUSH, ViewType.DOUBLE_EYELID, ViewType.LIPSTICK
    );

    /**
     * Product-section rows, with the header at index 0 when the list is non-empty. The constructor
     * adds one row here for every DetailItem whose ParamData is not locked.
     */
    private final List<DetailItem> productItems = new ArrayList<>();
    /**
     * Detail-section rows, with the header at index 0 when the list is non-empty. Each mode's
     * items are added here as a group, by the face-art rule or the locked/accessory rule in the
     * constructor.
     */
    private final List<DetailItem> detailItems = new ArrayList<>();

    /**
     * The enabled state that onBindViewHolder gives every row except PRODUCT rows. It starts true
     * and changes only through setItemsEnabled.
     */
    private boolean itemsEnabled = true;

    /**
     * Delegates with showProductOnly set to false, so both sections reach the adapter.
     */
    public DetailAdapter(Activity activity, DataEditCenter dataEditCenter) {
        this(activity, dataEditCenter, false);
    }

    /**
     * ParamData objects read from dataEditCenterClone, not from the argument. Each mode yields one
     * DetailItem, or up to two for FACE_CONTOUR. Each unlocked item also yields a product row, and
     * the final item list puts the product section before the detail section.
     */
    public DetailAdapter(Activity activity, DataEditCenter dataEditCenter, boolean showProductOnly) {
        // The enum values go to the superclass in declaration order, so each ViewType's ordinal
        // equals its index in that factory list. getItemViewType depends on this match.
        super(activity, Arrays.asList(ViewType.values()));

        // In consultation mode the working instance comes from copyForConsultation, otherwise from
        // the DataEditCenter copy constructor. A null argument gives a new, empty DataEditCenter,
        // and the hair-dye step below then does nothing because it checks dataEditCenter != null.
        DataEditCenter dataEditCenterClone = (dataEditCenter != null)
                ? (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? dataEditCenter.copyForConsultation() : new DataEditCenter(dataEditCenter))
                : new DataEditCenter();
        // The mode list drives the loop below. It comes from getConsultationModes in consultation
        // mode, otherwise from getEditedModes, and in both cases from the working instance, not
        // the argument.
        List<BeautyMode> modes = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? dataEditCenterClone.getConsultationModes() : dataEditCenterClone.getEditedModes();

        // Outside consultation mode, when the source has a hair-dye effect, the working instance's
        // HAIR_DYE record is set to the source's record before any ParamData is built.
        // HairDyeParamData and ProductsHolder, which reads getEditCenter().getRecord(HAIR_DYE),
        // therefore see that record.
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && dataEditCenter != null && dataEditCenter.hasEffect(BeautyMode.HAIR_DYE)) {
            dataEditCenterClone.setRecord(BeautyMode.HAIR_DYE, dataEditCenter.getRecord(BeautyMode.HAIR_DYE));
        }
        // Each pass builds detailItemsUpdate for one mode, then routes those items into
        // productItems and detailItems. paramData ends up holding the last ParamData created in
        // the pass, and that object alone decides whether the whole group enters the detail
        // section.
        for (BeautyMode beautyMode : modes) {
            ArrayList<DetailItem> detailItemsUpdate = new ArrayList<>();
            ParamData paramData = null;

            // A mode without a case here reaches default and throws IllegalArgumentException,
            // which aborts construction. Supporting a new BeautyMode therefore needs a case here
            // and a ParamData subclass.
            switch (beautyMode) {
                case MUSTACHE:
                    paramData = new MustacheParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.GENERAL_FEATURE, this));
                    break;

                case SKIN_TONER:
                    paramData = new SkinTonerParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.FOUNDATION, this));
                    break;

                case LIP_STICK:
                    paramData = new LipstickParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.LIPSTICK, this));
                    break;

                case EYE_SHADOW:
                    paramData = new EyeShadowParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.EYE_SHADOW, this));
                    break;

                case EYE_BROW:
                    paramData = new EyeBrowParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.EYE_BROW, this));
                    break;

                case EYE_CONTACT:
                    paramData = new EyeContactParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.EYE_CONTACT, this));
                    break;

                case FACE_CONTOUR:
                    // contour and highlight may both be present; each gets its own item
                    if (dataEditCenterClone.getContourRecord() != null) {
                        paramData = new ContourParamData(dataEditCenterClone);
                        detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.FACE_CONTOUR_PATTERN, this));
                    }

                    if (dataEditCenterClone.getHighlightRecord() != null) {
                        paramData = new HighlightParamData(dataEditCenterClone);
                        detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.FACE_CONTOUR_PATTERN, this));
                    }
                    // When neither record exists, no item is made and paramData stays null, so the
                    // null check after the routing loop throws. When both exist, paramData ends as
                    // the HighlightParamData, so the highlight's lock state decides whether both
                    // the contour row and the highlight row enter the detail section.
                    break;

                case FACE_ART:
                    paramData = new FaceArtParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.FACE_ART, this));
                    break;

                case HAIR_DYE:
                    paramData = new HairDyeParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.HAIR_DYE, this));
                    break;

                // Necklace, earrings, hat, hair band and eyewear all use the ACCESSORY row type
                // and differ only in their AccessoryParamData subclass, which supplies the label
                // and mode.
                case NECKLACE:
                    paramData = new NecklaceParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.ACCESSORY, this));
                    break;

                case EARRINGS:
                    paramData = new EarringsParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.ACCESSORY, this));
                    break;

                case HAT:
                    paramData = new HatParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.ACCESSORY, this));
                    break;

                case HAIR_BAND:
                    paramData = new HairBandParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.ACCESSORY, this));
                    break;

                case EYE_LINES:
                    paramData = new EyeLinesParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.EYE_LINES, this));
                    break;

                case EYE_LASHES:
                    paramData = new EyeLashesParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.EYE_LASHES, this));
                    break;

                case DOUBLE_EYELID:
                    paramData = new DoubleEyelidParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.DOUBLE_EYELID, this));
                    break;

                case EYE_WEAR:
                    paramData = new EyewearParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.ACCESSORY, this));
                    break;

                case BLUSH:
                    paramData = new BlushParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.BLUSH, this));
                    break;

                case WIG:
                    paramData = new WigParamData(dataEditCenterClone);
                    detailItemsUpdate.add(new DetailItem(paramData.getLabel(), paramData, ViewType.WIG, this));
                    break;

                default:
                    throw new IllegalArgumentException();
            }

            // Items whose ParamData is locked get no product row. Every other item gets a product
            // row that reuses its label and ParamData under a product view type, so the same
            // ParamData object can back two rows, one in each section.
            for (DetailItem detailItem : detailItemsUpdate) {
                if (detailItem.param.isLocked()) continue;

                // Only hair dye can become a PRODUCTS row. With more than one color for view (two
                // dyes, for example) it gets ProductsHolder, which lists one product per palette
                // GUID. A single-color hair dye and every other mode get a PRODUCT row.
                switch (detailItem.param.getBeautyMode()) {
                    case HAIR_DYE:
                        if (detailItem.param.getColorsForView().size() > 1) {
                            productItems.add(new DetailItem(detailItem.label, detailItem.param, ViewType.PRODUCTS, this));
                        } else {
                            productItems.add(new DetailItem(detailItem.label, detailItem.param, ViewType.PRODUCT, this));
                        }
                        break;
                    default:
                        productItems.add(new DetailItem(detailItem.label, detailItem.param, ViewType.PRODUCT, this));
                }
            }

            // This check sits after the routing loop but loses nothing: when paramData is null,
            // detailItemsUpdate is empty and the loop added no rows. Of the cases above, only
            // FACE_CONTOUR with neither record can get here.
            if (paramData == null) {
                throw new IllegalArgumentException();
            }

            // Detail-section rule. Face art joins when getBitmaps returns at least one thumbnail.
            // Any other mode joins when it is locked or not an accessory, so an unlocked accessory
            // appears only in the product section. Example: an unlocked lipstick appears in both
            // sections, an unlocked necklace only in products, and a locked eyebrow only in
            // details.
            switch (paramData.getBeautyMode()) {
                case FACE_ART: // hide empty face art category
                    if (!paramData.getBitmaps().isEmpty()) {
                        detailItems.addAll(detailItemsUpdate);
                    }
                    break;

                default:
                    if (paramData.isLocked() || !paramData.getBeautyMode().isAccessory()) {
                        detailItems.addAll(detailItemsUpdate);
                    }
                    break;
            }
        }

        // A header is inserted at index 0 only when its list already has rows. An empty section
        // therefore has no header, and hasProductSection and hasDetailSection return false for it.
        if(!productItems.isEmpty()) {
            productItems.add(0, new DetailItem(
                    Globals.getInstance().getString(R.string.details_product),
                    null,
                    ViewType.SECTION_PRODUCT,
                    this
            ));
        }

        if(!detailItems.isEmpty()) {
            // The detail header text depends on whether a video consultation is active; the
            // product header text is fixed.
            detailItems.add(0, new DetailItem(
                    VideoConsultationUtility.isVideoConsultation() ? AppContext.get().getString(R.string.shop_the_look) : AppContext.get().getString(R.string.look_details),
                    null,
                    ViewType.SECTION_DETAIL,
                    this
            ));
        }

        // With showProductOnly the detail rows are still built and kept in detailItems but never
        // reach the adapter. Example: [product header, lipstick, necklace] plus [detail header,
        // lipstick, eyebrow] gives six adapter rows, or only the first three when showProductOnly
        // is true.
        if (showProductOnly) {
            replaceItems(CollectionUtils.concat(productItems));
        } else {
            replaceItems(CollectionUtils.concat(productItems, detailItems));
        }
    }

    /**
     * Returns the ordinal, which matches the ViewType's index in the factory list passed to the
     * superclass constructor.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType.ordinal();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The superclass binds first, then the holder fills its own views, then onBindViewHolder
        // hides the divider on the last row of each section.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
        holder.setDividerVisible(!isLastInSection(position));

        // PRODUCT items manage their own enabled state
        if (getItem(position).viewType != ViewType.PRODUCT) {
            holder.itemView.setEnabled(itemsEnabled);
        }
    }

    /**
     * Stores the flag and calls refresh. The flag only reaches a row when onBindViewHolder runs
     * for it again.
     */
    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
        refresh();
    }

    /**
     * Scans every row and returns true at the first SECTION_PRODUCT header. The constructor adds
     * that header only when at least one unlocked item exists.
     */
    public boolean hasProductSection() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).viewType == ViewType.SECTION_PRODUCT) {
                return true;
            }
        }

        return false;
    }

    /** The view types of the look's feature rows: all but the section headers and product rows. */
    public static final java.util.Set<ViewType> featureViewTypes = java.util.Collections.unmodifiableSet(java.util.EnumSet.complementOf(
            java.util.EnumSet.of(ViewType.SECTION_PRODUCT, ViewType.SECTION_DETAIL, ViewType.PRODUCT, ViewType.PRODUCTS)));

    /**
     * The same scan for SECTION_DETAIL. It returns false when showProductOnly kept the detail rows
     * out of the adapter, even though detailItems itself is non-empty.
     */
    public boolean hasDetailSection() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).viewType == ViewType.SECTION_DETAIL) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares by reference against the last element of productItems and of detailItems. These are
     * the same objects passed to replaceItems, so the last row of each section gets no divider. A
     * header never matches, because each header is inserted at index 0 ahead of at least one row.
     */
    private boolean isLastInSection(int position) {
        final DetailItem detailItem = getItem(position);
        if (!productItems.isEmpty()) {
            if (detailItem == productItems.get(productItems.size() - 1)) {
                return true;
            }
        }

        if (!detailItems.isEmpty()) {
            if (detailItem == detailItems.get(detailItems.size() - 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * One adapter row. param is null for section headers, so only SectionHolder may bind a header.
     * adapter is the back-reference that holders use to get the Activity for nested adapters and
     * image caches.
     */
    public static class DetailItem implements ListAdapter.ListItem {
        private final String label;
        public final ParamData param;
        public final ViewType viewType;
        private final DetailAdapter adapter;

        /**
         * Private, so rows can only be created by code inside DetailAdapter.
         */
        private DetailItem(String label, ParamData paramData, ViewType viewType, DetailAdapter adapter) {
            this.label = label;
            this.param = paramData;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Swatch rows show colors through a ColorChooserPanel plus up to five intensity labels, and
     * replace the MultiColorView path of GeneralFeatureHolder.
     */
    static abstract class SwatchHolder extends GeneralFeatureHolder {
        /**
         * Five label ids, one per swatch slot. bindColors writes color i into the label at index
         * i.
         */
        static final List<Integer> intensityIds = ImmutableList.of(
                R.id.colorIntensity1,
                R.id.colorIntensity2,
                R.id.colorIntensity3,
                R.id.colorIntensity4,
                R.id.colorIntensity5
        );

        final List<TextView> intensityViews = new ArrayList<>();
        final View intensityContainer = findView(R.id.intensity_text_container);
        /**
         * Built while fields are initialized. That happens after the GeneralFeatureHolder
         * constructor but before any subclass field initializer or subclass constructor body runs.
         * A createBuilder override may therefore use itemView but must not read fields declared in
         * its own class.
         */
        final ColorChooserPanel chooser = this.createBuilder()
                .build();

        /**
         * Looks up the labels in intensityIds order, so intensityViews index 0 is
         * R.id.colorIntensity1 and index 4 is R.id.colorIntensity5.
         */
        public SwatchHolder(View view) {
            super(view);
            for (int id : intensityIds) {
                intensityViews.add((TextView) findView(id));
            }
        }

        /**
         * Supplies the panel configuration. It is called exactly once per holder, from the chooser
         * field initializer.
         */
        abstract ColorChooserPanel.Builder createBuilder();

        /**
         * Does not call super.bind, so intensityText is never set for swatch rows. An unlocked
         * hair dye or eye shadow only passes its colors to the chooser and hides the intensity
         * labels. A locked one, and every other mode, goes through bindColors and shows the
         * labels.
         */
        @Override
        void bind(DetailItem detailItem) {
            ParamData paramData = detailItem.param;
            featureName.setText(detailItem.label);
            patternImage.setImageBitmap(paramData.getPatternBitmap());

            switch (paramData.getBeautyMode()) {
                case HAIR_DYE:
                case EYE_SHADOW:
                    if (detailItem.param.isLocked()) {
                        bindColors(detailItem.param.getColorsForView());
                        intensityContainer.setVisibility(View.VISIBLE);
                    } else {
                        chooser.setColors(detailItem.param.getColorsForView());
                        intensityContainer.setVisibility(View.GONE);
                    }
                    break;
                default:
                    bindColors(detailItem.param.getColorsForView());
                    intensityContainer.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Replaces the MultiColorView handling, so the inherited colors field is not updated.
         * Example: three colors at 40, 30 and 20 show 40%, 30% and 20% in slots one to three,
         * while slots four and five are hidden and read 0%. A sixth color would get a chooser
         * entry but no label.
         */
        @Override
        void bindColors(List<YMKPrimitiveData.DetectedColor> colors) {
            chooser.setColors(colors);
            for (int index = 0; index < intensityViews.size(); ++index) {
                intensityViews.get(index).setVisibility(index < colors.size() ? View.VISIBLE : View.GONE);
                intensityViews.get(index).setText((index < colors.size() ? colors.get(index).getIntensity() : 0) + "%");
            }
        }
    }

    /**
     * Wig row. The intensity is shown inverted, and the color block is swapped for a placeholder
     * when the wig model is colored.
     */
    static class WigHolder extends GeneralFeatureHolder {
        private View colorsContainer, intensityPlaceholder;

        public WigHolder(View view) {
            super(view);
            colorsContainer = findView(R.id.details_colors_container);
            intensityPlaceholder = findView(R.id.details_intensity_place_holder);
        }

        @Override
        void bind(DetailItem detailItem) {
            // super.bind already calls formatIntensity, which resolves to the override below. The
            // setText that follows writes the same inverted value, and the visibility update runs
            // after it.
            super.bind(detailItem);
            intensityText.setText(formatIntensity(detailItem.param));
            updateWigVisibility(detailItem);
        }

        @Override
        String formatIntensity(ParamData paramData) {
            // Shows the complement of the record intensity: 30 becomes 70%, 100 becomes 0% and 0
            // becomes 100%.
            return (100 - paramData.getIntensity()) + "%";
        }

        /**
         * If createSkuItem throws or does not return a Pattern2, the warning is logged and
         * Pattern2.NONE's data decides visibility instead.
         */
        private void updateWigVisibility(DetailItem detailItem) {
            SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.NONE;
            try {
                pattern = (SkuUnit.Pattern2) detailItem.param.createSkuItem();
            } catch (Exception e) {
                Log.w("DetailAdapter", "Wig data item should be a pattern!!!", e);
            }

            // A COLORED wig model hides the colors container and shows the intensity placeholder.
            // Any other model mode shows the colors and hides the placeholder.
            boolean isColored = pattern.getData().getWigModelMode() == YMKPrimitiveData.WigModelMode.COLORED;
            colorsContainer.setVisibility(isColored ? View.GONE : View.VISIBLE);
            intensityPlaceholder.setVisibility(isColored ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Blush row: the general bind, then an intensity taken from the record through getIntensity
     * instead of from the first detected color.
     */
    static class BlushHolder extends GeneralFeatureHolder {
        public BlushHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);
            intensityText.setText(detailItem.param.getIntensity() + "%");
        }
    }

    /**
     * Eye-contact row: a fixed strength icon, the record's pattern value as the shape intensity,
     * and the record intensity as the main percentage.
     */
    static class EyeContactHolder extends ShapeHolder {
        public EyeContactHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);

            final ParamData paramData = detailItem.param;
            shapeImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/misc/strenth_eyecontact.png"));
            shapeIntensityText.setText(paramData.getSecondaryIntensity() + "%");
            intensityText.setText(paramData.getIntensity() + "%");
        }
    }

    /**
     * Foundation row. It replaces the pattern image set by super.bind with a fixed foundation
     * asset, and overwrites the first-color intensity with the record intensity.
     */
    static class FoundationHolder extends GeneralFeatureHolder {
        public FoundationHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);
            patternImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/skintoner/pattern_foundation.png"));
            intensityText.setText(detailItem.param.getIntensity() + "%");
        }
    }

    /**
     * Double-eyelid row: the general bind, with the intensity text overwritten by the record
     * intensity.
     */
    static class DoubleEyelidHolder extends GeneralFeatureHolder {
        public DoubleEyelidHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);
            intensityText.setText(detailItem.param.getIntensity() + "%");
        }
    }

    /**
     * Contour and highlight rows use a chooser with an active drawable only, no text and an empty
     * arrow-id list.
     */
    static class FaceContourHolder extends SwatchHolder {
        FaceContourHolder(View view) {
            super(view);
        }

        @Override
        ColorChooserPanel.Builder createBuilder() {
            final Drawable activeDrawable = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
            return new ColorChooserPanel.Builder(itemView)
                    .setActiveDrawable(activeDrawable)
                    .setArrowIds(Collections.emptyList());
        }
    }

    /**
     * Eye-shadow rows use a chooser with text enabled, separate inactive and active drawables, and
     * an empty arrow-id list.
     */
    static class EyeShadowHolder extends SwatchHolder {
        public EyeShadowHolder(View view) {
            super(view);
        }

        @Override
        ColorChooserPanel.Builder createBuilder() {
            final Drawable activeDrawable = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
            final Drawable inactiveDrawable = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
            return new ColorChooserPanel.Builder(itemView)
                    .enableText()
                    .setInactiveDrawable(inactiveDrawable)
                    .setActiveDrawable(activeDrawable)
                    .setArrowIds(Collections.emptyList());
        }
    }

    /**
     * Eye-lines row: the general bind, then the record intensity.
     */
    static class EyeLinesHolder extends GeneralFeatureHolder {
        public EyeLinesHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);
            intensityText.setText(detailItem.param.getIntensity() + "%");
        }
    }

    /**
     * Eye-lashes row: the general bind, then the record intensity.
     */
    static class EyeLashesHolder extends GeneralFeatureHolder {
        public EyeLashesHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);
            intensityText.setText(detailItem.param.getIntensity() + "%");
        }
    }

    /**
     * A row that lists several products in its own nested RecyclerView. The constructor creates it
     * only for a hair dye with more than one color.
     */
    static class ProductsHolder extends FeatureHolder {
        final RecyclerView recyclerView = (RecyclerView) findView(R.id.details_products_recycler_view);

        /**
         * Created on this holder's first bind and reused for every later bind of the same holder.
         */
        ListAdapter<ProductItem, ProductItemHolder> productAdapter;

        /**
         * The backing list of the nested adapter. ProductItemHolder.bind reads it directly with
         * the nested adapter position.
         */
        List<ProductItem> productItems;

        private final ActionTriggers.OnItemTriggerListener triggerListener = new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                final YMKDetailPageEvent.Builder pageEvent;

                // The operation is picked by which button is visible on the tapped row, with
                // purchase checked first. If neither is visible, the method returns false and the
                // event counts as unhandled.
                if (isViewVisible(event, R.id.details_purchase)) {
                    pageEvent = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE);
                } else if (isViewVisible(event, R.id.details_more_info)) {
                    pageEvent = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.MORE_INFO);
                } else {
                    return false;
                }

                // Reads the product info stored on the AdapterItem. ProductItemHolder.bind
                // replaces the initial EMPTY state with loaded info the first time it binds that
                // item.
                ProductItem productItem = productAdapter.getItem(event.getAdapterPosition());

                SkuUnit.Palette paletteSkuItem = new SkuUnit.Palette(
                        productItem.adapterItem.getState().getSkuMetadata(),
                        productItem.adapterItem.getInfo().id);

                // The page event, tagged with the palette's id, is sent before any action runs.
                pageEvent.setSkuGuid(paletteSkuItem.getId()).send();

                SkuActionListener actionListener = new SkuActionHandler();

                // Only the first applicable action runs, in this priority: community, purchase,
                // more info, free sample. The listener returns true even when none of them
                // applies.
                if (paletteSkuItem.canOpenCommunity()) {
                    actionListener.openCommunity(productAdapter.getActivity(), paletteSkuItem);
                } else if (paletteSkuItem.canShop()) {
                    actionListener.purchase(productAdapter.getActivity(), paletteSkuItem);
                } else if (paletteSkuItem.canRequestInfo()) {
                    actionListener.requestMoreInfo(productAdapter.getActivity(), paletteSkuItem);
                } else if (paletteSkuItem.canRequestSample()) {
                    actionListener.requestFreeSample(productAdapter.getActivity(), paletteSkuItem);
                }

                return true;
            }

            // A button counts only when it is found in the tapped row's view and is VISIBLE; a
            // GONE or INVISIBLE button does not count.
            boolean isViewVisible(ActionTriggers.TriggerEvent event, int id) {
                final View view = event.itemView.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE;
            }
        };

        /**
         * Pairs the row's ParamData with one product entry. The AdapterItem carries the product
         * key (mode and id) and the product info once it has been loaded.
         */
        public final class ProductItem implements ListAdapter.ListItem {
            private final ParamData param;
            private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem adapterItem;

            public ProductItem(ParamData param, SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem p) {
                this.param = param;
                this.adapterItem = p;
            }
        }

        /**
         * Holder for one nested product row; it reads ProductsHolder.productItems directly.
         */
        class ProductItemHolder extends ActionTriggers.TriggerEvent {
            final ImageView brandImage = (ImageView) findView(R.id.details_brand_image);
            final TextView brandName = (TextView) findView(R.id.details_brand_name);
            final TextView productLongName = (TextView) findView(R.id.details_product_long_name);
            final TextView shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
            final TextView shadeName = (TextView) findView(R.id.details_shade_long_name);
            final View purchaseButton = findView(R.id.details_purchase);
            final View moreInfoButton = findView(R.id.details_more_info);
            final View divider = findView(R.id.details_product_divider);

            ProductItemHolder(View view) {
                super(view);
                // Gives every nested row the same selector background.
                view.setBackgroundResource(R.drawable.image_selector_detail_item);
            }

            void bind(int p) {
                // p is the nested adapter position, and the divider is hidden only on the last
                // product. Example: with three products, rows 0 and 1 show a divider and row 2
                // does not.
                divider.setVisibility(p != productItems.size()-1 ? View.VISIBLE : View.GONE);

                ProductItem item = productItems.get(p);

                ProductInfoLoader.ProductInfo loadedInfo = item.adapterItem.getState();

                // ProductInfo.EMPTY marks info that has not been loaded yet. The loaded value is
                // stored back through setState, so later binds and the trigger listener skip the
                // load.
                if (loadedInfo == ProductInfoLoader.ProductInfo.EMPTY) {
                    loadedInfo = ProductInfoLoader.load(item.adapterItem.getInfo().mode, item.adapterItem.getInfo().id);
                    // A PERFECT_SKU result is logged with a stack trace, but it is still stored
                    // and shown.
                    if (loadedInfo.getSkuMetadata() == SkuManager2.PERFECT_SKU) {
                        Log.w("DetailAdapter", "The sku id " + item.adapterItem.getInfo().id + " not in ready Sku.", new IllegalArgumentException());
                    }
                    item.adapterItem.setState(loadedInfo);
                }

                final String imagePath = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.resolveImagePath(loadedInfo.getSkuMetadata(), item.adapterItem.getInfo().mode);

                // The brand image is only updated when the view exists and a path resolves;
                // otherwise it keeps its previous bitmap and visibility. A loaded bitmap is
                // cropped to its top 75 percent, so 200x400 becomes 200x300. A failed load hides
                // the view.
                if (brandImage != null && !TextUtils.isEmpty(imagePath)) {
                    // from product info
                    Bitmap rawBitmap = AssetUtils.loadBitmap(imagePath);
                    if (rawBitmap != null) {
                        Bitmap bitmap =
                                Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), (int)(rawBitmap.getHeight() * .75));
                        brandImage.setImageBitmap(bitmap);
                        brandImage.setVisibility(View.VISIBLE);
                    } else {
                        brandImage.setVisibility(View.GONE);
                    }
                }

                // Brand and product names each hide their view when empty instead of showing blank
                // text.
                if (!TextUtils.isEmpty(loadedInfo.getBrandName())) {
                    brandName.setText(loadedInfo.getBrandName());
                    brandName.setVisibility(View.VISIBLE);
                }else {
                    brandName.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(loadedInfo.getProductName())) {
                    productLongName.setText(loadedInfo.getProductName());
                    productLongName.setVisibility(View.VISIBLE);
                }else {
                    productLongName.setVisibility(View.GONE);
                }

                // Both shade views get the same text. Missing info clears the text but leaves
                // visibility to the lines at the end of this method.
                if (!TextUtils.isEmpty(loadedInfo.getItemName())) {
                    shadeNameTop.setText(loadedInfo.getItemName());
                    shadeName.setText(loadedInfo.getItemName());
                } else {
                    shadeNameTop.setText("");
                    shadeName.setText("");
                }

                // Built from the state stored above, so it reflects the loaded metadata and not
                // EMPTY.
                final SkuUnit.Palette palette = new SkuUnit.Palette(item.adapterItem.getState().getSkuMetadata(), item.adapterItem.getInfo().id);

                // Purchase shows only when shopping is possible and community is not. Otherwise
                // more-info shows if info, sample or community is possible. Example: canShop and
                // canOpenCommunity both true give no purchase button and a more-info button.
                boolean buyButtonVisible = palette.canShop() && !palette.canOpenCommunity();
                boolean infoButtonVisible = !buyButtonVisible && (palette.canRequestInfo() || palette.canRequestSample() || palette.canOpenCommunity());

                // In consultation mode both buttons stay hidden unless preview mode is on. The &=
                // can only turn a visible button off, never on.
                if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                    boolean previewMode = ConsultationModeUnit.getInstance().isPreviewMode();
                    buyButtonVisible &= previewMode;
                    infoButtonVisible &= previewMode;
                }

                purchaseButton.setVisibility(buyButtonVisible ? View.VISIBLE : View.GONE);
                moreInfoButton.setVisibility(infoButtonVisible ? View.VISIBLE : View.GONE);

                // The row is enabled only while a button shows, which matches the cases the
                // trigger listener can act on.
                itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE || moreInfoButton.getVisibility() == View.VISIBLE);

                // Takes the color whose index equals this row's position and paints it into the
                // first chooser slot only. A row whose position is at or past the color count
                // leaves that slot as it was. Example: with two colors and three products, the
                // third row gets no color update.
                if (p < item.param.getColorsForView().size()) {
                    YMKPrimitiveData.DetectedColor detectedColor = item.param.getColorsForView().get(p);
                    View aux = findView(ColorChooserPanel.chooserIds.get(0));
                    if (aux != null) {
                        aux.setVisibility(View.VISIBLE);
                        RoundedColorView roundedColorView = (RoundedColorView) aux.findViewById(R.id.colorView);
                        roundedColorView.setColor(detectedColor.getColor());
                    }
                }
                // Whatever the color count, nested rows always show the lower shade-name view and
                // hide the top one.
                shadeNameTop.setVisibility(View.GONE);
                shadeName.setVisibility(View.VISIBLE);
            }
        }

        public ProductsHolder(View view) {
            super(view);
        }

        /**
         * Sets the label on every bind. The nested adapter and its items are built only when
         * productAdapter is null, but the adapter is reattached to the RecyclerView on each bind.
         */
        @Override
        void bind(DetailItem detailItem) {
            featureName.setText(detailItem.label);
            if (productAdapter == null) {
                // The nested adapter has a single view type: getItemViewType returns 0, the index
                // of the only factory in the list. onBindViewHolder passes the position on to
                // ProductItemHolder.bind.
                productAdapter = new ListAdapter<ProductItem, ProductItemHolder>(detailItem.adapter.getActivity(),
                        Lists.newArrayList((ActionTriggers.ViewTypeFactory<ProductItemHolder>) (inflater, parent) -> createItemHolder(inflater, parent))) {
                    @Override
                    public int getItemViewType(int position) {
                        return 0;
                    }

                    @Override
                    public void onBindViewHolder(ProductItemHolder holder, int position) {
                        super.onBindViewHolder(holder, position);
                        holder.bind(position);
                    }
                };

                // One listener instance serves every nested row.
                productAdapter.setOnItemTriggerListener(triggerListener);
                productItems = new ArrayList<>();

                // Only hair dye produces entries: one per palette GUID in the HAIR_DYE record, in
                // record order. Every other mode, or a GUID list that CollectionUtils2.isEmpty
                // reports as empty, leaves the nested list empty.
                switch (detailItem.param.getBeautyMode()) {
                    case HAIR_DYE:
                        // This record comes from the adapter's working DataEditCenter. Outside
                        // consultation mode, the constructor copied it over from the caller's
                        // instance.
                        List<String> ids = detailItem.param.getEditCenter().getRecord(BeautyMode.HAIR_DYE).getPaletteGuids();

                        if (!CollectionUtils2.isEmpty(ids)) {
                            for (String id : ids) {
                                productItems.add(new ProductItem(detailItem.param, new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.AdapterItem(
                                        new SkuSetProductItemInfoUnit.SkuItemKey(detailItem.param.getBeautyMode(), id)
                                )));
                            }
                        }
                        break;
                    default:
                        break;
                }

                productAdapter.replaceItems(productItems);
            }
            recyclerView.setAdapter(productAdapter);
        }

        /**
         * Inflates one nested product row with attachToRoot false, as RecyclerView item views
         * require.
         */
        private ProductItemHolder createItemHolder(LayoutInflater inflater, ViewGroup parent) {
            return new ProductItemHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
        }
    }

    /**
     * Single-product row. It shows SKU details and a purchase or more-info button, and unlike
     * other rows it sets its own enabled state.
     */
    static class ProductHolder extends FeatureHolder {
        final ImageView brandImage = (ImageView) findView(R.id.details_brand_image);
        final TextView brandName = (TextView) findView(R.id.details_brand_name);
        final TextView productLongName = (TextView) findView(R.id.details_product_long_name);
        final TextView shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
        final TextView shadeName = (TextView) findView(R.id.details_shade_long_name);

        final View purchaseButton = findView(R.id.details_purchase);
        final View moreInfoButton = findView(R.id.details_more_info);

        ProductHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            // Brand text is the SKU's vendor name and the long name comes from getSkuName. Both
            // shade views get the color name, and the color count below decides which one is
            // visible.
            featureName.setText(detailItem.label);
            brandImage.setImageBitmap(detailItem.param.getPreviewBitmap());
            brandName.setText(detailItem.param.getSkuKey());
            productLongName.setText(detailItem.param.getSkuName());
            shadeNameTop.setText(detailItem.param.getColorName());
            shadeName.setText(detailItem.param.getColorName());

            SkuUnit.SkuItem<?> skuSetItem = detailItem.param.createSkuItem();

            // The same rules as nested product rows: purchase when shopping is possible without
            // community, otherwise more-info when info, sample or community is possible.
            boolean buyButtonVisible = skuSetItem.canShop() && !skuSetItem.canOpenCommunity();
            boolean infoButtonVisible = !buyButtonVisible && (skuSetItem.canRequestInfo() || skuSetItem.canRequestSample() || skuSetItem.canOpenCommunity());

            if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                boolean previewMode = ConsultationModeUnit.getInstance().isPreviewMode();
                buyButtonVisible &= previewMode;
                infoButtonVisible &= previewMode;
            }

            purchaseButton.setVisibility(buyButtonVisible ? View.VISIBLE : View.GONE);
            moreInfoButton.setVisibility(infoButtonVisible ? View.VISIBLE : View.GONE);

            // onBindViewHolder skips its own setEnabled call for PRODUCT rows, so this value is
            // the one that stays.
            itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE || moreInfoButton.getVisibility() == View.VISIBLE);

            List<YMKPrimitiveData.DetectedColor> colors = detailItem.param.getColorsForView();

            // With no colors, the swatch slots and the shade-name visibility keep whatever state
            // they had before this bind.
            if (!CollectionUtils2.isEmpty(colors)) {
                // One chooser slot per color, up to the number of chooserIds; later slots are
                // hidden and colors beyond the slot count are dropped. Example: with two colors,
                // slots 0 and 1 show those colors and every later slot is hidden.
                for (int index = 0; index < ColorChooserPanel.chooserIds.size(); ++index) {
                    View aux = findView(ColorChooserPanel.chooserIds.get(index));
                    if (aux != null) {
                        if (index < colors.size()) {
                            aux.setVisibility(View.VISIBLE);
                            RoundedColorView roundedColorView = (RoundedColorView) aux.findViewById(R.id.colorView);
                            roundedColorView.setColor(colors.get(index).getColor());
                        } else {
                            aux.setVisibility(View.GONE);
                        }
                    }
                }

                // with several colors the shade name is shown in the top view
                if (colors.size() > 1) {
                    shadeNameTop.setVisibility(View.VISIBLE);
                    shadeName.setVisibility(View.GONE);
                } else {
                    shadeNameTop.setVisibility(View.GONE);
                    shadeName.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Accessory row: only the label and pattern image. It skips super.bind, so the color and
     * intensity views are never bound.
     */
    static class AccessoryHolder extends GeneralFeatureHolder {
        public AccessoryHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            final ParamData paramData = detailItem.param;

            featureName.setText(detailItem.label);
            patternImage.setImageBitmap(paramData.getPatternBitmap());
        }
    }

    /**
     * Eyebrow row: the shape-holder layout plus arch, shape and thickness readouts, which replace
     * the shape image when the shape was edited.
     */
    static class EyeBrowHolder extends ShapeHolder {
        final TextView patternText = (TextView) findView(R.id.details_pattern_text);
        final TextView archText = (TextView) findView(R.id.arch_intensity);
        final TextView shapeText = (TextView) findView(R.id.shape_intensity);
        final TextView thicknessText = (TextView) findView(R.id.thick_intensity);

        public EyeBrowHolder(View view) {
            super(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind(DetailItem detailItem) {
            // super.bind sets the pattern, colors and intensity. The pattern image and its caption
            // are then overwritten, depending on whether the record's pattern is the general
            // eyebrow.
            super.bind(detailItem);
            // The cast holds because the constructor creates EYE_BROW rows only from
            // EyeBrowParamData.
            EyeBrowParamData paramData = (EyeBrowParamData) detailItem.param;
            patternImage.setImageBitmap(paramData.isGeneralEyebrow() ? null : detailItem.param.getPatternBitmap());
            patternText.setText(paramData.isGeneralEyebrow() ? AppContext.get().getString(R.string.common_original) : "");
            shapeImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/misc/strenth_eyebrowahape.png"));

            // The shape-intensity label shows the record's color intensity, truncated to int by
            // getPrimaryIntensity.
            shapeIntensityText.setText(paramData.getPrimaryIntensity() + "%");
            archText.setText(AppContext.get().getString(R.string.eyebrow_arch) + " " + paramData.getArchIntensity() + "%");
            shapeText.setText(AppContext.get().getString(R.string.beautifier_shape) + " " + paramData.getShapeIntensity() + "%");
            thicknessText.setText(AppContext.get().getString(R.string.eyebrow_thickness) + " " + paramData.getThicknessIntensity() + "%");

            // isArchMode is the record's isShapeEdited. When it is true, the arch, shape and
            // thickness lines show while the shape image and its intensity hide; when it is false,
            // the reverse.
            shapeImage.setVisibility(paramData.isArchMode() ? View.GONE : View.VISIBLE);
            shapeIntensityText.setVisibility(paramData.isArchMode() ? View.GONE : View.VISIBLE);

            archText.setVisibility(paramData.isArchMode() ? View.VISIBLE : View.GONE);
            shapeText.setVisibility(paramData.isArchMode() ? View.VISIBLE : View.GONE);
            thicknessText.setVisibility(paramData.isArchMode() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Base for rows that have an extra shape image. It binds like GeneralFeatureHolder but takes
     * the intensity from getIntensity instead of the first detected color.
     */
    static class ShapeHolder extends GeneralFeatureHolder {
        final ImageView shapeImage = (ImageView) findView(R.id.details_shape_image);
        final TextView shapeIntensityText = (TextView) findView(R.id.details_shape_intensity);

        public ShapeHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            featureName.setText(detailItem.label);
            patternImage.setImageBitmap(detailItem.param.getPatternBitmap());
            bindColors(detailItem.param.getColorsForView());
            intensityText.setText(formatIntensity(detailItem.param));
        }

        /**
         * Needs a ParamData that overrides getIntensity; BaseParamData's version throws
         * UnsupportedOperationException.
         */
        @Override
        String formatIntensity(ParamData paramData) {
            return paramData.getIntensity() + "%";
        }
    }

    /**
     * Shared by necklace, earrings, hat, hair band and eyewear: a Pattern2 SKU item keyed by the
     * record's pattern GUID, the pattern bitmap as the preview, and a gradient over the full unit
     * square.
     */
    private abstract static class AccessoryParamData extends BaseParamData {
        AccessoryParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Pattern2(getSkuMetadata(), getRecord().getPatternGuid());
        }

        @Override
        public Bitmap getPreviewBitmap() {
            return getPatternBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }

        @Override
        public String getImagePath() {
            // Returns the pattern thumbnail path, or an empty string when the pattern is unknown.
            return getPatternName();
        }

        @Override
        public String getColorName() {
            // The color name comes from the pattern's color info, found through the Pattern2
            // item's id. A missing pattern or missing color info gives an empty string.
            final String id = createSkuItem().getId();
            YMKPrimitiveData.PatternData pattern =
                    PanelDataCenter.getPattern(id);

            return (pattern != null && pattern.getColorInfo() != null) ? pattern.getColorInfo().getName() : "";
        }
    }

    /**
     * Default feature row: label, pattern image, up to four colors in a MultiColorView and an
     * intensity percentage. Most feature holders extend it.
     */
    static class GeneralFeatureHolder extends FeatureHolder {
        final TextView intensityText = (TextView) findView(R.id.details_intensity);
        final ImageView patternImage = (ImageView) findView(R.id.details_pattern_image);
        final MultiColorView multiColorView = (MultiColorView) findView(R.id.details_colors);
        final TwoColorGradientView gradientView = (TwoColorGradientView) findView(R.id.details_gradient_colors);
        /**
         * Set by bindColors and read by colorAt, so colorAt only refers to the current item after
         * bindColors has run for it.
         */
        List<YMKPrimitiveData.DetectedColor> colors;

        public GeneralFeatureHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            final ParamData paramData = detailItem.param;

            featureName.setText(detailItem.label);
            patternImage.setImageBitmap(paramData.getPatternBitmap());

            // The swatch uses getColorsForView while formatIntensity reads getDetectedColors. For
            // lipstick and blush these are different lists: the palette's colors versus the
            // record's colors.
            bindColors(paramData.getColorsForView());
            intensityText.setText(formatIntensity(paramData));
        }

        /**
         * The intensity of the first detected color, or 0 when there are none. Example: a first
         * color at 45 gives 45%.
         */
        String formatIntensity(ParamData paramData) {
            int intensity = paramData.getDetectedColors().isEmpty()
                    ? 0
                    : paramData.getDetectedColors().get(0).getIntensity();

            return intensity + "%";
        }

        int colorAt(int index) {
            return colors.get(index).getColor();
        }

        void bindColors(List<YMKPrimitiveData.DetectedColor> newColors) {
            colors = newColors;

            // Maps the color count to a MultiColorView call: one color becomes a plain background,
            // two to four become separate colors, and the three-color form also passes 0.7f. Zero
            // colors, or more than four, leave the view unchanged and log a warning.
            switch (newColors.size()) {
                case 1:
                    multiColorView.setBackgroundColor(colorAt(0));
                    break;
                case 2:
                    multiColorView.setColors(colorAt(0), colorAt(1));
                    break;
                case 3:
                    multiColorView.setColors(colorAt(0), colorAt(1), colorAt(2), 0.7f);
                    break;
                case 4:
                    multiColorView.setColors(colorAt(0), colorAt(1), colorAt(2), colorAt(3));
                    break;
                default:
                    Log.w("DetailAdapter", "colors is empty", new IllegalArgumentException());
                    break;
            }
        }

        void setGradientColors(int color1, int color2) {
            gradientView.setColors(color1, color2);
        }

        void setGradientVisible(boolean visible) {
            // Uses INVISIBLE rather than GONE, so the gradient keeps its layout space while
            // hidden.
            gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        void bindGradient(List<YMKPrimitiveData.DetectedColor> colors, YMKPrimitiveData.LipstickStyle.Style st) {
            // The gradient view needs at least two colors and a style that allows it.
            if (colors.size() < 2) {
                setGradientVisible(false);
            } else if (st.isSolid()) {
                setGradientVisible(false);
            } else {
                // Example: colors [red, blue, green] with a non-solid style show a red-to-blue
                // gradient; the third color is not used.
                setGradientColors(colors.get(0).getColor(), colors.get(1).getColor());
                setGradientVisible(true);
            }
        }

    }

    /**
     * Lipstick row: the general bind, the record intensity, an optional two-color gradient, and a
     * texture mask picked by lipstick type.
     */
    static class LipstickHolder extends GeneralFeatureHolder {
        private final TintableImageView colorMask = (TintableImageView) findView(R.id.colorItemMask);
        private final View glossMask = findView(R.id.colorGlossMask);

        public LipstickHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            super.bind(detailItem);
            ParamData paramData = detailItem.param;
            // super.bind already set the pattern. The intensity is then overwritten with the
            // record intensity instead of the first detected color.
            patternImage.setImageBitmap(paramData.getPatternBitmap());
            intensityText.setText(paramData.getIntensity() + "%");

            // getLipstickStyle is overridden only by LipstickParamData; on any other ParamData it
            // throws UnsupportedOperationException.
            bindGradient(paramData.getColorsForView(), paramData.getLipstickStyle());

            // The cast holds because the constructor builds LIPSTICK rows only from
            // LipstickParamData.
            LipstickParamData lipstickParamData = (LipstickParamData) paramData;
            bindLipstick(lipstickParamData.getRecord().getPaletteGuid(),
                    lipstickParamData.getRecord().getPatternGuid(),
                    detailItem);
        }

        /**
         * lipstickType is the record's pattern GUID, read as a LipstickType name.
         */
        void bindLipstick(String paletteId, String lipstickType, DetailItem detailItem) {
            Activity activity = detailItem.adapter.getActivity();

            // Returns before touching either mask when the palette or the type is empty, so both
            // views keep what they showed for their previous item.
            if (TextUtils.isEmpty(paletteId) || TextUtils.isEmpty(lipstickType)) return;

            // The type's mask image path is also the key for the activity's cached drawable.
            final String lipId = YMKPrimitiveData.LipstickType.fromName(lipstickType).getMaskImagePath();
            final BitmapDrawable bitmapDrawable =
                    ActivityImageLoader.getForActivity(activity)
                            .getCachedDrawable(lipId);

            // A holographic type with a cached mask gets a tinted mask plus a gloss overlay.
            // Everything else hides the gloss and gets an untinted mask. A holographic type whose
            // mask is not cached takes the plain branch, with a null bitmap.
            boolean isHoloId = YMKPrimitiveData.isHolographic(lipstickType);
            if (isHoloId && bitmapDrawable != null) {
                PaletteInfos.PaletteInfo info =
                        PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(),
                                paletteId);
                // PaletteInfos.EMPTY marks a palette that was not found, and then DEFAULT_COLOR is
                // used as the tint.
                int color = (info != PaletteInfos.EMPTY)
                        ? info.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
                setTintedMask(bitmapDrawable.getBitmap(), color);

                final BitmapDrawable gloss = ActivityImageLoader.getForActivity(activity)
                        .getCachedDrawable(YMKPrimitiveData.getGlossMaskId());
                setGlossBitmap(gloss != null ? gloss.getBitmap() : null);
            } else {
                hideGloss();
                setMaskBitmap(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
            }
        }

        void setTintedMask(Bitmap bitmap, int color) {
            if (colorMask != null) {
                colorMask.setImageBitmap(bitmap);
                // ColorStateList.valueOf applies one tint color to every view state.
                colorMask.setColorFilter(ColorStateList.valueOf(color));
            }
        }

        void setMaskBitmap(Bitmap bitmap) {
            if (colorMask != null) {
                colorMask.setImageDrawable(new BitmapDrawable(colorMask.getContext().getResources(), bitmap));
                // resetTint clears any tint left by an earlier holographic bind, since a recycled
                // holder can be bound to a different lipstick row.
                colorMask.resetTint();
            }
        }

        void setGlossBitmap(Bitmap bitmap) {
            if (glossMask != null) {
                glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(), bitmap));
                // Shows the gloss overlay as the view's background and makes it visible.
                glossMask.setVisibility(View.VISIBLE);
            }
        }

        void hideGloss() {
            if (glossMask != null) {
                glossMask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each constant is also the factory for its holder, inflating a layout with attachToRoot
     * false. Several constants share view_item_detail_parameter and differ only in holder class.
     * The two section types share both layout and holder.
     */
    public enum ViewType implements ActionTriggers.ViewTypeFactory<ItemViewHolder> {
        SECTION_PRODUCT {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new SectionHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        SECTION_DETAIL {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new SectionHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        PRODUCT {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductHolder(inflater.inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        PRODUCTS {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductsHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        GENERAL_FEATURE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new GeneralFeatureHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_SHADOW {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyeShadowHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },
        EYE_BROW {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyeBrowHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
            }
        },
        EYE_CONTACT {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyeContactHolder(inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        EYE_LINES {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyeLinesHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_LASHES {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyeLashesHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        FOUNDATION {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new FoundationHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater,
                                                   ViewGroup parent) {
                return new WigHolder(inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater,
                                                   ViewGroup parent) {
                return new FaceArtHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        FACE_CONTOUR_PATTERN {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater,
                                                   ViewGroup parent) {
                return new FaceContourHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_contour,
                        parent, false));
            }
        },
        HAIR_DYE {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater,
                                                   ViewGroup parent) {
                return new HairDyeHolder(inflater.inflate(R.layout.view_item_detail_parameter_hair_dye, parent,
                        false));
            }
        },
        ACCESSORY {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new AccessoryHolder(inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },
        BLUSH {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new BlushHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DoubleEyelidHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new LipstickHolder(inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        }
    }

    /**
     * Base holder. bind and setDividerVisible do nothing here, so section headers ignore divider
     * requests.
     */
    public static class ItemViewHolder extends ActionTriggers.TriggerEvent {
        public ItemViewHolder(View view) {
            super(view);
        }

        void bind(DetailItem detailItem) {
        }

        void setDividerVisible(boolean visible) {
        }
    }

    /**
     * Header row. It shows only the label, because its DetailItem has a null param.
     */
    static class SectionHolder extends ItemViewHolder {
        final TextView titleText;

        public SectionHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.details_section_title);
        }

        @Override
        void bind(DetailItem detailItem) {
            titleText.setText(detailItem.label);
        }
    }

    /**
     * Adds the feature name and a divider, which onBindViewHolder hides on the last row of each
     * section.
     */
    static class FeatureHolder extends ItemViewHolder {
        final View divider = findView(R.id.details_divider);
        final TextView featureName = (TextView) findView(R.id.details_feature_name);

        public FeatureHolder(View view) {
            super(view);
        }

        @Override
        void setDividerVisible(boolean visible) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Face-art row: up to three pattern thumbnails in fixed slots.
     */
    static class FaceArtHolder extends GeneralFeatureHolder {
        final ImageView patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
        final ImageView patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
        final ImageView patternImage3 = (ImageView) findView(R.id.details_pattern_image3);
        final List<ImageView> patternImages = Arrays.asList(
                patternImage1,
                patternImage2,
                patternImage3);

        public FaceArtHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            // Skips super.bind, so colors and intensity are never bound. Each bitmap goes to the
            // slot with the same index, and that slot is made visible. Slots without a bitmap are
            // not changed here.
            final List<Bitmap> bitmaps = detailItem.param.getBitmaps();

            featureName.setText(detailItem.label);
            for (int i = 0; i < bitmaps.size(); i++) {
                setPatternBitmap(i, bitmaps.get(i));
            }
        }

        void setPatternBitmap(int index, Bitmap bitmap) {
            patternImages.get(index).setVisibility(View.VISIBLE);
            patternImages.get(index).setImageBitmap(bitmap);
        }
    }

    /**
     * Hair-dye row. The swatch is drawn in twoColorView from hair-dye thumbnail files, and the
     * intensity is hidden for multi-color dyes.
     */
    static class HairDyeHolder extends GeneralFeatureHolder {
        private final View twoColorView = findView(R.id.twoColorView);
        private final View colorsContainer = findView(R.id.details_colors_container);

        public HairDyeHolder(View view) {
            super(view);
        }

        @Override
        void bind(DetailItem detailItem) {
            // super.bind calls the bindColors override below and sets the intensity. The colors
            // container is then hidden, and with two or more colors the intensity text too.
            super.bind(detailItem);
            colorsContainer.setVisibility(View.GONE);
            List<YMKPrimitiveData.DetectedColor> colors = detailItem.param.getColorsForView();
            if (!CollectionUtils2.isEmpty(colors) && colors.size() > 1) intensityText.setVisibility(View.GONE);
        }

        @Override
        void bindColors(List<YMKPrimitiveData.DetectedColor> colors) {
            // Does not call super, so the MultiColorView and the colors field are untouched. When
            // every color already has a thumbnail path, the background is set immediately.
            // Otherwise the thumbnails are generated first, and the background is applied when
            // that stream ends on the main thread, after either success or error.
            if (!CollectionUtils2.isEmpty(colors)) {
                if (allColorsResolved(colors)) {
                    setBackgroundForColors(colors);
                } else {
                    // thumbnails are prepared first, then applied on the main thread
                    VenusHelper.getInstance().initHairDyeColorThumbnails(colors)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(throwable -> logError(throwable))
                            .doFinally(() -> setBackgroundForColors(colors))
                            .subscribe(RxSchedulers2.subscriber(isSuccess -> logSuccess(isSuccess)));
                }
            }
        }

        /**
         * The throws clause matches RxJava's functional interfaces, whose methods may throw
         * Exception, so these methods can be used as lambda bodies there.
         */
        private static void logError(Throwable throwable) throws Exception {
            Log.e("DetailAdapter", "initHairDyeColorThumbnails failed: ", throwable);
        }

        private static void logSuccess(Boolean isSuccess) throws Exception {
            Log.d("DetailAdapter", "initHairDyeColorThumbnails success: " + isSuccess);
        }

        /**
         * Returns false at the first color whose thumbnail path is empty. An empty iterable
         * returns true, but bindColors only calls this with a non-empty list.
         */
        static boolean allColorsResolved(Iterable<YMKPrimitiveData.DetectedColor> colors) {
            for (YMKPrimitiveData.DetectedColor color : colors) {
                if (TextUtils.isEmpty(ResourcePaths.getHairDyeThumbnailPath(color.getColorGuid(), color.getTextureName()))) {
                    return false;
                }
            }

            return true;
        }

        void setBackgroundForColors(List<YMKPrimitiveData.DetectedColor> colors) {
            // One color puts the same bitmap in both halves of the pair, and two colors use one
            // bitmap each. Any other count, or a file that fails to decode, leaves the background
            // unchanged.
            switch (colors.size()) {
                case 1:
                    Bitmap bitmap = BitmapFactory.decodeFile(ResourcePaths.getHairDyeThumbnailPath(colors.get(0).getColorGuid(), colors.get(0).getTextureName()));
                    if (bitmap != null) {
                        twoColorView.setBackground(new ColorBitmapPair(bitmap, bitmap));
                    }
                    break;
                case 2:
                    Bitmap firstBitmap = BitmapFactory.decodeFile(ResourcePaths.getHairDyeThumbnailPath(colors.get(0).getColorGuid(), colors.get(0).getTextureName()));
                    Bitmap secondBitmap = BitmapFactory.decodeFile(ResourcePaths.getHairDyeThumbnailPath(colors.get(1).getColorGuid(), colors.get(1).getTextureName()));
                    if (firstBitmap != null && secondBitmap != null) {
                        twoColorView.setBackground(new ColorBitmapPair(firstBitmap, secondBitmap));
                    }
                    break;
            }
        }
    }

    /**
     * Hair-dye data: a palette-based SKU item, the menu icon as its pattern, and cropped previews.
     */
    private static final class HairDyeParamData extends BaseParamData {
        HairDyeParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            // Locale.US keeps upper-casing independent of the device locale, which matters for
            // letters such as the Turkish dotted i.
            return getString(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_DYE;
        }

        @Override
        public String getImagePath() {
            // Uses the SKU image path when it is non-empty, otherwise the SkuSetUnit menu icon.
            if (!TextUtils.isEmpty(super.getImagePath())) return super.getImagePath();
            return SkuSetUnit.menuIconPath;
        }

        @Override
        public Bitmap getPatternBitmap() {
            // Always the menu icon, cropped to its top 75 percent because isCroppedPreview returns
            // true. Example: 120x160 becomes 120x120. A null load stays null.
            final Bitmap bitmap = AssetUtils.loadBitmap(SkuSetUnit.menuIconPath);
            return isCroppedPreview() && bitmap != null
                    ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * .75))
                    : bitmap;
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Eye-shadow data: an item-level image path, and a preview and gradient both cut at 70 percent
     * of the height.
     */
    private static final class EyeShadowParamData extends BaseParamData {
        EyeShadowParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_SHADOW;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // Crops to the top 70 percent, so 100x200 becomes 100x140. Returns null when the image
            // fails to load.
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            return bitmap != null
                    ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * .7))
                    : null;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            // The gradient's end y of 0.7 matches the 70 percent crop in getPreviewBitmap.
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getImagePath() {
            return SkuManager2.getSkuDownloadCompletable()
                    .getItemImagePath(getSkuMetadata().getGuid(), createSkuItem().getId(),
                            SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getColorName() {
            // An unknown palette gives an empty string. A missing short name falls back to the SKU
            // item's long name, not to the color primitive's own name as BaseParamData does.
            final YMKPrimitiveData.ColorPrimitive color = PanelDataCenter.getColorPrimitive(getRecord().getPaletteGuid());
            if (color == null) {
                return "";
            }

            String colorShortName = SkuManager2.getSkuDownloadCompletable()
                    .getItemShortName(color.getSkuGuid(), color.getGuid(),
                            SkuUnit.isSkuWhiteListed(color.getSkuGuid()));

            if (TextUtils.isEmpty(colorShortName)) {
                colorShortName = SkuManager2.getSkuDownloadCompletable()
                        .getItemLongName(getSkuMetadata().getGuid(), createSkuItem().getId(),
                                SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
            }

            return colorShortName;
        }
    }

    /**
     * Eyebrow data: every value is read from the EYE_BROW record, and arch mode plus the three
     * shape values feed EyeBrowHolder.
     */
    private static final class EyeBrowParamData extends BaseParamData {
        EyeBrowParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_BROW;
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public boolean isGeneralEyebrow() {
            // True only when the pattern GUID equals the general-eyebrow literal. A null GUID
            // gives false, because equals is called on the literal.
            return "Eyebrow_general".equals(getRecord().getPatternGuid());
        }

        @Override
        public int getPrimaryIntensity() {
            // The (int) cast drops any fractional part of the color intensity.
            return (int) editCenter.getRecord(BeautyMode.EYE_BROW).getColorIntensity();
        }

        @Override
        public int getIntensity() {
            return editCenter.getRecord(BeautyMode.EYE_BROW).getIntensity();
        }

        public boolean isArchMode() {
            return editCenter.getRecord(BeautyMode.EYE_BROW).isShapeEdited();
        }

        public int getShapeIntensity() {
            return editCenter.getRecord(BeautyMode.EYE_BROW).getShapeIntensity();
        }

        public int getArchIntensity() {
            // The arch readout is the record's angle value.
            return editCenter.getRecord(BeautyMode.EYE_BROW).getAngle();
        }

        public int getThicknessIntensity() {
            return editCenter.getRecord(BeautyMode.EYE_BROW).getThickness();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Eye-contact data: a Pattern2 SKU item and a color name taken from the pattern.
     */
    private static final class EyeContactParamData extends BaseParamData {
        EyeContactParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_CONTACT;
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Pattern2(getSkuMetadata(), getRecord().getPatternGuid());
        }

        @Override
        public int getSecondaryIntensity() {
            // The record's pattern value, truncated to int, which EyeContactHolder shows as the
            // shape intensity.
            return (int) editCenter.getRecord(BeautyMode.EYE_CONTACT).getPatternValue();
        }

        @Override
        public int getIntensity() {
            return editCenter.getRecord(BeautyMode.EYE_CONTACT).getIntensity();
        }

        @Override
        public String getColorName() {
            // An unknown pattern gives an empty string. Otherwise it uses the pattern item's short
            // name, falling back to the SKU item's long name.
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getRecord().getPatternGuid());
            if (patternData == null) {
                return "";
            }

            String colorShortName = SkuManager2.getSkuDownloadCompletable()
                    .getItemShortName(patternData.getSkuGuid(), patternData.getGuid(),
                            SkuUnit.isSkuWhiteListed(patternData.getSkuGuid()));

            if (TextUtils.isEmpty(colorShortName)) {
                colorShortName = SkuManager2.getSkuDownloadCompletable()
                        .getItemLongName(getSkuMetadata().getGuid(), createSkuItem().getId(),
                                SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
            }

            return colorShortName;
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Eye-lines data: a palette SKU item, the record intensity and a cropped preview.
     */
    private static final class EyeLinesParamData extends BaseParamData {
        EyeLinesParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LINES;
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return getRecord().getIntensity();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Eye-lashes data: a palette SKU item, the record intensity and a cropped preview.
     */
    private static final class EyeLashesParamData extends BaseParamData {
        EyeLashesParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LASHES;
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return getRecord().getIntensity();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Lipstick data: the swatch colors and the style both come from the palette rather than from
     * the record's detected colors.
     */
    private static final class LipstickParamData extends BaseParamData {
        LipstickParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.LIP_STICK;
        }

        @Override
        public int getIntensity() {
            return getRecord().getIntensity();
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColorsForView() {
            // Returns the palette's colors, so the swatch shows the palette while the intensity
            // text still comes from the record.
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid()).getColors();
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            final YMKPrimitiveData.LipstickStyle style =
                    PanelDataCenter.getLipstickStyle(getRecord().getPaletteGuid());
            // An unknown palette passes an empty name to Style.fromName.
            return YMKPrimitiveData.LipstickStyle.Style.fromName(style != null ? style.getName() : "");
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Double-eyelid data: only a label, a mode and the record intensity; createSkuItem returns
     * null.
     */
    private static final class DoubleEyelidParamData extends BaseParamData {
        DoubleEyelidParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return null;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensity() {
            return getRecord().getIntensity();
        }
    }

    /**
     * Skin-toner data, labeled with the skin-whitening string and shown in a FOUNDATION row.
     */
    private static final class SkinTonerParamData extends BaseParamData {
        SkinTonerParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.SKIN_TONER;
        }

        @Override
        public int getIntensity() {
            return getRecord().getIntensity();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Blush data: palette colors for the swatch and the record intensity for the text.
     */
    private static final class BlushParamData extends BaseParamData {
        BlushParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.BLUSH;
        }

        @Override
        public int getIntensity() {
            return getRecord().getIntensity();
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColorsForView() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid()).getColors();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Mustache data. It has no SKU item and no intensity override, so GeneralFeatureHolder shows
     * the first-color intensity.
     */
    private static final class MustacheParamData extends BaseParamData {
        MustacheParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return null;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.MUSTACHE;
        }
    }

    /**
     * Face-art data: one bitmap per saved pattern, and no SKU item.
     */
    private static final class FaceArtParamData extends BaseParamData {
        FaceArtParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @Override
        public List<Bitmap> getBitmaps() {
            // Keeps the saved-pattern order. Unknown patterns and patterns marked HiddenInRoom.YES
            // are skipped, and an empty result keeps the face-art row out of the detail section.
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String id : editCenter.getRecord(BeautyMode.FACE_ART).getSavedPatterns()) {
                YMKPrimitiveData.PatternData patternData =
                        PanelDataCenter.getPattern(id);
                if (patternData != null &&
                        patternData.getHiddenInRoom()
                                != YMKPrimitiveData.HiddenInRoom.YES) {
                    bitmaps.add(AssetUtils.loadBitmap(patternData.getThumbnail()));
                }
            }
            return bitmaps;
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return null;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_ART;
        }
    }

    /**
     * Contour data. It shares FACE_CONTOUR with highlight but reads the contour record and reports
     * the CONTOUR subtype.
     */
    private static final class ContourParamData extends BaseParamData {
        ContourParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            return bitmap != null
                    ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * .7))
                    : null;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 0.7f));
        }

        @Override
        public String getImagePath() {
            return SkuManager2.getSkuDownloadCompletable()
                    .getItemImagePath(getSkuMetadata().getGuid(), createSkuItem().getId(),
                            SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getColorName() {
            final YMKPrimitiveData.ColorPrimitive color = PanelDataCenter.getColorPrimitive(getRecord().getPaletteGuid());
            if (color == null) {
                return "";
            }

            String colorShortName = SkuManager2.getSkuDownloadCompletable()
                    .getItemShortName(color.getSkuGuid(), color.getGuid(),
                            SkuUnit.isSkuWhiteListed(color.getSkuGuid()));

            if (TextUtils.isEmpty(colorShortName)) {
                colorShortName = SkuManager2.getSkuDownloadCompletable()
                        .getItemLongName(getSkuMetadata().getGuid(), createSkuItem().getId(),
                                SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
            }

            return colorShortName;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.CONTOUR;
        }

        /**
         * Overridden so that every inherited getter (SKU, colors, pattern) reads the contour
         * record instead of editCenter.getRecord(FACE_CONTOUR).
         */
        @Override
        public DataEditCenter.DataEditRecord getRecord() {
            return editCenter.getContourRecord();
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColorsForView() {
            // Returns only the selected color. Example: three colors with index 1 give a
            // one-element list holding color 1. An index of -1, or one at or past the size, gives
            // an empty list.
            DataEditCenter.DataEditRecord record = editCenter.getContourRecord();
            List<YMKPrimitiveData.DetectedColor> dc = new ArrayList<>();
            if (!CollectionUtils2.isEmpty(record.getColors()) && record.getColorIndex() > -1 &&
                    record.getColors().size() > record.getColorIndex()) {
                dc.add(record.getColors().get(record.getColorIndex()));
            }
            return dc;
        }
    }

    /**
     * Highlight data: the same layout as ContourParamData, but bound to the highlight record and
     * the HIGHLIGHT subtype.
     */
    private static final class HighlightParamData extends BaseParamData {
        HighlightParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Palette(getSkuMetadata(), getRecord().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public Bitmap getPreviewBitmap() {
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            return bitmap != null
                    ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * .7))
                    : null;
        }

        @Override
        public String getImagePath() {
            return SkuManager2.getSkuDownloadCompletable()
                    .getItemImagePath(getSkuMetadata().getGuid(), createSkuItem().getId(),
                            SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
        }

        @Override
        public String getColorName() {
            final YMKPrimitiveData.ColorPrimitive color = PanelDataCenter.getColorPrimitive(getRecord().getPaletteGuid());
            if (color == null) {
                return "";
            }

            String colorShortName = SkuManager2.getSkuDownloadCompletable()
                    .getItemShortName(color.getSkuGuid(), color.getGuid(),
                            SkuUnit.isSkuWhiteListed(color.getSkuGuid()));

            if (TextUtils.isEmpty(colorShortName)) {
                colorShortName = SkuManager2.getSkuDownloadCompletable()
                        .getItemLongName(getSkuMetadata().getGuid(), createSkuItem().getId(),
                                SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
            }

            return colorShortName;
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @Override
        public DataEditCenter.DataEditRecord getRecord() {
            // Overridden so that the inherited getters read the highlight record, which shares
            // FACE_CONTOUR with contour.
            return editCenter.getHighlightRecord();
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColorsForView() {
            DataEditCenter.DataEditRecord record = editCenter.getHighlightRecord();
            List<YMKPrimitiveData.DetectedColor> dc = new ArrayList<>();
            if (!CollectionUtils2.isEmpty(record.getColors()) && record.getColorIndex() > -1 &&
                    record.getColors().size() > record.getColorIndex()) {
                dc.add(record.getColors().get(record.getColorIndex()));
            }
            return dc;
        }
    }

    /**
     * Wig data: a Pattern2 SKU item, a SKU-level preview image and a color name taken from the
     * pattern.
     */
    private static final class WigParamData extends BaseParamData {
        WigParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit.SkuItem<?> createSkuItem() {
            return new SkuUnit.Pattern2(getSkuMetadata(), getRecord().getPatternGuid());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.WIG;
        }

        @Override
        public int getIntensity() {
            return editCenter.getRecord(BeautyMode.WIG).getIntensity();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // Loads the SKU-level image rather than an item image, so every wig from the same SKU
            // gets the same preview.
            final String path =
                    SkuManager2.getSkuDownloadCompletable()
                            .getSkuImagePath(getSkuMetadata().getGuid(),
                                    SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));

            return AssetUtils.loadBitmap(path);
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public String getColorName() {
            // A missing pattern or missing color info gives an empty string.
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(
                    createSkuItem().getId());
            return (patternData != null && patternData.getColorInfo() != null) ?
                    patternData.getColorInfo().getName() : "";
        }
    }

    /**
     * Necklace data: only the label and mode; everything else comes from AccessoryParamData.
     */
    private static final class NecklaceParamData extends AccessoryParamData {
        NecklaceParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.NECKLACE;
        }
    }

    /**
     * Hair-band data: prefers the record's mask image over the pattern thumbnail.
     */
    private static final class HairBandParamData extends AccessoryParamData {
        HairBandParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_BAND;
        }

        @Override
        public Bitmap getPatternBitmap() {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // inSampleSize 4 decodes at a quarter of each dimension, so an 800x600 mask becomes
            // 200x150, in ARGB_8888.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            YMKPrimitiveData.Mask mask = editCenter.getRecord(BeautyMode.HAIR_BAND).getMask();
            // Without a mask, falls back to the first pattern thumbnail from BaseParamData.
            return mask != null ?
                    BitmapLoader.decodeBitmapSafely(Globals.getInstance(), mask.getPath(), options)
                    : super.getPatternBitmap();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            return getPatternBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }
    }

    /**
     * Earrings data: only the label and mode.
     */
    private static final class EarringsParamData extends AccessoryParamData {
        EarringsParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EARRINGS;
        }
    }

    /**
     * Hat data: like the hair band, it prefers the record's mask decoded at a quarter size and
     * falls back to the pattern thumbnail.
     */
    private static final class HatParamData extends AccessoryParamData {
        HatParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAT;
        }

        @Override
        public Bitmap getPatternBitmap() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            YMKPrimitiveData.Mask mask = editCenter.getRecord(BeautyMode.HAT).getMask();
            return mask != null ?
                    BitmapLoader.decodeBitmapSafely(Globals.getInstance(), mask.getPath(), options)
                    : super.getPatternBitmap();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            return getPatternBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, 1.0f));
        }
    }

    /**
     * Eyewear data: only the label and mode.
     */
    private static final class EyewearParamData extends AccessoryParamData {
        EyewearParamData(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getLabel() {
            return getString(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_WEAR;
        }
    }

    /**
     * Common ParamData behavior built on editCenter.getRecord(getBeautyMode()). Subclasses
     * override getRecord, the intensity getters and image rules as needed.
     */
    private abstract static class BaseParamData implements ParamData {
        DataEditCenter editCenter;

        BaseParamData(DataEditCenter dataEditCenter) {
            this.editCenter = dataEditCenter;
        }

        @Override
        public Bitmap getPatternBitmap() {
            // Returns the first entry of getBitmaps, or null when it is empty, so face art's
            // pattern bitmap is its first saved pattern.
            List<Bitmap> patterns = getBitmaps();
            return !patterns.isEmpty() ? patterns.get(0) : null;
        }

        public String getPatternName() {
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getRecord().getPatternGuid());
            return (patternData != null) ? patternData.getThumbnail() : "";
        }

        @Override
        public List<Bitmap> getBitmaps() {
            // Returns a single thumbnail for the record's pattern, or an empty list when the
            // pattern is unknown.
            YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(getRecord().getPatternGuid());
            return (patternData != null)
                    ? Collections.singletonList(AssetUtils.loadBitmap(patternData.getThumbnail())) : Collections.emptyList();
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getDetectedColors() {
            return getRecord().getColors();
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColorsForView() {
            return getDetectedColors();
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return getRecord().getSku();
        }

        @Override
        public String getSkuKey() {
            return getSkuMetadata().getVendorName();
        }

        @Override
        public String getSkuName() {
            // Returns the long name when it is non-empty, otherwise the short name.
            return (!TextUtils.isEmpty(getSkuMetadata().getLongName()))
                    ? getSkuMetadata().getLongName() : getSkuMetadata().getName();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // Crops to the top 75 percent when isCroppedPreview returns true, so 300x400 becomes
            // 300x300. The default gradient end y of 0.75 below matches this crop.
            final Bitmap bitmap = AssetUtils.loadBitmap(getImagePath());
            return isCroppedPreview() && bitmap != null
                    ? Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int)(bitmap.getHeight() * .75))
                    : bitmap;
        }

        @Override
        public Pair<PointF, PointF> getGradientPoints() {
            return new Pair<>(new PointF(0.0f, 0.0f), new PointF(1.0f, .75f));
        }

        @Override
        public String getImagePath() {
            return SkuManager2.getSkuDownloadCompletable()
                    .getSkuImagePath(getSkuMetadata().getGuid(),
                            SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
        }

        /**
         * The intensity getters throw unless a subclass overrides them, so a holder that calls one
         * must only be given ParamData subclasses that override it.
         */
        @Override
        public int getSecondaryIntensity() {
            throw new UnsupportedOperationException();
        }

        public int getPrimaryIntensity() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIntensity() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isLocked() {
            // Locked when SkuManager2.isPerfectSku accepts the record's SKU. Locked items get no
            // product row and always qualify for the detail section.
            return SkuManager2.isPerfectSku(getSkuMetadata());
        }

        public boolean isGeneralEyebrow() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getColorName() {
            // Returns an empty string for an unknown palette. Otherwise it uses the color item's
            // short name, falling back to the color primitive's own name.
            YMKPrimitiveData.ColorPrimitive color = PanelDataCenter.getColorPrimitive(getRecord().getPaletteGuid());
            if (color == null) {
                return "";
            }

            String colorShortName = SkuManager2.getSkuDownloadCompletable()
                    .getItemShortName(color.getSkuGuid(), color.getGuid(),
                            SkuUnit.isSkuWhiteListed(color.getSkuGuid()));

            return TextUtils.isEmpty(colorShortName) ? color.getName() : colorShortName;
        }

        @Override
        public SkuMetadata.Attribute getSkuItem() {
            // Looks up the SKU attribute by SKU GUID and createSkuItem's id.
            return SkuManager2.getSkuDownloadCompletable()
                    .getSkuItem(getSkuMetadata().getGuid(), createSkuItem().getId(),
                            SkuUnit.isSkuWhiteListed(getSkuMetadata().getGuid()));
        }

        protected String getString(int resId) {
            return Globals.getInstance().getString(resId);
        }

        @Override
        public DataEditCenter.DataEditRecord getRecord() {
            // The default record lookup by beauty mode. Contour and highlight override it because
            // they share FACE_CONTOUR.
            return editCenter.getRecord(getBeautyMode());
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            throw new UnsupportedOperationException("getStyle is not implemented");
        }

        @Override
        public ItemSubType getSubType() {
            return ItemSubType.NONE;
        }

        @Override
        public DataEditCenter getEditCenter() {
            return editCenter;
        }

        /**
         * Subclasses return true to get the 75 percent crop in getPreviewBitmap.
         */
        protected boolean isCroppedPreview() {
            return false;
        }
    }

    /**
     * Everything a holder reads about one applied feature. BaseParamData throws for the intensity
     * getters and getLipstickStyle unless a subclass overrides them.
     */
    public interface ParamData {
        SkuUnit.SkuItem<?> createSkuItem();

        String getLabel();

        BeautyMode getBeautyMode();

        Bitmap getPatternBitmap();

        Bitmap getPreviewBitmap();

        List<Bitmap> getBitmaps();

        List<YMKPrimitiveData.DetectedColor> getDetectedColors();

        List<YMKPrimitiveData.DetectedColor> getColorsForView();

        SkuMetadata getSkuMetadata();

        String getSkuKey();

        String getSkuName();

        Pair<PointF, PointF> getGradientPoints();

        String getImagePath();

        int getSecondaryIntensity();

        int getIntensity();

        boolean isLocked();

        String getColorName();

        SkuMetadata.Attribute getSkuItem();

        DataEditCenter.DataEditRecord getRecord();

        YMKPrimitiveData.LipstickStyle.Style getLipstickStyle();

        ItemSubType getSubType();

        DataEditCenter getEditCenter();
    }
}
