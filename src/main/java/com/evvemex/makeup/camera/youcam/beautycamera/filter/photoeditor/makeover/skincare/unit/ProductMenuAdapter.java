/*
 * Turns a list of products into a horizontal row of cards for a RecyclerView. The constructor
 * wraps each product in an Item, and onCreateViewHolder builds each card in code as a vertical
 * LinearLayout holding an image, two texts and a button. ViewHolder then picks those four views
 * out again by child index, and onBindViewHolder fills them from the Item at that position. The
 * expanded flag, score and listeners are fixed at construction. The selection is the only state
 * that changes, and setSelection rebinds the affected rows so their highlight follows it. Clicks
 * are reported to the two optional listeners by adapter position.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of recommended products under a skin or acne result. Collapsed it shows the product
 * images; expanded each card also shows the name, the routine step (acne) and a store button.
 * The selected position is the one the host acts on.
 */
public class ProductMenuAdapter extends RecyclerView.Adapter<ProductMenuAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnFindStoreClickListener {
        void onFindStoreClick(int position);
    }

    /** One card of the row. */
    public static class Item {
        private final Product product;

        Item(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView routine;
        final Button store;

        /**
         * Reads children 0 to 3, so it relies on onCreateViewHolder adding image, name, routine
         * and button in exactly that order; reordering those addView calls breaks these casts.
         */
        ViewHolder(LinearLayout card) {
            super(card);
            image = (ImageView) card.getChildAt(0);
            name = (TextView) card.getChildAt(1);
            routine = (TextView) card.getChildAt(2);
            store = (Button) card.getChildAt(3);
        }
    }

    private final Activity activity;
    private final List<Item> items = new ArrayList<>();
    private final boolean expanded;
    private final SkinCareDaily.Score score;
    private final OnItemClickListener itemClickListener;
    private final OnFindStoreClickListener findStoreClickListener;
    /**
     * NO_POSITION means nothing is selected; getSelectedItem then returns null through getItem's
     * range check.
     */
    private int selection = RecyclerView.NO_POSITION;

    public ProductMenuAdapter(Activity activity, List<Product> products, boolean expanded, SkinCareDaily.Score score,
                              OnItemClickListener itemClickListener, OnFindStoreClickListener findStoreClickListener) {
        this.activity = activity;
        // Items are built once here and no notify call follows, so later changes to the products
        // list do not reach the row.
        for (Product product : products) {
            items.add(new Item(product));
        }
        this.expanded = expanded;
        this.score = score;
        this.itemClickListener = itemClickListener;
        this.findStoreClickListener = findStoreClickListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public Item getItem(int position) {
        // Any out-of-range position, NO_POSITION included, gives null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public Item getSelectedItem() {
        return getItem(selection);
    }

    public void setSelection(int position) {
        int old = selection;
        selection = position;
        // The old row is rebound only when something was selected before, so its highlight clears;
        // rebinding the new row sets it, because onBindViewHolder compares each position with
        // selection.
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Converts 80 dp to pixels with integer arithmetic; for example, at 480 dpi the image is
        // 480 * 80 / 160 = 240 px square.
        int size = parent.getResources().getDisplayMetrics().densityDpi * 80 / 160;
        card.addView(image, new LinearLayout.LayoutParams(size, size));
        card.addView(new TextView(parent.getContext()));
        card.addView(new TextView(parent.getContext()));
        card.addView(new Button(parent.getContext()));
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Product product = items.get(position).getProduct();
        Glide.with(activity).load(product.getImageUrl()).into(holder.image);
        holder.itemView.setSelected(position == selection);
        holder.name.setText(product.getName());
        holder.name.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // The routine line needs all three conditions: an expanded row, the ACNE score, and a
        // product routine that is not empty.
        boolean showRoutine = expanded && score == SkinCareDaily.Score.ACNE && !TextUtils.isEmpty(product.getRoutine());
        holder.routine.setText(product.getRoutine());
        holder.routine.setVisibility(showRoutine ? View.VISIBLE : View.GONE);
        holder.store.setText(R.string.skincare_find_store);
        // With no store listener the button stays hidden, so a collapsed row or a null listener
        // never shows it.
        holder.store.setVisibility(expanded && findStoreClickListener != null ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens rather than captured at bind time, so a
            // moved row reports where it is now; a row being removed returns NO_POSITION and its
            // click is ignored.
            if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.store.setOnClickListener(v -> {
            if (findStoreClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                findStoreClickListener.onFindStoreClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
