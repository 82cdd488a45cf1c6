/*
 * Wraps one SkuUnit for the eyelash panel. The constructor finds the unit's container and item
 * grid in the given layout, builds the SkuUnit with a single sub type, a series listener and the
 * panel's intensity bar, and creates a SkuItemActionUnit over the unit's panel. On each series
 * update the listener first refreshes the panel's active unit, then calls the subclass's
 * onSelectionChanged. Patterns, palettes and colours are loaded through BackgroundTasks and
 * returned as futures, while selection, state and refresh calls go straight to the SkuUnit. The
 * detailMode and applied flags hold per-unit state that commit, canEdit and the accessors read and
 * write.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.BackgroundTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

 /**
  * Subclasses supply isReady and the reaction to selection changes; everything else is shared.
  */
 abstract class EyelashesSkuPanel {
	@NonNull
	private final EyeLashesPanel panel;
	private final View container;
	protected final RecyclerView gridView;
	private final SkuUnit sku;
	private final SkuItemActionUnit skuHelper;

	protected EyelashesSkuPanel(@NonNull EyeLashesPanel panel, @NonNull View layout, @IdRes int panelId,
								@NonNull ItemSubType itemSubType, boolean autoSelect) {
		this.panel = panel;
		// Precondition: the layout contains panelId, and that view contains R.id.itemGridView;
		// otherwise construction fails on the lookup or the cast.
		this.container = layout.findViewById(panelId);
		this.gridView = (RecyclerView) container.findViewById(R.id.itemGridView);
		this.gridView.setItemAnimator(null);

		// The series listener lambda forwards every update to onSkuUpdated on this instance, and
		// the panel's intensity bar is registered as the unit's seek bar.
		SkuUnit.Builder builder = new SkuUnit.Builder(panel, container)
			.setSubTypes(new ItemSubType[]{itemSubType})
			.setSeriesListener((unit, metadata, applyImmediately, callback) -> EyelashesSkuPanel.this.onSkuUpdated(unit, metadata, applyImmediately, callback))
			.setSeekBar(0, panel.getIntensityBar());
		// withAutoPick is applied only when autoSelect is true, and it has to come before build()
		// because sku is final and built once.
		if (autoSelect) {
			builder.withAutoPick();
		}
		this.sku = builder.build();

		// This has to follow build() because it needs the unit's panel.
		this.skuHelper = new SkuItemActionUnit(sku.getPanel());
	}

	/**
	 * The third argument is the listener's applyImmediately flag, passed on to onSelectionChanged
	 * after the panel refreshes its active unit.
	 */
	private void onSkuUpdated(SkuUnit pSkuUnit, SkuMetadata sku, boolean intensity, SkuUnit.SeriesCallback seriesCallback) {
		this.panel.refreshActiveUnit();
		this.onSelectionChanged(intensity, seriesCallback);
	}

	@NonNull
	protected final EyeLashesPanel getPanel() {
		return panel;
	}

	@NonNull
	protected final SkuItemActionUnit getSkuHelper() {
		return skuHelper;
	}

	protected abstract boolean isReady();

	/**
	 * Called on every series update, after the panel's active unit has been refreshed; the
	 * callback is the one the SkuUnit passed to the listener.
	 */
	protected abstract void onSelectionChanged(boolean applyImmediately, @NonNull SkuUnit.SeriesCallback callback);

	protected final boolean hasSku(){
		return sku.isBuiltinSku();
	}

	/**
	 * Runs sku.getPatterns in a BackgroundTask and bridges its listener to a SettableFuture: a
	 * result, which may be null, completes the future, and an error fails it.
	 */
	final ListenableFuture<List<SkuUnit.Pattern2>> fetchPatterns()  {
		final SettableFuture<List<SkuUnit.Pattern2>> future = SettableFuture.create();
		new BackgroundTask<Void, Void,List<SkuUnit.Pattern2>>() {
			@Nullable
			@Override
			protected List<SkuUnit.Pattern2> doInBackground(@Nullable Void... params) {
				return sku.getPatterns();
			}
		}.execute(new BackgroundTask.ResultListener<List<SkuUnit.Pattern2>>() {
			@Override
			public void onResult(@NonNull BackgroundTask<?,?, List<SkuUnit.Pattern2>> sender, @Nullable List<SkuUnit.Pattern2> result) {
				future.set(result);
			}

			@Override
			public void onError(@NonNull BackgroundTask<?,?, List<SkuUnit.Pattern2>> sender, @Nullable Throwable error) {
				future.setException(error);
			}
		}, new Void[0]);
		return future;
	}

	/**
	 * Uses the same future bridge as fetchPatterns, this time for sku.getPalettes.
	 */
	final ListenableFuture<List<SkuUnit.Palette>> fetchPalettes()  {
		final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();
		new BackgroundTask<Void, Void,List<SkuUnit.Palette>>() {
			@Nullable
			@Override
			protected List<SkuUnit.Palette> doInBackground(@Nullable Void... params) {
				return sku.getPalettes();
			}
		}.execute(new BackgroundTask.ResultListener<List<SkuUnit.Palette>>() {
			@Override
			public void onResult(@NonNull BackgroundTask<?, ?,List<SkuUnit.Palette>> sender, @Nullable List<SkuUnit.Palette> result) {
				future.set(result);
			}

			@Override
			public void onError(@NonNull BackgroundTask<?, ?,List<SkuUnit.Palette>> sender, @Nullable Throwable error) {
				future.setException(error);
			}
		}, new Void[0]);
		return future;
	}

	/**
	 * Static because it needs only the primitive; it returns PanelDataCenter.getColors through the
	 * same future bridge.
	 */
	static ListenableFuture<List<YMKPrimitiveData.DetectedColor>> fetchColorList(YMKPrimitiveData.ColorPrimitive primitive)  {
		final SettableFuture<List<YMKPrimitiveData.DetectedColor>> future = SettableFuture.create();
		new BackgroundTask<Void, Void,List<YMKPrimitiveData.DetectedColor>>() {
			@Nullable
			@Override
			protected List<YMKPrimitiveData.DetectedColor> doInBackground(@Nullable Void... params) {
				return PanelDataCenter.getColors(primitive);
			}
		}.execute(new BackgroundTask.ResultListener<List<YMKPrimitiveData.DetectedColor>>() {
			@Override
			public void onResult(@NonNull BackgroundTask<?,?, List<YMKPrimitiveData.DetectedColor>> sender, @Nullable List<YMKPrimitiveData.DetectedColor> result) {
				future.set(result);
			}

			@Override
			public void onError(@NonNull BackgroundTask<?,?, List<YMKPrimitiveData.DetectedColor>> sender, @Nullable Throwable error) {
				future.setException(error);
			}
		}, new Void[0]);
		return future;
	}

	@NonNull
	public final SkuUnit getSku() {
		return this.sku;
	}

	public final void selectPattern(SkuUnit.Pattern2 pattern2) {
		this.sku.setPattern(pattern2);
	}

	public final void selectPalette(SkuUnit.Palette palette) {
		this.sku.setPalette(palette);
	}

	@Nullable
	public final SkuUnit.Pattern2 getPatternWithDefault() {
		return sku.getDefaultPattern(true);
	}

	@Nullable
	public final SkuUnit.Pattern2 getPattern() {
		return sku.getSelectedPattern();
	}

	@Nullable
	public final SkuUnit.Palette getPalette() {
		return sku.getSelectedPalette();
	}

	@Nullable
	public final BeautyMode getBeautyMode() {
		return panel.getBeautyMode();
	}

	final void reset() {
		this.sku.refreshState();
	}

	/**
	 * A session needs both edit-center data and its image info; if either is null, the result is
	 * false.
	 */
	final boolean hasSession(@NonNull SessionState state) {
		return (state.getEditCenterData() != null && state.getEditCenterData().getImageInfo() != null);
	}

	/** In detail mode the unit's item is worn with the other unit's (entered by activating the unit or picking its item from the other). */
	private boolean detailMode;
	/** The unit's selection has been committed to the edit. */
	private boolean applied;

	final boolean isDetailMode() {
		return detailMode;
	}

	final void setDetailMode(boolean detailMode) {
		this.detailMode = detailMode;
	}

	final boolean isApplied() {
		return applied;
	}

	/** Commits the unit's selection: it counts as applied while a SKU is selected. */
	final void commit() {
		applied = sku.isSkuSelected();
	}

	/** Shows the unit's selection in its SKU panel. */
	final void flush() {
		sku.refreshPanel();
	}

	final void refresh() {
		sku.refreshUi();
	}

	/** An item of the unit is worn in detail mode, so its edit can be confirmed. */
	final boolean canEdit() {
		return detailMode && sku.isSkuSelected();
	}

	/** The session's record is of this unit's sub type. */
	final boolean hasSessionSelection() {
		// Having no record for the panel's beauty mode gives false; otherwise the record's sub
		// type must be among the unit's sub types, which the constructor set to the single type it
		// was given.
		DataEditCenter.DataEditRecord record =
				panel.getEditCenter().getRecord(panel.getBeautyMode());
		return record != null && sku.getSubTypes().contains(record.getSubType());
	}

	/**
	 * Ties a BusySession to a future listener: onComplete closes the session, and subclasses
	 * supply the handling of the result.
	 */
	abstract protected static class ClosingTask<Result> extends FutureResultListener<Result> {
		@NonNull
		final BusySession resource;

		ClosingTask(@NonNull BusySession resource) {
			this.resource = resource;
		}

		@Override
		public void onComplete() {
			resource.close();
		}
	}

	public final boolean hasChanges() {
		return sku.hasBannerSkus();
	}

	/**
	 * Each callback interface carries a no-op constant for callers with nothing to run.
	 */
	interface FinishCallback {
		FinishCallback EMPTY_CALLBACK = () -> {};

		void onFinished();
	}

	interface FinishListener {
		FinishListener EMPTY_LISTENER = () -> {};

		void onFinished();
	}
}
