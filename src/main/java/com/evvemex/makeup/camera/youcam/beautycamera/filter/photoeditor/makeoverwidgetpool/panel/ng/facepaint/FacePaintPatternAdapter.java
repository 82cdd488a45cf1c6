/*
 * Supplies the face art list: row 0 is the default none item, and the remaining rows are the
 * available FACE_ART patterns, rebuilt by loadPatterns. The selection is kept as an
 * insertion-ordered set of positions, plus a separate set of selected names that have no row; the
 * panel reads and changes both. A lock flag, set by showOverlay and cleared by
 * clearTransientState, gates the panel's tap handling. Long presses are routed through
 * secondaryTriggers by view type. Positions refer to the current rows, so a caller must remap the
 * selection whenever the rows change.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class FacePaintPatternAdapter extends FragmentTextureAdapter<PatternItem, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * Selected pattern names with no row in the list; findFirstTextureIndex returns this set, and
     * clearSelection empties it without touching positions.
     */
    private final Set<String> selectedNames = new HashSet<>();
    /** The selected rows; several face art patterns are worn at once. */
    private final Set<Integer> selectedPositions = new LinkedHashSet<>();
    /** True while a row's overlay is shown: taps then only close the panel. */
    private boolean locked;
    public FacePaintPatternAdapter(Fragment fragment, RecyclerView recyclerView)
    {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        // Rows are loaded at construction so the panel can map saved names to positions right
        // away.
        loadPatterns();
    }


    Set<String> findFirstTextureIndex()
    {
        // Returns the live set, not a copy.
        return selectedNames;
    }

    public void clearSelection() {
        selectedNames.clear();
    }

    void addSelectedName(String name) {
        selectedNames.add(name);
    }


    public void loadPatterns() {
        final List<PatternItem> items = new ArrayList<>();
        items.add(DEFAULT_ITEM);
        // Unavailable patterns are skipped, so row numbers can differ from positions in the
        // returned name list.
        final List<String> patternNames = PanelDataCenter.getPatternNames(BeautyMode.FACE_ART, true);
        for (int i = 0; i < patternNames.size(); ++i) {
            if(!PanelDataCenter.isPatternAvailable(patternNames.get(i))) {
                continue;
            }
            items.add(new BaseFragmentListAdapter.PatternItem(new SkuUnit.Pattern2(SkuManager2.PERFECT_SKU, patternNames.get(i))));
        }
        // Existing selected positions are not remapped here.
        this.replaceItems(items);
    }

    public List<String> getPatternNames() {
        final List<String> list = new ArrayList<>();
        // Follows selection order; rows with an empty key are skipped.
        for (final int colorIndex : getSelectedPositions()) {
        if (TextUtils.isEmpty(getItem(colorIndex).getKey())) {
                continue;
            }
            list.add(getItem(colorIndex).getKey());
        }
        return list;
    }

    @Override
    protected PatternItem createItem(final SkuUnit.Pattern2 pattern) {
        return new BaseFragmentListAdapter.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Set on each bind so the holder's long-click handler can reach secondaryTriggers.
        holder.owner = this;
        //noinspection ConstantConditions
        holder.itemView.setActivated(isSelected(position));
        //noinspection ConstantConditions
        holder.bindName(getItem(position).getName());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // The default row uses the none layout and every other row the pattern layout; trigger
        // listeners are keyed by these ordinals.
        return (isDefaultAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder> {
        NONE() {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Inflated from the parent's context; the inflater argument is not used.
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);

            }
        },
        PATTERN() {
            @Override
            public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_paint, parent, false);
                return new PatternViewHolder(view);
            }
        },
    }


    static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        public PatternViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        protected boolean handleLongClick() {
            // A negative adapter position means the holder has no current row, so no listener is
            // looked up and the long click is not consumed.
            ActionTriggers.OnItemTriggerListener listener = getAdapterPosition() < 0 ? null
                    : owner.secondaryTriggers.get(owner.getItemViewType(getAdapterPosition()));
            return listener != null && listener.onTrigger(this);
        }

        /** The row's name, where the layout has a name view. */
        void bindName(String name) {
            TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
            if (nameView != null) {
                nameView.setText(name);
            }
        }

        FacePaintPatternAdapter owner;
    }

    /** Long presses on rows of the view type go to the listener. */
    private final android.util.SparseArray<ActionTriggers.OnItemTriggerListener> secondaryTriggers = new android.util.SparseArray<>();

    void setSecondaryTrigger(int viewType, ActionTriggers.OnItemTriggerListener listener) {
        secondaryTriggers.put(viewType, listener);
    }

    public Set<Integer> getSelectedPositions() {
        // A copy: changing the returned set leaves the selection alone, and setSelectedPositions
        // is the way to write it back.
        return new LinkedHashSet<>(selectedPositions);
    }

    void setSelectedPositions(Set<Integer> positions) {
        selectedPositions.clear();
        selectedPositions.addAll(positions);
        notifyDataSetChanged();
    }

    boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    int getSelectedCount() {
        return selectedPositions.size();
    }

    /** A negative position (a name without a row) selects nothing. */
    void addSelection(int position) {
        // Only a new, non-negative position redraws its row.
        if (position >= 0 && selectedPositions.add(position)) {
            notifyItemChanged(position);
        }
    }

    void removeSelection(int position) {
        // Redraws the row only if it was selected.
        if (selectedPositions.remove(position)) {
            notifyItemChanged(position);
        }
    }

    /**
     * Clears positions only; rowless names stay until clearSelection.
     */
    void clearSelectionState() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /** The row of the pattern with the name, or -1. */
    int indexOfName(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            if (TextUtils.equals(name, getItem(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** No pattern rows besides the "none" row. */
    boolean isEmpty() {
        return getItemCount() <= 1;
    }

    void showOverlay() {
        locked = true;
    }

    boolean isLocked() {
        return locked;
    }

    /**
     * Only clears the lock; the selection is kept.
     */
    void clearTransientState() {
        locked = false;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_thumbnail_face_paint;
    }
}
