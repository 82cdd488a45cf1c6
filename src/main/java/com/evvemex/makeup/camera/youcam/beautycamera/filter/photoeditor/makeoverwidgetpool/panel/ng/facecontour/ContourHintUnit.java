/*
 * Drives the hint area of the face contour panel: a view flipper whose child 0 shows the selected
 * SKU's palette image, name and brand number, and whose children 1 and 2 show detected colors as
 * one- or two-swatch rows. The constructor looks up every view once and builds the choosers, then
 * bindSku and bindColors pick which flipper child is displayed. Detected colors also go to two
 * perfect-brand palettes, and setPerfectVisible shows one of them in place of the tool image.
 * Clicks on the perfect-brand palette go to onPaletteClicked, which subclasses supply.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;
import com.google.common.collect.ImmutableList;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.FragmentUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

abstract class ContourHintUnit {
    /**
     * Text height ratios indexed by chooser row: index 0 is read for the one-color row, and index
     * 1 for the two-color row and both perfect-brand palettes.
     */
    private static final List<Float> RATIOS = ImmutableList.of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);

    private final ActivityImageLoader imageLoader;
    private final ViewFlipper flipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final View brandIndicator;
    private final TextView brandNumberText;
    private final List<ColorChooserPanel> colorChoosers;
    private final ColorChooserPanel perfectBrandChooser;
    private final View perfectBrandWithSkuView;
    private final ColorChooserPanel perfectBrandWithSkuChooser;
    private final String featureType;
    private final View toolViewImage;
    private final View shimmerView;
    /**
     * Held weakly so this unit does not keep the panel alive; showShimmer checks it before each
     * use.
     */
    private final WeakReference<BaseMakeupPanel> panelRef;

    ContourHintUnit(FaceContourPanel contourPanel) {
        featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();
        this.panelRef = new WeakReference<>(contourPanel);
        final Activity activity = contourPanel.getActivity();
        // The image loader is tied to the panel's activity, so the panel must already have one
        // when this unit is built.
        imageLoader = ActivityImageLoader.getForActivity(ActivityIntentSource.checkNotNull(activity));

        flipper = (ViewFlipper) contourPanel.findView(R.id.customToolView);
        paletteImage = (ImageView) flipper.findViewById(R.id.palette_image);
        paletteText = (TextView) flipper.findViewById(R.id.palette_text);

        brandIndicator = flipper.findViewById(R.id.brandNumberIndicator);
        brandNumberText = (TextView) flipper.findViewById(R.id.brandNumberIndicatorText);

        // One shared drawable marks the active swatch in all four choosers built below.
        Drawable colorDrawable = contourPanel.getResources().getDrawable(
                R.drawable.colorbtn_eyeshadow_color_shine);
        ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();
        // flipper children 1 and 2 show palettes with one and two colors
        for (int i = 0; i < 2; ++i) {
            // Child i+1 gets the first i+1 chooser ids, so the row for n colors sits at flipper
            // child n and is stored at index n-1, which bindColors relies on.
            final View customToolView = flipper.getChildAt(i + 1);
            final ColorChooserPanel.Builder chooserBuilder = new ColorChooserPanel.Builder(customToolView)
                    .setChooserIds(ColorChooserPanel.chooserIds.subList(0, i + 1))
                    .setArrowIds(Collections.emptyList())
                    .enableText()
                    .setTextHeightRatio(RATIOS.get(i))
                    .setActiveDrawable(colorDrawable);
            builder.add(chooserBuilder.build());
        }
        colorChoosers = builder.build();

        final View paletteView = contourPanel.findView(R.id.perfectBrandPalette);
        // Both perfect-brand palettes always use two chooser ids and the two-color ratio, whatever
        // the number of detected colors.
        perfectBrandChooser = new ColorChooserPanel.Builder(paletteView)
                .setChooserIds(ColorChooserPanel.chooserIds.subList(0, 2))
                .setArrowIds(Collections.emptyList())
                .enableText()
                .setTextHeightRatio(RATIOS.get(1))
                .setActiveDrawable(colorDrawable)
                .build();
        paletteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaletteClicked();
            }
        });

        perfectBrandWithSkuView = contourPanel.findView(R.id.perfectBrandPaletteWithSku);
        perfectBrandWithSkuChooser = new ColorChooserPanel.Builder(perfectBrandWithSkuView)
                .setChooserIds(ColorChooserPanel.chooserIds.subList(0, 2))
                .setArrowIds(Collections.emptyList())
                .enableText()
                .setTextHeightRatio(RATIOS.get(1))
                .setActiveDrawable(colorDrawable)
                .build();

        toolViewImage = contourPanel.findView(R.id.toolViewImage);
        // The shimmer lives inside the perfect-brand palette and stays hidden until showShimmer
        // runs.
        shimmerView = paletteView.findViewById(R.id.shimmer_animation);
        shimmerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows child 0 and fills it from the selected SKU; the palette id comes from the selected
     * palette, or from the item's template when the palette is NONE.
     */
    final void bindSku(SkuUnit sku) {
        flipper.setDisplayedChild(0);

        final SkuMetadata metadata = sku.getSelectedSku();
        final String itemId = metadata.getGuid();

        final String color;
        if (SkuUnit.Palette.NONE == sku.getSelectedPalette()) {
            // With no template for the item, an empty palette id is passed to the image path
            // lookups.
            color = SkuTemplateUtils.findTemplate(itemId) != null ? ActivityIntentSource.checkNotNull(
                    SkuTemplateUtils.findTemplate(itemId)).getPaletteId() : "";
        }else {
            color = sku.getSelectedPalette().getId();
        }

        String img_path = SkuHelper.getInstance().getPaletteImagePath(itemId, color, SkuUnit.isSkuWhiteListed(itemId));
        // Falls back to the general item image when no palette image path is known; both lookups
        // use the same item, palette id and whitelist flag.
        if (TextUtils.isEmpty(img_path)) {
            img_path = SkuHelper.getInstance().getImagePath(itemId, color, SkuUnit.isSkuWhiteListed(itemId));
        }

        imageLoader.loadInto(img_path, paletteImage);
        paletteImage.setVisibility(View.VISIBLE);
        // An empty or null name hides the label but keeps its space.
        setTextOrHide(paletteText, metadata.getName());
        bindIndicator(sku);
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's layout space, so the hint does not reflow
     * when a brand number comes or goes.
     */
    final void bindIndicator(SkuUnit sku) {
        if (sku.hasBrandNumber()) {
            brandNumberText.setVisibility(View.VISIBLE);
            brandIndicator.setVisibility(View.VISIBLE);
            brandNumberText.setText(String.valueOf(sku.getBrandNumber()));
        } else {
            brandNumberText.setVisibility(View.INVISIBLE);
            brandIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the flipper child from the color count. Example: two colors display child 2 and fill
     * colorChoosers index 1; zero or more than two colors show child 0 with the palette image gone
     * and the text cleared.
     */
    final void bindColors(List<YMKPrimitiveData.DetectedColor> detectedColors) {
        final int displayChild = detectedColors.size();
        if (detectedColors.isEmpty() || displayChild > 2) {
            // In this branch the perfect-brand palettes keep whatever colors they were last given.
            paletteImage.setVisibility(View.GONE);
            flipper.setDisplayedChild(0);
            setTextOrHide(paletteText, "");
        } else {
            flipper.setDisplayedChild(displayChild);
            colorChoosers.get(displayChild - 1).setColors(detectedColors);
            perfectBrandChooser.setColors(detectedColors);
            perfectBrandWithSkuChooser.setColors(detectedColors);
        }
    }

    private static void setTextOrHide(TextView textView, CharSequence text) {
        // The text is set even when hidden, so the view never keeps an earlier label.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        textView.setText(text);
    }

    /**
     * The perfect-brand-with-SKU palette and the tool image swap places, so exactly one of them is
     * visible.
     */
    final void setPerfectVisible(boolean visible) {
        perfectBrandWithSkuView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    final void showShimmer() {
        final BaseMakeupPanel panel = panelRef.get();
        if (panel == null) {
            return;
        }
        final View v = shimmerView;
        v.setVisibility(View.VISIBLE);
        // Starts a pulse on the now-visible shimmer, passing the wrapped panel along with the
        // view.
        new SkuPanel.ViewPulseAnimator(v, FragmentUtils.wrap(panel)).start();
    }

    /**
     * Called on each click of the perfect-brand palette; subclasses decide what happens.
     */
    abstract void onPaletteClicked();
}
