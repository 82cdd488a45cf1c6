/*
 * A live-camera hair dye panel: the user picks either a one- or two-color palette from one grid or
 * a sku set from a second grid, and each choice is turned into a hair dye apply request for the
 * camera. refreshPanel and series changes go through updatePanel, which sets the category and
 * calls reloadLists. reloadLists rebuilds the palette list asynchronously, then creates a new
 * sku-set grid, and then shows either the palette list or the sku-set list. Taps, flings and the
 * switch button end in selectPalette or selectSkuSet, which apply the effect through applyEffect.
 * The category field and its cycling iterator must stay in step, and applyEffect reads
 * panelState's restoring flag while building each request.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ActivityUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SkuSetProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.TwoProductsShoppingCartBottomBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FeatureToggle;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.skuset.adapter.MultiColorAdapter;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.HairDyeSource;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends the pattern-palette camera panel with a sku-set grid, a one/two-color category toggle,
 * color and shine seek bars, and a switch-color button for two-color palettes.
 */
public class CameraHairPanel extends CameraPatternPalettePanel
{
	@Override
	public BeautyMode getBeautyMode()
	{
		// This mode tags every apply request, every session lookup and the effect stored in
		// PanelDataCenter.
		return BeautyMode.HAIR_DYE;
	}

	/**
	 * The two palette groups the category button toggles between; colorCount is the number of
	 * colors a palette in that group has, and stringId is the button label.
	 */
	private enum Category
	{
		ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
		TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

		private final int stringId;
		private final int colorCount;

		Category(final int id, final int colorCount)
		{
			this.stringId = id;
			this.colorCount = colorCount;
		}
	}

	/**
	 * Created in initSeekBars during onActivityCreated; applyEffect reads their progress for
	 * one-color palettes, so they must exist before the first one-color apply.
	 */
	protected SeekBarUnit colorSeekBar, shineSeekBar;


	/**
	 * An endless iterator yielding ONE_COLOR, TWO_COLORS, ONE_COLOR and so on; onCategoryClick
	 * advances it to toggle, and syncCategoryIterator realigns it whenever the category is set
	 * directly.
	 */
	final Iterator<Category> categoryIterator = Iterables.cycle(Category.ONE_COLOR, Category.TWO_COLORS).iterator();
	/**
	 * Starts at ONE_COLOR and consumes the iterator's first element, so the next call to next()
	 * yields TWO_COLORS.
	 */
	Category category = categoryIterator.next();
	/**
	 * Recreated by initMultiColorGrid on every list reload; position 0 holds the "none" item.
	 */
	protected MultiColorAdapter skuSetGridAdapter;
	/**
	 * Set to true by applySkuSetState; nothing in this class resets it.
	 */
	protected boolean skuSetApplied;
	/**
	 * Built lazily by showProductInfo and replaced when its source sku-set unit changes.
	 */
	SkuSetProductItemInfoUnit productItemInfoUnit;
	/**
	 * Returned as the default sku mode; entering the panel does nothing extra here.
	 */
	SkuPanel.SkuPanelListener skuPanelListener = new TryoutListener()
	{
		@Override
		public void onPanelEnter() {
			// nothing to do for this panel
		}
	};

