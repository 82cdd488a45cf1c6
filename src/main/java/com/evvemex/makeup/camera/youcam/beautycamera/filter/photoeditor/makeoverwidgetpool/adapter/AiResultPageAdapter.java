package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.PfImageView;

/**
 * The AI result page's grid: a full-row header with the selected look's description, then one
 * cell per similar look (its picture and match percent). An empty list shows no header either.
 */
public class AiResultPageAdapter extends ListAdapter<AiResultPageAdapter.AiResultPageItem, ActionTriggers.TriggerEvent> {

    public AiResultPageAdapter(Activity activity, List<AiResultPageItem> looks) {
        super(activity, Arrays.asList(ViewType.values()), withHeader(looks));
    }

    private static List<AiResultPageItem> withHeader(List<AiResultPageItem> looks) {
        List<AiResultPageItem> items = new ArrayList<>();
        if (!looks.isEmpty()) {
            items.add(new AiResultPageItem(null));
        }
        items.addAll(looks);
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position).data == null ? ViewType.HEADER : ViewType.SIMILAR_LOOK).ordinal();
    }

    /** Selects the look at position and shows its description in the header. */
    public void selectItem(int position) {
        setSelectedPosition(position);
        notifyItemChanged(0);
    }

    /** The product id of the selected look (the AI result's look id). */
    public String getSelectedProductId() {
        return getSelectedItem().data.productId;
    }

    @Override
    public void onBindViewHolder(ActionTriggers.TriggerEvent holder, int position) {
        super.onBindViewHolder(holder, position);
        AiResultPageData data = getItem(position).data;
        if (data == null) {
            AiResultPageData selected = hasSelection() ? getSelectedItem().data : null;
            ((TextView) holder.itemView).setText(selected != null ? selected.description : "");
            return;
        }
        ((PfImageView) holder.findView(R.id.similarLookImage)).setImageURI(Uri.parse(data.imageUrl));
        ((TextView) holder.findView(R.id.similarPercentText)).setText(
                holder.itemView.getContext().getString(R.string.ai_result_page_match_percent, data.percent));
    }

    public enum ViewType implements ActionTriggers.ViewTypeFactory<ActionTriggers.TriggerEvent> {
        HEADER(R.layout.item_ai_result_page_header),
        SIMILAR_LOOK(R.layout.item_ai_result_page_similar_look);

        private final int layout;

        ViewType(int layout) {
            this.layout = layout;
        }

        @Override
        public ActionTriggers.TriggerEvent createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return new ActionTriggers.TriggerEvent(inflater.inflate(layout, parent, false));
        }
    }

    /** One grid entry: a similar look, or the header when data is null. */
    public static class AiResultPageItem implements ListAdapter.ListItem {
        final AiResultPageData data;

        public AiResultPageItem(AiResultPageData data) {
            this.data = data;
        }
    }

    /** A similar look from the AI result: description, match percent, picture URL and product. */
    public static class AiResultPageData {
        final String description;
        final int percent;
        final String imageUrl;
        final String productId;

        public AiResultPageData(String description, int percent, String imageUrl, String productId) {
            this.description = description;
            this.percent = percent;
            this.imageUrl = imageUrl;
            this.productId = productId;
        }
    }
}
