/*
 * Supplies the RecyclerView adapters for the camera's makeup palette strip: a base adapter plus
 * nested variants for plain colors, lipstick, hair dye, eyelashes, eye shadow and face contour.
 * Each variant maps rows to its own ViewType enum, whose factories find the owning adapter through
 * the parent RecyclerView to choose video, camera or large layouts. setItems turns palettes into
 * ColorItems, and some variants add a default row or one header row per SKU before that SKU's
 * sub-palette rows. onBindViewHolder applies the shared touch listener, consultation lock and
 * label color before each variant binds its own colors, names and markers. Two-color hair rows
 * build their drawables on a background pool and post them to the main thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.palette.drawable.ColorBitmapPair;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.cache.KeyedCache;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.lang.ref.WeakReference;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base palette adapter that holds the mode flags read at construction, a selected-position list
 * kept apart from the superclass's single selection, a shared touch listener, product info and a
 * callback run after items load; the nested classes change only layouts, item creation and
 * binding.
 */
class CameraPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder>
{
	// Select the video and large layouts for this adapter's view types.
	private final boolean isVideoMode;
	private final boolean isLargeMode;
	/**
	 * Set only in the constructor, from the same live-broadcast check as isLargeMode;
	 * onBindViewHolder then turns every label white.
	 */
	private boolean useWhiteText;
	/**
	 * Never null, because setDataLoadedCallback swaps null for a no-op, so setItems can run it
	 * without a check.
	 */
	private Runnable dataLoadedCallback = Runnables.doNothing();

	/**
	 * Each nested adapter passes its ViewType.values() here, so a view type's ordinal equals its
	 * index in this list, and getItemViewType must return ordinals of that same enum.
	 */
	CameraPaletteAdapter(Activity activity, List<? extends ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>> vfs, boolean useVideoMode)
	{
		super(activity, vfs);
		isLargeMode = CameraCtrl.isLiveBroadcast(activity.getIntent());
		// Large mode forces video mode as well; e.g. useVideoMode false, no video consultation,
		// but a live-broadcast intent gives isLargeMode true and isVideoMode true.
		isVideoMode = useVideoMode || VideoConsultationUtility.isVideoConsultation() || isLargeMode;
		useWhiteText = CameraCtrl.isLiveBroadcast(activity.getIntent());
	}

	/** The adapter of the list (the parent) that asks for a view holder. */
	private static CameraPaletteAdapter ownerOf(ViewGroup parent)
	{
		// Casts without checking, so parent must be a RecyclerView whose adapter is a
		// CameraPaletteAdapter or a ClassCastException follows; every ViewType factory in this
		// class calls this while creating holders.
		return (CameraPaletteAdapter) ((RecyclerView) parent).getAdapter();
	}

	/** Position of the palette with this guid; -1 when it is not listed. */
	public int indexOf(String paletteGuid)
	{
		// Linear scan in row order, so the first match wins when guids repeat; rows with a null
		// palette are skipped, and a null paletteGuid never matches because equals is called on
		// the row's id.
		for (int i = 0; i < getItemCount(); i++)
		{
			if (getItem(i).getPalette() != null && getItem(i).getPalette().getId().equals(paletteGuid))
			{
				return i;
			}
		}
		return -1;
	}

	/** An item is selected. */
	public boolean hasSelection()
	{
		// Looks only at the superclass's single selected position, not at selectedPositions.
		return isValidPosition(getSelectedPosition());
	}

	/**
	 * Multi-selection kept separate from the superclass's selected position; setSelectedPositions
	 * replaces it wholesale, clear empties it, and the SKU adapters read it through
	 * isItemActivated when binding rows.
	 */
	private final List<Integer> selectedPositions = new ArrayList<>();
	private View.OnTouchListener touchListener;
	/**
	 * Never null: it starts empty and setProductInfo swaps null for an empty map.
	 */
	private java.util.Map<String, QueryProductBySkuResponse> productInfo = Collections.emptyMap();

	public int indexOf(SkuUnit.Palette palette)
	{
		// Delegates to the guid lookup, so palette itself must be non-null.
		return indexOf(palette.getId());
	}

	/** Selects the position when it is listed; false otherwise. */
	public boolean tryActivate(int position)
	{
		// Out-of-range positions, such as the -1 that indexOf returns for an unlisted palette,
		// give false and leave the current selection untouched.
		if (!isValidPosition(position))
		{
			return false;
		}
		setSelectedPosition(position);
		return true;
	}

	/** Position of the default ("none") item, 0 when the list has none. */
	public int getDefaultPosition()
	{
		// indexOf gives -1 when DEFAULT_ITEM is absent, and the null check gives -1 when items is
		// null; Math.max then clamps to 0. E.g. a default at index 3 returns 3, a list without one
		// returns 0.
		return Math.max(items == null ? -1 : items.indexOf(DEFAULT_ITEM), 0);
	}

	public void clear()
	{
		// Selected positions are cleared before the items so no stored index points into the
		// emptied list.
		selectedPositions.clear();
		replaceItems(Collections.<ColorAdapter.ColorItem>emptyList());
	}

	/** The SKU adapters list a header per SKU followed by its editable sub-palettes. */
	public boolean isCustomMode()
	{
		// The face-contour and eye-shadow SKU adapters override this to return true.
		return false;
	}

	boolean isHeader(int position)
	{
		// Base rows are never headers, so canExpand is always false here; the SKU adapters
		// override this with their PALETTE rows.
		return false;
	}

	/** A SKU header expands to its first sub-palette. */
	boolean canExpand(int position)
	{
		// E.g. a header at row 4 in a list of 7 rows can expand because row 5 is valid; a header
		// in the last row cannot.
		return isHeader(position) && isValidPosition(position + 1);
	}

	void expand(int position)
	{
		// Selects the next row without checking it, so callers should test canExpand first.
		setSelectedPosition(position + 1);
	}

	/** Positions selected together (a sub-palette and its pair). */
	public void setSelectedPositions(List<Integer> positions)
	{
		// The given positions are copied in, so later changes to the caller's list do not reach
		// the adapter; refresh then rebinds so activation states follow the new list.
		selectedPositions.clear();
		selectedPositions.addAll(positions);
		refresh();
	}

	public List<Integer> getSelectedPositions()
	{
		// Returns a copy, so callers cannot change the stored selection through it.
		return new ArrayList<>(selectedPositions);
	}

	public boolean hasSelectedPositions()
	{
		return !selectedPositions.isEmpty();
	}

	boolean isItemActivated(int position)
	{
		// List.contains boxes the int and matches by value.
		return selectedPositions.contains(position);
	}

	boolean isVideoMode()
	{
		return isVideoMode;
	}

	public void setTouchListener(View.OnTouchListener listener)
	{
		// Applied to every row in onBindViewHolder, so rows already bound keep the old listener
		// until they bind again; null removes the listener on rebinding.
		touchListener = listener;
	}

	/** Product info (by SKU guid) shown to a consulting advisor. */
	public void setProductInfo(java.util.Map<String, QueryProductBySkuResponse> info, CameraUiInterface camera)
	{
		// A null map becomes an empty one; refresh then rebinds the rows.
		productInfo = info != null ? info : Collections.<String, QueryProductBySkuResponse>emptyMap();
		refresh();
	}

	public void resetProductInfo()
	{
		// Passes null for both arguments, which setProductInfo turns into an empty map.
		setProductInfo(null, null);
	}

	/** The default ("none") row stands for no product picked yet. */
	public boolean isPlaceholderItem(ColorAdapter.ColorItem item)
	{
		// A null item also counts as a placeholder, so callers need no separate null check.
		return item == null || isDefaultItem(item);
	}

	public Runnable getDataLoadedCallback()
	{
		return dataLoadedCallback;
	}

	void setDataLoadedCallback(Runnable callback)
	{
		// Null becomes a no-op so setItems can always run the callback.
		this.dataLoadedCallback = callback != null ? callback :
				Runnables.doNothing();
	}

	@Override
	public void setItems(Iterable<SkuUnit.Palette> palettes)
	{
		// The callback runs after the superclass has stored the items; subclass setItems overrides
		// that do not call this skip the callback unless they run it themselves, as
		// LiveColorSkuPaletteAdapter does.
		super.setItems(palettes);
		dataLoadedCallback.run();
	}

