/*
 * Drives the eye shadow tool's view flipper. Child 0 shows a palette image with the selected SKU's
 * name, and children 1 to 5 each hold a color chooser sized for that many colors. The constructor
 * builds the five choosers once, and they share one half-resolution highlight drawable. bindSku
 * always switches back to the image child and loads a palette image URL, falling back first to
 * another palette id and then to a fallback URL. setColors then shows the chooser that matches the
 * color count, or clears the image child when no chooser fits.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;
import com.google.common.collect.ImmutableList;
import com.pf.common.check.ActivityIntentSource;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

final class EyeShadowToolHolder {
    /**
     * Text height ratio for each chooser, indexed by color count minus one; for example, the
     * three-color chooser uses 0.6.
     */
    private static final List<Float> weights = ImmutableList.<Float>of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);
    private final String featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();
    private final ActivityImageLoader skuHelper;
    private final ViewFlipper flipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final List<ColorChooserPanel> choosers;

    EyeShadowToolHolder(EyeShadowPanel panel) {
        skuHelper = ActivityImageLoader.getForActivity(ActivityIntentSource.checkNotNull(panel.getActivity()));
        flipper = (ViewFlipper) panel.findView(R.id.customToolView);
        paletteImage = (ImageView) flipper.findViewById(R.id.palette_image);
        paletteText = (TextView) flipper.findViewById(R.id.palette_text);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes the shine bitmap at half width and half height, so it holds a
        // quarter of the pixels.
        options.inSampleSize = 2;
        final Bitmap bitmap = BitmapFactory.decodeResource(panel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, options);
        // The same drawable instance is handed to all five choosers.
        final BitmapDrawable activeDrawable = new BitmapDrawable(panel.getResources(), bitmap);

        ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();

        // Child 0 shows the palette image; children 1..5 hold choosers with 1..5 colors.
        for (int i = 0; i < 5; ++i) {
            View child = flipper.getChildAt(i + 1);
            // For i = 2 this wraps flipper child 3 with the first three chooser ids and ratio 0.6,
            // and with no arrows.
            builder.add(new ColorChooserPanel.Builder(child)
                    .setChooserIds(ColorChooserPanel.chooserIds.subList(0, i + 1))
                    .setArrowIds(Collections.<Integer>emptyList())
                    .enableText()
                    .setTextHeightRatio(weights.get(i))
                    .setActiveDrawable(activeDrawable)
                    .build());
        }

        choosers = builder.build();
    }

    public final void bindSku(SkuUnit s) {
        // The image child is shown on every bind, so any chooser shown earlier stays hidden until
        // setColors runs again.
        flipper.setDisplayedChild(0);
        final SkuMetadata selectedSku = s.getSelectedSku();
        final String sku = selectedSku.getGuid();
        String paletteGuid = s.getSelectedPalette().getId();
        // When the selected palette has no id, the first palette with a non-empty id is used; if
        // none has one, the empty string is passed on.
        if (TextUtils.isEmpty(paletteGuid)) {
            paletteGuid = findFallbackName(s);
        }
        String url = SkuManager2.getInstance().getPaletteImageUrl(sku, paletteGuid, SkuUnit.isSkuWhiteListed(sku));
        // A null or empty palette URL falls back to the fallback image URL, built from the same
        // SKU and palette id.
        if (TextUtils.isEmpty(url)) {
            url = SkuManager2.getInstance().getFallbackImageUrl(sku, paletteGuid, SkuUnit.isSkuWhiteListed(sku));
        }
        skuHelper.loadInto(url, paletteImage);
        setTextOrHide(paletteText, selectedSku.getName());
    }

    private String findFallbackName(SkuUnit s) {
        for (SkuUnit.Palette palette : s.getPalettes()) {
            if (!TextUtils.isEmpty(palette.getId())) {
                return palette.getId();
            }
        }
        return "";
    }

    public final void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
        final int size = colors.size();
        // No flipper child exists for more than five colors, so that case and the empty case both
        // show child 0 with no image and an invisible name.
        if (colors.isEmpty() || size > 5) {
            flipper.setDisplayedChild(0);
            paletteImage.setImageDrawable(null);
            setTextOrHide(paletteText, "");
            return;
        }
        // The child index equals the color count because child 0 is the image, while the chooser
        // list is offset by one; three colors show child 3 and fill choosers.get(2).
        flipper.setDisplayedChild(size);
        choosers.get(size - 1).setColors(colors);
    }

    private static void setTextOrHide(TextView text, CharSequence arg) {
        // INVISIBLE keeps the view's layout space, so the image does not shift when the name is
        // empty.
        text.setVisibility(TextUtils.isEmpty(arg) ? View.INVISIBLE : View.VISIBLE);
        text.setText(arg);
    }
}
