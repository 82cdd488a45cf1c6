/*
 * Shows a list of ShadeItemView rows in a RecyclerView, one inflated row per item. On each bind
 * the row's text is set to the palette id and its distance, and the row's colour strip is rebuilt
 * with one square swatch per colour. The adapter reads the caller's list directly, so each row
 * shows the item as it stands when the row is bound. ShadeItemDecoration adds the same gap below
 * every row.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shade;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.util.List;
import java.util.Locale;

import w.RoundedColorView;

/** Lists the shade group finder's matches: each palette's id and distance above a swatch per colour. */
public class ShadeItemAdapter extends RecyclerView.Adapter<ShadeItemAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<ShadeItemView> items;

    public ShadeItemAdapter(Context context, List<ShadeItemView> items) {
        inflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied, so the caller's later changes reach this
        // adapter.
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_shade_group_finder_palette, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShadeItemView item = items.get(position);
        // Locale.US keeps the decimal separator a dot on every device, and the distance is rounded
        // to two places, so id "p1" with distance 3.14159 shows as "p1  3.14".
        holder.text.setText(String.format(Locale.US, "%s  %.2f", item.paletteId, item.distance));
        // A recycled holder still has the swatches of the row it showed before, so they are
        // cleared first. Without this, swatches from earlier rows would pile up in the strip.
        holder.colors.removeAllViews();
        // The same dimension is used for both width and height, so every swatch is square.
        int size = holder.itemView.getResources().getDimensionPixelSize(R.dimen.shade_item_swatch_size);
        for (int color : item.colors) {
            RoundedColorView swatch = new RoundedColorView(holder.itemView.getContext());
            swatch.setColor(color);
            holder.colors.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final LinearLayout colors;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.shadeItemText);
            colors = itemView.findViewById(R.id.shadeItemColors);
        }
    }

    /** One row: a palette's id, colours (ARGB) and distance to the target colour. */
    public static class ShadeItemView {
        final String paletteId;
        final List<Integer> colors;
        final float distance;

        public ShadeItemView(String paletteId, List<Integer> colors, float distance) {
            this.paletteId = paletteId;
            this.colors = colors;
            this.distance = distance;
        }
    }

    /** Spaces the rows apart. */
    public static class ShadeItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, so the last row also gets the gap below it.
            outRect.set(0, 0, 0, view.getResources().getDimensionPixelSize(R.dimen.shade_item_spacing));
        }
    }
}
