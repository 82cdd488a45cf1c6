/*
 * Lists perfect style palettes as one "none" row type and one chooser row type; each item carries
 * a PerfectStyleUnit.State plus a favorite flag and favorite visibility. Items can be seeded from
 * a parent adapter: a palette found there at a position above 0 gets a released copy of that
 * item's state and its favorite settings. A click on a row's cover selects that row and notifies
 * the owning unit. A swatch click only acts on the selected row and passes the color index and its
 * new selection to the unit. A favorite click toggles the button and reports the result to both
 * the unit and the item. Each bind rebuilds a recycled holder's chooser from the item's state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;

final class PerfectStylePaletteAdapter extends DefaultColorAdapter<PerfectStylePaletteAdapter.PaletteItem, PerfectStylePaletteAdapter.PaletteViewHolder> {

    /**
     * Owning unit: it receives selection, swatch and favorite events and supplies the swatch
     * drawables.
     */
    private final PerfectStyleUnit palette;
    /**
     * Optional source of earlier item state; when it is null, every item starts from a fresh
     * state.
     */
    private final PerfectStylePaletteAdapter parentAdapter;

    @Override
    protected PaletteItem createItem(SkuUnit.Palette s) {
        return buildItem(s);
    }

    PerfectStylePaletteAdapter(Activity activity, PerfectStyleUnit palette, PerfectStylePaletteAdapter parentAdapter) {
        super(activity, Arrays.asList(ViewType.values()));
        this.palette = palette;
        this.parentAdapter = parentAdapter;
    }

    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The selected flag is recomputed on each bind from the adapter's current selected
        // position.
        holder.bindItem(this, getItem(position), position == getSelectedPosition());
    }

    protected PaletteItem buildItem(SkuUnit.Palette s) {
        PaletteItem pastItem = null;

        if (parentAdapter != null) {
            int index = parentAdapter.indexOfSku(s.getId());
            // Only positions above 0 are copied, so a match at position 0 starts fresh, just like
            // a miss.
            if (index > 0) {
                pastItem = parentAdapter.getItem(index);
            }
        }

        // An identity check against the NONE sentinel picks the row type.
        return new PaletteItem(s, s == SkuUnit.Palette.NONE ? ViewType.NONE : ViewType.PALETTE, pastItem);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal works as a view type because the constructor hands the base class
        // ViewType.values() in the same order.
        return getItem(position).viewType.ordinal();
    }

    /**
     * Releases every item's state, then redraws all rows.
     */
    void releaseAll() {
        for (PaletteItem item : items) {
            item.releaseState();
        }
        notifyDataSetChanged();
    }

    @Override
    public int positionOfId(final String skuGuid) {
        // Matches the palette held in each item's state, which can differ from the item's own
        // palette after updatePalette; indexOfSku matches the item's own palette.
        return SkuUnit.indexOfId(new AbstractList<SkuUnit.Palette>() {
            @Override
            public SkuUnit.Palette get(int index) {
                return getItem(index).state.getPalette();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, skuGuid);
    }

    int indexOfSku(final String skuGuid) {
        return SkuUnit.indexOfId(new AbstractList<SkuUnit.Palette>() {
            @Override
            public SkuUnit.Palette get(int index) {
                return getItem(index).getPalette();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, skuGuid);
    }

    /**
     * Out-of-range indexes are ignored; otherwise the item returns to a fresh state with favorite
     * cleared, and only that row is redrawn.
     */
    void shouldShowConsultation(int index) {
        if (index < 0 || index >= getItemCount()) {
            return;
        }

        getItem(index).resetState();
        notifyItemChanged(index);
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<PaletteViewHolder> {
        NONE() {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The inflater argument is not used; inflation uses the parent's context, and the
                // view is not attached to the parent.
                return new PaletteViewHolder.NoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PALETTE() {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteViewHolder.ChooserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, parent, false));
            }
        };
    }

    /**
     * Chooser packed data.
     */
    static final class PaletteItem extends ColorAdapter.ColorItem {
        private int favoriteVisibility = View.GONE;
        private final ViewType viewType;
        private PerfectStyleUnit.State state;
        private boolean favorite;

        public PaletteItem(SkuUnit.Palette palette, ViewType viewType, PaletteItem past) {
            super(palette);
            this.viewType = viewType;
            if (past != null) {
                // The past item's state is copied and the copy is released, while its favorite
                // visibility and favorite flag carry over unchanged.
                this.state = new PerfectStyleUnit.State(past.state);
                state.release();
                this.favoriteVisibility = past.favoriteVisibility;
                this.favorite = past.favorite;
            } else {
                resetState();
            }
        }

        void resetState() {
            // A fresh state is built from this item's palette, passed as both arguments.
            this.state = new PerfectStyleUnit.State(getPalette(), getPalette());
            this.favoriteVisibility = View.GONE;
            this.favorite = false;
        }

        void setState(PerfectStyleUnit.State state) {
            // A null state maps to the shared EMPTY state; any other state is stored as a copy.
            this.state = state != null ? new PerfectStyleUnit.State(state) : PerfectStyleUnit.State.EMPTY;
        }

        PerfectStyleUnit.State getState() {
            return state;
        }

        PerfectStyleUnit.State copyState() {
            return new PerfectStyleUnit.State(this.state);
        }

        void updatePalette(SkuUnit.Palette item) {
            // The new state combines this item's palette, the chosen palette and the previous
            // state.
            state = new PerfectStyleUnit.State(getPalette(), item, state);
        }

        void releaseState() {
            this.state.release();
        }

        int getColorIndex() {
            return state.getColorIndex();
        }

        void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public boolean isDefault() {
            return false;
        }

        void setFavoriteVisibility(int visibility) {
            this.favoriteVisibility = visibility;
        }
    }

    abstract static class PaletteViewHolder extends ColorAdapter.ColorViewHolder {
        public PaletteViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bindItem(PerfectStylePaletteAdapter adapter, PaletteItem item, boolean currentSelected);

        /**
         * Chooser item with favorite.
         */
        static final class ChooserViewHolder extends PaletteViewHolder {
            private final View coverView;
            private final View favoriteButton;
            private ColorChooserPanel chooser;
            private boolean selected;
            private PerfectStylePaletteAdapter adapter;
            private PaletteItem item;

            public ChooserViewHolder(View itemView) {
                super(itemView);
                coverView = findView(R.id.colorChooserCover);
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores clicks before the first bind or while the holder has no adapter
                        // position.
                        if (adapter == null || getAdapterPosition() < 0) {
                            return;
                        }
                        // The position is read before the base click handling runs, and that value
                        // is then used as the adapter's selected position.
                        final int oldPosition = getAdapterPosition();
                        ChooserViewHolder.super.handleClick();
                        adapter.setSelectedPosition(oldPosition);
                        adapter.palette.notifyChanged();
                    }
                });
                favoriteButton = findView(R.id.favoriteButton);
                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is toggled first, so the unit and the item both see the new
                        // activated state.
                        v.setActivated(!v.isActivated());
                        if (adapter != null) {
                            adapter.palette.setFavorite(v, item);
                        }
                        if (item != null) {
                            item.setFavorite(v.isActivated());
                        }
                    }
                });
            }

            private void initChooser() {
                // The chooser is built once per holder and reused across binds; its listener reads
                // the holder's current adapter and item fields, so it follows rebinds.
                if (chooser != null) {
                    return;
                }
                final ColorChooserPanel.OnSwatchClickListener listener = new ColorChooserPanel.OnSwatchClickListener() {

                    @Override
                    public void onSwatchClick(int index, boolean isSelected) {
                        // Swatch clicks on rows that are not selected, or on holders that are
                        // unbound, do nothing.
                        if (!selected || getAdapterPosition() < 0 || adapter == null || item == null) {
                            return;
                        }

                        // isSelected is the swatch's prior state: an unselected swatch is
                        // highlighted and reported as selected, while for an already selected
                        // swatch only the unit is told, with false.
                        final boolean tobeSelected = !isSelected;
                        if (tobeSelected) {
                            chooser.select(index);
                            chooser.showArrow(index);
                        }
                        final PerfectStylePaletteAdapter colorAdapter = adapter;
                        final int color = index;
                        final boolean selected = tobeSelected;
                        colorAdapter.palette.setColorSelected(color, selected);
                    }
                };
                chooser = new ColorChooserPanel.Builder(itemView)
                        .setListener(listener)
                        .setInactiveDrawable(adapter.palette.inactiveDrawable)
                        .setActiveDrawable(adapter.palette.activeDrawable)
                        .setArrowIds(Collections.<Integer>emptyList())
                        .build();
            }

            @Override
            void bindItem(PerfectStylePaletteAdapter adapter, PaletteItem item, boolean currentSelected) {
                this.adapter = adapter;
                this.item = item;
                itemView.setActivated(false);
                initChooser();
                // setSelectedState clears every swatch before bindChooser reselects the stored
                // index, so no highlight from a recycled holder remains.
                setSelectedState(currentSelected);
                bindChooser();
                bindFavorite(currentSelected);
            }

            private void setSelectedState(boolean currentSelected) {
                selected = currentSelected;
                coverView.setActivated(currentSelected);
                // The selected row's cover stops taking clicks, so only unselected rows can be
                // chosen through it.
                coverView.setClickable(!selected);
                chooser.deselectAll();
            }

            private void bindChooser() {
                chooser.setColors(item.state.getColors());
                // A negative color index leaves every swatch unselected.
                if (item.getColorIndex() >= 0) {
                    chooser.select(item.getColorIndex());
                }
            }

            private void bindFavorite(boolean currentSelected) {
                favoriteButton.setVisibility(item.favoriteVisibility);
                favoriteButton.setActivated(item.favorite);
                // The favorite button can only be pressed on the selected row.
                favoriteButton.setEnabled(currentSelected);
            }
        }

        /**
         * None item.
         */
        static final class NoneViewHolder extends PaletteViewHolder {

            public NoneViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bindItem(PerfectStylePaletteAdapter adapter, PaletteItem item, boolean currentSelected) {
                // A none row shows its selection by activating the whole item view.
                itemView.setActivated(currentSelected);
            }
        }
    }
}
