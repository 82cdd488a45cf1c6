/*
 * Shows detected face contour colors as a list of circular swatches. The constructor turns the off
 * and on drawables into oval-masked bitmaps once. setShowHighlight picks one of them as the shared
 * selectedBitmap and refreshes the list. onBindViewHolder then hands that bitmap, with each row's
 * color int, to the row's NailColorView. setColors rebuilds every row from the given colors, and
 * findColorPosition maps a color int back to its row. selectedBitmap stays null until
 * setShowHighlight has run, so rows bound before that get a null bitmap.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

final class FaceContourColorAdapter
    extends BaseColorAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorHolder>
{
    private final Bitmap offBitmap;
    private final Bitmap onBitmap;
    /**
     * Points at onBitmap or offBitmap. Every bound row draws with it, so changing it needs a
     * refresh before rows show the change.
     */
    private Bitmap selectedBitmap;

    public FaceContourColorAdapter(Activity activity, Drawable offDrawable, Drawable onDrawable)
    {
        super(activity, Arrays.asList(ViewType.values()));
        this.offBitmap = drawableToCircleBitmap(offDrawable);
        this.onBitmap = drawableToCircleBitmap(onDrawable);
    }

    // Masks the bitmap with an oval of its own size.
    private static Bitmap bitmapToCircle(Bitmap source)
    {
        // The result has the source's size, and ARGB_8888 gives it an alpha channel so the corners
        // outside the oval can stay transparent.
        Bitmap circle = Bitmaps.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = GraphicsUtils.createPaint();
        Canvas canvas = new Canvas();
        canvas.setBitmap(circle);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0.0F, 0.0F, source.getWidth(), source.getHeight()), paint);
        // With SRC_IN the source is drawn only where the black oval already covers the canvas, and
        // it takes the oval's alpha, so pixels outside the oval stay clear.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        canvas.setBitmap(null);
        return circle;
    }

    private static Bitmap drawableToCircleBitmap(Drawable drawable)
    {
        return bitmapToCircle(GraphicsUtils.toBitmap(drawable));
    }

    /**
     * Scans linearly and returns the first row whose color int matches, or -1 if none does; with
     * rows A, B, A, looking up A gives 0.
     */
    public int findColorPosition(int colorId)
    {
        int count = getItemCount();
        for (int j = 0; j < count; j++)
        {
            if (getItem(j).getColorId() == colorId)
                return j;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(FaceContourColorAdapter.ColorHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        FaceContourColorAdapter.ColorItem item = getItem(position);
        holder.bindColor(this.selectedBitmap, item.getColorId());
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses the single COLOR layout.
        return ViewType.COLOR.ordinal();
    }

    public void setColors(Iterable<YMKPrimitiveData.DetectedColor> colors)
    {
        // Each DetectedColor becomes its own ColorItem, so duplicate colors become separate rows
        // and an empty input clears the list.
        ArrayList rows = new ArrayList();
        Iterator<YMKPrimitiveData.DetectedColor> iterator = colors.iterator();
        while (iterator.hasNext())
        {
            YMKPrimitiveData.DetectedColor color = iterator.next();
            rows.add(new ColorItem(color));
        }
        replaceItems(rows);
        Log.d("FaceContourColorAdapter", "setColors, colorSize:" + rows.size());
    }

    public void setShowHighlight(boolean showHighlight)
    {
        this.selectedBitmap = showHighlight ? this.onBitmap : this.offBitmap;
        refresh();
    }

    static class ColorHolder extends BaseColorAdapter.BaseColorViewHolder
    {
        private final NailColorView colorView;

        public ColorHolder(View view)
        {
            super(view);
            this.colorView = ((NailColorView)view.findViewById(R.id.colorView));
        }

        public void bindColor(Bitmap bitmap, int color)
        {
            this.colorView.setColor(bitmap, color);
        }
    }

    static enum ViewType
        implements ActionTriggers.ViewTypeFactory<FaceContourColorAdapter.ColorHolder>
    {
        COLOR
        {
            @Override
            public FaceContourColorAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }

            public FaceContourColorAdapter.ColorHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                // Inflated from the parent's context and not attached, since the RecyclerView adds
                // the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_face_contour, parent, false);
                return new FaceContourColorAdapter.ColorHolder(view);
            }
        }
    }

    static class ColorItem extends BaseColorAdapter.BaseColorItem
    {
        private YMKPrimitiveData.DetectedColor color;

        public ColorItem(YMKPrimitiveData.DetectedColor color)
        {
            // Holds a new DetectedColor built from the argument instead of the caller's instance.
            this.color = new YMKPrimitiveData.DetectedColor(color);
        }

        public int getColorId()
        {
            return this.color.getColor();
        }

        public void setColor(YMKPrimitiveData.DetectedColor color)
        {
            this.color = new YMKPrimitiveData.DetectedColor(color);
        }
    }
}
