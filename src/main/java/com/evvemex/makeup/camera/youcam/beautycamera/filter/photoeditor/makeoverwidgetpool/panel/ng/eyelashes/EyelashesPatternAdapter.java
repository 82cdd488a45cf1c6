package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

 /**
  * Texture adapter for eyelash patterns, bound to a fragment and the RecyclerView that shows it.
  */
 class EyelashesPatternAdapter extends FragmentTextureAdapter {
	EyelashesPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recycleView) {
		super(fragment, recycleView, Arrays.asList(EyelashesPatternAdapter.ViewType.values()));
	}

	@Override
	public int getItemViewType(int position) {
		// An empty position, or an item whose pattern does not support "none", always uses the
		// PATTERN layout. Only the default position of a pattern that supports none gets the NONE
		// layout.
		if (getItem(position) == null || !((EyelashesPatternAdapter.EyelashesPatternItem) getItem(position)).getPattern().supportsNone()) {
			return EyelashesPatternAdapter.ViewType.PATTERN.ordinal();
		}
		EyelashesPatternAdapter.ViewType type = isDefaultAt(position) ? EyelashesPatternAdapter.ViewType.NONE : EyelashesPatternAdapter.ViewType.PATTERN;
		return type.ordinal();
	}

	@Override
	protected int getPatternViewType() {
		return EyelashesPatternAdapter.ViewType.PATTERN.ordinal();
	}

	/**
	 * Delegates to createPatternItem so items built here and in buildItems are the same type.
	 */
	@UiThread
	@NonNull
	@Override
	protected EyelashesPatternAdapter.EyelashesPatternItem createItem(@NonNull SkuUnit.Pattern2 pattern) {
		return createPatternItem(pattern);
	}

	/**
	 * The default item goes first, then one item per pattern in input order. An empty pattern list
	 * yields a list holding only the default item.
	 */
	@NonNull
	List<EyelashesPatternItem> buildItems(@NonNull List<SkuUnit.Pattern2> patterns) {
		final List result = new ArrayList<>();

		result.add(DEFAULT_ITEM);

		for (SkuUnit.Pattern2 item : patterns) {
			result.add(createPatternItem(item));
		}

		return result;
	}

	@UiThread
	@NonNull
	protected EyelashesPatternAdapter.EyelashesPatternItem createPatternItem(@NonNull SkuUnit.Pattern2 pattern) {
		return new EyelashesPatternAdapter.EyelashesPatternItem(pattern);
	}

	public void onBindViewHolder(@NonNull EyelashesPatternAdapter.PatternViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		// Casts the item to EyelashesPatternItem; an item of any other type at this position
		// throws.
		holder.setThumbnail(((EyelashesPatternAdapter.EyelashesPatternItem) getItem(position)).getThumbnail());
	}

	static class EyelashesPatternItem extends BaseFragmentListAdapter.PatternItem {
		EyelashesPatternItem() {
		}

		EyelashesPatternItem(@NonNull SkuUnit.Pattern2 pattern2) {
			super(pattern2);
		}
	}

	/**
	 * Declaration order defines the view-type ids. getItemViewType and getPatternViewType return
	 * these ordinals.
	 */
	@SuppressWarnings("Convert2Lambda")
	enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder> {
		NONE {
			@NonNull
			@Override
			@UiThread
			public EyelashesPatternAdapter.PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_original_feature, parent, false);
				return new PatternViewHolder(v);
			}
		},

		PATTERN {
			@NonNull
			@Override
			@UiThread
			public EyelashesPatternAdapter.PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
				final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
				return new PatternViewHolder(v);
			}
		}
	}

	static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
		PatternViewHolder(View v) {
			super(v);
		}
	}
}
