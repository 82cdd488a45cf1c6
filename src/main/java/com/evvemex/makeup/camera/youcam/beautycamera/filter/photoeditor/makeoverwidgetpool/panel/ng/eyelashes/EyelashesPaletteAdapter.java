/*
 * Builds the eyelash palette list for a RecyclerView: a default entry at position 0, then one
 * ColorItem for each palette. Each position is drawn with the none layout when locked and with the
 * eyelash template layout otherwise. Binding lets the base class bind first, then sets the row's
 * name and shows it only when the name is non-empty and the row is not an activated item with an
 * editor. Each bound row also looks up its palette's pattern through resolveColorData, which
 * queries YmkColorQuery by the palette's GUID.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.YmkColorQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

 /**
  * Palette rows sit one position after their index in the input list because of the default entry,
  * so palette 2 binds at position 3.
  */
 class EyelashesPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, EyelashesPaletteAdapter.PaletteViewHolder> {
	EyelashesPaletteAdapter(@NonNull Activity activity, @NonNull List<SkuUnit.Palette> palettes) {
		// The ViewType constants become the view-type factories in ordinal order, and
		// getItemViewType returns ordinals, so NONE is 0 and PATTERN is 1 in both places;
		// reordering the enum changes them together.
		super(activity, Arrays.asList(EyelashesPaletteAdapter.ViewType.values()));

		// Prepending the default item means an empty palette list still yields one row.
		final List<ColorAdapter.ColorItem> defaultItemList = Collections.singletonList(this.DEFAULT_ITEM);
		final List<ColorAdapter.ColorItem> allItemList = CollectionUtils.concat(defaultItemList, this.toItems(palettes));

		replaceItems(allItemList);
	}

	@NonNull
	@Override
	public ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
		// toItems calls this once per palette; the item keeps the palette so onBindViewHolder can
		// read it back with getPalette.
		return new ColorAdapter.ColorItem(palette);
	}

	@Override
	public void onBindViewHolder(@NonNull EyelashesPaletteAdapter.PaletteViewHolder holder, final int position) {
		// The base bind runs first, so the name and visibility set below are applied after
		// whatever it sets.
		super.onBindViewHolder(holder, position);
		ColorAdapter.ColorItem colorItem = getItem(position);
		SkuUnit.Palette color = colorItem.getPalette();
		YMKPrimitiveData.PatternData colorData = resolveColorData(color);
		holder.setName(colorData.getName());
		holder.setName(colorItem.getName());
		// The name stays hidden on an activated item whose palette shows its own editor.
		holder.setNameVisibility(!TextUtils.isEmpty(colorItem.getName()) && !(holder.itemView.isActivated() && (color.hasColorEditor() || color.hasShadeEditor() || color.hasStyleEditor())) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Finds a palette's pattern by asking YmkColorQuery for the pattern file names of the
	 * palette's GUID, passing a null source type, and loading the first name with
	 * PanelDataCenter.getPattern. When the query returns no names, it logs a wtf with a fresh
	 * stack trace and loads the default pattern's file name instead, so every call ends in a
	 * getPattern call with some file name.
	 */
	private static YMKPrimitiveData.PatternData resolveColorData(SkuUnit.Palette palette) {
		List<String> fileNames = YmkColorQuery.getPatternFileNames(AppContextHolder.getContext(), palette.getData().getGuid(), (YMKPrimitiveData.SourceType) null);
		// Starting from the default file name gives the empty-result branch a usable name without
		// a second assignment.
		String fileName = YMKPrimitiveData.PatternData.DEFAULT.getFileName();

		if (fileNames.isEmpty()) {
			Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + palette, new Throwable());
		} else {
			// Only the first name is used when the query returns several; which one comes first is
			// up to the query.
			fileName = fileNames.get(0);
		}

		return PanelDataCenter.getPattern(fileName);
	}

	/**
	 * The choice depends only on the lock state: locked positions get NONE (0) and every other
	 * position gets PATTERN (1), whatever the item holds.
	 */
	@Override
	public int getItemViewType(int position) {
		final EyelashesPaletteAdapter.ViewType viewType;

		if (this.isLocked(position)) {
			viewType = EyelashesPaletteAdapter.ViewType.NONE;
		} else {
			viewType = EyelashesPaletteAdapter.ViewType.PATTERN;
		}

		return viewType.ordinal();
	}

	@SuppressWarnings("Convert2Lambda")
	enum ViewType implements ActionTriggers.ViewTypeFactory<EyelashesPaletteAdapter.PaletteViewHolder> {
		NONE {
			@NonNull
			@Override
			@UiThread
			public EyelashesPaletteAdapter.PaletteViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
				// Inflates with the inflater passed in, not attached to the parent, so the
				// RecyclerView adds the view itself.
				return new EyelashesPaletteAdapter.PaletteViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
			}
		},

		PATTERN {
			@NonNull
			@Override
			@UiThread
			public EyelashesPaletteAdapter.PaletteViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
				// Builds a new inflater from the parent's context rather than using the one passed
				// in.
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eyelash_sku_feature, parent, false);
				return new EyelashesPaletteAdapter.PaletteViewHolder(v);
			}
		}
	}

	public static class PaletteViewHolder extends ColorAdapter.ColorViewHolder {
		/**
		 * Field initializers run right after super(view), so findView already sees the item view
		 * and closeIcon is set before the constructor body hides it.
		 */
		private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
		private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
		private final View newIcon;

		public PaletteViewHolder(View view) {
			super(view);
			// Both icons are hidden when the holder is created, and nothing in this adapter shows
			// them again.
			closeIcon.setVisibility(View.GONE);
			newIcon = findView(R.id.panel_beautify_template_new_icon);
			newIcon.setVisibility(View.GONE);
		}

		public void setName(@Nullable CharSequence name) {
			Log.d("eyelash", "itemName: " + name);
			nameView.setText(name);
		}

		final void setNameVisibility(int visibility) {
			// A null nameView makes this call a no-op, so layouts without the name view can still
			// use this holder.
			if (nameView != null) {
				nameView.setVisibility(visibility);
			}
		}
	}
}
