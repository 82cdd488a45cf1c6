package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import widget.NailColorView;

/**
 * Lists detected face-contour colors, one ColorItem per color. Every row has the same view type
 * and draws with the one bitmap chosen by setShowHighlight.
 */
final class FaceContourColorAdapter
    extends BaseColorAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorHolder>
{
    private final Bitmap offBitmap;
    private final Bitmap onBitmap;
    /**
     * Stays null until setShowHighlight runs, so rows bound before that call pass null to the
     * color view.
     */
    private Bitmap selectedBitmap;

    public FaceContourColorAdapter(Activity paramActivity, Drawable paramDrawable1, Drawable paramDrawable2)
    {
        super(paramActivity, Arrays.asList(ViewType.values()));
        // Both drawables are converted and oval-masked once here, so binding never repeats the
        // bitmap work.
        this.offBitmap = drawableToCircleBitmap(paramDrawable1);
        this.onBitmap = drawableToCircleBitmap(paramDrawable2);
    }

    // Masks the bitmap with an oval of its own size.
    private static Bitmap bitmapToCircle(Bitmap paramBitmap)
    {
        Bitmap localBitmap = Bitmaps.createBitmap(paramBitmap.getWidth(), paramBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint localPaint = GraphicsUtils.createPaint();
        Canvas localCanvas = new Canvas();
        localCanvas.setBitmap(localBitmap);
        // The oval only supplies destination alpha. Under SRC_IN the source pixels replace its
        // color, so the fill color never shows.
        localPaint.setColor(-16777216);
        localCanvas.drawOval(new RectF(0.0F, 0.0F, paramBitmap.getWidth(), paramBitmap.getHeight()), localPaint);
        // Keeps source pixels only where the oval was drawn. A 40x40 source loses its four corners
        // outside the inscribed circle.
        localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        localCanvas.drawBitmap(paramBitmap, 0.0F, 0.0F, localPaint);
        // Detaches the result so this canvas stops drawing into it.
        localCanvas.setBitmap(null);
        return localBitmap;
    }

    private static Bitmap drawableToCircleBitmap(Drawable paramDrawable)
    {
        return bitmapToCircle(GraphicsUtils.toBitmap(paramDrawable));
    }

    /**
     * Linear scan that returns the first position with this color id, or -1. If ids repeat, the
     * earliest wins.
     */
    public int findColorPosition(int paramInt)
    {
        int i = getItemCount();
        for (int j = 0; j < i; j++)
        {
            if (getItem(j).getColorId() == paramInt)
                return j;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(FaceContourColorAdapter.ColorHolder paramColorHolder, int paramInt)
    {
        // The base bind runs first and the color is applied over it.
        super.onBindViewHolder(paramColorHolder, paramInt);
        FaceContourColorAdapter.ColorItem localColorItem = getItem(paramInt);
        paramColorHolder.bindColor(this.selectedBitmap, localColorItem.getColorId());
    }

    @Override
    public int getItemViewType(int paramInt)
    {
        // Always COLOR, the only ViewType value.
        return ViewType.COLOR.ordinal();
    }

    /**
     * Replaces all data. An empty iterable leaves the adapter empty, and each row holds its own
     * DetectedColor built from the input.
     */
    public void setColors(Iterable<YMKPrimitiveData.DetectedColor> paramIterable)
    {
        ArrayList localArrayList = new ArrayList();
        Iterator<YMKPrimitiveData.DetectedColor> localIterator = paramIterable.iterator();
        while (localIterator.hasNext())
        {
            YMKPrimitiveData.DetectedColor localDetectedColor = localIterator.next();
            localArrayList.add(new ColorItem(localDetectedColor));
        }
        replaceItems(localArrayList);
        Log.d("FaceContourColorAdapter", "setColors, colorSize:" + localArrayList.size());
    }

    public void setShowHighlight(boolean paramBoolean)
    {
        // Every row is rebound so it picks up the new bitmap.
        this.selectedBitmap = paramBoolean ? this.onBitmap : this.offBitmap;
        refresh();
    }

    static class ColorHolder extends BaseColorAdapter.BaseColorViewHolder
    {
        private final NailColorView colorView;

        public ColorHolder(View paramView)
        {
            super(paramView);
            this.colorView = ((NailColorView)paramView.findViewById(R.id.colorView));
        }

        public void bindColor(Bitmap paramBitmap, int paramInt)
        {
            this.colorView.setColor(paramBitmap, paramInt);
        }
    }

    static enum ViewType
        implements ActionTriggers.ViewTypeFactory<FaceContourColorAdapter.ColorHolder>
    {
        COLOR
        {
            @Override
            public FaceContourColorAdapter.ColorHolder createViewHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                return createHolder(paramLayoutInflater, paramViewGroup);
            }

            public FaceContourColorAdapter.ColorHolder createHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_color_face_contour, paramViewGroup, false);
                return new FaceContourColorAdapter.ColorHolder(localView);
            }
        }
    }

    static class ColorItem extends BaseColorAdapter.BaseColorItem
    {
        private YMKPrimitiveData.DetectedColor color;

        public ColorItem(YMKPrimitiveData.DetectedColor paramDetectedColor)
        {
            // Holds a new DetectedColor built from the argument, not the caller's instance.
            this.color = new YMKPrimitiveData.DetectedColor(paramDetectedColor);
        }

        public int getColorId()
        {
            return this.color.getColor();
        }

        public void setColor(YMKPrimitiveData.DetectedColor paramDetectedColor)
        {
            this.color = new YMKPrimitiveData.DetectedColor(paramDetectedColor);
        }
    }
}
