/*
 * Shows the eyebrow panel's five fixed tabs in a list, one TabItem per category, each labelled
 * with the text resource its category carries. The constructor fixes the tab order. Binding does
 * three things in order: it applies an optional width from the list given to setWidths, lets the
 * base adapter bind, then sets the label. Every row uses the single TAB view type.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EyeBrowsTabCategoryAdapter extends ListAdapter<EyeBrowsTabCategoryAdapter.TabItem, EyeBrowsTabCategoryAdapter.TabViewHolder>{

    /**
     * Insertion order fixes the tab positions: COLOR is position 0 and PLACEMENT is position 4.
     */
    EyeBrowsTabCategoryAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));

        List<TabItem> items = new ArrayList<>();
        items.add(new TabItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new TabItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new TabItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new TabItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new TabItem(EyebrowsPanel.TabCategory.PLACEMENT));
        replaceItems(items);
    }

    // Optional per-position tab widths, applied while binding.
    private List<Integer> widths = Collections.emptyList();

    @Override
    public final void onBindViewHolder(TabViewHolder holder, int position) {
        // Widths apply only to positions the list covers. With three widths, positions 0 to 2 get
        // fixed widths and positions 3 and 4 keep the width their layout params already hold.
        if (position < widths.size()) {
            holder.itemView.getLayoutParams().width = widths.get(position);
        }
        super.onBindViewHolder(holder, position);
        holder.bindItem(getItem(position));
    }

    /**
     * Only the reference is stored and no refresh is requested, so rows already on screen keep
     * their width until they are bound again.
     */
    void setWidths(List<Integer> widths) {
        this.widths = widths;
    }

    static class TabViewHolder extends ActionTriggers.TriggerEvent {
        /**
         * Looked up once per holder, when the holder is created, and reused on every bind.
         */
        final TextView tabText = (TextView) findView(R.id.tabText);

        TabViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bindItem(@NonNull TabItem item) {
            tabText.setText(item.getTextRes());
        }
    }

    public enum ViewType implements ActionTriggers.ViewTypeFactory<TabViewHolder> {
        TAB {
            @NonNull
            @Override
            public TabViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                // Inflates with the parent's context instead of the given inflater; attachToRoot
                // is false because the list attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_feature_room_tab_item, parent, false);
                return new TabViewHolder(view);
            }
        }
    }

    public static class TabItem implements ListAdapter.ListItem {

        private final EyebrowsPanel.TabCategory category;

        private final int textRes;

        /**
         * Private, so only the adapter creates tabs; the label resource is copied from the
         * category once, at construction.
         */
        private TabItem(EyebrowsPanel.TabCategory category) {
            this.category = category;
            this.textRes = category.textRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return category;
        }
    }

}