	@Override
	protected void onSkuUnitUpdated(final SkuUnit unit) {
		hideEffectPanel();
		if (skuUnit.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSelectedSku().getGuid())) {
			final SkuSetProductItemInfoUnit infoUnit = CameraHairPanel.this.productItemInfoUnit;
			if (infoUnit != null) {
				infoUnit.show();
			}
			if (CameraHairPanel.this.shoppingCartBar != null && ExclusiveModeUnit.isActive()) {
				CameraHairPanel.this.shoppingCartBar.show();
			}
		}
		else {
			super.onSkuUnitUpdated(unit);
		}
	}

	@Override
	protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
		// These defaults are sent unless a branch below fills them: empty ids and a zero ombre
		// range and offset. skuSetId stays empty outside the sku-set branch.
		final List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<YMKPrimitiveData.DetectedColor>();
		final HairDyeSource.Builder hdsb = new HairDyeSource.Builder();
		String paletteId = "";
		String patternId = "";
		String skuSetId = "";
		float r = 0.0f;
		float s = 0.0f;
		// Sku-set branch: colors, palette ids and ombre values all come from the current sku set's
		// first pattern. An EMPTY state leaves colors empty and the range and offset at 0.
		if ("SKU_SET_SKU_ID".equals(skuUnit.getSelectedSku().getGuid())) {
			final SkuSetUnit.SkuSetState caps = skuUnit.getSkuDataSource().getCurrentSkuSet();
			skuSetId = caps.getSkuSet().getGuid();
			List<String> colorPaletteIds = new ArrayList<String>();
			if (caps != SkuSetUnit.SkuSetState.EMPTY) {
				final SkuSetSupportedPattern pattern = caps.getFirstPattern();
				colors.addAll(SkuSetUnit.colorsOf(pattern));
				colorPaletteIds = SkuSetUnit.SkuSetState.colorPaletteIds(pattern);
				if (pattern != null) {
					patternId = pattern.getGuid();
					final String rangeStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
					// A missing metadata entry reads as "0", so an absent ombre range gives r =
					// 0.0f. A present but non-numeric string makes Float.valueOf throw
					// NumberFormatException.
					r = Float.valueOf((rangeStr == null) ? "0" : rangeStr);
					final String offsetStr = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
					s = Float.valueOf((offsetStr == null) ? "0" : offsetStr);
				}
			}
			hdsb.setColorSource(HairDyeSource.fromColors(colorPaletteIds, colors)).setOmbreLineOffset(s).setOmbreRange(r);
		}
		else {
			// Both palette branches need a selected palette. With no adapter or position -1,
			// buildApplyFuture runs for the mode and a failed future is returned instead of a
			// request.
			if (CameraHairPanel.this.paletteAdapter == null || CameraHairPanel.this.paletteAdapter.getSelectedPosition() == -1) {
				Log.e("CameraHairPanel", "[applyEffect] - " + ((CameraHairPanel.this.paletteAdapter == null) ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
				CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
				return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
			}
			paletteId = CameraHairPanel.this.paletteAdapter.getSelectedItem().getPalette().getId();
			final SkuUnit.Palette colorPalette = CameraHairPanel.this.paletteAdapter.getSelectedItem().getPalette();
			// Two-color palette: the pattern and its color ids are fetched with blockingGet, so
			// the calling thread waits until PanelDataCenter answers.
			if (colorPalette.getData().getColorCount() == 2) {
				colors.addAll(colorPalette.getColors());
				final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPatternForPalette(paletteId).blockingGet();
				final List<Integer> patternColorIds = PanelDataCenter.getColorIds(patternData.getGuid(), colorPalette.getId(), colorPalette.getData().getColorCount()).blockingGet();
				final YmkDatabase.PaletteInfos.PaletteInfo colorInfo = PanelDataCenter.getPaletteInfo(patternData.getGuid(), colorPalette.getId());
				final List<Integer> colorGridIndex = new ArrayList<Integer>();
				// The palette's color indexes arrive as a comma-separated string, so "0, 2"
				// becomes [0, 2]. A non-integer entry throws NumberFormatException.
				for (final String colorIndex : colorInfo.getColorIndexes().split(",")) {
					colorGridIndex.add(Integer.parseInt(colorIndex.trim()));
				}
				patternId = patternData.getGuid();
				r = patternData.getOmbreRange();
				s = patternData.getOmbreLineOffset();
				// A value of -1 in the pattern data leaves the builder's own ombre setting
				// untouched; for example, range 0.4 with offset -1 sets only the range.
				if (-1.0f != r) {
					hdsb.setOmbreRange(r);
				}
				if (-1.0f != s) {
					hdsb.setOmbreLineOffset(s);
				}
				hdsb.setColorSource(HairDyeSource.fromPattern(Collections.singletonList(paletteId), patternColorIds, colorGridIndex));
				// The session keeps a swapped flag for each palette id, which onSwitchColorClick
				// toggles; the builder receives that flag here.
				hdsb.setColorSwitched(CameraSessionManager.getInstance().isColorSwitched(paletteId));
			}
			else {
				// One-color palette: the color is resolved from the sku unit and the adapter, and
				// the two seek bars supply its intensity and shine, for example 50 and 50 at their
				// start values.
				final YMKPrimitiveData.DetectedColor makeupColor = resolveColor(CameraHairPanel.this.skuUnit, this.getBeautyMode(), CameraHairPanel.this.paletteAdapter);
				if (makeupColor == null) {
					CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
					return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
				}
				makeupColor.setIntensity(CameraHairPanel.this.colorSeekBar.getProgress());
				makeupColor.setShineIntensity(CameraHairPanel.this.shineSeekBar.getProgress());
				colors.add(makeupColor);
				hdsb.setColorSource(HairDyeSource.fromColors(Collections.singletonList(paletteId), colors));
			}
		}
		// All three branches meet here. The request carries panelState's restoring flag, so a
		// re-apply started by applySavedEffect is marked as a restore.
		final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder().setBeautyMode(this.getBeautyMode()).setPaletteGuid(paletteId).setPatternGuid(patternId).setSkuSetGuid(skuSetId).setColors(colors).setSource(hdsb.build()).setRestoring(panelState.isRestoring());
		// The request's first effect is stored for hair dye before the camera applies the request.
		PanelDataCenter.putEffect(this.getBeautyMode(), builder.getEffect(0));
		return camera.getCameraSettings().apply(builder.build());
	}

	@Override
	boolean isPatternSelectionReady() {
		// Counts as ready as soon as the palette adapter holds any selection.
		return this.paletteAdapter.hasSelection();
	}

	@Override
	protected CameraPaletteAdapter createPaletteAdapter(final boolean isInTryout) {
		return new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), isInTryout);
	}

	@Override
	DataEditCenter.DataEditRecord getEditCenterData() {
		return MakeupDataFactory.createHairDyeData();
	}

	@Override
	public SkuPanel.SkuPanelListener getDefaultSkuMode() {
		return this.skuPanelListener;
	}

	@Override
	protected void resetPanels() {
		super.resetPanels();
		// The switch-color button only serves a selected two-color palette, so a reset hides it.
		this.setSwitchColorButtonVisibility(View.GONE);
	}

	@Override
	public void refreshAdapters() {
		// Rebuilds the palette list for the current category with no follow-up step.
		this.initPaletteList(Runnables.doNothing());
	}

	/**
	 * Clears and refills the palette grid asynchronously. onComplete runs only after the
	 * thumbnails load, the adapter is filled on the main thread and the sku's seek-bar settings
	 * are loaded.
	 */
	private void initPaletteList(final Runnable onComplete) {
		if (this.paletteAdapter == null) this.setupRecyclerView(); // this panel's refreshPanel skips the super's initRecyclerViewsAsync, which makes the adapters
		this.resetPaletteList();
		this.paletteAdapter.clear();
		// For example, TWO_COLORS with two-color support asks for palettes with 2 colors. Without
		// that support, 1-color palettes are requested whatever the category.
		final List paletteList = skuUnit.getPalettes(isTwoColorsCategory() ? 2 : 1);
		// Order matters: thumbnails load first (on the io thread), then the adapter gets its items and default
		// selection on the main thread, then the seek bars are updated, and only then is onComplete run. A thumbnail
		// failure is logged and does not stop the later steps.
		HairDyePaletteAdapter.loadThumbnails(paletteList)
				.onErrorResumeNext(e -> onThumbnailError(e))
				.observeOn(AndroidSchedulers.mainThread())
				.andThen(Completable.fromRunnable(() -> onThumbnailsReady(paletteList)))
				.observeOn(Schedulers.io())
				.andThen(HairDyePanel.loadSkuSettings(CameraHairPanel.this.skuUnit, CameraHairPanel.this.colorSeekBar, CameraHairPanel.this.shineSeekBar))
				.andThen(Completable.fromRunnable(onComplete))
				.subscribe(RxActions.onComplete(() -> CameraHairPanel.logPaletteInitComplete()));
	}

	/**
	 * Used by onErrorResumeNext: after logging, it returns a source that completes any subscriber
	 * at once.
	 */
	private static CompletableSource onThumbnailError(final Throwable e) throws Exception {
		Log.e("CameraHairPanel", "Something wrong when initHairDyeColorThumbnails", e);
		// continue the chain as if loading had completed
		return CompletableObserver::onComplete;
	}

	/**
	 * Runs on the main thread. The category button is shown only when two colors are supported,
	 * and a default palette is activated only in that case. The triggers and the selection are
	 * wired after the adapter is attached to the grid.
	 */
	private void onThumbnailsReady(final List paletteList) {
		Log.d("CameraHairPanel", "CameraHairPanel - initHairDyeColorThumbnails complete.");
		this.paletteAdapter.setItems(paletteList);
		this.setCategoryVisible(skuUnit.isTwoColorSupported());
		this.getColorGridView().setAdapter(this.paletteAdapter);
		if (skuUnit.isTwoColorSupported()) {
			this.activateDefaultPalette();
		}
		this.initPaletteTriggers();
		this.onPaletteListReady();
	}

	/** The list is being rebuilt: its old selection goes with its items. */
	private void resetPaletteList() {
		this.paletteAdapter.clearSelection();
	}

	/** The rebuilt list shows the unit's palette, selected and scrolled to, and its switch button. */
	private void onPaletteListReady() {
		this.initPaletteSelection();
		this.updateSwitchColorButton();
	}

	/**
	 * Both start true. onActivityCreated sets them again before the superclass runs, and
	 * initSeekBars copies them into the bars' enabled state.
	 */
	private boolean colorSliderEnabled = true, shineSliderEnabled = true;

	/** Called before the seek bars exist: initSeekBars applies the choice. */
	private void enableColorSlider(final boolean enabled) {
		this.colorSliderEnabled = enabled;
	}

	private void enableShineSlider(final boolean enabled) {
		this.shineSliderEnabled = enabled;
	}

	/** Set while the panel re-applies the session's effect (applySavedEffect): the bars keep their values then. */
	final PanelState panelState = new PanelState();

	/**
	 * Holds the restoring flag. Only applySavedEffect changes it; applyEffect and the series
	 * listener read it.
	 */
	static final class PanelState {
		private boolean restoring;

		boolean isRestoring() {
			return restoring;
		}
	}

	/**
	 * As the sku-set grid does: lowest applies the current selection, otherwise the saved effect is restored. The apply
	 * reads the selected swatch's colours, which its row keeps only once bound (later): it takes them from its palette,
	 * whose data loadThumbnails has read.
	 */
	private void openPalette(final boolean lowest) {
		final ColorItem selected = this.paletteAdapter.hasSelection() ? this.paletteAdapter.getSelectedItem() : null;
		// A swatch with no colors yet takes them from its palette's data, so an apply made before
		// the row is bound still has a color.
		if (selected != null && selected.getColors().isEmpty()) {
			selected.setColors(selected.getPalette().getData().getColors());
		}
		if (lowest) {
			this.applySelectedEffect();
		} else {
			this.applySavedEffect();
		}
	}

	/** Re-applies the effect of the restored selection, marked as a restore. */
	private void applySavedEffect() {
		// The flag is true only during the synchronous part of applyEffect. finally clears it even
		// if building the request throws, so later applies are not marked as restores.
		this.panelState.restoring = true;
		try {
			this.applyAsync(this.applyEffect());
		} finally {
			this.panelState.restoring = false;
		}
	}

	/** The old lists' product info and cart bar go until the reloaded lists show theirs. */
	private void prepareReload() {
		this.hideEffectPanel();
	}

	private Completable refreshSkuList() {
		// Refreshes the skus with a no-op series callback; onListsReloaded subscribes to this and
		// ignores the result.
		return Completable.fromAction(() -> this.skuUnit.refreshSkus(false, SkuUnit.SeriesCallback.NO_OP_CALLBACK));
	}

	private static void logPaletteInitComplete() throws Exception {
		Log.d("CameraHairPanel", "CameraHairPanel - initPaletteRecyclerView complete.");
	}

	@Override
	void initPaletteTriggers() {
		// The one-color and two-color rows share one listener; the none row gets its own.
		this.paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), this.colorTriggerListener);
		this.paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), this.colorTriggerListener);
		this.paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
			@Override
			public boolean onTrigger(ActionTriggers.TriggerEvent event) {
				return CameraHairPanel.this.onNoneTriggered(event);
			}
		});
	}

	private final ActionTriggers.OnItemTriggerListener colorTriggerListener = new ActionTriggers.OnItemTriggerListener() {
		@Override
		public boolean onTrigger(ActionTriggers.TriggerEvent event) {
			return CameraHairPanel.this.onColorTriggered(event);
		}
	};

	/**
	 * Tapping the already selected none item does nothing. Otherwise, while live makeup is idle,
	 * this selects none, hides the switch button, calls buildApplyFuture for the mode and sends an
	 * empty sku message. It returns true in every case.
	 */
	private boolean onNoneTriggered(ActionTriggers.TriggerEvent event) {
		if (event.getAdapterPosition() == this.paletteAdapter.getSelectedPosition()) {
			return true; // do nothing
		}
		if (!LiveMakeupCtrl.isProcessing()) {
			this.markNeedToApply();
			this.paletteAdapter.setSelectedPosition(event.getAdapterPosition());
			this.setSwitchColorButtonVisibility(View.GONE);
			CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
			this.sendSkuMessage("", "", "");
		}
		return true;
	}

	/**
	 * A position at or past the end is logged and ignored, for example position 5 in a 5-item
	 * adapter. A new position is taken only while live makeup is idle and tryActivate accepts it;
	 * re-tapping the selected swatch does nothing.
	 */
	private boolean onColorTriggered(ActionTriggers.TriggerEvent event) {
		int targetPosition = event.getAdapterPosition();
		int max = this.paletteAdapter == null ? 0 : this.paletteAdapter.getItemCount();
		if (this.paletteAdapter == null || targetPosition >= max) {
			Log.e("CameraHairPanel", "[oneOrTwoColorsEventListener onTrigger] - " + ((this.paletteAdapter == null) ? "palette adapter is null" :
							("palette adapter position is: " + targetPosition + ", bigger or equal than palette adapter size: " + max))
			);
			return true; // do nothing
		}
		if (targetPosition != this.paletteAdapter.getSelectedPosition()) {
			if (!LiveMakeupCtrl.isProcessing()) {
				if (this.paletteAdapter.tryActivate(targetPosition)) {
					this.markNeedToApply();
					this.selectPalette(targetPosition);
				}
			}
		}
		return true;
	}

	boolean isTwoColorsCategory() {
		// True only when the sku unit exists, supports two colors and the category is TWO_COLORS;
		// otherwise the one-color list is used.
		return this.skuUnit != null && this.skuUnit.isTwoColorSupported() && this.category == Category.TWO_COLORS;
	}

	/**
	 * Activates the sku unit's own palette if tryActivate accepts its index. Otherwise it falls
	 * back to position 0 when the session has no hair dye palette and the feature toggle is on, or
	 * to the adapter's default position. That palette is then written back to the sku unit so the
	 * two agree.
	 */
	void activateDefaultPalette() {
		int position = this.paletteAdapter.indexOf(this.skuUnit.getSelectedPalette().getId());
		if (!this.paletteAdapter.tryActivate(position)) {
			if (TextUtils.isEmpty(CameraSessionManager.getInstance().getPaletteGuid(this.getBeautyMode())) && FeatureToggle.isEnabled()) {
				position = 0;
			}
			else {
				position = this.paletteAdapter.getDefaultPosition();
			}
			this.paletteAdapter.setSelectedPosition(position);
			this.skuUnit.setPalette(this.paletteAdapter.getSelectedItem().getPalette());
		}
	}

	private void updateSwitchColorButton() {
		final SkuUnit.Palette palette = this.skuUnit.getSelectedPalette();
		// Visible only for a two-color palette when two colors are supported; a one-color palette
		// hides it.
		this.setSwitchColorButtonVisibility((this.skuUnit.isTwoColorSupported() && palette.getData().getColorCount() == 2) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void selectPalette(final int position) {
		this.onPaletteSelected(position);
		this.initActionButtons();
		this.updateSwitchColorButton();
		HairDyePanel.loadSkuSettings(this.skuUnit, this.colorSeekBar, this.shineSeekBar).subscribe(new Action() {
			@Override
			public void run() throws Exception {
				CameraHairPanel.this.applySelectedEffect();
				CameraHairPanel.this.applyItemSelection();
				if (CameraHairPanel.this.intentCameraMode || CameraHairPanel.this.isShopMode) {
					CameraHairPanel.this.updatePurchaseBottomBar();
				}
			}
		}, RxSchedulers.LOG_ERROR);
	}

	@Override
	void onPaletteSelected(final int position) {
		// The sku set is cleared before the superclass handles the new position.
		this.skuUnit.clearSkuSet();
		super.onPaletteSelected(position);
	}

	@Override
	public void reset() {
		// After the superclass reset, this also clears the sku set and moves the sku-set grid back
		// to position 0, the none item.
		super.reset();
		if (this.skuUnit != null) {
			this.skuUnit.clearSkuSet();
		}
		if (this.skuSetGridAdapter != null) {
			this.skuSetGridAdapter.setSelectedPosition(0);
		}
	}

	@Override
	public void onFling(final FlingGestureListener.Direction dir) {
		// Only left and right flings change the selection.
		if (dir != FlingGestureListener.Direction.LEFT && dir != FlingGestureListener.Direction.RIGHT) {
			return;
		}
		final boolean sta = this.skuUnit != null && this.skuUnit.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(this.skuUnit.getSelectedSku().getGuid());
		final ActionTriggers triggers = sta ? this.skuSetGridAdapter : this.getPaletteAdapter();
		final RecyclerView rv = sta ? this.multiColorGridView : this.getColorGridView();
		// In sku-set mode the fling walks the sku-set grid, otherwise the palette grid. An empty
		// list or busy live makeup does nothing. With no selection the walk starts from position
		// 0, and a candidate of -1 means there is no next item.
		if (triggers != null && triggers.getItemCount() != 0 && !LiveMakeupCtrl.isProcessing()) {
			final int candidate = getNextIndex(dir, 1, triggers.getItemCount(), triggers.hasSelectedPositions() ? triggers.getSelectedPositions() : Collections.singleton(0));
			if (candidate != -1) {
				RecyclerViewUtils.scrollToPosition(rv, candidate);
				if (sta) {
					this.selectSkuSet(candidate);
				}
				else {
					this.selectPalette(candidate);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// The slider flags must be set before the superclass runs, because initSeekBars reads them
		// afterwards.
		this.enableColorSlider(true);
		this.enableShineSlider(true);
		super.onActivityCreated(savedInstanceState);
		// With the feature toggle off, hair dye is switched on in the apply controller here and
		// switched off again in onDestroy.
		if (!FeatureToggle.isEnabled()) {
			camera.getCameraSettings().getApplyEffectCtrl().setHairDyeEnabled(true);
		}
		this.initCategoryButton();
		this.initSeekBars();
		this.initSwitchColorButton();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!FeatureToggle.isEnabled()) {
			camera.getCameraSettings().getApplyEffectCtrl().setHairDyeEnabled(false);
		}
	}

	@Override
	public void refreshOnResume() {
		super.refreshOnResume();
		// Re-registers the seek bars with the sku unit on every resume, then realigns the category
		// and the switch button with the selected palette.
		this.skuUnit.addSeekBars(this.colorSeekBar, this.shineSeekBar);
		this.updateCategory();
		this.updateSwitchColorButton();
	}

	@Override
	public void onClose() {
		this.hidePanel();
	}

	private void initCategoryButton() {
		// A click passes through the activity permission guard and the dialog lock before reaching
		// onCategoryClick.
		this.findView(R.id.makeupCamHairDyeCategory).setOnClickListener(
				PermissionChecker.guard(PermissionChecker.forActivity(this.getActivity()), support.getDialogLock().wrap(new View.OnClickListener() {
			public void onClick(final View view) {
				CameraHairPanel.this.onCategoryClick(view);
			}
		})));
	}

	private void onCategoryClick(final View target) {
		// Each click flips between ONE_COLOR and TWO_COLORS through the cycling iterator and
		// relabels the button. It then rebuilds the list and reselects the adapter's selected
		// position once the new list is ready.
		this.setCategory(this.categoryIterator.next());
		this.setCategoryText(this.category.stringId);
		this.initPaletteList(new Runnable() {
			@Override
			public void run() {
				CameraHairPanel.this.reselectActivatedPalette();
			}
		});
	}

	private void reselectActivatedPalette() {
		// Running selectPalette again also re-applies the effect for that position.
		selectPalette(paletteAdapter.getSelectedPosition());
	}

	private void initSeekBars() {
		// Both bars start at 50, and only user changes re-apply the effect. An analytics event is
		// sent for a user change only when it is not a reset.
		colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
			@Override
			protected void onProgressDispatched(final int progress, final boolean fromUser, final boolean fromReset) {
				if (fromUser) {
					CameraHairPanel.this.applyEffect();
					if (!fromReset) {
						new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY, CameraHairPanel.this.camera.getMode(), CameraHairPanel.this.camera.getTabCategory()).send();
					}
				}
			}
		};
		colorSeekBar.setProgress(50);
		colorSeekBar.setTitle(R.string.beautifier_color);
		colorSeekBar.setEnabled(colorSliderEnabled);
		shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
			@Override
			protected void onProgressDispatched(final int progress, final boolean fromUser, final boolean fromReset) {
				if (fromUser) {
					CameraHairPanel.this.applyEffect();
					if (!fromReset) {
						new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY, CameraHairPanel.this.camera.getMode(), CameraHairPanel.this.camera.getTabCategory()).send();
					}
				}
			}
		};
		shineSeekBar.setProgress(50);
		shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
		shineSeekBar.setEnabled(shineSliderEnabled);
	}

	private void initSwitchColorButton() {
		// Assigned here, so setSwitchColorButtonVisibility does nothing until onActivityCreated
		// reaches this call.
		switchColorButton = findView(R.id.switchColorButton);
		switchColorButton.setOnClickListener(
				PermissionChecker.guard(PermissionChecker.both(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)), new View.OnClickListener() {
			public void onClick(View v) {
				CameraHairPanel.this.onSwitchColorClick(v);
			}
		})
		);
	}

	private void onSwitchColorClick(final View target) {
		// With no adapter or selection (-1) the click is logged and ignored.
		if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
			Log.e("CameraHairPanel", "[switchColorButton onClick] - " + ((paletteAdapter == null) ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
			return;
		}
		final String colorId = paletteAdapter.getSelectedItem().getPalette().getId();
		if (!TextUtils.isEmpty(colorId)) {
			// Flips the session flag for the selected palette's id, for example false becomes
			// true. selectPalette then rebuilds the request with the new setColorSwitched value.
			// An empty id does nothing.
			boolean isSwitchToMultiColor = !CameraSessionManager.getInstance().isColorSwitched(colorId);
			CameraSessionManager.getInstance().setColorSwitched(colorId, isSwitchToMultiColor);
			selectPalette(paletteAdapter.getSelectedPosition());
		}
	}

	private void setSwitchColorButtonVisibility(final int visibility) {
		// Does nothing while the button has not been found yet.
		if (this.switchColorButton != null) {
			this.switchColorButton.setVisibility(visibility);
		}
	}

	@Override
	SkuUnit.Builder createSkuBuilder(final EditTemplate template) {
		SkuUnit.Builder b = new SkuUnit.Builder(this).setupForCamera()
				.setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
					@Override
					public void onSeriesChange(final SkuUnit seriesHolder, final SkuMetadata metadata, final boolean isColorName) {
						CameraHairPanel.this.onSkuUnitUpdated(seriesHolder);
						resetSeekBars(seriesHolder);
						CameraHairPanel.this.updatePanel(!CameraHairPanel.this.panelState.isRestoring(), true, () -> { CameraHairPanel.this.skuUnit.addSeekBars(CameraHairPanel.this.colorSeekBar, CameraHairPanel.this.shineSeekBar); CameraHairPanel.this.updateCategory(); CameraHairPanel.this.updateSwitchColorButton(); }); // the hair views only, without refreshOnResume's return to the first pattern
					}

					private void resetSeekBars(final SkuUnit seriesHolder) {
						// Both bars go back to 50 only when the new series supports two colors.
						if (seriesHolder.isTwoColorSupported()) {
							CameraHairPanel.this.colorSeekBar.setProgress(50);
							CameraHairPanel.this.shineSeekBar.setProgress(50);
						}
					}
				}).setSkuDataSource(initSkuSetUnit()).setShowCondition(this::isNotTwoColorsCategory);
		if (getItemSubType() != null)
		{
			b.setSubTypes(new ItemSubType[]{getItemSubType()});
		}

		// In video consultation the builder is marked for consultation, and also as exclusive when
		// the template's sku is exclusive.
		final boolean exclusiveSku = SkuManager2.isExclusiveSku(template.getSkuGuid());
		if (VideoConsultationUtility.isVideoConsultation())
		{
			if (exclusiveSku)
			{
				b.setExclusiveSku();
			}
			b.setVideoConsultation();
		}

		// The template is applied to the activity before the builder is returned.
		SkuTemplateUtils.applyTemplate(getActivity(), template);

		return b.setSupportedModes(SupportedMode.LIVE_SUPPORTED);
	}

	private boolean isNotTwoColorsCategory() {
		// Passed as the sku list's show condition, so the current category is checked each time it
		// is evaluated.
		return !this.isTwoColorsCategory();
	}

	@Override
	YMKTryoutEvent.Page getTryoutPage() {
		return YMKTryoutEvent.Page.HAIR_CAM;
	}

	protected void updateRemoteSkuId(String remoteSkuId)
	{
		// intentionally does nothing for this panel
	}

	@Override
	protected void refreshPanel(final boolean openLowestIntensity) {
		this.updatePanel(openLowestIntensity, false, new Runnable() {
			@Override
			public void run() {
				CameraHairPanel.this.updateSwitchColorButton();
			}
		});
	}

	private void updatePanel(final boolean openLowestIntensity, final boolean multiColorOff, final Runnable onComplete) {
		// With two-color support, TWO_COLORS is forced when multiColorOff is set, when no hair dye
		// effect is applied in the session, or when the session has no palette. Otherwise the
		// category follows the selected palette; for example, a first open with nothing saved
		// lands on TWO_COLORS.
		if (this.skuUnit.isTwoColorSupported()) {
			if (multiColorOff || !CameraSessionManager.getInstance().isEffectApplied(this.getBeautyMode()) || TextUtils.isEmpty(CameraSessionManager.getInstance().getPaletteGuid(this.getBeautyMode()))) {
				this.switchCategory(Category.TWO_COLORS);
			}
			else {
				this.updateCategory();
			}
		}
		// The sku-set marker id picks the sku-set list; any other sku shows the palette list. In
		// both cases the list is shown only after reloadLists finishes.
		if (this.skuUnit.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(this.skuUnit.getSelectedSku().getGuid())) {
			this.reloadLists(new Runnable() {
				@Override
				public void run() {
					CameraHairPanel.this.showSkuSetList(openLowestIntensity, onComplete);
				}
			});
			// In this branch the remote id comes from the current sku set; in the other branch it
			// comes from the selected sku.
			this.updateRemoteSkuId(this.skuUnit.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
		}
		else {
			this.reloadLists(new Runnable() {
				@Override
				public void run() {
					CameraHairPanel.this.showPaletteList(openLowestIntensity, onComplete);
				}
			});
			this.updateRemoteSkuId(this.skuUnit.getSelectedSku().getGuid());
		}
	}

	private void showSkuSetList(final boolean lowest, final Runnable onComplete) {
		// Both grids are hidden here, and the sku-set grid fades in later in onSkuSetGridLoaded.
		// onComplete runs right away, before that load ends.
		this.skuUnit.enterSkuSetMode();
		this.multiColorGridView.setVisibility(View.GONE);
		this.getColorGridView().setVisibility(View.GONE);
		this.setSwitchColorButtonVisibility(View.GONE);
		this.loadSkuSetGrid(lowest);
		onComplete.run();
	}

	private void showPaletteList(final boolean lowest, final Runnable onComplete) {
		// Applies first (the new selection or the saved effect), then switches the sku unit to
		// palette mode and shows the palette grid.
		this.openPalette(lowest);
		this.skuUnit.enterPaletteMode();
		this.multiColorGridView.setVisibility(View.GONE);
		this.getColorGridView().setVisibility(View.VISIBLE);
		onComplete.run();
	}

	private void loadSkuSetGrid(final boolean lowest) {
		// The busy session stays open for the whole chain, and doFinally closes it on success or
		// error. The chain fetches the series' sets, loads them into the grid, picks a default
		// set, loads its patterns on the io thread, then shows and applies on the main thread.
		final BusySession session = this.startBusySession();
		Single.fromCallable(() -> fetchSkuSets())
				.flatMapCompletable(list -> loadSkuSetItems(list))
				.andThen(Completable.fromCallable(() -> initDefaultSkuSet()))
				.observeOn(Schedulers.io())
				.andThen(Completable.defer(() -> prepareSelectedSkuSet()))
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally(() -> {session.close();})
				.subscribe(RxActions.onComplete(() -> onSkuSetGridLoaded(lowest)));
	}

	private List fetchSkuSets() throws Exception {
		return skuUnit.getSkuDataSource().getSkuSetStates(skuUnit.getSelectedSku().getSeriesGuid());
	}

	private CompletableSource loadSkuSetItems(final List list) throws Exception {
		return skuSetGridAdapter.load(list);
	}

	private Boolean initDefaultSkuSet() throws Exception {
		selectDefaultSkuSet();
		return true;
	}

	private CompletableSource prepareSelectedSkuSet() throws Exception {
		return skuUnit.getSkuDataSource().getCurrentSkuSet().loadPatterns();
	}

	private void onSkuSetGridLoaded(final boolean lowest) throws Exception {
		this.multiColorGridView.setAlpha(0.0f);
		this.multiColorGridView.setVisibility(View.VISIBLE);
		this.multiColorGridView.animate().alpha(1.0f);
		this.updateSkuSetPattern();
		this.showProductInfo(skuUnit.getSkuDataSource());
		this.initShoppingCartBar();
		if (lowest) {
			this.applySelectedEffect();
		}
		else {
			this.applySavedEffect();
		}
		this.activateSelectedSkuSet(true);
	}

	// skips the "none" item at position 0
	private int getDefaultSkuSetPosition() {
		// For example, a current set at index 3 keeps 3, while a set that is missing (-1) or is
		// the none item (0) falls back to 1.
		final SkuSetUnit.SkuSetState state = skuUnit.getSkuDataSource().getCurrentSkuSet();
		final int position = skuSetGridAdapter.indexOf(state);
		if (position != -1 && position != 0) {
			return position;
		}
		return 1;
	}

	private void selectDefaultSkuSet() {
		final int position = getDefaultSkuSetPosition();
		// An empty grid applies EMPTY, which clears the sku set.
		applySkuSetState(skuSetGridAdapter.getItemCount() > 0 ? skuSetGridAdapter.getItem(position).getState()
				: SkuSetUnit.SkuSetState.EMPTY);
	}

	private void activateSelectedSkuSet(final boolean scroll) {
		// A current set missing from the grid falls back to the none item at 0, and an empty grid
		// does nothing. The selection is set only once the grid view exists.
		final SkuSetUnit.SkuSetState state = skuUnit.getSkuDataSource().getCurrentSkuSet();
		int position = skuSetGridAdapter.indexOf(state);
		if (position == -1) {
			if (skuSetGridAdapter.getItemCount() == 0) {
				return;
			}
			position = 0;
		}
		if (multiColorGridView != null) {
			skuSetGridAdapter.setSelectedPosition(position);
			if (scroll) {
				scrollToPositionIfHidden(position);
			}
		}
	}

	private void scrollToPositionIfHidden(final int position) {
		// The cast expects a LinearLayoutManager. The grid scrolls only when the position is off
		// screen, so with items 2..6 visible, 8 scrolls and 4 does not. post delays the scroll
		// until the view's queue runs it.
		final LinearLayoutManager layoutManager = (LinearLayoutManager) multiColorGridView.getLayoutManager();
		final int first = layoutManager.findFirstVisibleItemPosition();
		final int last = layoutManager.findLastVisibleItemPosition();
		if (position < first || position > last) {
			multiColorGridView.post(new Runnable() {
				@Override
				public void run() {
					CameraHairPanel.this.multiColorGridView.scrollToPosition(position);
				}
			});
		}
	}

	@Override
	Completable initRecyclerViewsAsync() {
		return Completable.fromCallable(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				reloadLists(Runnables.doNothing());
				return true;
			}
		});
	}

	private void reloadLists(final Runnable onComplete) {
		// The old product info and cart bar are hidden first. onListsReloaded runs only when the
		// palette list's chain completes.
		this.prepareReload();

		this.initPaletteList(new Runnable() {
			public void run() {
				onListsReloaded(onComplete);
			}
		});
	}

	private void onListsReloaded(Runnable onComplete) {
		// The sku refresh is started and not awaited. A fresh grid and adapter are made before
		// onComplete, so showSkuSetList loads into the new adapter.
		this.refreshSkuList().subscribe(RxActions.ignore());

		this.initMultiColorGrid();
		onComplete.run();
	}

	private SkuSetUnit initSkuSetUnit() {
		Log.d("CameraHairPanel", "initSkuSetUnit");
		// The busy session stays open until the sku-sets observable ends on the main thread. Every
		// sku-set change refreshes the panel through onSkuSetChanged.
		final BusySession session = this.startBusySession();
		final SkuSetUnit sku = new SkuSetUnit.Builder(this.getActivity(), BeautyMode.HAIR_DYE).setListener((unit, metadata, changed) -> onSkuSetChanged(unit, metadata, changed)).build();
		sku.getSkuSetsObservable().observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {session.close();}).subscribe(RxActions.ignore());
		return sku;
	}

	private void onSkuSetChanged(SkuSetUnit unit, SkuMetadata skuMetadata, boolean changed) {
		// Any change re-runs refreshPanel with lowest intensity, which applies the current
		// selection instead of restoring the saved effect.
		refreshPanel(true);
	}

	private void initMultiColorGrid() {
		this.multiColorGridView = (RecyclerView)this.findView(R.id.multiColorGridView);
		// The none item's layout depends on whether exclusive mode is active.
		this.skuSetGridAdapter = new MultiColorAdapter(this.getActivity(), new MultiColorAdapter.ItemLayout.NoneEditLayout(
				ExclusiveModeUnit.isActive()? R.layout.item_color_none_hair_dye_camera : R.layout.item_color_hairdye_sku_set_none_live_generic),
		new MultiColorAdapter.ItemLayout.ColorEditLayout(R.layout.item_color_hairdye_sku_set_color_live_generic));
		this.multiColorGridView.setAdapter(this.skuSetGridAdapter);
		this.initMultiColorGridListener();
	}

	private void initMultiColorGridListener() {
		this.skuSetGridAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener() {
			@Override
			public final boolean onTrigger(ActionTriggers.TriggerEvent event) {
				return CameraHairPanel.this.onSkuSetTriggered(event);
			}
		});
	}

	private boolean onSkuSetTriggered(ActionTriggers.TriggerEvent event) {
		this.selectSkuSet(event.getAdapterPosition());
		return true;
	}

	private void selectSkuSet(final int position) {
		// Expects productItemInfoUnit to have been built by showProductInfo, which
		// onSkuSetGridLoaded calls; the cart bar is also needed in exclusive mode.
		this.skuSetGridAdapter.setSelectedPosition(position);
		this.applySkuSetState(this.skuSetGridAdapter.getSelectedItem().getState());
		this.productItemInfoUnit.show();
		if (ExclusiveModeUnit.isActive()) {
			this.shoppingCartBar.show();
		}
		this.applySelectedEffect();
	}

	private void applySkuSetState(SkuSetUnit.SkuSetState state) {
		// The pattern is always cleared first. EMPTY clears the sku set. Any other state becomes
		// current, and its first pattern (or "" if it has none) becomes the brand setting.
		skuUnit.clearPattern();
		if (state == SkuSetUnit.SkuSetState.EMPTY) {
			skuUnit.clearSkuSet();
		}
		else {
			skuUnit.getSkuDataSource().updateCurrentSkuSet(state);
			SkuUnit.Pattern2 pattern = new SkuUnit.Pattern2(SkuSetUnit.getMetadataFor(state),
					(state.getFirstPattern() == null) ? "" : state.getFirstPattern().getGuid(), this.getBeautyMode());
			skuUnit.getSkuDataSource().updateBrandSetting(pattern);
		}
		this.skuSetApplied = true;
		this.updateRemoteSkuId(skuUnit.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
	}

	private void updateSkuSetPattern() {
		// Same as the non-empty branch of applySkuSetState, but for the set that is already
		// current, without changing it.
		final SkuSetUnit.SkuSetState state = skuUnit.getSkuDataSource().getCurrentSkuSet();
		SkuUnit.Pattern2 pattern = new SkuUnit.Pattern2(SkuSetUnit.getMetadataFor(state),
				(state.getFirstPattern() == null) ? "" : state.getFirstPattern().getGuid(), this.getBeautyMode());
		skuUnit.getSkuDataSource().updateBrandSetting(pattern);
	}

	protected void showProductInfo(final SkuSetUnit unit) {
		// Without a view nothing happens. The info unit is reused while its source stays the same.
		if (this.getView() == null) {
			return;
		}
		if (this.productItemInfoUnit == null || this.productItemInfoUnit.hasDifferentSource(unit)) {
			this.productItemInfoUnit = new SkuSetProductItemInfoUnit(this.getActivity(), this.getBeautyMode(), this.getView(), unit, true);
		}
		this.productItemInfoUnit.show();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.panel_unit_live_2gridview_camera_hair;
	}

	private RecyclerView multiColorGridView;
	private View switchColorButton;
	private TwoProductsShoppingCartBottomBar shoppingCartBar;

	private void initShoppingCartBar() {
		final View view = this.getView();
		final FragmentActivity activity = this.getActivity();
		// The bar is shown only in exclusive mode and needs both a view and a live activity. It is
		// built once and reused, and it asks observeActivatedSkuSet for the active item.
		if (view == null) {
			return;
		}
		if (!ActivityUtils.isActivityAlive(activity)) {
			return;
		}
		if (ExclusiveModeUnit.isActive()) {
			if (this.shoppingCartBar == null) {
				this.shoppingCartBar = new TwoProductsShoppingCartBottomBar.Builder(activity, view, skuUnit.getSkuDataSource(),
						this.getBeautyMode()).setActivatedItemProvider(() -> observeActivatedSkuSet()).build();
			}
			this.shoppingCartBar.show();
		}
	}

	private Observable observeActivatedSkuSet() {
		final SkuSetUnit.SkuSetState state = skuUnit.getSkuDataSource().getCurrentSkuSet();
		final int position = this.skuSetGridAdapter.indexOf(state);
		// Emits the grid item of the current set, or nothing when that set is not in the grid.
		return position == -1 ? Observable.empty() : Observable.just(this.skuSetGridAdapter.getItem(position));
	}

	@Override
	protected void hideEffectPanel() {
		// Also hides the sku-set product info and the cart bar, each only if it has been built.
		super.hideEffectPanel();
		if (this.productItemInfoUnit != null) {
			this.productItemInfoUnit.hide();
		}
		if (this.shoppingCartBar != null) {
			this.shoppingCartBar.hide();
		}
	}

	private void setCategoryVisible(final boolean b) {
		this.findView(R.id.makeupCamHairDyeCategory).setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private void setCategory(final Category category) {
		this.category = category;
	}

	private void setCategoryText(final int stringId) {
		TextView tv = (TextView) this.findView(R.id.makeupCamHairDyeCategoryText);
		tv.setText(Globals.getInstance().getString(stringId));
	}

	// advances the cycling iterator until it is in step with the current category
	private void syncCategoryIterator() {
		// For example, with TWO_COLORS, next() is called until it returns TWO_COLORS, so the next
		// click yields ONE_COLOR. The loop ends because the iterator cycles through both values.
		while (this.category != this.categoryIterator.next()) {
		}
	}

	private void updateCategory() {
		// The category follows the selected palette; for the NONE palette the current category is
		// kept.
		this.switchCategory(categoryOf(skuUnit.getSelectedPalette(), this.category));
	}

	private void switchCategory(final Category category) {
		// Syncing the iterator lets the next onCategoryClick move away from this category instead
		// of landing on it.
		this.setCategory(category);
		this.syncCategoryIterator();
		this.setCategoryText(category.stringId);
	}

	private static Category categoryOf(final SkuUnit.Palette palette, final Category defaultCategory) {
		// A palette with 2 colors gives TWO_COLORS, one with 1 or 0 colors gives ONE_COLOR, and
		// NONE returns the default.
		return (SkuUnit.Palette.NONE == palette) ? defaultCategory : ((palette.getData().getColorCount() <= 1) ? Category.ONE_COLOR : Category.TWO_COLORS);
	}
}
