/*
 * Lists mascara palettes for a RecyclerView as colour swatches: a default entry first, then one
 * ColorItem for each palette. getItemViewType chooses the none layout for locked positions and the
 * colour layout for all others. restoreColors goes through every row except the default, resets
 * its colours from its palette's data, then refreshes the list.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.pf.common.utility.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

 class MascaraPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
	MascaraPaletteAdapter(@NonNull Activity activity, @NonNull List<SkuUnit.Palette> palettes) {
		// The view types are passed in ordinal order, so NONE is 0 and COLOR is 1, the same values
		// getItemViewType returns.
		super(activity, Arrays.asList(ViewType.values()));

		// Prepending the default entry shifts every palette down one position, so palette 0 shows
		// at position 1, and an empty input still gives one row.
		final List<ColorAdapter.ColorItem> defaultItemList = Collections.singletonList(this.DEFAULT_ITEM);
		final List<ColorAdapter.ColorItem> allItemList = CollectionUtils.concat(defaultItemList, this.toItems(palettes));

		replaceItems(allItemList);
	}

	@NonNull
	@Override
	public ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
		return new ColorAdapter.ColorItem(palette);
	}

	@Override
	public int getItemViewType(int position) {
		final ViewType viewType;

		// Only the lock state decides the view type; the item's colours play no part.
		if (this.isLocked(position)) {
			viewType = ViewType.NONE;
		} else {
			viewType = ViewType.COLOR;
		}

		return viewType.ordinal();
	}

	@SuppressWarnings("Convert2Lambda")
	enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder> {
		NONE {
			@NonNull
			@Override
			@UiThread
			public ColorAdapter.ColorViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
				return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
			}
		},

		COLOR {
			@NonNull
			@Override
			@UiThread
			public ColorAdapter.ColorViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
				// Builds a new inflater from the parent's context, not attached to the parent, so
				// the RecyclerView adds the view itself.
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
				return new ColorAdapter.ColorViewHolder(v);
			}
		}
	}

	/** The rows show their palettes' own colours again (after picker edits). */
	void restoreColors() {
		for (int i = 0; i < getItemCount(); i++) {
			ColorAdapter.ColorItem item = getItem(i);
			// The default item is skipped because only palette rows have palette data to restore.
			if (!isDefaultItem(item)) {
				item.setColors(item.getPalette().getData().getColors());
			}
		}
		// A single refresh after the loop covers every row that was changed.
		refresh();
	}
}