	@Override
	protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
		// Plain ColorItem; the eye-shadow and face-contour adapters override this to wrap palettes
		// in their own item types.
		return new ColorAdapter.ColorItem(palette);
	}

	@Override
	public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
	{
		// The superclass bind runs first, so the listener, lock state and label color set below
		// win over it; subclasses call this before their own binding.
		super.onBindViewHolder(holder, position);
		holder.itemView.setOnTouchListener(touchListener);

		if (VideoConsultationUtility.isVideoConsultation())
		{
			// In a video consultation the holder gets the t9dp dimension through
			// shouldShowConsultation, VISIBLE through isLocked and a bold serial typeface.
			holder.shouldShowConsultation(ColorUtils.getDimensionPixelSize(R.dimen.t9dp));
			holder.isLocked(View.VISIBLE);
			holder.setSerialTypeface(Typeface.DEFAULT_BOLD);
		}
		else
		{
			// Set to GONE explicitly because a recycled holder may still carry VISIBLE from an
			// earlier bind.
			holder.isLocked(View.GONE);
		}

		// No else branch is needed: useWhiteText is fixed for the adapter's life, so every holder
		// it binds gets the same color.
		if (useWhiteText)
		{
			holder.setLabelTextColor(ColorUtils.getColor(R.color.white));
		}
	}

	/**
	 * Two row types: the default item gets the none layout and every other item the color layout,
	 * each in a video or camera form chosen by the owner's isVideoMode.
	 */
	protected static class LivePaletteAdapter extends CameraPaletteAdapter
	{
		enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new ColorAdapter.ColorViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
				}
			},
			COLOR
			{
				@Override
				public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new ColorAdapter.ColorViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_video : R.layout.item_color_camera, parent, false));
				}
			}
			;
		}

		public LivePaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Ordinal 0 for the default item and 1 for all others, matching the order of
			// ViewType.values() passed to the constructor.
			return (isDefaultItem(getItem(position)) ? ViewType.NONE : ViewType.COLOR).ordinal();
		}
	}

	// Uses the converted items as they are, without putting the default item in front.
	static class LivePaletteRawItemsAdapter extends LivePaletteAdapter
	{
		LivePaletteRawItemsAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, useVideoMode);
		}

		@Override
		public void setItems(Iterable<SkuUnit.Palette> palettes)
		{
			// Bypasses CameraPaletteAdapter.setItems, so the data-loaded callback does not run for
			// this adapter.
			replaceItems(toItems(palettes));
		}

		@Override
		public int getItemViewType(int position)
		{
			// Same mapping as LivePaletteAdapter, using its ViewType.
			return (isDefaultItem(getItem(position)) ? LivePaletteAdapter.ViewType.NONE : LivePaletteAdapter.ViewType.COLOR).ordinal();
		}
	}

	/**
	 * Lipstick rows on the ex layouts: each bind tags the palette with the current colorKey, then
	 * LipstickPaletteAdapter.bindPaletteView draws it with the preview drawable and the palette
	 * info cache.
	 */
	static class LiveLipstickPaletteAdapter extends LivePaletteExAdapter
	{
		/**
		 * Guava LoadingCache keyed by string; a missing entry is loaded through loadLipstick on
		 * first get, and refreshColor reloads one entry; no size bound or expiry is set.
		 */
		private final LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> lipstickCache;

		BitmapDrawable previewDrawable;
		/**
		 * Empty until setColor runs; onBindViewHolder writes it into each bound palette's selected
		 * tag.
		 */
		String colorKey = "";

		LiveLipstickPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, useVideoMode);
			lipstickCache = CacheBuilder.newBuilder().build(CacheLoader.from(k -> loadLipstick(k)));
		}

		private static YmkDatabase.PaletteInfos.PaletteInfo loadLipstick(String k)
		{
			// Looks up palette info under the holographic lipstick type's name for key k.
			return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), k);
		}

		@Override
		public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
		{
			// The tag is written onto the palette object before the base bind, so both the base
			// bind and bindPaletteView see the current colorKey, and it stays on the palette
			// between binds.
			getItem(position).getPalette().setSelectedTag(colorKey);
			super.onBindViewHolder(holder, position);

			holder.bindPalette(getItem(position).getPalette());
			LipstickPaletteAdapter.bindPaletteView(holder, getItem(position).getPalette(), previewDrawable, lipstickCache);
		}

		public void setColor(String previewUrl, String colorKey)
		{
			// Takes the drawable from the activity image loader's cache instead of loading it;
			// refresh then rebinds every row with the new drawable and key.
			previewDrawable = ActivityImageLoader.getForActivity(getActivity()).getCachedDrawable(previewUrl);
			this.colorKey = colorKey;
			refresh();
		}

		void refreshColor(String id)
		{
			// Reloads the entry for id through loadLipstick, so later binds read fresh palette
			// info for that key.
			lipstickCache.refresh(id);
		}
	}

	/**
	 * Like LivePaletteAdapter but with the ex layouts; LiveLipstickPaletteAdapter builds on it.
	 */
	static class LivePaletteExAdapter extends CameraPaletteAdapter
	{
		enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new ColorAdapter.ColorViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_ex_video : R.layout.item_color_none_ex_camera, parent, false));
				}
			},
			COLOR
			{
				@Override
				public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new ColorAdapter.ColorViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_ex_video : R.layout.item_color_ex_camera, parent, false));
				}
			}
			;
		}
		LivePaletteExAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		@Override
		public int getItemViewType(int position)
		{
			return (isDefaultItem(getItem(position)) ? ViewType.NONE : ViewType.COLOR).ordinal();
		}
	}

	/**
	 * Color-only variant: every row, the default item included if present, uses the COLOR layout.
	 */
	protected static final class LiveColorSkuPaletteAdapter extends LivePaletteAdapter
	{
		LiveColorSkuPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, useVideoMode);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Always COLOR, so this adapter never creates a NONE holder.
			return ViewType.COLOR.ordinal();
		}

		@Override
		public void setItems(Iterable<SkuUnit.Palette> palettes)
		{
			// Because super.setItems is not called, the data-loaded callback is run here, after
			// the items are in place.
			setItemsWithoutDefault(palettes);
			getDataLoadedCallback().run();
		}
	}

	/**
	 * Hair dye rows: the default item uses the none layout, items with exactly two colors the
	 * TWO_COLORS layout with a drawable built off the main thread, and all others the COLOR layout
	 * with a texture loaded by Glide; every holder is a LiveHairViewHolder that rotates with the
	 * device.
	 */
	static class LiveHairPaletteAdapter extends CameraPaletteAdapter
	{
		enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new LiveHairViewHolder.LiveHairNoneViewHolder(
							inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_hair : R.layout.item_color_none_hair_dye_camera, parent, false));
				}
			},
			COLOR
			{
				@Override
				public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					// Color rows choose the large layout by isLargeMode, set only for live
					// broadcast, while the none row above chooses by isVideoMode.
					return new LiveHairViewHolder.LiveHairColorViewHolder(
							inflater.inflate(ownerOf(parent).isLargeMode ? R.layout.item_color_hair_dye_large : R.layout.item_color_hair_dye_camera, parent, false));
				}
			},
			TWO_COLORS
			{
				@Override
				public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new LiveHairViewHolder.LiveHairTwoColorViewHolder(
							inflater.inflate(ownerOf(parent).isLargeMode ? R.layout.item_two_colors_hair_dye_large : R.layout.item_two_colors_hair_dye_camera, parent, false));
				}
			}
			;
		}

		LiveHairPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		/**
		 * Holds each row's pending two-color drawable task; bindColors swaps a row's old task out
		 * of this set and adds the new one.
		 */
		private final CompositeDisposable disposables = new CompositeDisposable();

		@SuppressLint("CheckResult")
		@Override
		public void setItems(Iterable<SkuUnit.Palette> palettes)
		{
			List<ColorAdapter.ColorItem> items = toItems(palettes);
			// Position 0 of the converted list is overwritten with DEFAULT_ITEM, so toItems must
			// return at least one item or set throws IndexOutOfBoundsException.
			items.set(0, DEFAULT_ITEM);
			// Row 0 is replaced rather than a default being inserted, so the list keeps the length
			// toItems returned; the data-loaded callback does not run on this path.
			replaceItems(items);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Default first, then exactly two colors gives TWO_COLORS, else COLOR; e.g. an item
			// with 2 colors gets ordinal 2, one with 1 or 3 colors gets ordinal 1.
			return isDefaultItem(getItem(position)) ? ViewType.NONE.ordinal() :
					shouldShowConsultation(position) ? ViewType.TWO_COLORS.ordinal() : ViewType.COLOR.ordinal();
		}

		@Override
		public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);
			// The view type is recomputed so the branch matches the holder built for this
			// position; both branches cast to LiveHairViewHolder, which every factory in this
			// ViewType returns.
			if (getItemViewType(position) == ViewType.TWO_COLORS.ordinal())
			{
				LiveHairViewHolder hairViewHolder = (LiveHairViewHolder)holder;
				// Disposes any task still tied to the recycled view and blanks its background
				// before the new task starts, so a slow earlier result cannot paint over this row.
				hairViewHolder.clearDrawable();
				hairViewHolder.bindColors(this, getItem(position).getColors());
			}
			else
			{
				((LiveHairViewHolder)holder).bindItem(this, getItem(position));
			}
		}

		// Items with two colors use the two-color layout.
		private boolean shouldShowConsultation(int position)
		{
			return getItem(position).getColorCount() == 2;
		}

		/**
		 * Base holder whose bind hooks do nothing; the none holder keeps them, while the color and
		 * two-color holders override the hook they need.
		 */
		static class LiveHairViewHolder extends ColorAdapter.ColorViewHolder
		{
			void clearDrawable() {}

			void bindColors(LiveHairPaletteAdapter adapter, List<YMKPrimitiveData.DetectedColor> colors) {}

			void bindItem(CameraPaletteAdapter adapter, ColorAdapter.ColorItem item) {}

			public LiveHairViewHolder(View itemView)
			{
				super(itemView);
				// A rotation value of 1 sets 90 degrees and 3 sets 270, anything else 0; it is
				// read once at construction, so a holder keeps its angle until it is recreated.
				if (CommonAdapter.getDeviceRotation() == 1)
					itemView.setRotation(90.0f);
				else if (CommonAdapter.getDeviceRotation() == 3)
					itemView.setRotation(270.0f);
				else
					itemView.setRotation(0.0f);
			}

			private static class LiveHairNoneViewHolder extends LiveHairViewHolder
			{
				public LiveHairNoneViewHolder(View itemView)
				{
					super(itemView);
				}
			}

			private static class LiveHairColorViewHolder extends LiveHairViewHolder
			{
				final ImageView colorTextureView;

				public LiveHairColorViewHolder(View itemView)
				{
					super(itemView);
					colorTextureView = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
				}

				@Override
				void bindItem(CameraPaletteAdapter adapter, ColorAdapter.ColorItem item)
				{
					// Cleared first so a recycled view shows no earlier texture while Glide loads,
					// or when the palette has no colors and the method returns early.
					colorTextureView.setImageBitmap(null);
					if (item.getPalette().getColors().isEmpty())
						return;
					// Only the first color's texture is shown.
					YMKPrimitiveData.DetectedColor detectedColor = item.getPalette().getColors().get(0);
					// The load is tied to the adapter's activity and fills the image view from the
					// texture file path with a cross-fade.
					Glide.with(adapter.getActivity())
							.load(ResourcePaths.getTexturePath(detectedColor.getTextureDirectory(), detectedColor.getTextureName()))
							.transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
							.into(colorTextureView);
				}
			}

			private static class LiveHairTwoColorViewHolder extends LiveHairViewHolder
			{
				/**
				 * One RxJava scheduler over a single thread pool shared by all two-color holders,
				 * created when the class is first loaded.
				 */
				private static final Scheduler drawableTask = Schedulers.from(createExecutor());
				private final View twoColorView;

				public LiveHairTwoColorViewHolder(View itemView)
				{
					super(itemView);
					twoColorView = findView(R.id.twoColorView);
				}

				@Override
				void clearDrawable()
				{
					// The tag holds the Disposable stored by bindColors, or null if this view was
					// never bound to a task.
					Object disposable = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
					if (disposable != null)
					{
						((Disposable) disposable).dispose();
					}
					// Cleared even when no task existed, so a recycled row shows no earlier pair.
					twoColorView.setBackground(null);
				}

				@Override
				void bindColors(LiveHairPaletteAdapter adapter, List<YMKPrimitiveData.DetectedColor> colors)
				{
					// Wrapping the decode in a FutureTask lets disposal of the Rx chain cancel it
					// through cancelTask and interrupt the pool thread.
					FutureTask<Optional<ColorBitmapPair>> task = new FutureTask<>(new LiveHairDyeDrawableTask(colors));
					// Runs on the pool, drops absent results from a cancelled task or an empty
					// color list, unwraps the pair and sets it as the background on the main
					// thread; errors go to logFailure.
					Disposable disposable = Observable.fromCallable((Callable<Optional<ColorBitmapPair>>) () -> runTask(task))
							.subscribeOn(drawableTask)
							.filter((Predicate<Optional<ColorBitmapPair>>) Optional::isPresent)
							.map(Optional::get)
							.doOnDispose(() -> cancelTask(task))
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe((Consumer<ColorBitmapPair>) twoColorView::setBackground,
									(Consumer<Throwable>) e -> logFailure(task, e));
					// The row's previous task is taken out of the adapter's composite;
					// CompositeDisposable.delete removes it without disposing it, which
					// clearDrawable has already done in onBindViewHolder.
					Object previous = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
					if (previous != null)
					{
						adapter.disposables.delete((Disposable) previous);
					}
					// The tag lets the next clearDrawable or bindColors on this view find this
					// task.
					twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
					adapter.disposables.add(disposable);
				}

				private static Optional<ColorBitmapPair> runTask(FutureTask<Optional<ColorBitmapPair>> task) throws Exception
				{
					// FutureTask.run stores the callable's result or exception, and get rethrows a
					// stored exception as ExecutionException, which reaches logFailure; a task
					// cancelled before or during run yields absent and is filtered out.
					task.run();
					return task.isCancelled() ? Optional.absent() : task.get();
				}

				private static void cancelTask(FutureTask<Optional<ColorBitmapPair>> task) throws Exception
				{
					// cancel(true) interrupts the running pool thread, which throwIfCancelled
					// detects between decodes.
					task.cancel(true);
				}

				private static void logFailure(FutureTask<Optional<ColorBitmapPair>> task, Throwable e) throws Exception
				{
					// Errors from a cancelled task are not logged; any other failure is logged
					// with the adapter's tag.
					if (!task.isCancelled())
					{
						Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", e);
					}
				}

				// Pool whose threads may time out when idle.
				private static Executor createExecutor()
				{
					// Twice the processor count minus one, e.g. 4 processors give 7 threads and 1
					// gives 1; core and maximum are equal, so extra tasks wait in the unbounded
					// queue.
					int threadCount = Runtime.getRuntime().availableProcessors() * 2 - 1;
					ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory()
					{
						@Override
						protected String getNamePrefix()
						{
							return "LiveHairDyeSkuSetDrawableExecutor#";
						}
					});
					// With core timeout on, even core threads end after 10 idle seconds, so the
					// pool holds no threads when no two-color rows are binding.
					executor.allowCoreThreadTimeOut(true);
					return executor;
				}

				/**
				 * Decodes the textures of the first two colors of a two-color item into a
				 * ColorBitmapPair.
				 */
				private static final class LiveHairDyeDrawableTask implements Callable<Optional<ColorBitmapPair>>
				{
					private final List<YMKPrimitiveData.DetectedColor> colors;

					LiveHairDyeDrawableTask(List<YMKPrimitiveData.DetectedColor> colors)
					{
						this.colors = colors;
					}

					@Override
					public Optional<ColorBitmapPair> call() throws Exception
					{
						// Checked before each step so an interrupt from cancel(true) stops work
						// between decodes; the exception ends the task, and runTask returns absent
						// because the task is already cancelled.
						throwIfCancelled();
						// Only a null or empty list is handled here; any other list must hold at
						// least two colors, since indices 0 and 1 are read below.
						if (CollectionUtils2.isEmpty(colors))
						{
							Log.d("LiveHairPaletteAdapter","No color can be used.");
							return Optional.absent();
						}

						// BitmapFactory.decodeFile returns null when the file is missing or cannot
						// be decoded, and that null goes into the pair as it is.
						Bitmap bitmap1 = BitmapFactory.decodeFile(ResourcePaths.getTexturePath(colors.get(0).getTextureDirectory(), colors.get(0).getTextureName()));
						throwIfCancelled();

						Bitmap bitmap2 = BitmapFactory.decodeFile(ResourcePaths.getTexturePath(colors.get(1).getTextureDirectory(), colors.get(1).getTextureName()));
						throwIfCancelled();

						return Optional.of(new ColorBitmapPair(bitmap1, bitmap2));
					}

					private static void throwIfCancelled() throws InterruptedException
					{
						// isInterrupted reads the flag without clearing it.
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedException("Task might be canceled.");
					}
				}
			}
		}
	}

	/**
	 * Eyelash rows: the default item uses the none layout chosen by video mode, every other item
	 * the eyelash template layout, with the item's name bound by EyelashViewHolder.
	 */
	static class EyelashesAdapter extends CameraPaletteAdapter
	{
		public enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new EyelashViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
				}
			},
			PALETTE
			{
				@Override
				public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					// This layout is the same in video and camera mode.
					return new EyelashViewHolder(inflater.inflate(R.layout.item_template_eyelash_sku, parent, false));
				}
			},
			;
		}

		EyelashesAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		@Override
		public int getItemViewType(int position)
		{
			return (isDefaultItem(getItem(position)) ? ViewType.NONE : ViewType.PALETTE).ordinal();
		}

		@Override
		public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
		{
			// Every factory here returns an EyelashViewHolder, the none row included, so the cast
			// after the base bind holds.
			super.onBindViewHolder(holder, position);
			((EyelashViewHolder) holder).bindItem(getItem(position));
		}

		static class EyelashViewHolder extends ColorAdapter.ColorViewHolder
		{
			private final TextView nameView;
			private final View closeIconView;
			private final View newIconView;

			EyelashViewHolder(View itemView)
			{
				super(itemView);
				nameView = (TextView) findView(R.id.panel_beautify_template_name);
				// The close and new icons are hidden once at creation, and nothing in this holder
				// shows them again.
				closeIconView = findView(R.id.panel_beautify_template_close_icon);
				closeIconView.setVisibility(View.GONE);
				newIconView = findView(R.id.panel_beautify_template_new_icon);
				newIconView.setVisibility(View.GONE);
			}

			void setName(CharSequence text)
			{
				nameView.setText(text);
			}

			final void setNameVisibility(int visibility)
			{
				if (nameView != null)
					nameView.setVisibility(visibility);
			}

			void bindItem(ColorAdapter.ColorItem item)
			{
				// The template data's name is set first and the item's name then replaces it;
				// visibility follows the item's name alone, so an empty item name hides the label.
				setName(LiveEyelashesPaletteAdapter.getTemplateData(item.getPalette()).getName());
				setName(item.getName());
				setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Eye shadow rows showing up to five read-only color buttons; items are EyeShadowPerfectItem,
	 * whose colors follow the camera session when their SKU is applied, and a palette index string
	 * narrows them to a chosen subset.
	 */
	static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter
	{
		private enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public EyeShadowPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new EyeShadowPerfectViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
				}
			},
			PALETTE
			{
				@Override
				public EyeShadowPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new EyeShadowPerfectViewHolder.EyeShadowPerfectColorViewHolder(
							inflater.inflate(R.layout.item_live_palette_color_previewer_multi_color, parent, false));
				}
			},
			;
		}

		EyeShadowPerfectPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		@Override
		public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);

			List<YMKPrimitiveData.DetectedColor> subColors;
			// With an index string, sub-colors are picked by index from the item's colors and
			// out-of-range indices are skipped; e.g. colors [a,b,c] with indices [2,0,5] give
			// [c,a].
			if (!TextUtils.isEmpty(getItem(position).getPalette().getIndexString()))
			{
				List<YMKPrimitiveData.DetectedColor> originalSubColors = getItem(position).getColors();
				List<Integer> subColorIndexes = getItem(position).getPalette().getIndices();
				subColors = new ArrayList<>();

				for (int i = 0; i < subColorIndexes.size(); ++i)
				{
					if (subColorIndexes.get(i) < originalSubColors.size())
					{
						subColors.add(originalSubColors.get(subColorIndexes.get(i)));
					}
				}
			}
			else
			{
				// Without an index string, all of the item's colors are shown.
				subColors = getItem(position).getColors();
			}

			((EyeShadowPerfectViewHolder) holder).setSubPaletteColors(subColors);
		}

		@Override
		protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
		{
			return new EyeShadowPerfectItem(palette);
		}

		@Override
		public int getItemViewType(int position)
		{
			return (isDefaultItem(getItem(position)) ? ViewType.NONE : ViewType.PALETTE).ordinal();
		}

		static class EyeShadowPerfectItem extends ColorAdapter.ColorItem
		{
			public EyeShadowPerfectItem(SkuUnit.Palette palette)
			{
				super(palette);
			}

			// Uses the colors applied in the camera session when this item's SKU is the applied one.
			@Override
			public List<YMKPrimitiveData.DetectedColor> getColors()
			{
				// The applied eye-shadow SKU guid is compared with this palette's SKU guid
				// ignoring case; an empty guid means none is applied and the palette's own colors
				// are returned.
				String patternId = CameraSessionManager.getInstance().getAppliedSkuGuid(BeautyMode.EYE_SHADOW);
				SkuUnit.Palette palette = getPalette();
				if (!TextUtils.isEmpty(patternId) && palette.getSkuGuid().equalsIgnoreCase(patternId))
				{
					List<YMKPrimitiveData.DetectedColor> colorList = CameraSessionManager.getInstance().getCachedColors(BeautyMode.EYE_SHADOW);
					if (!TextUtils.isEmpty(palette.getIndexString()))
					{
						// Session colors are written into a copy of the palette's colors at the
						// indexed slots, in order; e.g. palette [a,b,c,d], indices [3,1] and
						// session [x,y] give [a,y,c,x], and indices past the palette or past the
						// session list are skipped.
						List<YMKPrimitiveData.DetectedColor> mergedColors = new ArrayList<>(super.getColors());
						List<Integer> subColorIndexes = palette.getIndices();
						for (int i = 0; i < subColorIndexes.size(); ++i)
						{
							if (subColorIndexes.get(i) < mergedColors.size() && i < colorList.size())
							{
								mergedColors.set(subColorIndexes.get(i), colorList.get(i));
							}
						}
						colorList = mergedColors;
					}
					// The resulting list is stored back into the palette data, so other readers of
					// that palette also see the session colors.
					palette.getData().setColors(colorList);
					// A null or empty session list falls back to the item's base colors; a
					// non-empty one is returned read-only.
					return !CollectionUtils2.isEmpty(colorList) ? Collections.unmodifiableList(colorList) : super.getColors();
				}
				return super.getColors();
			}
		}

		static class EyeShadowPerfectViewHolder extends ColorAdapter.ColorViewHolder
		{
			EyeShadowPerfectViewHolder(View itemView)
			{
				super(itemView);
			}

			/**
			 * Does nothing for the none holder; EyeShadowPerfectColorViewHolder overrides it.
			 */
			void setSubPaletteColors(List<YMKPrimitiveData.DetectedColor> colors) {}

			static final class EyeShadowPerfectColorViewHolder extends EyeShadowPerfectViewHolder
			{
				private static final KeyedCache<Integer> bitmapCache = new KeyedCache<Integer>(64)
				{
					// Falls back to decoding the resource, then to a 1x1 bitmap.
					@Override
					protected Bitmap create(Integer resId)
					{
						// The superclass's create is tried first and used only when
						// Bitmaps.isValid accepts its result.
						Bitmap bitmap = super.create(resId);
						if (Bitmaps.isValid(bitmap))
							return bitmap;

						bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resId);
						if (Bitmaps.isValid(bitmap))
							return bitmap;

						// A 1x1 ARGB_8888 bitmap keeps the chooser drawables non-null when the
						// resource cannot be decoded.
						bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
						return bitmap;
					}
				};

				private final ColorChooserPanel colorChooser;

				EyeShadowPerfectColorViewHolder(View itemView)
				{
					super(itemView);
					// Five read-only choosers from the first five chooser ids share the cached
					// color and shine bitmaps; the close icon is set INVISIBLE, so it keeps its
					// space in the layout.
					colorChooser = new ColorChooserPanel.Builder(itemView)
					 		.setChooserIds(ColorChooserPanel.chooserIds.subList(0, 5))
					 		.setHiddenIds(Collections.<Integer>emptyList())
					 		.readOnly()
					 		.setColorDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
					 		.setShineDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
					 		.build();
					findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
				}

				/**
				 * Left empty, so colors given through setColors never reach the choosers; they
				 * arrive only through setSubPaletteColors.
				 */
				@Override
				public void setColors(List<YMKPrimitiveData.DetectedColor> detectedColors) {}

				@Override
				void setSubPaletteColors(List<YMKPrimitiveData.DetectedColor> colors)
				{
					colorChooser.setColors(colors);
				}
			}
		}
	}

	/**
	 * Face contour rows with two read-only color buttons; colors come from FaceContourPerfectItem
	 * and reach the holder through setColors, not through a sub-palette hook as in the eye-shadow
	 * variant.
	 */
	static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter
	{
		private enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public FaceContourPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new FaceContourPerfectViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
				}
			},
			PALETTE
			{
				@Override
				public FaceContourPerfectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new FaceContourPerfectViewHolder.FaceContourPerfectColorViewHolder(
							inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
				}
			},
			;
		}

		FaceContourPerfectPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		@Override
		protected List<YMKPrimitiveData.DetectedColor> getColors(ColorAdapter.ColorItem item) {
			// Overrides the superclass hook to use the item's own colors, which for
			// FaceContourPerfectItem may be the session's cached ones.
			return item.getColors();
		}

		@Override
		protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
		{
			return new FaceContourPerfectItem(palette);
		}

		@Override
		public int getItemViewType(int position)
		{
			return (isDefaultItem(getItem(position)) ? ViewType.NONE : ViewType.PALETTE).ordinal();
		}

		static class FaceContourPerfectViewHolder extends ColorAdapter.ColorViewHolder
		{
			FaceContourPerfectViewHolder(View itemView)
			{
				super(itemView);
			}

			static final class FaceContourPerfectColorViewHolder extends FaceContourPerfectViewHolder
			{
				private final ColorChooserPanel colorChooser;

				FaceContourPerfectColorViewHolder(View itemView)
				{
					super(itemView);
					// Two read-only choosers whose bitmaps come from FaceContourPaletteAdapter's
					// shared cache.
					colorChooser = new ColorChooserPanel.Builder(itemView)
					 		.setChooserIds(ColorChooserPanel.chooserIds.subList(0, 2))
					 		.setHiddenIds(Collections.<Integer>emptyList())
					 		.readOnly()
					 		.setColorDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color)))
					 		.setShineDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color_shine)))
					 		.build();
					findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
				}

				@Override
				public void setColors(List<YMKPrimitiveData.DetectedColor> detectedColors)
				{
					colorChooser.setColors(detectedColors);
					// The row is set back to VISIBLE on every color bind.
					itemView.setVisibility(View.VISIBLE);
				}
			}
		}

		static class FaceContourPerfectItem extends ColorAdapter.ColorItem
		{

			public FaceContourPerfectItem(SkuUnit.Palette palette) {
				super(palette);
			}

			// Uses the colors applied in the camera session when this item's SKU is the applied one.
			@Override
			public List<YMKPrimitiveData.DetectedColor> getColors() {
				// When the face-contour SKU is applied and the cached session list is non-empty,
				// that list replaces the palette's colors entirely, read-only; no index merge
				// happens here.
				String patternId = CameraSessionManager.getInstance().getAppliedSkuGuid(BeautyMode.FACE_CONTOUR);
				SkuUnit.Palette palette = getPalette();
				if (!TextUtils.isEmpty(patternId) && palette.getSkuGuid().equalsIgnoreCase(patternId)) {
					List<YMKPrimitiveData.DetectedColor> colorList = CameraSessionManager.getInstance().getCachedColors(BeautyMode.FACE_CONTOUR);
					if (colorList != null && !colorList.isEmpty())
						return Collections.unmodifiableList(colorList);
				}
				return super.getColors();
			}
		}

		/**
		 * Builds patterns for the selected row: with no selection (-1) the result is empty;
		 * otherwise pattern ids are looked up for the selected palette, and if none come back the
		 * SKU's own patterns are returned.
		 */
		@Override
		public List<SkuUnit.Pattern2> getSkuColors(SkuUnit sku) {
			int selected = getSelectedPosition();
			if (selected == -1)
				return Collections.emptyList();
			List<SkuUnit.Pattern2> skuColors = new ArrayList<>();
			// A SKU with a HIGHLIGHT subtype queries the highlight position, any other the contour
			// position; the combined contour and highlight position is always added as the second
			// candidate.
			int bottomPosition = sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
					TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
			List<Integer> bottomPositions = Arrays.asList(
					bottomPosition,
					TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT));
			YMKPrimitiveData.ColorPrimitive item = getItem(selected).getPalette().getData();
			List<String> colorKeys = PanelDataCenter.getPatternIdsByPalette(item.getGuid(),
					getItem(selected).getPalette().getIndexString(), bottomPositions, null);
			if (!CollectionUtils2.isEmpty(colorKeys))
			{
				for (String colorKey : colorKeys)
				{
					// Each found key becomes a pattern paired with the SKU's selected SKU.
					skuColors.add(new SkuUnit.Pattern2(sku.getSelectedSku(), colorKey));
				}
			}
			// An empty lookup falls back to all of the SKU's patterns rather than returning none.
			return skuColors.isEmpty() ? sku.getPatterns() : skuColors;
		}
	}

	/**
	 * Grouped face contour list: the default row, then per SKU one header row (PALETTE) followed
	 * by its sub-palette rows (SUB_PALETTE), which show one or two colors with markers for
	 * sub-colors the user has adjusted.
	 */
	static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter
	{
		enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public FaceContourSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new FaceContourSkuViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
				}
			},
			PALETTE{
				@Override
				public FaceContourSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					// Inflates with a new inflater from the parent's context rather than the one
					// passed in.
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_live_face_contour, parent, false);
					return new FaceContourSkuViewHolder(view);
				}
			},
			SUB_PALETTE
			{
				@Override
				public FaceContourSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
					return new FaceContourSkuViewHolder(view);
				}
			}
			;
		}

		static class FaceContourSkuItem extends ColorAdapter.ColorItem
		{
			/**
			 * Row kind fixed when the item is created; getItemViewType and isHeader read it.
			 */
			final ViewType viewType;

			public FaceContourSkuItem(SkuUnit.Palette palette, ViewType viewType)
			{
				super(palette);
				this.viewType = viewType;
			}
		}

		static class FaceContourSkuViewHolder extends ColorAdapter.ColorViewHolder
		{
			private final TextView nameView;

			void setName(CharSequence text)
			{
				// Empty text keeps the label's space by making it INVISIBLE; other text is shown
				// and set.
				if(TextUtils.isEmpty(text)) {
					nameView.setVisibility(View.INVISIBLE);
				} else {
					nameView.setVisibility(View.VISIBLE);
					nameView.setText(text);
				}
			}

			void setNameVisibility(int visibility)
			{
				if (nameView != null)
					nameView.setVisibility(visibility);
			}

			private View multiColorView;
			/**
			 * Marker ids for the first and second sub-colors; updateMarker indexes this list, so
			 * its index must be 0 or 1.
			 */
			private static final List<Integer> markerIds = ImmutableList.of(
					Integer.valueOf(R.id.colorPickerAdjustMarkerIndex1),
					Integer.valueOf(R.id.colorPickerAdjustMarkerIndex2));
			private void updateMarker(int index, FaceContourSkuItem item, int subIndex)
			{
				// The marker at index shows when ColorPaletteEditor reports the sub-color at
				// subIndex of this SKU and palette as adjusted, and is INVISIBLE otherwise.
				boolean show = ColorPaletteEditor.getInstance().isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getId(), subIndex);
				findView(markerIds.get(index)).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}

			private ColorChooserPanel colorChooser;

			void setSubPaletteColors(List<YMKPrimitiveData.DetectedColor> colors)
			{
				// A new chooser is built on every call with as many chooser ids as colors, so
				// colors.size() must not exceed the number of chooser ids or subList throws.
				colorChooser = new ColorChooserPanel.Builder(multiColorView)
						.setChooserIds(ColorChooserPanel.chooserIds.subList(0, colors.size()))
						.setHiddenIds(Collections.<Integer>emptyList())
						.setColorDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color)))
						.setShineDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(R.drawable.colorbtn_eyeshadow_color_shine)))
						.readOnly().build();

				if (multiColorView != null)
				{
					multiColorView.setVisibility(View.VISIBLE);
				}
				if (colorChooser != null)
				{
					colorChooser.setColors(colors);

					// With a single color, the second chooser and its marker are set GONE.
					if (colors.size() == 1)
					{
						colorChooser.getRoot().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
						findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
					}
				}
			}

			/**
			 * Left empty, so colors reach these rows only through setSubPaletteColors.
			 */
			@Override
			public void setColors(List<YMKPrimitiveData.DetectedColor> detectedColors) {}

			FaceContourSkuViewHolder(View itemView)
			{
				super(itemView);
				nameView = (TextView) findView(R.id.itemName);
				multiColorView = findView(R.id.paletteMultiColor);
			}
		}

		FaceContourSkuPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		/** The listed items: the default, then each SKU's header followed by its sub-palettes. */
		private List<ColorAdapter.ColorItem> categoryFlipper = new ArrayList<>();

		@Override
		public boolean isCustomMode()
		{
			return true;
		}

		int getPreviewPosition()
		{
			// The preview row is the single selected position; onBindViewHolder hides the name on
			// it when the palette is flagged.
			return getSelectedPosition();
		}

		@Override
		boolean isHeader(int position)
		{
			// Only FaceContourSkuItem rows created as PALETTE count as headers; the default item
			// fails the instanceof test.
			return getItem(position) instanceof FaceContourSkuItem && ((FaceContourSkuItem) getItem(position)).viewType == ViewType.PALETTE;
		}

		@Override
		protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
		{
			// Items created through the superclass path become sub-palette rows.
			return createSubItem(palette);
		}

		// One palette header per SKU, followed by its sub-palettes.
		@Override
		public void setItems(Iterable<SkuUnit.Palette> palettes)
		{
			List<ColorAdapter.ColorItem> items = new ArrayList<>();
			Collection<String> paletteNames = new ArrayList<>();
			items.add(DEFAULT_ITEM);

			// Palettes are grouped by the first appearance of their SKU guid; e.g. p1(A), p2(A),
			// p3(B) give default, header A, p1, p2, header B, p3, while p1(A), p3(B), p2(A) give
			// default, header A, p1, header B, p3, p2, so palettes of one SKU should arrive
			// together.
			for (SkuUnit.Palette palette : palettes) {
				if (!paletteNames.contains(palette.getSkuGuid())) {
					items.add(new FaceContourSkuItem(palette, ViewType.PALETTE));
					paletteNames.add(palette.getSkuGuid());
				}
				items.add(createSubItem(palette));
			}
			// The same list object handed to replaceItems, kept for indexOfSku; the data-loaded
			// callback does not run on this path.
			categoryFlipper = items;
			replaceItems(items);
		}

		protected FaceContourSkuItem createSubItem(SkuUnit.Palette palette)
		{
			return new FaceContourSkuItem(palette, ViewType.SUB_PALETTE);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Every non-default row is cast to FaceContourSkuItem, which setItems ensures for
			// lists it builds.
			return isDefaultItem(getItem(position)) ? ViewType.NONE.ordinal() : ((FaceContourSkuItem)getItem(position)).viewType.ordinal();
		}

		@Override
		public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);

			// preview compares with the single selected position while activation comes from
			// selectedPositions, so a row can be previewed without being activated, and the
			// reverse.
			boolean preview = (position == getPreviewPosition());
			holder.itemView.setActivated(isItemActivated(position));
			FaceContourSkuItem item = ((FaceContourSkuItem)getItem(position));

			boolean hasTag = item.getPalette().hasFlag();
			if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
				// In consultation mode the palette flag counts only when shopping is enabled; both
				// operands are booleans, so & gives the same result as &&.
				hasTag = hasTag & ConsultationModeUnit.isShoppingEnabled();
			}

			FaceContourSkuViewHolder contourHolder = ((FaceContourSkuViewHolder)holder);
			contourHolder.setName(FaceContourPaletteAdapter.getItemName(item));
			// The description replaces the name set just before it.
			contourHolder.setName(FaceContourPaletteAdapter.getItemDescription(item));

			// The label hides when the description is empty, or on the preview row when the
			// palette is flagged; e.g. a flagged preview row with a description is set GONE.
			boolean isShowName = !TextUtils.isEmpty(FaceContourPaletteAdapter.getItemDescription(item)) && !(preview && hasTag);
			contourHolder.setNameVisibility(isShowName ? View.VISIBLE : View.GONE);

			if (item.viewType == ViewType.SUB_PALETTE) {
				// Colors are fetched through getColors(item) only while the item has none, then
				// stored on it; later binds reuse them until updateSubPalette replaces them.
				if (CollectionUtils2.isEmpty(item.getColors())) {
					item.setColors(getColors(item)); // the item keeps no colours until they are set
				}
				List<YMKPrimitiveData.DetectedColor> subColors;
				List<Integer> subColorIndexes = item.getPalette().getIndices();
				subColors = new ArrayList<>();

				// Without indices all colors are shown and no marker is touched; otherwise each
				// index picks a color and updates marker i, so the index string must hold at most
				// two in-range indices, e.g. colors [a,b,c] with indices [2,0] give [c,a].
				if (CollectionUtils2.isEmpty(subColorIndexes)) {
					subColors = item.getColors();
				} else {
					for (int i = 0; i < subColorIndexes.size(); ++i) {
						int colorIndex = subColorIndexes.get(i);

						subColors.add(item.getColors().get(colorIndex));

						contourHolder.updateMarker(i, item, colorIndex);
					}
				}
				contourHolder.setSubPaletteColors(subColors);
			}
		}

		int indexOfSku(String skuId)
		{
			// Returns the position of the first row for that SKU, which for lists built by
			// setItems is its header; -1 when the SKU is not listed.
			for (ColorAdapter.ColorItem item : categoryFlipper) {
				if (item.getPalette().getSkuGuid().equals(skuId)) {
					return categoryFlipper.indexOf(item);
				}
			}
			return -1;
		}

		/**
		 * Replaces the stored colors of every sub-palette row of the SKU, leaving headers as they
		 * are, then refresh rebinds.
		 */
		void updateSubPalette(List<YMKPrimitiveData.DetectedColor> detectedColors, String sku) {
			for (int i = 0; i < getItemCount(); ++i) {
				FaceContourSkuItem item = (FaceContourSkuItem) getItem(i);
				if (item.viewType == ViewType.SUB_PALETTE && sku.equals(item.getPalette().getSkuGuid())) {
					item.setColors(detectedColors);
				}
			}
			refresh();
		}

		/**
		 * Same lookup as FaceContourPerfectPaletteAdapter.getSkuColors; e.g. a SKU with a
		 * HIGHLIGHT subtype queries [HIGHLIGHT, CONTOUR combined with HIGHLIGHT] for the selected
		 * palette and its index string.
		 */
		@Override
		public List<SkuUnit.Pattern2> getSkuColors(SkuUnit sku) {
			int selected = getSelectedPosition();
			if (selected == -1)
				return Collections.emptyList();
			List<SkuUnit.Pattern2> skuColors = new ArrayList<>();
			int bottomPosition = sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
					TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
			List<Integer> bottomPositions = Arrays.asList(
					bottomPosition,
					TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT));
			YMKPrimitiveData.ColorPrimitive item = getItem(selected).getPalette().getData();
			List<String> colorKeys = PanelDataCenter.getPatternIdsByPalette(item.getGuid(),
					getItem(selected).getPalette().getIndexString(), bottomPositions, null);
			if (!CollectionUtils2.isEmpty(colorKeys))
			{
				for (String colorKey : colorKeys)
				{
					skuColors.add(new SkuUnit.Pattern2(sku.getSelectedSku(), colorKey));
				}
			}
			return skuColors.isEmpty() ? sku.getPatterns() : skuColors;
		}
	}

	/**
	 * Grouped eye shadow list like the face-contour SKU adapter, but sub-palette rows take one of
	 * five layouts by color count, show shimmer or matte per color, mark adjusted colors, show a
	 * gap before the next header, and can scroll an attached RecyclerView to a SKU's rows.
	 */
	static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter
	{
		public static final class EyeShadowSkuItem extends ColorAdapter.ColorItem
		{
			private final ViewType viewType;

			public EyeShadowSkuItem(SkuUnit.Palette palette, ViewType viewType)
			{
				super(palette);
				this.viewType = viewType;
			}
		}

		static class EyeShadowSkuViewHolder extends ColorAdapter.ColorViewHolder
		{
			private final TextView nameView;

			void setName(CharSequence text)
			{
				if(TextUtils.isEmpty(text)) {
					nameView.setVisibility(View.INVISIBLE);
				} else {
					nameView.setVisibility(View.VISIBLE);
					nameView.setText(text);
				}
			}

			/**
			 * This and the marker and gap hooks below do nothing for header and none rows;
			 * EyeShadowSkuColorsViewHolder overrides all three.
			 */
			void setSubPaletteColors(List<YMKPrimitiveData.DetectedColor> colors) {}

			@Override
			public void setColors(List<YMKPrimitiveData.DetectedColor> detectedColors) {}

			void setNameVisibility(int visibility)
			{
				if (nameView != null)
					nameView.setVisibility(visibility);
			}

			void updateMarker(int index, EyeShadowSkuItem item, int subIndex) {}

			void setGapVisible(boolean visible) {}

			EyeShadowSkuViewHolder(View itemView)
			{
				super(itemView);
				nameView = (TextView) findView(R.id.itemName);
			}
		}

		public static class EyeShadowSkuColorsViewHolder extends EyeShadowSkuViewHolder
		{
			/**
			 * One marker per color slot, indexed by updateMarker's index argument, so that index
			 * must be 0 to 4.
			 */
			private static final List<Integer> markerIds = ImmutableList.of(
					Integer.valueOf(R.id.colorPickerAdjustMarker1),
					Integer.valueOf(R.id.colorPickerAdjustMarker2),
					Integer.valueOf(R.id.colorPickerAdjustMarker3),
					Integer.valueOf(R.id.colorPickerAdjustMarker4),
					Integer.valueOf(R.id.colorPickerAdjustMarker5));

			private final List<EyeShadowPaletteAdapter.EyeShadowColorItem> colorHolders;
			private final View gapView;

			@Override
			public void setSubPaletteColors(List<YMKPrimitiveData.DetectedColor> detectedColors)
			{
				// An empty list leaves every slot as it was; otherwise each slot with a color gets
				// it and shows either the shimmer or the matte view, and slots past the list keep
				// their old state, e.g. 3 colors leave slots 3 and 4 untouched.
				if (CollectionUtils2.isEmpty(detectedColors))
					return;

				for (int i = 0; i < colorHolders.size(); ++i)
				{
					if (i < detectedColors.size())
					{
						YMKPrimitiveData.DetectedColor detectedColor = detectedColors.get(i);
						EyeShadowPaletteAdapter.EyeShadowColorItem colorItem = colorHolders.get(i);
						colorItem.colorView.setColor(detectedColor.getColor());
						colorItem.matteView.setVisibility(detectedColor.isShimmer() ? View.INVISIBLE : View.VISIBLE);
						colorItem.shimmerView.setVisibility(detectedColor.isShimmer() ? View.VISIBLE : View.INVISIBLE);
					}
				}
			}

			@Override
			void updateMarker(int index, EyeShadowSkuItem item, int subIndex)
			{
				// The marker is VISIBLE when the sub-color at subIndex is adjusted and INVISIBLE
				// when not.
				boolean show = !ColorPaletteEditor.getInstance().isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getId(), subIndex);
				ViewGroupFinder.find(itemView, markerIds.get(index)).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
			}

			@Override
			void setGapVisible(boolean visible) {
				// A hidden gap is GONE, so it takes no space.
				gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			EyeShadowSkuColorsViewHolder(View itemView) {
				super(itemView);
				// All five color slots are looked up in every sub-palette layout, from the 1-color
				// to the 5-color one.
				colorHolders = ImmutableList.of(
						new EyeShadowPaletteAdapter.EyeShadowColorItem(itemView.findViewById(R.id.color1)),
						new EyeShadowPaletteAdapter.EyeShadowColorItem(itemView.findViewById(R.id.color2)),
						new EyeShadowPaletteAdapter.EyeShadowColorItem(itemView.findViewById(R.id.color3)),
						new EyeShadowPaletteAdapter.EyeShadowColorItem(itemView.findViewById(R.id.color4)),
						new EyeShadowPaletteAdapter.EyeShadowColorItem(itemView.findViewById(R.id.color5)));

				gapView = findView(R.id.color_gap);
			}
		}

		/**
		 * Weak so the adapter does not keep the RecyclerView alive; it stays null until
		 * setRecyclerView runs, which the holder lookups below need before they read it.
		 */
		private WeakReference<RecyclerView> recyclerViewRef;

		enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
		{
			NONE
			{
				@Override
				public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					return new EyeShadowSkuViewHolder(inflater.inflate(ownerOf(parent).isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
				}
			},
			PALETTE
			{
				@Override
				public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
				{
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
					// In a video consultation the header's name and border take the consultation
					// backgrounds.
					if (VideoConsultationUtility.isVideoConsultation())
					{
						view.findViewById(R.id.itemName).setBackgroundResource(R.drawable.item_text_background_rounded_sku_ba);
						view.findViewById(R.id.item_border).setBackgroundResource(R.drawable.eye_shadow_item_border_sku_ba);
					}
					return new EyeShadowSkuViewHolder(view);
				}
			},
			SUB_PALETTE_COLOR_1
				{
					@Override
					public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
					{
						View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
						return new EyeShadowSkuColorsViewHolder(view);
					}
				},
			SUB_PALETTE_COLOR_2
					{
						@Override
						public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
						{
							View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
							return new EyeShadowSkuColorsViewHolder(view);
						}
					},
			SUB_PALETTE_COLOR_3
					{
						@Override
						public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
						{
							View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
							return new EyeShadowSkuColorsViewHolder(view);
						}
					},
			SUB_PALETTE_COLOR_4
					{
						@Override
						public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
						{
							View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
							return new EyeShadowSkuColorsViewHolder(view);
						}
					},
			SUB_PALETTE_COLOR_5
					{
						@Override
						public EyeShadowSkuViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
						{
							View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
							return new EyeShadowSkuColorsViewHolder(view);
						}
					}
					;
		}

		EyeShadowSkuPaletteAdapter(Activity activity, boolean useVideoMode)
		{
			super(activity, Arrays.asList(ViewType.values()), useVideoMode);
		}

		@Override
		protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
		{
			return createSubItem(palette);
		}

		// One palette header per SKU, followed by its sub-palettes.
		@Override
		public void setItems(Iterable<SkuUnit.Palette> palettes)
		{
			List<ColorAdapter.ColorItem> items = new ArrayList<>();
			Collection<String> paletteNames = new ArrayList<>();
			items.add(DEFAULT_ITEM);

			for (SkuUnit.Palette palette : palettes) {
				if (!paletteNames.contains(palette.getSkuGuid())) {
					items.add(new EyeShadowSkuItem(palette, ViewType.PALETTE));
					paletteNames.add(palette.getSkuGuid());
				}
				items.add(createSubItem(palette));
			}
			categoryFlipper = items;
			replaceItems(items);
		}

		/**
		 * The same list object handed to replaceItems in setItems; indexOfSku scans it.
		 */
		private List<ColorAdapter.ColorItem> categoryFlipper = new ArrayList<>();

		@Override
		public boolean isCustomMode()
		{
			return true;
		}

		@Override
		boolean isHeader(int position)
		{
			return getItem(position) instanceof EyeShadowSkuItem && ((EyeShadowSkuItem) getItem(position)).viewType == ViewType.PALETTE;
		}

		protected EyeShadowSkuItem createSubItem(SkuUnit.Palette palette)
		{
			ViewType viewType;
			// With an index string the count is the smaller of the index count and the palette's
			// color count, else the color count; e.g. 3 indices on a 5-color palette give 3 and
			// SUB_PALETTE_COLOR_3.
			int colorSize = !TextUtils.isEmpty(palette.getIndexString()) ? Math.min(palette.getIndices().size(), palette.getData().getColorCount()) :
			palette.getData().getColorCount();
			switch(colorSize) {
				case 1:
					viewType = ViewType.SUB_PALETTE_COLOR_1;
					break;
				case 2:
					viewType = ViewType.SUB_PALETTE_COLOR_2;
					break;
				case 3:
					viewType = ViewType.SUB_PALETTE_COLOR_3;
					break;
				case 4:
					viewType = ViewType.SUB_PALETTE_COLOR_4;
					break;
				case 5:
					viewType = ViewType.SUB_PALETTE_COLOR_5;
					break;
				// Counts of 0 or above 5 fall back to NONE, so such rows use the none layout and
				// skip sub-palette binding.
				default:
					viewType = ViewType.NONE;
					break;
			}
			return new EyeShadowSkuItem(palette, viewType);
		}

		@Override
		public int getItemViewType(int position)
		{
			return isDefaultItem(getItem(position)) ? ViewType.NONE.ordinal() : ((EyeShadowSkuItem)getItem(position)).viewType.ordinal();
		}

		@Override
		public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);
			// Here preview is the activation state from selectedPositions, unlike the face-contour
			// adapter, which uses the single selected position.
			boolean preview = isItemActivated(position);
			holder.itemView.setActivated(preview);
			EyeShadowSkuItem item = ((EyeShadowSkuItem)getItem(position));

			boolean hasTag = item.getPalette().hasFlag();
			if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
				hasTag = hasTag & ConsultationModeUnit.isShoppingEnabled();
			}

			EyeShadowSkuViewHolder skuHolder = ((EyeShadowSkuViewHolder)holder);
			skuHolder.setName(FaceContourPaletteAdapter.getItemName(item));
			skuHolder.setName(FaceContourPaletteAdapter.getItemDescription(item));

			boolean isShowName = !TextUtils.isEmpty(FaceContourPaletteAdapter.getItemDescription(item)) && !(preview && hasTag);
			skuHolder.setNameVisibility(isShowName ? View.VISIBLE : View.GONE);

			// Only sub-palette rows bind colors, markers and the gap.
			if (item.viewType != ViewType.NONE && item.viewType != ViewType.PALETTE) {

				List<YMKPrimitiveData.DetectedColor> subColors;
				List<Integer> subColorIndexes = item.getPalette().getIndices();
				subColors = new ArrayList<>();

				// Without indices all colors show and marker i tracks sub-color i; with indices
				// out-of-range ones are skipped, e.g. colors [a,b,c,d] and indices [1,7,3] give
				// [b,d] with markers 0 and 2 tracking sub-colors 1 and 3.
				if (CollectionUtils2.isEmpty(subColorIndexes)) {
					subColors = item.getColors();
					for (int i = 0; i < subColors.size(); ++i) {
						skuHolder.updateMarker(i, item, i);
					}
				} else {
					for (int i = 0; i < subColorIndexes.size(); ++i) {
						int colorIndex = subColorIndexes.get(i);
						if (colorIndex < item.getColors().size()) {
							subColors.add(item.getColors().get(colorIndex));
							skuHolder.updateMarker(i, item, colorIndex);
						}
					}
				}

				skuHolder.setSubPaletteColors(subColors);

				// the gap is shown when the next item is a palette header
				int nextPos = position + 1;
				// The last row has no next row and never shows a gap.
				boolean showGap = nextPos < getItemCount() && ((EyeShadowSkuItem)getItem(nextPos)).viewType == ViewType.PALETTE;
				skuHolder.setGapVisible(showGap);
			}
		}

		int indexOfSku(String skuId)
		{
			for (ColorAdapter.ColorItem item : categoryFlipper) {
				if (item.getPalette().getSkuGuid().equals(skuId)) {
					return categoryFlipper.indexOf(item);
				}
			}
			return -1;
		}

		void updateSubPalette(List<YMKPrimitiveData.DetectedColor> detectedColors, String sku) {
			for (int i = 0; i < getItemCount(); ++i) {
				EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(i);
				// Only the five sub-palette types match, so headers and rows whose count fell back
				// to NONE keep their colors.
				if (sku.equals(item.getPalette().getSkuGuid())
						&& (item.viewType == ViewType.SUB_PALETTE_COLOR_1
						|| item.viewType == ViewType.SUB_PALETTE_COLOR_2
						|| item.viewType == ViewType.SUB_PALETTE_COLOR_3
						|| item.viewType == ViewType.SUB_PALETTE_COLOR_4
						|| item.viewType == ViewType.SUB_PALETTE_COLOR_5)) {
					item.setColors(detectedColors);
				}
			}
			refresh();
		}

		/** The palette's edited colours (custom mode) are shown on its rows. */
		void setCustomColors(List<YMKPrimitiveData.DetectedColor> detectedColors, String paletteGuid) {
			// Matches by palette id rather than SKU guid, so the header built from a SKU's first
			// palette also gets the colors when that palette is updated; refresh then rebinds.
			for (int i = 0; i < getItemCount(); ++i) {
				if (paletteGuid.equals(getItem(i).getPalette().getId())) {
					getItem(i).setColors(detectedColors);
				}
			}
			refresh();
		}

		protected CommonAdapter.PanelViewHolder getPaletteHolder(Activity activity, ColorAdapter.ColorItem item, CommonAdapter.PanelViewHolder holder)
		{
			// For a header holder, pos becomes the first sub-palette's row, the header's index
			// plus one, e.g. header at 4 gives row 5; the list scrolls there and returns its
			// holder, which is null if that row is not laid out yet.
			int pos = holder.getItemViewType();
			if (pos == ViewType.PALETTE.ordinal())
			{
				pos = indexOfSku(item.getPalette().getSkuGuid());
				pos += 1;
				RecyclerView recyclerView = recyclerViewRef.get();
				if (recyclerView != null)
				{
					RecyclerViewScroller.scrollToPosition(recyclerView, pos);
					return (CommonAdapter.PanelViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
				}
			}
			// Non-header holders, and a cleared RecyclerView reference, give back the holder
			// passed in.
			return holder;
		}

		protected CommonAdapter.PanelViewHolder getSubPaletteHolder(Activity activity, ColorAdapter.ColorItem item, CommonAdapter.PanelViewHolder holder)
		{
			// For any holder other than a header, the list scrolls to the SKU's header row and
			// returns its holder; an unlisted SKU (-1) or a cleared reference gives back the
			// holder passed in.
			int pos = holder.getItemViewType();
			if (pos != EyeShadowSkuPaletteAdapter.ViewType.PALETTE.ordinal())
			{
				pos = indexOfSku(item.getPalette().getSkuGuid());
				RecyclerView recyclerView = recyclerViewRef.get();
				if (pos != -1 && recyclerView != null)
				{
					RecyclerViewScroller.scrollToPosition(recyclerViewRef.get(), pos);
					return (CommonAdapter.PanelViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
				}
			}
			return holder;
		}

		public void setRecyclerView(RecyclerView recyclerView)
		{
			// Replaces any earlier reference; call this before getPaletteHolder or
			// getSubPaletteHolder.
			recyclerViewRef = new WeakReference<>(recyclerView);
		}
	}
}
