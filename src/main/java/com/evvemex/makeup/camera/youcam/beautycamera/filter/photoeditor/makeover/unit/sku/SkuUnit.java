/*
 * Keeps, for one makeup feature panel, the list of SKUs that match the feature's type, sub types
 * and white lists, and the selection made from that list: one SKU together with a pattern and a
 * palette. Builder creates the panel, createUnit picks the subclass for the panel's beauty mode,
 * and the constructor queries the SKU list once; refreshSkus queries it again later. pickItem
 * turns an edit template into a selection: the SKU is resolved first, then the palette and pattern
 * on io threads in the order the mode prefers, and the three are stored together on the main
 * thread under the write lock. Static white lists are shared by every unit and narrow SKUs,
 * palettes and patterns in consultation modes. Subclasses override how pattern and palette lists
 * and their defaults are built.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.model.network.NetworkTaskRunner;
import com.torletro.youcammakeup.jniproxy.IntVector;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.YmkColorQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.MakeupAssetLookup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModifiedDateCacheUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PerfectColorProductHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerPrefs;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CheckPurchaseTask;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IapBaseItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.ConsultationBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pattern.PatternRequest;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.ImmutableIntArray;
import com.pf.common.check.Checks;
import com.pf.common.concurrent.ThreadChecks;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.LifecycleRef;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the per-mode units. The selected SKU, pattern and palette are read and written through
 * the fair read/write lock below, because pickItem reads them from io threads while the main
 * thread writes them. Listener fields and plain flags are set and read without the lock.
 */
public abstract class SkuUnit {

  /**
   * Set by selectSku and shared by every unit; when non-null, pickRandomSku returns the listed SKU
   * with this guid before it falls back to a random pick. selectSku(null) turns the filter off.
   */
  private static String filterSkuId = null;
  /**
   * Shared by every unit and merged with the exclusive SKU IDs in getWhiteListSkuIds, so each SKU
   * query and each per-SKU lookup (name, logo, thumbnail) sees the same white list.
   */
  private static final List<String> skuWhiteList = new ArrayList<>();
  // A specific white lists of palette
  private static final List<String> paletteWhiteList = new ArrayList<>();
  // A specific white lists of pattern
  private static final List<String> patternWhiteList = new ArrayList<>();

  /**
   * The two series listeners both hear applySku: the simple one first, then the one that also
   * receives the SeriesCallback.
   */
  private SimpleSeriesChangeListener simpleSeriesListener;
  private SeriesChangeListener seriesListener;
  private SkuChangeListener skuChangeListener;
  protected PatternCountListener patternCountListener;
  protected ColorCountListener colorCountListener;
  /**
   * Last pattern and palette per SKU guid. applySku fills it for the SKU being left when
   * rememberSelection is set, and commitSelection fills it on demand; applyMetadata and
   * restoreIntensity read it back.
   */
  private final SkuHistory skuHistory = new SkuHistory();
  protected List<ItemSubType> subTypes = Collections.emptyList();
  /**
   * The SKUs the panel lists: the filtered query result from the constructor, replaced by
   * refreshSkus. With an empty list, pickRandomSku falls back to SkuManager2.PERFECT_SKU.
   */
  protected List<SkuMetadata> skus = Collections.emptyList();
  /**
   * The builder's own SKU IDs; createSkuQuery merges them with the white list each time, so later
   * changes to the white list reach new queries.
   */
  private List<String> skuIds = Collections.emptyList();
  protected SkuPanel.BrandUI brandUi = SkuPanel.BrandUI.NORMAL;
  /**
   * Starts as SkuManager2.NO_SKU, which isLocked, isSkuSelected and isLoaded treat as nothing
   * selected until a pick or a vendor tap stores a real SKU.
   */
  private SkuMetadata selectedSku = SkuManager2.NO_SKU;
  /**
   * Package-private so GeneralSkuUnit can read it under the read lock; setPattern writes it under
   * the write lock.
   */
  Pattern2 selectedPattern = Pattern2.NONE;
  Palette selectedPalette = Palette.NONE;

  /**
   * Fair mode hands the lock to waiting threads roughly in arrival order, so a main-thread writer
   * is not starved by repeated io-thread reads during a pick.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
  final Lock readLock = this.lock.readLock();
  final Lock writeLock = this.lock.writeLock();

  private final SkuPanel panel;
  /**
   * When false, and autoPickEnabled is off, a template that needs a default SKU resets the
   * selection instead of picking one (see pickFromTemplate).
   */
  private final boolean hasDefaultPattern;
  /**
   * Not final: setAllowAutoPick changes it after construction. It decides whether defaults are
   * loaded for a default SKU, whether resolvePattern/resolvePalette pick anything for an empty
   * template, and whether applyMetadata resets to defaults.
   */
  private boolean allowAutoPick;
  /**
   * When false, applyMetadata clears the pattern and palette on a SKU switch and picks no
   * defaults.
   */
  private final boolean showBrandInfo;
  /**
   * Adds the consultation term to the SKU query even outside a quick-launch consultation.
   */
  private final boolean whitelistMode;
  private boolean applied;
  private boolean userSelected;
  /**
   * When true, applySku stores the outgoing SKU's pattern and palette in skuHistory before
   * switching.
   */
  private final boolean rememberSelection;
  /**
   * Forces pickFromTemplate down the default-SKU path for every template, whatever SKU the
   * template names.
   */
  private final boolean autoPickEnabled;
  /**
   * Lets addDefaultPalette and addRequiredPattern append the current palette or pattern to a list
   * that lacks it.
   */
  protected final boolean addWhenMissing;
  protected final String defaultPatternId;
  protected final String defaultPaletteId;
  /**
   * Passed to the SKU filter to keep only SKUs that support these modes.
   */
  private final Set<SupportedMode> supportedModes;
  protected final boolean allowLegacyPatterns;
  protected final BeautyMode beautyMode;
  protected final String featureType;
  /**
   * Read by canShowPanel; Builder.setFeatureEnabledProbe can replace it with a live check.
   */
  private final ShowCondition visibility;
  /**
   * Turns on the 3D texture modes in GeneralSkuUnit.getPatternByPalette and fetchPatternIds.
   */
  protected final boolean supportsThreeD;

  /**
   * Source of SKU sets; pickFromSkuSet and applySku for the sku-set placeholder call it without a
   * null check, while refreshSource and clearSkuSet check for null first.
   */
  private SkuSetUnit skuDataSource;
  /**
   * The builder's two-slot array, or the varargs array given to addSeekBars; any slot may be null,
   * and the slider getters check slot 0 (and the length before slot 1).
   */
  private SeekBarUnit[] sliders;
  private String pickedSkuGuid;

  /**
   * Runs before the subclass constructor body, so subclass fields are still unset here;
   * overridable calls made from here (hasSelectableSkus) must not rely on them.
   */
  private SkuUnit(Builder b) {

    this.panel = b.panel;
    this.subTypes = b.subTypes;
    this.hasDefaultPattern = b.hasDefaultPattern;
    this.allowAutoPick = b.allowAutoPick;
    this.showBrandInfo = b.showBrandInfo;
    this.whitelistMode = b.whitelistMode;
    this.rememberSelection = b.rememberSelection;
    this.autoPickEnabled = b.autoPickEnabled;
    this.addWhenMissing = b.addWhenMissing;
    this.defaultPatternId = b.defaultPatternId;
    this.defaultPaletteId = b.defaultPaletteId;
    this.supportedModes = b.supportedModes;
    this.allowLegacyPatterns = b.allowLegacyPatterns;
    // The beauty mode comes from the panel the builder made, and featureType is its feature type
    // as a string, reused by createSkuQuery.
    this.beautyMode = panel.getBeautyMode();
    this.featureType = beautyMode.getFeatureType().toString();
    this.skuIds = b.skuIds;
    this.visibility = b.showCondition;
    supportsThreeD = b.supportsThreeD;
    // The same filter terms createSkuQuery uses, built from the builder's values; the white list
    // is read now, so SKUs added to it later appear only after refreshSkus.
    List<SkuMetadata> skuList = SkuManager2.getSkuDownloadCompletable().getSkusWithFilter(
        new SkuFilter.Builder()
            .setType(beautyMode.getFeatureType().toString())
            .setSubTypes(b.subTypes)
            .setSupportedModes(b.supportedModes)
            .setSkuIds(ListUtils.merge(b.skuIds, getWhiteListSkuIds()))
            .setShowNonDeleted(isNonDeletedSkuAllowed())
            .setConsultation(b.whitelistMode || isQuickLaunchConsultation())
            .setPremium(IAPInfo.getInstance().isPremium())
            .build());
    // Locked SKUs are removed when the purchase check is on; the unfiltered list is still used for
    // the tool row's visibility below.
    skus = filterAvailableSkus(skuList);
    // The tool row's visibility uses the list before the purchase filter. FaceContourSkuUnit and
    // EyeShadowSkuUnit override hasSelectableSkus to return true, so their row stays visible with
    // no SKUs.
    panel.getBrandViews().setToolVisibility(hasSelectableSkus(skuList) ? View.VISIBLE : View.GONE);
    // The panel wires the builder's sliders before the unit keeps the same array.
    panel.initSlider(b.seekBars);
    sliders = b.seekBars;

    skuDataSource = b.skuDataSource;
  }

  public SkuPanel.BrandUI getBrandUi() {
    return brandUi;
  }

  /**
   * Any brand UI change also locks the brand on the panel and makes it recompute its exclusive
   * state; selectNormalBrand, selectMoreBrand and selectCustomBrand go through here.
   */
  public void setBrandUi(SkuPanel.BrandUI brandUi) {
    this.brandUi = brandUi;
    panel.setBrandLocked(true);
    panel.updateExclusiveState();
  }

  public final boolean isPanelShown() {
    return panel.shouldShowSeries(true);
  }

  public final int getPanelItemCount() {
    return panel.getVendorCount();
  }

  public final void setColorCountListener(ColorCountListener listener) {
    colorCountListener = listener;
  }

  public final void setPatternCountListener(PatternCountListener listener) {
    this.patternCountListener = listener;
  }

  public final void setSimpleSeriesListener(SimpleSeriesChangeListener listener) {
    this.simpleSeriesListener = listener;
  }

  private void setSeriesListener(SeriesChangeListener listener) {
    this.seriesListener = listener;
  }

  public final void setSkuChangeListener(SkuChangeListener skuChangeListener) {
    this.skuChangeListener = skuChangeListener;
  }

  public boolean supportsThreeD() {
    return supportsThreeD;
  }

  public final SkuPanel getPanel() {
    return panel;
  }

  public final boolean isBuiltinSku() {
    return SkuManager2.isBuiltin(getSelectedSku());
  }

  /**
   * True unless SkuManager2.isNone reports the selection as none; it is the same test as
   * isSkuSelected.
   */
  public final boolean isCustomSku() {
    return !SkuManager2.isNone(getSelectedSku());
  }

  /**
   * Declared to throw so it fits Callable for callLocked.
   */
  private SkuMetadata readSelectedSku() throws Exception {
    return selectedSku;
  }

  /**
   * Reads the field under the read lock, so it never sees a half-written applySelection.
   */
  public final SkuMetadata getSelectedSku() {
    return callLocked(readLock, this::readSelectedSku);
  }

  /**
   * ThreadChecks.verify checks the calling thread before the write lock is taken; applySelection
   * calls this while it already holds the write lock, which the reentrant lock allows.
   */
  public void setSelectedSku(SkuMetadata sku) {
    ThreadChecks.verify();
    runLocked(writeLock, () -> storeSelectedSku(sku));
  }

  private void storeSelectedSku(SkuMetadata sku) {
    selectedSku = sku;
  }

  /**
   * Stores the SKU, pattern and palette inside one write-lock section, so a reader using
   * getSelection never sees the new SKU with the old pattern or palette.
   */
  void applySelection(SkuSelection sel) {
    ThreadChecks.verify();
    runLocked(writeLock, () -> applySelectionParts(sel));
  }

  /**
   * Order is SKU, pattern, palette. setPattern and setPalette read the current value through the
   * read lock, which the write-lock holder may also take, and each refreshes the watermark and
   * debug text only when its value changed.
   */
  private void applySelectionParts(SkuSelection sel) {
    setSelectedSku(sel.sku);
    setPattern(sel.pattern);
    setPalette(sel.palette);
  }

  /**
   * Builds the snapshot from the three fields at once, under the caller's lock.
   */
  private SkuSelection readSelection() throws Exception {
    return new SkuSelection(selectedSku, selectedPattern, selectedPalette);
  }

  /**
   * One read-lock section for all three fields; the methods that need the SKU with its pattern and
   * palette use this snapshot rather than three separate getters.
   */
  SkuSelection getSelection() {
    return callLocked(readLock, this::readSelection);
  }

  public void setSkuDataSource(SkuSetUnit dataSource) {
    this.skuDataSource = dataSource;
  }

  public SkuSetUnit getSkuDataSource() {
    return skuDataSource;
  }

  /**
   * Copies the field to a local before the null check and the call.
   */
  public void refreshSource() {
    SkuSetUnit dataSource = skuDataSource;
    if (dataSource != null) {
      dataSource.refresh();
    }
  }

  public void refreshPanel() {
    panel.refreshVendorSelection();
  }

  /**
   * Hides the panel; showPage and EyeLashSkuUnit use it to make the panel rebuild.
   */
  public void updatePanel() {
    panel.hide();
  }

  public List<ItemSubType> getSubTypes() {
    return subTypes;
  }

  /**
   * Replaces the slider array; getFirstSeekBarValue and isSliderSupported read slot 0, so at least
   * one bar must be passed.
   */
  public void addSeekBars(SeekBarUnit... seekBars) {
    panel.initSlider(seekBars);
    sliders = seekBars;
  }

  /**
   * Compares by identity, which holds for enum constants.
   */
  boolean isSubType(ItemSubType type) {
    for (ItemSubType subType : getSubTypes()) {
      if (type == subType) {
        return true;
      }
    }
    return false;
  }

  /**
   * Needs at least one vendor. With several, the vendors are sorted first, then the first listed
   * SKU of the first vendor wins; when no listed SKU has that vendor name, PERFECT_SKU is
   * returned.
   */
  SkuMetadata findVendorSku() {
    List<VendorEntry> vendorEntries = getVendors();
    if (vendorEntries.size() > 1) {
      SkuVendorAdapter.sortVendors(vendorEntries);
    }
    List<SkuMetadata> skuSkus = getSkus();
    SkuMetadata skuMetadata = SkuManager2.PERFECT_SKU;
    for (SkuMetadata metadata : skuSkus) {
      if (vendorEntries.get(0).getVendorName().equals(metadata.getVendorName())) {
        return metadata;
      }
    }
    return skuMetadata;
  }

  /**
   * With a filter guid set, the first listed SKU with that guid wins. Otherwise a random listed
   * SKU: with 5 SKUs, nextInt(5) gives an index from 0 to 4; with 1 SKU, index 0 without a Random
   * draw; with none, PERFECT_SKU.
   */
  SkuMetadata pickRandomSku() {
    List<SkuMetadata> skus = getSkus();
    if (filterSkuId != null) {
      List<SkuMetadata> filterSkuList = FluentIterable.from(skus)
          .filter(input -> matchesFilterSku(input))
          .toList();
      if (!filterSkuList.isEmpty()) {
        return filterSkuList.get(0);
      }
    }
    return !skus.isEmpty() ? skus.get(skus.size() > 1 ? new Random().nextInt(skus.size()) : 0)
        : SkuManager2.PERFECT_SKU;
  }

  /**
   * Called only while filterSkuId is non-null.
   */
  private static boolean matchesFilterSku(SkuMetadata input) {
    return filterSkuId.equals(input.getGuid());
  }

  /**
   * With the check off, the same list object comes back; with it on, a new list without null
   * entries and without SKUs whose guid is in the purchase check's locked guids.
   */
  private static List<SkuMetadata> filterAvailableSkus(List<SkuMetadata> skuMetadataList) {
    if (!IapBaseItem.isCheckEnabled()) {
      return skuMetadataList;
    }
    return Lists.newArrayList(Collections2.filter(skuMetadataList, input -> isAvailableSku(input)));
  }

  private static boolean isAvailableSku(SkuMetadata input) {
    return input != null
        && !CheckPurchaseTask.INSTANCE.getResult().lockedGuids.contains(input.getGuid());
  }

  /**
   * The banner map holds landing records per ad unit; the mode's list is looked up, and only its
   * first record counts. A null map, an empty list, or a first record whose end time
   * (milliseconds) is already past falls back to a random pick, as does a record whose SKU guid
   * matches no listed SKU.
   */
  private SkuMetadata selectDefaultSku() {
    List<SkuMetadata> skus = getSkus();
    Map<String, List<BannerGroup.BannerRecord>> bannerMap = BannerPrefs.getDefaultLandingBrand();

    if (bannerMap == null) {
      return pickRandomSku();
    }

    List<BannerGroup.BannerRecord> bannerSkuList = getMatchedBanners(bannerMap);

    if (CollectionUtils.isEmpty(bannerSkuList)
        || (bannerSkuList.get(0).getEndDate()) < System.currentTimeMillis()) {

      return pickRandomSku();
    }

    List<SkuMetadata> filtedList = FluentIterable.from(skus)
        .filter(input -> matchesBannerSku(bannerSkuList, input))
        .toList();

    if (!CollectionUtils.isEmpty(filtedList)) {
      return filtedList.get(0);
    }

    return pickRandomSku();
  }

  /**
   * Tests only the first banner record, matching the earlier check that reads only that record's
   * end date.
   */
  private static boolean matchesBannerSku(List<BannerGroup.BannerRecord> bannerSkuList, SkuMetadata input) {
    return (input != null && bannerSkuList.get(0).getSkuGuid()
        .equals(input.getGuid()));
  }

  /**
   * Maps the beauty mode to its landing ad unit. For foundation, blush, lipstick and the eye
   * modes, a CameraSkuPanel reads the photo-edit key and other panels the live-camera key; modes
   * not listed get null, which the callers treat as having no banner.
   */
  List<BannerGroup.BannerRecord> getMatchedBanners(Map<String, List<BannerGroup.BannerRecord>> bannerMap) {
    switch (beautyMode) {
      case HAT:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAT.getAdUnitId());
      case EARRINGS:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EARRING.getAdUnitId());
      case NECKLACE:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_NECKLACE.getAdUnitId());
      case HAIR_BAND:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HEADBAND.getAdUnitId());
      case EYE_WEAR:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_WEAR.getAdUnitId());
      case WIG:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_STYLE.getAdUnitId());
      case HAIR_DYE:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_HAIR_COLOR.getAdUnitId());
      case SKIN_TONER:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_FOUNDATION.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_FOUNDATION.getAdUnitId());
        }
      case BLUSH:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_BLUSH.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_BLUSH.getAdUnitId());
        }
      case FACE_CONTOUR:
        return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_CONTOUR.getAdUnitId());
      case LIP_STICK:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_LIPSTICK.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_LIPSTICK.getAdUnitId());
        }
      case EYE_SHADOW:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_SHADOW.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_SHADOW.getAdUnitId());
        }
      case EYE_BROW:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_BROWS.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_BROW.getAdUnitId());
        }
      case EYE_LASHES:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYELASHES.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYELASHES.getAdUnitId());
        }
      case EYE_LINES:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_LINER.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_LINER.getAdUnitId());
        }
      case EYE_CONTACT:
        if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.PHOTO_EDIT_EYE_COLOR.getAdUnitId());
        } else {
          return bannerMap.get(BannerUtils.DefaultLandingBrand.LIVE_CAM_EYE_COLOR.getAdUnitId());
        }
      default:
        break;
    }
    return null;
  }

  /**
   * Same tests as selectDefaultSku, but it reports whether the banner SKU is among the listed SKUs
   * instead of returning it.
   */
  public boolean hasBannerSkus() {
    List<SkuMetadata> skus = getSkus();
    Map<String, List<BannerGroup.BannerRecord>> bannerMap = BannerPrefs.getDefaultLandingBrand();

    if (bannerMap == null) {
      return false;
    }

    List<BannerGroup.BannerRecord> bannerSkuList = getMatchedBanners(bannerMap);

    if (CollectionUtils.isEmpty(bannerSkuList)
        || (bannerSkuList.get(0).getEndDate()) < System.currentTimeMillis()) {

      return false;
    }

    List<SkuMetadata> filtedList = FluentIterable.from(skus)
        .filter(input -> matchesBannerRecord(bannerSkuList, input))
        .toList();

    return !CollectionUtils.isEmpty(filtedList);
  }

  private static boolean matchesBannerRecord(List<BannerGroup.BannerRecord> bannerSkuList,
      SkuMetadata input) {
    return (input != null && bannerSkuList.get(0).getSkuGuid()
        .equals(input.getGuid()));
  }

  /**
   * Logs the unit state on each call; logDebugState takes the read lock, so this call also waits
   * on a writer.
   */
  List<SkuMetadata> getSkus() {
    logDebugState("SkuUnit", "[getSkus]", "mSkus.size() = " + skus.size());
    return skus;
  }

  /**
   * The query terms of the constructor, but read from the fields and the current white list at
   * call time.
   */
  private SkuFilter createSkuQuery() {
    return new SkuFilter.Builder()
        .setType(featureType)
        .setSubTypes(subTypes)
        .setSupportedModes(supportedModes)
        .setSkuIds(ListUtils.merge(skuIds, getWhiteListSkuIds()))
        .setShowNonDeleted(isNonDeletedSkuAllowed())
        .setConsultation(whitelistMode || isQuickLaunchConsultation())
        .setPremium(IAPInfo.getInstance().isPremium())
        .build();
  }

  /**
   * Vendors are queried fresh each call, not taken from the cached skus list.
   */
  public List<VendorEntry> getVendors() {
    return SkuManager2.getSkuDownloadCompletable()
        .getSkuVendors(createSkuQuery());
  }

  public List<VendorEntry> getFilteredSkuCandidates() {
    return SkuManager2.getSkuDownloadCompletable()
        .getSkuVendorGroups(createSkuQuery());
  }

  /**
   * Overridable so some modes can show the tool row with no SKUs; called from the constructor.
   */
  boolean hasSelectableSkus(Collection<SkuMetadata> skus) {
    return !skus.isEmpty();
  }

  public boolean hasNoSkus() {
    return skus.isEmpty();
  }

  public final Single<Boolean> pickItem(final EditTemplate template) {
    return pickItem(template, false);
  }

  /**
   * Single.just(true) defers the work to subscription. The pick runs, the result is moved to the
   * main thread, the chain is dropped when the host activity's lifecycle ends, and initItems sets
   * the panel up. The Boolean says whether the caller should apply the picked look.
   */
  public final Single<Boolean> pickItem(final EditTemplate template,
      final boolean inferred) {
    return Single.just(true)
        .flatMap((Function<Boolean, SingleSource<Boolean>>) flag ->
            pickItemInternal(template, inferred, flag))
        .observeOn(AndroidSchedulers.mainThread())
        .compose(RxHangUpSingle.create(LifecycleRef.of(getPanel().getHostActivity())))
        .map(this::initItems);
  }

  /**
   * Records whether the template was inferred (lookMode). A template with a non-built-in SKU and a
   * SKU set ID goes the SKU-set path; any other goes the pattern/palette path.
   */
  private SingleSource<Boolean> pickItemInternal(EditTemplate template, boolean inferred, Boolean x)
      throws Exception {
    logDebugState("SkuUnit", "[onPickItem] before initItems, ", "pickItem={" + template + "}");
    lookMode = inferred;
    if (!SkuManager2.isBuiltinId(template.getSkuGuid())
        && !TextUtils.isEmpty(template.getSkuSetId())) {
      return pickFromSkuSet(template);
    } else {
      return pickFromTemplate(template, inferred);
    }
  }

  /**
   * Runs on the main thread after the pick finishes, so the panel is set up with the stored
   * selection; the flag passes through unchanged.
   */
  private Boolean initItems(Boolean x) throws Exception {
    logDebugState("SkuUnit", "[onPickItem]", "apply=" + x);

    panel.setupSkuPanel();
    updateDebugInfo();
    return x;
  }

  /**
   * Session templates are inferred, so the template's pattern and palette IDs are not taken
   * directly (see resolvePattern).
   */
  public final Completable pickSession(SessionState session) {
    return pickItem(EditTemplate.from(session, beautyMode), true)
        .ignoreElement();
  }

  public final Completable pickSessionSubType(SessionState session, ItemSubType subType) {
    return pickItem(EditTemplate.from(session, beautyMode, subType), true)
        .ignoreElement();
  }

  /**
   * Compares by identity, so an equal but distinct Pattern2 still counts as a change. A null item
   * or null ID is logged by validateItem and the store goes ahead.
   */
  public final void setPattern(Pattern2 pattern) {
    ThreadChecks.verify();
    if (getSelectedPattern() != pattern) {
      validateItem(pattern);
      callLocked(writeLock, () -> storePattern(pattern));
      panel.updateWatermark();
      updateDebugInfo();
    }
  }

  /**
   * Returns the value so it fits Callable for callLocked.
   */
  private Pattern2 storePattern(Pattern2 pattern) throws Exception {
    this.selectedPattern = pattern;
    return pattern;
  }

  public final void setPalette(Palette palette) {
    ThreadChecks.verify();
    if (getSelectedPalette() != palette) {
      validateItem(palette);
      callLocked(writeLock, () -> storePalette(palette));
      panel.updateWatermark();
      updateDebugInfo();
    }
  }

  private Palette storePalette(Palette palette) throws Exception {
    this.selectedPalette = palette;
    return palette;
  }

  public final void refreshState() {
    panel.updateWatermark();
  }

  /**
   * True when either part is set, which applyMetadata uses to reset and pick defaults on a SKU
   * switch.
   */
  boolean hasSelectionChanged() {
    SkuSelection selection = getSelection();
    return selection.pattern != Pattern2.NONE
        || selection.palette != Palette.NONE;
  }

  boolean canShowPanel() {
    return visibility.canShow();
  }

  /**
   * Both parts are cleared inside one write-lock section; the nested setters take the lock again,
   * which the reentrant lock allows.
   */
  public void resetSelection() {
    runLocked(writeLock, this::resetSelectionLocked);
  }

  private void resetSelectionLocked() {
    setPattern(Pattern2.NONE);
    setPalette(Palette.NONE);
  }

  /**
   * Resolves the template to a SKU, then loads palette and pattern off the main thread and stores
   * all three at once.
   */
  private Single<Boolean> pickFromTemplate(EditTemplate template,
      boolean inferred) {
    SkuMetadata sku;
    String internalSkuId = template.getSkuGuid();
    final String patternId = template.getPatternId();
    final String paletteId = template.getPaletteId();
    Log.d("SkuUnit", "PickItem skuId: " + internalSkuId
        + ", patternId: " + patternId
        + ", paletteId: " + paletteId);

    final boolean pickDefaultSku;
    // A default SKU is needed when auto pick is forced, the template belongs to another beauty
    // mode, its SKU fails isSkuEligible, or it names a built-in SKU with neither a pattern nor a
    // palette ID.
    if (autoPickEnabled || template.getBeautyMode() != beautyMode
        || !isSkuEligible(internalSkuId)
        || (SkuManager2.isBuiltinId(internalSkuId)
        && TextUtils.isEmpty(patternId)
        && TextUtils.isEmpty(paletteId))) {
      // Without forced auto pick, a unit without a default pattern, or an inferred (session)
      // template, clears its selection and reports that nothing is to apply.
      if (!autoPickEnabled && (!hasDefaultPattern || inferred)) {
        resetSelection();
        refreshSource();
        return Single.just(false);
      }
      // Consultation mode takes the first vendor's SKU; otherwise the banner's SKU or a random
      // one.
      if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
        sku = findVendorSku();
      } else {
        sku = selectDefaultSku();
      }
      pickDefaultSku = true;
    } else {
      // The metadata lookup may return another SKU than the one asked for; that is logged with a
      // stack trace and the returned SKU is used.
      sku = SkuManager2.getSkuDownloadCompletable()
          .getSkuMetadata(internalSkuId, isSkuWhiteListed(internalSkuId));
      if (!sku.getGuid().equals(internalSkuId)) {
        Log.w("SkuUnit", "sku " + sku.getGuid() + " doesn't match the PickItem sku " +
            internalSkuId, new Throwable());
      }
      // In consultation mode a non-built-in SKU without items clears the selection and reports
      // nothing to apply.
      if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
          && !SkuManager2.isBuiltinId(internalSkuId)
          && CollectionUtils.isEmpty(sku.getItems())) {
        resetSelection();
        return Single.just(false);
      }
      pickDefaultSku = false;
    }
    // Marks the selection as coming from a try-it link when the template's source is one.
    panel.setSelectionTryIt(
        template.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);
    // These references carry results from the io-thread lambdas to the final main-thread
    // applySelection; they start null and are set inside the flatMap.
    final AtomicReference<SkuMetadata> refSku = new AtomicReference<>();
    final AtomicReference<Pattern2> pattern = new AtomicReference<>();
    final AtomicReference<Palette> palette = new AtomicReference<>();
    final SkuMetadata capturedSku = sku;
    // allowed is false only for a default SKU while auto pick is off: the SKU is still stored,
    // with NONE pattern and palette. The Single's final value is true for an auto-picked default,
    // for any template not built from a SessionState, or when the template asks to apply.
    return Single.just(!pickDefaultSku || allowAutoPick)
        .flatMapCompletable((Function<Boolean, CompletableSource>) allowed -> {
          refSku.set(capturedSku);

          /* Prevent inappropriate data pass to panel. */
          pattern.set(Pattern2.NONE);
          palette.set(Palette.NONE);
          refreshSource();

          if (!allowed) {
            return Completable.complete();
          }
          // Palette first unless the mode or the template puts the pattern first.
          if (!SkuTemplateUtils.isPatternFirst(beautyMode)
              && !template.isPatternPreferred()) {
            // Palette first: it is resolved from the SKU with the unit's current pattern and
            // palette, then the pattern is resolved against that loaded palette, so resolvePattern
            // can derive it through getPatternByPalette.
            return loadPalette(inferred, template,
                new SkuSelection(capturedSku, getSelectedPattern(),
                    getSelectedPalette()))
                .flatMap((Function<Palette, SingleSource<Pattern2>>) loadedPalette -> {
                  palette.set(loadedPalette);
                  return loadPattern(inferred, template,
                      new SkuSelection(capturedSku, getSelectedPattern(),
                          loadedPalette));
                })
                .map(loadedPattern -> {
                  pattern.set(loadedPattern);
                  return loadedPattern;
                }).ignoreElement();
          } else {
            // Pattern first: the mirror of the branch above; the palette is then resolved against
            // the loaded pattern through getPaletteByPattern.
            return loadPattern(inferred, template,
                new SkuSelection(capturedSku, getSelectedPattern(),
                    getSelectedPalette()))
                .flatMap((Function<Pattern2, SingleSource<Palette>>) loadedPattern -> {
                  pattern.set(loadedPattern);
                  return loadPalette(inferred, template,
                      new SkuSelection(capturedSku, loadedPattern,
                          getSelectedPalette()));
                })
                .map(loadedPalette -> {
                  palette.set(loadedPalette);
                  return loadedPalette;
                }).ignoreElement();
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .andThen(Completable.fromRunnable((Runnable) () -> applySelection(new SkuSelection(
            refSku.get(),
            pattern.get(),
            palette.get()))))
        .toSingleDefault(pickDefaultSku && allowAutoPick
            || !(template.getSource() instanceof SessionState) || template.shouldApply());
  }

  /**
   * A SKU seen before gets its remembered pattern and palette back. Otherwise, with auto pick or a
   * current selection, both are cleared, and unless brand info is off, defaults are picked in the
   * mode's order: the first part from the selection snapshot, the second derived from the part
   * just set.
   */
  private void applyMetadata(SkuMetadata sku) {
    setSelectedSku(sku);
    if (skuHistory.contains(sku)) {
      setPattern(skuHistory.getPattern(sku));
      setPalette(skuHistory.getPalette(sku));
      return;
    }
    if (allowAutoPick || hasSelectionChanged()) {
      resetSelection();
      if (!showBrandInfo) {
        return;
      }
      if (SkuTemplateUtils.isPatternFirst(beautyMode)) {
        setPattern(resolveDefaultPattern(getSelection()));
        setPalette(getDefaultPalette(false));
      } else {
        setPalette(resolveDefaultPalette(getSelection()));
        setPattern(getDefaultPattern(false));
      }
    }
  }

  /**
   * Waits for the SKU sets to load, then on an io thread takes the first SKU of the template's set
   * and makes that set current. The main thread stores it with NONE pattern and palette; when the
   * set is unknown or empty, NO_SKU is stored.
   */
  private Single<Boolean> pickFromSkuSet(EditTemplate template) {
    final String internalSkuId = template.getSkuGuid();
    final String skuSetId = template.getSkuSetId();
    Log.d("SkuUnit", "PickItem skuId: " + internalSkuId + ", skuSetId: " + skuSetId);

    panel.setSelectionTryIt(
        template.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);
    final AtomicReference<SkuMetadata> sku = new AtomicReference<>();
    sku.set(SkuManager2.NO_SKU);
    return skuDataSource.getSkuSetsObservable()
        .andThen(Completable.fromAction((Action) () -> {
          SkuSetUnit.SkuSetState state = skuDataSource.getSkuSetState(skuSetId);
          if (state == null) {
            return;
          }
          List<SkuMetadata> skuSets = skuDataSource.getSkus(state.getSkuSet()
              .getSkuIds());
          if (CollectionUtils.isEmpty(skuSets)) {
            return;
          }
          sku.set(skuSets.get(0));
          skuDataSource.updateCurrentSkuSet(skuDataSource.getSkuSetState(skuSetId));
        }))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .andThen(Completable.fromRunnable((Runnable) () -> applySelection(
            new SkuSelection(sku.get(), Pattern2.NONE, Palette.NONE))))
        .toSingleDefault(!(template.getSource() instanceof SessionState) || template.shouldApply());
  }

  /**
   * Resolution runs on an io thread, since it queries the data center.
   */
  private Single<Pattern2> loadPattern(final boolean inferred,
      final EditTemplate template, final SkuSelection sel) {
    return Single.fromCallable((Callable<Pattern2>) () -> resolvePattern(template, inferred, sel))
        .subscribeOn(Schedulers.io());
  }

  /**
   * An empty template without auto pick gives NONE. A non-inferred template with a pattern ID
   * gives that pattern on the SKU (for ID "p1": new Pattern2(sku, "p1")). Otherwise the pattern
   * follows the palette when one is set, else the SKU's default.
   */
  private Pattern2 resolvePattern(EditTemplate template, boolean inferred, SkuSelection sel)
      throws Exception {
    if (!allowAutoPick && TextUtils.isEmpty(template.getPatternId())
        && TextUtils.isEmpty(template.getPaletteId())) {
      return Pattern2.NONE;
    } else if (!inferred && !TextUtils.isEmpty(template.getPatternId())) {
      return new Pattern2(sel.sku, template.getPatternId());
    } else {
      return sel.palette != Palette.NONE
          ? getPatternByPalette(sel, false)
          : resolveDefaultPattern(sel);
    }
  }

  /**
   * Resolution runs on an io thread, like loadPattern.
   */
  private Single<Palette> loadPalette(final boolean inferred,
      final EditTemplate template, final SkuSelection sel) {
    return Single.fromCallable((Callable<Palette>) () -> resolvePalette(template, inferred, sel))
        .subscribeOn(Schedulers.io());
  }

  //we select a final palette by template
  private Palette resolvePalette(EditTemplate template,
      boolean inferred,
      SkuSelection sel) throws Exception {
    // An empty template without auto pick gives NONE, as in resolvePattern.
    if (!allowAutoPick && TextUtils.isEmpty(template.getPaletteId())
        && TextUtils.isEmpty(template.getPatternId())) {
      return Palette.NONE;
    } else if (!inferred && !TextUtils.isEmpty(template.getPaletteId())) {
      // Eye shadow in a video consultation keeps the template's index string only when the palette
      // has pattern IDs for those indexes; otherwise the palette is built with an empty index
      // string.
      if (template.getBeautyMode() == BeautyMode.EYE_SHADOW && !TextUtils
          .isEmpty(template.getPaletteIndexes()) && VideoConsultationUtility.isVideoConsultation()) {
        List<String> ids = PanelDataCenter
            .getPatternIdsByPalette(template.getPaletteId(), template.getPaletteIndexes(),
                Collections.emptyList(), null);
        return new Palette(Pattern2.NONE, sel.sku,
            template.getPaletteId(), ids.isEmpty() ? "" : template.getPaletteIndexes());
      }
      // Eye shadow without index strings takes the palette's first colour index set, when it has
      // one.
      if (template.getBeautyMode() == BeautyMode.EYE_SHADOW && TextUtils
          .isEmpty(template.getPaletteIndexes())) {
        List<String> ids = PanelDataCenter
            .getColorIndexSets(template.getPaletteId(), null);
        if (!CollectionUtils.isEmpty(ids)) {
          return new Palette(Pattern2.NONE, sel.sku,
              template.getPaletteId(), ids.get(0));
        }
      }
      return new Palette(Pattern2.NONE, sel.sku,
          template.getPaletteId(), template.getPaletteIndexes());
    } else {
      // Inferred templates, or templates without a palette ID, derive the palette from the pattern
      // when one is set, else take the SKU's default.
      return sel.pattern != Pattern2.NONE
          ? getPaletteByPattern(sel, false)
          : resolveDefaultPalette(sel);
    }
  }

  protected Pattern2 resolveDefaultPattern(SkuSelection sel) {
    SkuMetadata currentSku = sel.sku;
    // For a non-built-in SKU the first item whose pattern is available in the data center wins;
    // null items are skipped.
    if (!sel.isBuiltin()) {
      for (SkuMetadata.Item item : currentSku.getItems()) {
        if (item != null && PanelDataCenter.isPatternAvailable(item.getGuid())) {
          return new Pattern2(currentSku, item.getGuid());
        }
      }
    }

    Pattern2 currentPattern = sel.pattern;
    // NONE belongs to the built-in SKU, so the second test is needed: a built-in, non-NONE current
    // pattern is kept, and anything else is replaced by a new pattern with the default ID.
    return !currentPattern.isPerfectSku() || currentPattern == Pattern2.NONE
        ? new Pattern2(currentSku, getDefaultPatternId())
        : currentPattern;
  }

  /**
   * A configured default pattern ID wins; else the first DEFAULT-source pattern of the mode; else
   * NONE's ID.
   */
  protected String getDefaultPatternId() {
    if (!TextUtils.isEmpty(defaultPatternId)) {
      return defaultPatternId;
    }
    List<String> patternIds = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
    return !patternIds.isEmpty() ? patternIds.get(0) : Pattern2.NONE.getId();
  }

  protected Palette resolveDefaultPalette(SkuSelection sel) {
    // Built-in SKU: keep a built-in, non-NONE current palette; else the configured default palette
    // ID, built on the selected SKU; else the mode's first DEFAULT-source palette; else NONE.
    if (sel.isBuiltin()) {
      Palette palette = sel.palette;
      if (palette.isPerfectSku() && palette != Palette.NONE) {
        return palette;
      }
      if (!TextUtils.isEmpty(defaultPaletteId)) {
        return new Palette(getSelectedSku(), defaultPaletteId);
      }
      String paletteItemId = PanelDataCenter.getFirstPaletteId(beautyMode,
          YMKPrimitiveData.SourceType.DEFAULT, 1);
      return paletteItemId != null
          ? new Palette(sel.sku, paletteItemId)
          : Palette.NONE;
    }
    SkuMetadata currentSku = sel.sku;
    // Non-built-in SKU: the palette comes from the SKU's default palette guid; without one, a
    // NullPointerException is logged (not thrown) and NONE is returned.
    String paletteGUID = SkuTemplateUtils.getDefaultPaletteGuid(currentSku.getGuid());
    if (paletteGUID == null) {
      AppContextHolder.prepareLogging();
      Log.logException("SkuUnit", new NullPointerException("getDefaultPalette: paletteGUID == null, " +
          "skuGUID = " + currentSku.getGuid()));
      return Palette.NONE;
    }
    Log.d("SkuUnit", "getDefaultPalette: paletteGUID = " + paletteGUID);
    return new Palette(currentSku, paletteGUID);
  }

  /**
   * The feature mode key is built from the feature type and the first sub type's guid, or
   * ItemSubType.NONE's guid when the unit has no sub types.
   */
  public SkuBeautyMode.FeatureMode getFeatureMode() {
    return SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType()
            .toString(),
        (!subTypes.isEmpty() ? subTypes.get(0) : ItemSubType.NONE).getGuid());
  }

  /**
   * The brand icon is the SKU's base key and the vendor icon its feature key; EyeShadowSkuUnit and
   * EyeLashSkuUnit swap in the vendor icon and name.
   */
  protected String getBrandIconUrl() {
    return getBaseKey(getSelectedSku());
  }

  protected String getBrandName() {
    return getVendorDisplayName();
  }

  protected String getVendorIconUrl() {
    return getFeatureKey(getSelectedSku());
  }

  /**
   * Built-in SKUs use the feature mode's default key; others ask the SKU manager for their logo,
   * passing whether the SKU is white-listed.
   */
  protected String getFeatureKey(SkuMetadata sku) {
    if (SkuManager2.isBuiltin(sku)) {
      return SkuTemplateUtils.getDefaultFeatureKey(getFeatureMode());
    }
    return SkuManager2.getInstance()
        .getSkuLogo(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
  }

  protected String getVendorDisplayName() {
    return getSkuName(getSelectedSku());
  }

  /**
   * A SKU whose feature key is the fixed room asset path gets an empty name; any other name comes
   * from the SKU download data.
   */
  protected String getSkuName(SkuMetadata sku) {
    if ("assets://sku/PERFECT_room.png".equals(getFeatureKey(sku))) {
      return "";
    }

    return SkuManager2.getSkuDownloadCompletable()
        .getSkuName(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
  }

  /**
   * Static so it can be called without a unit; used by TextSkuUnit.getSkuName and
   * isDownloadEnabled.
   */
  static boolean isDownloadAllowed(SkuMetadata selectedSku) {
    return SkuManager2.getInstance()
        .isDownloadAllowed(selectedSku.getGuid(),
            isSkuWhiteListed(selectedSku.getGuid()));
  }

  protected String getBaseKey(SkuMetadata sku) {
    if (SkuManager2.isBuiltin(sku)) {
      return SkuTemplateUtils.getDefaultBaseKey(getFeatureMode());
    }
    return SkuManager2.getInstance()
        .getSkuBaseKey(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
  }

  protected String getSkuImageUrl(SkuMetadata sku) {
    return SkuManager2.getSkuDownloadCompletable()
        .getSkuThumbnail(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
  }

  /**
   * Built-in IDs pass and invalid IDs fail; any other SKU passes when its metadata supports at
   * least the unit's sub types, as SkuManager2.supportsSubTypes decides.
   */
  private boolean isSkuEligible(String internalSkuId) {
    if (SkuManager2.isBuiltinId(internalSkuId)) {
      return true;
    }
    if (SkuManager2.isInvalidId(internalSkuId)) {
      return false;
    }
    return SkuManager2.supportsSubTypes(
        SkuManager2.getSkuDownloadCompletable()
            .getSkuMetadata(internalSkuId, isSkuWhiteListed(internalSkuId)),
        subTypes);
  }

  /**
   * Both selectors hand the SKU to the panel with the third argument true; the default SKU is
   * chosen by the banner-or-random rule of selectDefaultSku.
   */
  public final void selectPerfectSku(boolean forcePerfectBrand,
      SkuUnit.SeriesCallback callback) {
    panel.selectSkuInternal(SkuManager2.PERFECT_SKU, forcePerfectBrand,
        true, callback);
  }

  public final void selectDefaultSkuWithCallback(boolean forceSwitchBrand,
      SkuUnit.SeriesCallback callback) {
    panel.selectSkuInternal(selectDefaultSku(), forceSwitchBrand,
        true, callback);
  }

  public final void selectSeriesItem(SkuMetadata sku) {
    panel.selectSeriesItem(sku);
  }

  public void selectNormalBrand() {
    setBrandUi(SkuPanel.BrandUI.NORMAL);
  }

  public void selectMoreBrand() {
    setBrandUi(SkuPanel.BrandUI.MORE);
  }

  public void selectCustomBrand() {
    setBrandUi(SkuPanel.BrandUI.CUSTOM);
  }

  /**
   * EyeShadowSkuUnit turns this into a no-op.
   */
  protected void resetPanel() {
    panel.selectSeriesItem(SkuManager2.PERFECT_SKU);
    panel.hide();
  }

  /**
   * The listener is copied to a local before the null check and the call.
   */
  protected void notifySkuChanged(SkuMetadata sku) {
    SkuChangeListener listener = skuChangeListener;
    if (listener != null) {
      listener.onSkuChange(this, sku);
    }
  }

  /**
   * The sku-set placeholder guid only stores the SKU and hands it to the data source, skipping
   * history, defaults and listeners.
   */
  protected void applySku(SkuMetadata sku, boolean force, SeriesCallback callback) {
    if ("SKU_SET_SKU_ID".equals(sku.getGuid())) {
      setSelectedSku(sku);
      skuDataSource.selectSku(sku, force);
      return;
    }
    // Clears the apply-event source before the switch, then saves the outgoing SKU's pattern and
    // palette when rememberSelection is set. Listeners hear the change only after applyMetadata
    // has stored the new parts, and the force flag is passed in their inferred parameter.
    YMKApplyBaseEvent.resetSource();
    SkuSelection sel = getSelection();
    if (rememberSelection) {
      skuHistory.put(
          sel.sku,
          new SkuHistory.Entry(sel.pattern, sel.palette));
    }
    applyMetadata(sku);
    SimpleSeriesChangeListener simpleListener = simpleSeriesListener;
    if (simpleListener != null) {
      simpleListener.onSeriesChange(this, sku, force);
    }
    SeriesChangeListener listener = seriesListener;
    if (listener != null) {
      listener.onSeriesChange(this, sku, force, callback);
    }
  }

  protected void notifyPatternCountChanged(int count) {
    PatternCountListener listener = this.patternCountListener;
    if (listener != null) {
      listener.onPatternCountChange(this, count);
    }
  }

  protected void notifyColorCountChanged(int count) {
    ColorCountListener listener = colorCountListener;
    if (listener != null) {
      listener.onColorCountChange(this, count);
    }
  }

  public final void clearPanel() {
    panel.clear();
  }

  public final void showPanel(String tryItGuid) {
    panel.show(tryItGuid);
  }

  public final void showPanel() {
    panel.show();
  }

  public final void hidePanel() {
    panel.hide();
  }

  /**
   * Linear scan by ID; returns -1 when none matches. The trace section closes through
   * try-with-resources, and any throwable, checked ones too, is rethrown unchanged through
   * sneakyThrow.
   */
  public static int indexOfId(List<? extends SkuItem<?>> items, String id) {
    try {
      int size = items.size();
      try (TraceLogger.TraceSection ignored = TraceLogger.begin("SkuUnit", "indexOf(ID)")) {
        for (int i = 0; i < size; i++) {
          if (items.get(i).getId().equals(id)) {
            return i;
          }
        }
      }
      return -1;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Both the ID and the index string must match; getIndexString returns "" for an unset index
   * string, so equals is not called on null.
   */
  public static int indexOfPaletteIndex(List<Palette> palettes, String id, String indexString) {
    try {
      int size = palettes.size();
      try (TraceLogger.TraceSection ignored = TraceLogger.begin("SkuUnit", "indexOf(ID)")) {
        for (int i = 0; i < size; i++) {
          Palette palette = palettes.get(i);
          if (palette.getId().equals(id) && palette.getIndexString().equals(indexString)) {
            return i;
          }
        }
      }
      return -1;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Three tiers: a target with an index string matches by ID and index string only; else by ID;
   * else by equal colour lists. For example, a target with an ID not in the list but the same two
   * colours as palette 3 returns 3.
   */
  public static int indexOfPalette(List<Palette> palettes, Palette target) {
    try {
      if (!TextUtils.isEmpty(target.getIndexString())) {
        return indexOfPaletteIndex(palettes, target.getId(), target.getIndexString());
      }
      int index = indexOfId(palettes, target.getId());
      if (index >= 0) {
        return index;
      }
      int size = palettes.size();
      // Fall back to matching the palettes by their colors.
      try (TraceLogger.TraceSection ignored = TraceLogger.begin("SkuUnit",
          "indexOf(List<YMKPrimitiveData.MakeupColor>)")) {
        for (int i = 0; i < size; i++) {
          YMKPrimitiveData.ColorPrimitive data = palettes.get(i).getData();
          if (hasSameColors(PanelDataCenter.getColors(data), data.getColorCount(),
              PanelDataCenter.getColors(target.getData()), target.getData().getColorCount())) {
            return i;
          }
        }
      }
      return -1;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static boolean hasSameColors(List<YMKPrimitiveData.DetectedColor> colors, int colorCount,
      List<YMKPrimitiveData.DetectedColor> otherColors, int otherColorCount) {
    // Equal, positive counts and two non-empty lists are needed before the lists are compared; a
    // count of 0 on either side gives false.
    if (colorCount == otherColorCount && colorCount > 0 && otherColorCount > 0
        && !colors.isEmpty() && !otherColors.isEmpty()) {
      return colors.equals(otherColors);
    }
    return false;
  }

  /**
   * Fails through Checks.notNull on a null item or a null ID; validateItem catches and logs that.
   */
  private static SkuItem<?> requireItem(SkuItem<?> item) {
    Checks.notNull(item, "item is null");
    Checks.notNull(item.getId(), "item.getID() is null");
    return item;
  }

  /**
   * Logs instead of throwing, so setPattern and setPalette store the value anyway.
   */
  private static void validateItem(SkuItem<?> item) {
    try {
      requireItem(item);
    } catch (Throwable e) {
      AppContextHolder.prepareLogging();
      Log.logException("SkuUnit", e);
    }
  }

  /**
   * Logs an IllegalStateException for an empty list and returns; the list is not changed.
   */
  private static void logEmptyItems(Collection<? extends Assignable<?>> items) {
    if (items.isEmpty()) {
      AppContextHolder.prepareLogging();
      Log.logException("SkuUnit", new IllegalStateException("items is empty"));
    }
  }

  protected void addDefaultPalette(List<Palette> palettes, int colorCount) {
    Palette currentPalette = getSelectedPalette();
    // The current palette is kept in the list when it is set, its colour count or its index count
    // equals the asked count, and the registry does not hide it for the SKU's type. For example,
    // asking for 2 keeps a palette whose index string is "0,1".
    if (currentPalette != Palette.NONE
        && (currentPalette.getData().getColorCount() == colorCount
        || currentPalette.getIndices().size() == colorCount)
        && !SkuManager2.getRegistry()
        .isHiddenPalette(getSelectedSku().getType(), currentPalette.getId())) {
      // Appended at the end, and only when addWhenMissing is on and the palette is not already
      // found by indexOfPalette.
      if (addWhenMissing && indexOfPalette(palettes, currentPalette) == -1) {
        palettes.add(currentPalette);
      }
    }
  }

  /**
   * Reads the selection through getSelection, so the log line shows one consistent snapshot.
   */
  final void logDebugState(String tag, String methodTag, String message) {
    SkuSelection sel = getSelection();
    String state = " mBeautyMode=" + beautyMode +
        ", mSku={" + sel.sku + "}" +
        ", mPattern={" + sel.pattern + "}" +
        ", mPalette={" + sel.palette + "}" +
        ", mType={" + featureType + "}" +
        ", mSubTypes={" + subTypes + "}";
    Log.d(tag, methodTag + state +
        (TextUtils.isEmpty(message) ? "" : (", " + message)));
  }

  public final void clearPaletteList() {
    panel.clearPalettes();
  }

  public final void clearSkuHistory() {
    skuHistory.clear();
  }

  /** The panel's try-more hint is for a unit whose user has not switched SKUs yet. */
  boolean shouldShowTryMore() {
    return skuHistory.isEmpty();
  }

  /** Nothing is selected yet (NO_SKU): the live panel keeps close and mask off until a vendor is tapped. */
  boolean isLocked() {
    return SkuManager2.isNone(getSelectedSku());
  }

  /** The SKU sets that the series grid lists first: the data source's, the shared empty unit's without one. */
  SkuSetUnit getSkuSetProvider() {
    // Falls back to SkuSetUnit.instance when no data source is set.
    return skuDataSource != null ? skuDataSource : SkuSetUnit.instance;
  }

  /** Whether the SKU has a series thumbnail of its own. */
  static boolean hasThumbnail(SkuMetadata sku) {
    // Built-in SKUs never count; others ask the download data, passing whether the SKU is
    // white-listed.
    return !SkuManager2.isBuiltin(sku)
        && SkuManager2.getSkuDownloadCompletable().hasThumbnail(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
  }

  /** The pattern and palette last used with each SKU (by guid), restored when the SKU is picked again. */
  static final class SkuHistory {
    /**
     * A plain HashMap keyed by SKU guid, used without the unit's lock.
     */
    private final Map<String, Entry> entries = new java.util.HashMap<>();

    /**
     * A later put for the same guid replaces the earlier entry.
     */
    void put(SkuMetadata sku, Entry entry) {
      entries.put(sku.getGuid(), entry);
    }

    boolean contains(SkuMetadata sku) {
      return entries.containsKey(sku.getGuid());
    }

    /**
     * Callers check contains first: for an unknown guid the map returns null and reading its
     * pattern fails.
     */
    Pattern2 getPattern(SkuMetadata sku) {
      return entries.get(sku.getGuid()).pattern;
    }

    Palette getPalette(SkuMetadata sku) {
      return entries.get(sku.getGuid()).palette;
    }

    boolean isEmpty() {
      return entries.isEmpty();
    }

    void clear() {
      entries.clear();
    }

    static final class Entry {
      final Pattern2 pattern;
      final Palette palette;

      Entry(Pattern2 pattern, Palette palette) {
        this.pattern = pattern;
        this.palette = palette;
      }
    }
  }

  /**
   * Wraps the Runnable as a Callable that returns null.
   */
  void runLocked(Lock lock, Runnable op) {
    callLocked(lock, () -> {
      op.run();
      return null;
    });
  }

  <T> T callLocked(Lock lock, Callable<T> op) {
    // Takes the lock, runs the call and releases the lock in finally. A checked exception from the
    // call comes out as a runtime exception through ExceptionUtils.toRuntime.
    try {
      lock.lock();
      return op.call();
    } catch (Throwable e) {
      throw ExceptionUtils.toRuntime(e);
    } finally {
      lock.unlock();
    }
  }

  public static boolean isLuxurySku(SkuMetadata sku) {
    // Without cached luxury JSON the SKU is not luxury.
    JSONObject json = ModifiedDateCacheUtils.LUXURY_STATUS.getJson();
    if (json == null) {
      return false;
    }
    try {
      // A missing key or a JSON error is logged and gives false.
      JSONArray array = json.getJSONArray("luxuryCustomerIds");
      if (array != null && (array.length() > 0)) {
        for (int i = 0; i < array.length(); i++) {
          String customerId = array.get(i)
              .toString();
          // IDs are compared as numbers, so a SKU customer ID "0042" matches a listed "42".
          if (Long.parseLong(sku.getCustomerId()) == Long.parseLong(customerId)) {
            return true;
          }
        }
      }
    } catch (JSONException e) {
      Log.e("SkuPanel getLuxuryBrands", "error: " + e);
    }
    return false;
  }

  private void updateDebugInfo() {
    // Only when the test config turns the debug toast on is the debug text view shown and filled.
    if (!TestConfigHelper.getInstance().isShowSkuDebugInfoToast()) {
      return;
    }
    TextView debugTV = (TextView) getPanel().getHostActivity()
        .findViewById(R.id.sku_debug_info_text);
    debugTV.setVisibility(View.VISIBLE);
    SkuSelection sel = getSelection();
    String debugInfo = "sku id: " + sel.sku.getGuid() +
        "\npattern id: " + sel.pattern.getId() +
        "\npalette id: " + sel.palette.getId();

    // In consultation mode the pattern and palette names are appended below the IDs.
    if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
      debugInfo += "\npattern name: " + ConsultationModeUnit.getPatternName(sel.pattern);
      debugInfo += "\npalette name: " + ConsultationModeUnit.getPaletteName(beautyMode, sel.palette);
    }
    debugTV.setText(debugInfo);
  }

  /**
   * A new merged list each call: the plain white list plus the current exclusive or
   * video-consultation IDs.
   */
  public static List<String> getWhiteListSkuIds() {
    return ListUtils.merge(skuWhiteList, getExclusiveSkuIds());
  }

  public static boolean isSkuWhiteListed(String skuId) {
    return getWhiteListSkuIds().contains(skuId);
  }

  public static void clearSkuWhiteList() {
    ConsultationModeUnit.log("SkuUnit", "clearWhiteList");
    skuWhiteList.clear();
  }

  /**
   * IDs already in the exclusive list are not added, since getWhiteListSkuIds merges them anyway;
   * repeat adds of other IDs are kept.
   */
  public static void addSkuToWhiteList(String skuId) {
    ConsultationModeUnit.log("SkuUnit", "addSkuIdToWhiteList " + skuId);
    if (!getExclusiveSkuIds().contains(skuId)) {
      skuWhiteList.add(skuId);
    }
  }

  public static boolean isPaletteWhiteListed(String paletteItemGuid) {
    return paletteWhiteList.contains(paletteItemGuid);
  }

  public static void clearPaletteWhiteList() {
    ConsultationModeUnit.log("SkuUnit", "clearPaletteWhiteList");
    paletteWhiteList.clear();
  }

  public static void addPaletteWhiteListItem(String paletteItemGuid) {
    ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPaletteWhiteList " + paletteItemGuid);
    paletteWhiteList.add(paletteItemGuid);
  }

  /**
   * Applies only in a quick-launch consultation with a non-empty palette white list; then built-in
   * palettes are excluded, and other palettes unless white-listed. Outside that mode, or with an
   * empty list, nothing is excluded.
   */
  public static boolean isPaletteExcluded(String paletteItemGuid, boolean isBuiltin) {
    return isQuickLaunchConsultation()
        && !paletteWhiteList.isEmpty()
        && (isBuiltin || !isPaletteWhiteListed(paletteItemGuid));
  }

  /** The shade finder's name for isPaletteExcluded. */
  public static boolean shouldSkipPalette(String paletteGuid, boolean perfectSku) {
    return isPaletteExcluded(paletteGuid, perfectSku);
  }

  /** The filter every unit's SKU query shares, without type or sub types: white list, non-deleted SKUs, consultation list, premium state. */
  public static SkuFilter getSkuQueryFilter() {
    // Same terms as createSkuQuery without type, sub types or supported modes.
    return new SkuFilter.Builder()
        .setSkuIds(getWhiteListSkuIds())
        .setShowNonDeleted(isNonDeletedSkuAllowed())
        .setConsultation(isQuickLaunchConsultation())
        .setPremium(IAPInfo.getInstance().isPremium())
        .build();
  }

  public static boolean isPatternWhiteListed(String patternItemGuid) {
    return patternWhiteList.contains(patternItemGuid);
  }

  public static void clearPatternWhiteList() {
    ConsultationModeUnit.log("SkuUnit", "clearPatternWhiteList");
    patternWhiteList.clear();
  }

  public static void addPatternWhiteListItem(String patternItemGuid) {
    ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPatternWhiteList " + patternItemGuid);
    patternWhiteList.add(patternItemGuid);
  }

  /**
   * The same rule as isPaletteExcluded, applied to the pattern white list.
   */
  private static boolean isPatternExcluded(String patternItemGuid, boolean isBuiltin) {
    return isQuickLaunchConsultation()
        && !patternWhiteList.isEmpty()
        && (isBuiltin || !isPatternWhiteListed(patternItemGuid));
  }

  /**
   * Exclusive mode wins over video consultation; with neither on, the list is empty.
   */
  public static List<String> getExclusiveSkuIds() {
    List<String> skuIds = new ArrayList<>();
    if (ExclusiveModeUnit.isActive()) {
      skuIds.addAll(ExclusiveModeUnit.getExclusiveGuids());
    } else if (VideoConsultationUtility.isVideoConsultation()) {
      skuIds.addAll(VideoConsultationUtility.getInstance().getSkuIds());
    }
    return skuIds;
  }

  /**
   * False while either exclusive mode or video consultation is on.
   */
  public static boolean isNonDeletedSkuAllowed() {
    ConsultationModeUnit.log("SkuUnit",
        "check is need to show NonDeletedSku ExclusiveModeUnit enable " + ExclusiveModeUnit
            .isActive()
            + " VideoConsultationUtility enable " + VideoConsultationUtility.isVideoConsultation());
    return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isVideoConsultation();
  }

  /**
   * Consultation mode counts only with a brand ID set or while the shade finder runs.
   */
  public static boolean isQuickLaunchConsultation() {
    return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
        && (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getBrandId())
        || ConsultationModeUnit.isShadeFinderMode());
  }

  /**
   * Overridden by hair dye, face contour and eye shadow units.
   */
  boolean allowsEmptyPatterns() {
    return true;
  }

  protected void onSkuPanelShown() {
  }

  protected void onSkuPanelHidden() {
  }

  // Hooks of the panel's vendor menu and series grid, for units that track them.
  protected void onVendorMenuVisibilityChanged(int visibility) {
  }

  protected void onSeriesVisibilityChanged(int visibility) {
  }

  protected void onPerfectVendorSelected() {
  }

  protected void onVendorSkuSelected(SkuMetadata sku) {
  }

  /** The guid last picked in the series grid, recorded even when it is the selected SKU already. */
  void setSelectedSkuGuid(String guid) {
    // Stored only; it does not change the selected SKU.
    pickedSkuGuid = guid;
  }

  /** The vendor menu rows, in menu order: PERFECT, a luxury vendor (one of its SKUs is) or a plain one. */
  List<SkuVendorAdapter.VendorItem> getVendorViewTypes() {
    // Sorts the vendors, then scans the listed SKUs for each vendor: the PERFECT entry keeps its
    // row type, and a vendor becomes LUXURY once any of its SKUs is a luxury SKU. The row type's
    // ordinal is passed to VendorItem.
    List<VendorEntry> vendors = getVendors();
    SkuVendorAdapter.sortVendors(vendors);
    List<SkuVendorAdapter.VendorItem> items = new ArrayList<>();
    for (VendorEntry vendor : vendors) {
      SkuVendorAdapter.Edit.ViewType type = vendor == VendorEntry.PERFECT ? SkuVendorAdapter.Edit.ViewType.PERFECT
          : SkuVendorAdapter.Edit.ViewType.VENDOR;
      for (SkuMetadata sku : skus) {
        if (type == SkuVendorAdapter.Edit.ViewType.VENDOR && vendor.getVendorName().equals(sku.getVendorName()) && isLuxurySku(sku))
          type = SkuVendorAdapter.Edit.ViewType.LUXURY;
      }
      items.add(new SkuVendorAdapter.VendorItem(vendor, type.ordinal()));
    }
    return items;
  }

  /**
   * Slot 0 decides support; a unit with an empty slider array would fail here.
   */
  boolean isSliderSupported() {
    return sliders[0] != null;
  }

  /** The panel's intensity slider is enabled (SeekBarUnit.setEnabled): the SKU panel shows it when it closes. */
  boolean isSliderEnabled() {
    return sliders[0] != null && sliders[0].isEnabled();
  }

  int getFirstSeekBarValue() {
    return sliders[0] != null ? sliders[0].getProgress() : 0;
  }

  int getSecondSeekBarValue() {
    // Returns 0 for a missing second slot or a null slider.
    return sliders.length > 1 && sliders[1] != null ? sliders[1].getProgress() : 0;
  }

  /** Hair dye: the SKU offers a two-colour palette. */
  public boolean isTwoColorSupported() {
    // Looks for a two-colour palette among getPalettes(2); units whose getPalettes(int) adds the
    // current palette may list a non-matching one, hence the colour count test.
    for (Palette palette : getPalettes(2)) {
      if (palette.getData().getColorCount() == 2) return true;
    }
    return false;
  }

  public boolean isSkuSelected() {
    return !SkuManager2.isNone(getSelectedSku());
  }

  public boolean isNoneSelected() {
    // Compares IDs rather than identity, so a palette built with NONE's ID also counts as none.
    return Palette.NONE.getId().equals(getSelectedPalette().getId());
  }

  /** Leaves SKU-set mode: the data source drops its current set. */
  public void clearSkuSet() {
    if (skuDataSource != null) skuDataSource.resetState();
  }

  /** An effect is being applied on the live camera; panels ignore taps meanwhile. */
  public boolean isProcessing() {
    return LiveMakeupCtrl.isProcessing();
  }

  public boolean isDownloadEnabled() {
    return isDownloadAllowed(getSelectedSku());
  }

  /**
   * Queries the SKU list again and applies the selected SKU, or the default one when it is gone; a SKU that is already
   * the selected one is re-applied only when forced, else the callback hears onUnchanged.
   */
  public void refreshSkus(boolean force, SeriesCallback callback) {
    // Re-queries the SKU list with the current white list and purchase filter, then tells the
    // panel's listeners before choosing what to apply.
    skus = filterAvailableSkus(SkuManager2.getSkuDownloadCompletable().getSkusWithFilter(createSkuQuery()));
    panel.getEventListener().onCategoryDataChange();
    SkuItemDownloadUnit.OnSkuStateListener stateListener = panel.getEventListener().getOnSkuStateListener();
    if (stateListener != null) {
      stateListener.onSkuStateChanged(getSelectedSku());
    }
    // The SKU-set placeholder is no listed SKU: it stays selected while its sets are shown.
    SkuMetadata next = "SKU_SET_SKU_ID".equals(getSelectedSku().getGuid()) ? getSelectedSku()
        : FluentIterable.from(skus).firstMatch(sku -> SkuMetadata.isSameSku(sku, getSelectedSku())).or(this::selectDefaultSku);
    // Reapplies when forced or when the SKU changed (the same SKU if still listed, else the
    // default); otherwise the callback's onUnchanged runs.
    if (force || !SkuMetadata.isSameSku(next, getSelectedSku())) {
      applySku(next, force, callback);
    } else {
      callback.onUnchanged();
    }
  }

  /** A SKU is chosen, and no effect is being applied. */
  public boolean isReady() {
    return isSkuSelected() && !isProcessing();
  }

  public boolean isApplied() {
    return applied;
  }

  /** Applies the selected SKU (ConsultationBasePanel.applyWhenReady runs it once). */
  public void applySelection() {
    // Marked applied before applySku runs, so listeners called from it already see isApplied true.
    applied = true;
    applySku(getSelectedSku(), false, SeriesCallback.NO_OP_CALLBACK);
    panel.getEventListener().onItemApplied();
  }

  /** Built-in SKUs carry no level of their own, so they take the default intensity. */
  public boolean usesDefaultIntensity() {
    return isBuiltinSku();
  }

  /** Picks the selected SKU's default pattern and palette again. */
  public void refreshSelection() {
    // The pattern is set first, then the palette is derived from the just-set pattern; both
    // results are stored since setSelection is true.
    getDefaultPattern(true);
    getDefaultPalette(true);
  }

  /** Marks the current palette as picked by the user rather than by default. */
  public void setUserSelected(boolean userSelected) {
    this.userSelected = userSelected;
  }

  public void refreshUi() {
    refreshPanel();
    refreshState();
  }

  /**
   * State flags set through the public setters below; editingLocked, lookMode and userSelected are
   * read back, the others are only stored.
   */
  private boolean editingLocked;
  private boolean dirty;
  private boolean needToApply;
  private boolean patternChanged;
  private boolean skuSetMode;
  private boolean lookMode;
  private String categoryEvent = "";

  /**
   * Starts a built unit. Its SKU is picked with the panel's template (pickItem), which sets the
   * SKU panel up before the pick: the panels start the unit as they build it, before the views and
   * units that their series listeners use are made, so nothing is picked here.
   */
  public void start() {
  }

  /**
   * Does the same as start, which picks nothing.
   */
  public void initialize() {
    start();
  }

  /** The palette's colour editing (eye shadow, hair dye) is locked until enabled again. */
  public void disableEditing() {
    editingLocked = true;
  }

  public void enableEditing() {
    editingLocked = false;
  }

  public boolean isEditingLocked() {
    return editingLocked;
  }

  /** The event name of the category the user picked (eye shadow's perfect-style categories). */
  public void setCategoryEvent(String eventName) {
    categoryEvent = eventName;
  }

  public void selectFirstSeries() {
    // Does nothing when no SKUs are listed.
    if (!skus.isEmpty()) selectSeriesItem(skus.get(0));
  }

  /** The palette changed and the image is to be rebuilt. */
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public void setNeedToApply(boolean needToApply) {
    this.needToApply = needToApply;
  }

  public void setPatternChanged(boolean patternChanged) {
    this.patternChanged = patternChanged;
  }

  /** Category mode: the perfect-style SKU, whose palettes come by category (as the eye shadow panel shows its category row). */
  public boolean isCategoryMode() {
    return SkuManager2.isPerfectStyleSku(getSelectedSku());
  }

  public boolean isLoaded() {
    return isSkuSelected();
  }

  /** A one-to-one (video consultation) tryout. */
  public boolean isTryoutMode() {
    return VideoConsultationUtility.isVideoConsultation();
  }

  /** The selection came from a look's template. */
  public boolean isLookMode() {
    return lookMode;
  }

  /** The user changed the look's selection. */
  public boolean isLookChanged() {
    return userSelected;
  }

  /** The SKU panel is shown. */
  public boolean isActive() {
    return isPanelShown();
  }

  public void clearPattern() {
    setPattern(Pattern2.NONE);
  }

  public void enterSkuSetMode() {
    skuSetMode = true;
  }

  public void enterPaletteMode() {
    skuSetMode = false;
    clearSkuSet();
  }

  /** Hair dye: the selection is cleared before a SKU set's panel loads. */
  public void resetForSkuSet() {
    resetSelection();
    enterSkuSetMode();
  }

  public void clearSelection() {
    resetSelection();
  }

  /** Recommendation applies to the built-in SKU (as EyeBrowSkuUnit/FoundationSkuUnit recommend). */
  public boolean isRecommendMode() {
    return isBuiltinSku();
  }

  /** The brand number the panel's indicator shows: the vendor count. */
  public int getBrandNumber() {
    return getPanelItemCount();
  }

  public boolean hasBrandNumber() {
    return getBrandNumber() > 1;
  }

  /** Records the current pattern and palette as the selected SKU's choice (the history applyMetadata restores). */
  public void commitSelection() {
    // Overwrites any earlier entry for the selected SKU.
    SkuSelection sel = getSelection();
    skuHistory.put(sel.sku, new SkuHistory.Entry(sel.pattern, sel.palette));
  }

  public void flush() {
    commitSelection();
  }

  public void notifyChanged() {
    notifySkuChanged(getSelectedSku());
  }

  /** Restores the selected SKU's remembered pattern and palette (its history entry); without one, its defaults when asked. */
  public void restoreIntensity(boolean useDefaults) {
    // With a history entry, its pattern and palette are restored even when useDefaults is false.
    SkuMetadata sku = getSelectedSku();
    if (skuHistory.contains(sku)) {
      setPattern(skuHistory.getPattern(sku));
      setPalette(skuHistory.getPalette(sku));
    } else if (useDefaults) {
      refreshSelection();
    }
  }

  /** The selection counts as the user's (or not); the source says who changed it. */
  public void setSelectionState(boolean selected, ChangeSource source) {
    // The source is accepted but not used.
    setUserSelected(selected);
  }

  /** Selects the pattern at the index of getPatterns(); an index outside the list changes nothing. */
  public void selectPatternIndex(int index) {
    // Builds the pattern list afresh, so the index refers to the list as it is now.
    List<Pattern2> patterns = getPatterns();
    if (index >= 0 && index < patterns.size()) {
      setPattern(patterns.get(index));
    }
  }

  /** The face contour panel's page the SKU panel serves: its patterns, its colours, or the recommended one. */
  public enum PanelPage {
    PATTERN, COLOR, RECOMMEND
  }

  /**
   * Stored by showPage, which also hides the panel so it rebuilds for the new page.
   */
  private PanelPage shownPage = PanelPage.PATTERN;

  public void showPatternPanel() {
    showPage(PanelPage.PATTERN);
  }

  public void showColorPanel() {
    showPage(PanelPage.COLOR);
  }

  public void showRecommendPanel() {
    showPage(PanelPage.RECOMMEND);
  }

  private void showPage(PanelPage page) {
    shownPage = page;
    updatePanel();
  }

  /**
   * Read by FaceContourSkuUnit.getPalettes; 0 or less falls back to two colours.
   */
  int listedColorCount;

  /** The colour count the palette list shows (getPalettes() lists getPalettes(count)); 0 restores the default. */
  public void setColorCount(int colorCount) {
    listedColorCount = colorCount;
  }

  public void setAllowAutoPick(boolean allowAutoPick) {
    this.allowAutoPick = allowAutoPick;
  }

  /** Built-in SKUs carry no level: the eyebrow mask's own values are used. */
  public boolean isUsingMaskDefaults() {
    return usesDefaultIntensity();
  }

  /** The selected palette's SKU item. */
  public SkuMetadata.Item getSkuItem() {
    return getSelectedPalette().getSkuItem();
  }

  /** The next unit built shows only this SKU (the camera opened on it). */
  public static void selectSku(String skuGuid) {
    // Static, so it affects the next pickRandomSku of every unit until it is set again.
    filterSkuId = skuGuid;
  }

  /**
   * Mode-specific lists and picks; GeneralSkuUnit implements them and throws
   * UnsupportedOperationException for the four it does not support.
   */
  public abstract ColorIndices getColorIndices(ColorIndices defaultColorIndices);

  public abstract Pattern2 getSelectedPattern();

  public abstract Pattern2 getPatternByPalette(SkuSelection sel, boolean setSelection);

  public abstract Pattern2 getDefaultPattern(boolean setSelection);

  public abstract List<Palette> getPalettes(int colorCount);

  public abstract List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style);

  public abstract List<Palette> getPalettesForSku(SkuMetadata sku, int colorCount);

  public abstract Palette getSelectedPalette();

  public abstract Palette getPaletteByPattern(SkuSelection sel, boolean setSelection);

  public abstract Palette getDefaultPalette(boolean setSelection);

  public abstract List<Pattern2> getPatterns();

  public abstract List<Palette> getPalettes();

  public abstract List<Palette> getUserPalettes();

  public abstract int getColorCount();

  /**
   * The cast to T is erased at run time, so the throwable is thrown as it is while the method's
   * signature lets checked throwables leave callers that declare none.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Each panel constructor sets the same defaults, makes its own SkuPanel kind and wires one count
   * listener; build then chooses the unit class.
   */
  public static class Builder {

    private SimpleSeriesChangeListener simpleSeriesListener;
    private SeriesChangeListener seriesListener;
    private SkuChangeListener skuChangeListener;
    private boolean rememberSelection;
    private boolean autoPickEnabled;
    private boolean allowLegacyPatterns;
    private boolean supportsThreeD;
    private String defaultPatternId;
    private String defaultPaletteId;
    private ShowCondition showCondition;
    private List<ItemSubType> subTypes;
    /**
     * Two fixed slots; setSeekBar with an index above 1 throws ArrayIndexOutOfBoundsException.
     */
    private final SeekBarUnit[] seekBars = new SeekBarUnit[2];
    private boolean hasDefaultPattern;
    private boolean allowAutoPick;
    private boolean showBrandInfo;
    private boolean addWhenMissing;
    private Set<SupportedMode> supportedModes;
    private List<String> skuIds;
    private SkuSetUnit skuDataSource;
    private final SkuPanel panel;
    private ColorCountListener colorCountListener;
    private PatternCountListener patternCountListener;
    private boolean whitelistMode;
    private boolean oneBrand;
    private boolean patternPanelEnabled;
    private boolean advanced;
    private boolean forCamera;
    private boolean shopMode;
    private boolean actionButtonsEnabled = true;
    private boolean liveMode;
    private boolean seriesSwitchEnabled = true;
    private boolean brandFilterEnabled = true;
    private boolean exclusiveSku;
    private boolean videoConsultation;

    /**
     * The live-makeup panel gets a touch filter on the camera's state and the parent as
     * colour-count listener.
     */
    public Builder(CameraBasePanel parent) {
      showCondition = ShowCondition.ALWAYS;
      subTypes = Collections.emptyList();

      hasDefaultPattern = true;
      allowAutoPick = true;
      showBrandInfo = true;
      addWhenMissing = true;
      supportedModes = SupportedMode.DEFAULT;
      skuIds = Collections.emptyList();
      skuDataSource = SkuSetUnit.instance;

      panel = new SkuPanel.LiveMakeupSkuPanel(parent);
      // Touches reach the panel only while the camera is ready and not applying an effect.
      panel.setTouchListener((v, e) -> parent.camera.isCameraReady()
          && !parent.camera.isApplyingEffect());
      colorCountListener = parent;
    }

    public Builder(ConsultationBasePanel parent) {
      showCondition = ShowCondition.ALWAYS;
      subTypes = Collections.emptyList();

      hasDefaultPattern = true;
      allowAutoPick = true;
      showBrandInfo = true;
      addWhenMissing = true;
      supportedModes = SupportedMode.DEFAULT;
      skuIds = Collections.emptyList();
      skuDataSource = SkuSetUnit.instance;

      // The consultation panel gets the parent as colour-count listener; no touch filter is set.
      panel = new SkuPanel.ConsultationSkuPanel(parent);
      colorCountListener = parent;
    }

    public Builder(MultiBrandBasePanel parent) {
      showCondition = ShowCondition.ALWAYS;
      subTypes = Collections.emptyList();

      hasDefaultPattern = true;
      allowAutoPick = true;
      showBrandInfo = true;
      addWhenMissing = true;
      supportedModes = SupportedMode.DEFAULT;
      skuIds = Collections.emptyList();
      skuDataSource = SkuSetUnit.instance;

      panel = new SkuPanel.LiveSkuPanel(parent);
      colorCountListener = parent;
    }

    /**
     * The camera panel is anchored to the given view, and the parent listens to pattern counts
     * instead of colour counts.
     */
    public Builder(BaseMakeupPanel parent, View anchorView) {
      showCondition = ShowCondition.ALWAYS;
      subTypes = Collections.emptyList();

      hasDefaultPattern = true;
      allowAutoPick = true;
      showBrandInfo = true;
      addWhenMissing = true;
      supportedModes = SupportedMode.DEFAULT;
      skuIds = Collections.emptyList();
      skuDataSource = SkuSetUnit.instance;

      panel = new SkuPanel.CameraSkuPanel(parent, anchorView);
      patternCountListener = parent;
    }

    public Builder(BaseMakeupPanel parent) {
      // Anchors the panel to the parent's own view.
      this(parent, parent.getView());
    }

    public Builder setSimpleSeriesListener(SimpleSeriesChangeListener simpleSeriesListener) {
      this.simpleSeriesListener = simpleSeriesListener;
      return this;
    }

    public Builder setSeriesListener(SeriesChangeListener seriesListener) {
      this.seriesListener = seriesListener;
      return this;
    }

    public Builder setSkuChangeListener(SkuChangeListener skuChangeListener) {
      this.skuChangeListener = skuChangeListener;
      return this;
    }

    public Builder setShowCondition(ShowCondition condition) {
      // A null condition is ignored and the previous one, ALWAYS by default, stays.
      if (condition != null) {
        this.showCondition = condition;
      }
      return this;
    }

    public Builder withoutDefaultPattern() {
      this.hasDefaultPattern = false;
      return this;
    }

    public Builder withoutAutoPick() {
      this.allowAutoPick = false;
      return this;
    }

    public Builder withoutBrandInfo() {
      this.showBrandInfo = false;
      return this;
    }

    public Builder setConsultationActive(boolean consultationActive) {
      // Goes straight to the panel rather than to a builder field.
      panel.setConsultationActive(consultationActive);
      return this;
    }

    public Builder withAutoPick() {
      autoPickEnabled = true;
      return this;
    }

    public Builder setAllowLegacyPatterns(boolean allow) {
      this.allowLegacyPatterns = allow;
      return this;
    }

    public Builder setAddWhenMissing(boolean add) {
      this.addWhenMissing = add;
      return this;
    }

    public Builder withThreeD() {
      this.supportsThreeD = true;
      return this;
    }

    public Builder setSubTypes(ItemSubType... subTypes) {
      // Copies into an immutable list; ImmutableList.copyOf rejects null elements with a
      // NullPointerException.
      this.subTypes = ImmutableList.copyOf(subTypes);
      return this;
    }

    public Builder setSeekBar(int index, SeekBarUnit seekBar) {
      seekBars[index] = seekBar;
      return this;
    }

    public Builder setDefaultPatternId(String defaultPatternId) {
      this.defaultPatternId = defaultPatternId;
      return this;
    }

    public Builder setSupportedModes(Set<SupportedMode> supportedModes) {
      this.supportedModes = supportedModes;
      return this;
    }

    public Builder setSkuDataSource(SkuSetUnit skuDataSource) {
      this.skuDataSource = skuDataSource;
      return this;
    }

    /** Lists only the whitelisted SKUs (the consultation filter). */
    public Builder setWhitelistMode() {
      whitelistMode = true;
      return this;
    }

    public Builder enableOneBrand() {
      oneBrand = true;
      return this;
    }

    public Builder enablePatternPanel() {
      patternPanelEnabled = true;
      return this;
    }

    public Builder markAdvanced() {
      advanced = true;
      return this;
    }

    public Builder setupForCamera() {
      forCamera = true;
      return this;
    }

    public Builder setShopMode(boolean shopMode) {
      this.shopMode = shopMode;
      return this;
    }

    public Builder setActionButtonsEnabled(boolean enabled) {
      actionButtonsEnabled = enabled;
      return this;
    }

    public Builder setLiveMode(boolean liveMode) {
      this.liveMode = liveMode;
      return this;
    }

    public Builder disableSeriesSwitch() {
      seriesSwitchEnabled = false;
      return this;
    }

    public Builder disableBrandFilter() {
      brandFilterEnabled = false;
      return this;
    }

    /** An exclusive SKU of a video consultation (stored). */
    public Builder setExclusiveSku() {
      exclusiveSku = true;
      return this;
    }

    public Builder setVideoConsultation() {
      videoConsultation = true;
      return this;
    }

    /** The constructors' defaults: default pattern, auto pick, brand info, add when missing. */
    public Builder withDefaults() {
      hasDefaultPattern = true;
      allowAutoPick = true;
      showBrandInfo = true;
      addWhenMissing = true;
      return this;
    }

    public Builder setFeatureEnabledProbe(IsFeatureEnabledProbe probe) {
      // Replaces the show condition with a method reference, so canShow asks the probe each time.
      showCondition = probe::isFeatureEnabled;
      return this;
    }

    public Builder useDefaultPattern() {
      hasDefaultPattern = true;
      return this;
    }

    public SkuUnit build() {
      // The unit's constructor has already queried SKUs and set the tool row by now; listeners are
      // attached after that, and the panel gets its model last.
      SkuUnit unit = createUnit(panel.getBeautyMode());
      unit.setSimpleSeriesListener(simpleSeriesListener);
      unit.setSeriesListener(seriesListener);
      unit.setSkuChangeListener(skuChangeListener);
      unit.setColorCountListener(colorCountListener);
      unit.setPatternCountListener(patternCountListener);
      panel.setSkuModel(unit);
      return unit;
    }

    private SkuUnit createUnit(BeautyMode mode) {
      // Accessory modes are checked before the switch, so they never reach it.
      if (mode.isAccessory()) {
        return new AccessorySkuUnit(this);
      }
      switch (mode) {
        case SKIN_TONER:
          return new FoundationSkuUnit(this);
        case BLUSH:
          return new BlushSkuUnit(this);
        case LIP_STICK:
          return new LipstickSkuUnit(this);
        case EYE_LASHES:
          return new EyeLashSkuUnit(this);
        case EYE_SHADOW:
          return new EyeShadowSkuUnit(this);
        case EYE_CONTACT:
          return new EyeContactSkuUnit(this);
        case FACE_CONTOUR:
          return new FaceContourSkuUnit(this);
        case EYE_BROW:
          return new EyeBrowSkuUnit(this);
        case HAIR_DYE:
          return new HairDyeSkuUnit(this);
        case WIG:
          return new WigSkuUnit(this);
        default:
          return new GeneralSkuUnit(this);
      }
    }
  }

  /**
   * Blush lists the patterns linked to the selected palette when a real SKU is selected.
   */
  private static class BlushSkuUnit extends SkuUnit.GeneralSkuUnit {

    BlushSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public List<Pattern2> getPatterns() {
      SkuSelection sel = getSelection();
      List<Pattern2> newPatternList = new ArrayList<>();
      List<String> patternIds = new ArrayList<>();

      // Only a SKU that is neither built-in nor none queries SKU patterns for the palette,
      // dropping those the registry hides for that SKU.
      if (!SkuManager2.isBuiltin(sel.sku)
          && !SkuManager2.isNone(sel.sku)) {
        patternIds.addAll(Collections2.filter(
            YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(),
                sel.palette.getId(), YMKPrimitiveData.SourceType.SKU),
            input -> !SkuManager2.getRegistry().isHiddenPattern(sel.sku.getGuid(), input)));
      }

      // In consultation mode with allowed pattern IDs for the SKU type, only those IDs are kept.
      if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
          && !CollectionUtils.isEmpty(SkuManager2.getRegistry()
          .getAllowedPatternIds(sel.sku.getType()))) {
        patternIds = Lists.newArrayList(Collections2.filter(patternIds,
            input -> SkuManager2.getRegistry()
                .getAllowedPatternIds(sel.sku.getType()).contains(input)));
      }

      // No SKU patterns: the mode's DEFAULT patterns, then DOWNLOAD ones in reverse order, then,
      // for premium users, collection and premium patterns.
      if (patternIds.isEmpty()) {
        patternIds.addAll(PanelDataCenter.getPatternIdsBySource(beautyMode,
            YMKPrimitiveData.SourceType.DEFAULT));
        List<String> downloadPatternIds = PanelDataCenter.getPatternIdsBySource(beautyMode,
            YMKPrimitiveData.SourceType.DOWNLOAD);
        Collections.reverse(downloadPatternIds);
        patternIds.addAll(downloadPatternIds);
        if (IAPInfo.getInstance().isPremium()) {
          List<String> makeupCollection = PanelDataCenter.getPatternIdsBySource(beautyMode,
              YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);
          List<String> premiumPatternIds = PanelDataCenter.getPatternIdsBySource(beautyMode,
              YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
          patternIds.addAll(makeupCollection);
          patternIds.addAll(premiumPatternIds);
        }
      }
      // The current pattern may be appended before exclusion runs, so a consultation white list
      // can still drop it.
      addRequiredPattern(patternIds, sel.pattern);
      for (String patternId : patternIds) {
        if (isPatternExcluded(patternId, isBuiltinSku())) {
          continue;
        }
        newPatternList.add(new Pattern2(sel.palette, sel.sku, patternId, beautyMode));
      }
      logEmptyItems(newPatternList);
      return newPatternList;
    }
  }

  /**
   * Foundation lists no patterns; its default palette on the camera panel is the recommended one.
   */
  private static class FoundationSkuUnit extends SkuUnit.GeneralSkuUnit {

    FoundationSkuUnit(Builder b) {
      super(b);
    }

    @Override
    protected Palette resolveDefaultPalette(SkuSelection sel) {
      // Only the camera panel asks for a recommendation; other panels use the base default.
      return getPanel() instanceof SkuPanel.CameraSkuPanel
          ? recommendPalette() : super.resolveDefaultPalette(sel);
    }

    /**
     * Takes one-colour palettes and their first colours; the helper returns an index into that
     * same list, or -1, which maps to NONE.
     */
    private Palette recommendPalette() {
      // return the best matched palettes
      List<Palette> palettes = getPalettesByCount(1);
      List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
      for (int i = 0; i < palettes.size(); i++) {
        colors.add(palettes.get(i).getColors().get(0));
      }
      int recommendIndex = VenusHelper.getInstance().recommendFoundation(colors);
      Log.d("SkuUnit#Foundation",
          "getDefaultFoundationPalette, recommendIndex: " + recommendIndex);
      return recommendIndex != -1 ? palettes.get(recommendIndex) : Palette.NONE;
    }

    @Override
    public List<Pattern2> getPatterns() {
      return Collections.emptyList();
    }
  }

  /**
   * Eyebrow recommends a palette only for the built-in SKU on the camera panel.
   */
  private static class EyeBrowSkuUnit extends SkuUnit.GeneralSkuUnit {

    EyeBrowSkuUnit(Builder b) {
      super(b);
    }

    @Override
    protected Palette resolveDefaultPalette(SkuSelection sel) {
      if (isBuiltinSku() && getPanel() instanceof SkuPanel.CameraSkuPanel) {
        return recommendPalette();
      }
      return super.resolveDefaultPalette(sel);
    }

    // Picks the palette whose first color is closest to the face's skin color.
    private Palette recommendPalette() {
      // Builds one-colour palettes on the selected SKU from the mode's palette IDs.
      List<String> ids = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 1);
      List<Palette> palettes = new ArrayList<>();
      for (String id : ids) {
        palettes.add(new Palette(Pattern2.NONE, getSelectedSku(), id));
      }
      // The current image's state and its face list must exist; Checks.notNull fails otherwise,
      // and the selected face index picks the face.
      long imageID = StatusManager.getInstance().getCurrentImageId();
      ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(imageID);
      Checks.notNull(info, "current image state is null, imageID = " + imageID);
      Checks.notNull(info.getPrimaryItems(), "faceInfo is null, face index = " + info.selectedIndex);
      IntVector skinColor = info.getPrimaryItems().get(info.selectedIndex)
          .getFaceAttributes().getSkinColor();
      // The skin colour needs at least three components; components 2, 1 and 0 are read as L, A
      // and B.
      if (skinColor.size() > 2L) {
        int minDeltaEIdx = 0;
        // The running minimum starts at 442.0; a palette replaces it only with a strictly smaller
        // distance, so ties keep the earlier index.
        float dis = 442.0F;
        for (int i = 0; i < palettes.size(); i++) {
          // A palette with no colour data is logged and the loop goes on.
          if (palettes.get(i).getData() == YMKPrimitiveData.ColorPrimitive.NONE) {
            Log.logException("SkuUnit#EyeBrow", new IllegalArgumentException("palette is the NULL object"));
          }
          YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(palettes.get(i).getColors().get(0).getColor());
          int colorL = color.getL();
          int colorA = color.getA();
          int colorB = color.getB();
          int skinL = skinColor.get(2);
          int skinA = skinColor.get(1);
          int skinB = skinColor.get(0);
          int diffL = colorA - colorL - (skinA - skinL);
          int diffA = colorA - skinA;
          int diffB = colorA - colorB - (skinA - skinB);
          // The second difference is weighted by 0.1 before the square root.
          float deltaE = (float) Math.sqrt((float) (diffL * diffL + diffB * diffB + diffA * diffA * 0.1));
          if (dis > deltaE) {
            minDeltaEIdx = i;
            dis = deltaE;
          }
        }

        // With an empty palette list, NONE is returned.
        if (!palettes.isEmpty()) {
          return palettes.get(minDeltaEIdx);
        }
      }

      return Palette.NONE;
    }
  }

  /**
   * Eyelash changes the panel's series and sub types on each SKU change.
   */
  private static class EyeLashSkuUnit extends SkuUnit.GeneralSkuUnit {

    EyeLashSkuUnit(Builder b) {
      super(b);
    }

    @Override
    protected void notifySkuChanged(SkuMetadata sku) {
      super.notifySkuChanged(sku);
      // In eyelash mode (EYELASHES sub type and panel sub-type mode 1), the SKU is selected in the
      // series, sub types refresh and the panel hides; otherwise a non-built-in SKU selects sub
      // type 0.
      if (isEyelashMode()) {
        getPanel().selectSeriesItem(sku);
        getPanel().refreshSubTypes();
        updatePanel();
      } else if (!SkuManager2.isBuiltin(sku)) {
        getPanel().selectSubType(0);
      }
    }

    private boolean isEyelashMode() {
      return isSubType(ItemSubType.EYELASHES)
          && getPanel().getSubTypeMode() == 1;
    }

    @Override
    protected String getBrandIconUrl() {
      return isEyelashMode() ? getVendorIconUrl() : super.getBrandIconUrl();
    }

    @Override
    protected String getBrandName() {
      return isEyelashMode() ? getVendorDisplayName() : super.getBrandName();
    }
  }

  /**
   * Face contour builds palettes per colour index set and recommends one on the camera panel.
   */
  private static class FaceContourSkuUnit extends TextSkuUnit {

    /**
     * Stored by resolveDefaultPalette so getPalettes can use its SKU while nothing is selected
     * yet.
     */
    private SkuSelection selection;

    FaceContourSkuUnit(Builder b) {
      super(b);
      // No SKUs shows the MORE brand UI, the camera panel CUSTOM, any other panel NORMAL.
      if (hasNoSkus()) {
        brandUi = SkuPanel.BrandUI.MORE;
      } else if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
        brandUi = SkuPanel.BrandUI.CUSTOM;
      } else {
        brandUi = SkuPanel.BrandUI.NORMAL;
      }
    }

    @Override
    public List<Palette> getPalettes() {
      // Defaults to two colours unless setColorCount gave a positive count.
      return getPalettes(listedColorCount > 0 ? listedColorCount : 2);
    }

    /**
     * An empty list gives -1. Paired palettes rank highlight then contour; otherwise one layer,
     * chosen by shouldHighlight.
     */
    private static int recommendIndex(List<Palette> palettes, boolean shouldHighlight) {
      if (palettes.isEmpty()) {
        return -1;
      }
      boolean paired = hasPairedPalette(palettes);
      List<YMKPrimitiveData.DetectedColor> efficientColors = new ArrayList<>();
      List<Palette> efficientPalettes = new ArrayList<>();
      List<Integer> priorityIndices = new ArrayList<>();
      if (paired) {
        priorityIndices.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
        priorityIndices.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
      } else if (shouldHighlight) {
        priorityIndices.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
      } else {
        priorityIndices.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
      }
      collectPaletteColors(palettes, efficientColors, efficientPalettes, paired);
      // The helper returns indices into the collected palettes; the first is mapped back to its
      // index in the full list through indexOf.
      return palettes.indexOf(efficientPalettes.get(VenusHelper.getInstance()
          .recommendContour(efficientPalettes.size(), paired ? 2 : 1, efficientColors, priorityIndices)
          .get(0)));
    }

    // Paired mode takes two colors of each palette, otherwise only the first one.
    private static void collectPaletteColors(List<Palette> srcPalettes,
        List<YMKPrimitiveData.DetectedColor> targetColors,
        List<Palette> targetPalettes,
        boolean pairMode) {
      // An empty colour list throws. In pair mode a palette with exactly two indices takes the
      // colours at those indices, skipping out-of-range ones (indices "2,0" over three colours
      // take colours 2 and 0); otherwise the first two colours. Palettes with fewer colours are
      // left out in pair mode.
      for (Palette palette : srcPalettes) {
        List<YMKPrimitiveData.DetectedColor> highlightColors = palette.getColors();
        if (highlightColors.isEmpty()) {
          throw new IllegalArgumentException("sku palette makeup color is empty");
        }

        if (pairMode) {
          if (!TextUtils.isEmpty(palette.getIndexString())
              && palette.getIndices().size() == 2) {
            for (int idx : palette.getIndices()) {
              if (highlightColors.size() > idx) {
                targetColors.add(highlightColors.get(idx));
              }
            }
            targetPalettes.add(palette);
          } else if (highlightColors.size() >= 2) {
            targetColors.add(highlightColors.get(0));
            targetColors.add(highlightColors.get(1));
            targetPalettes.add(palette);
          }
        } else {
          targetColors.add(highlightColors.get(0));
          targetPalettes.add(palette);
        }
      }
    }

    @Override
    protected Palette resolveDefaultPalette(SkuSelection sel) {
      logDebugState("SkuUnit#FaceContourPattern", "[getDefaultPalette]", "");
      this.selection = sel;
      List<Palette> palettes = getPalettes();
      // The focus starts at 0; the built-in SKU takes the first palette directly.
      int cameraDefaultFocus = 0;
      if (isBuiltinSku()) {
        return !CollectionUtils.isEmpty(palettes) ? palettes.get(0) : Palette.NONE;
      }
      if (getPanel() instanceof SkuPanel.CameraSkuPanel) {
        cameraDefaultFocus = recommendIndex(palettes,
            getSubTypes().contains(ItemSubType.HIGHLIGHT));
      }

      // A focus of -1 or past the list end gives NONE.
      return !CollectionUtils.isEmpty(palettes) && cameraDefaultFocus < palettes.size()
          && cameraDefaultFocus > -1 ? palettes.get(cameraDefaultFocus) : Palette.NONE;
    }

    @Override
    public List<Pattern2> getPatterns() {
      // Patterns come from every layer type of the request; addRequiredPattern is a no-op here and
      // no empty-list log runs.
      SkuSelection sel = getSelection();
      final Palette fromPalette = fetchByPalette() ? sel.palette : Palette.NONE;
      final Pattern2 currentPattern = sel.pattern;

      logDebugState("SkuUnit#FaceContourPattern", "[getPatterns]",
          "fetchByPalette=" + fetchByPalette()
              + ", palette={" + fromPalette + "}"
              + ", owner={" + getPanel() + "}");
      PatternRequest request = PatternRequest.create(getPanel().getBeautyMode(),
          fromPalette, sel.sku, getLayerTypeIds());
      final List<String> patternIds = fetchPatternIds(request);
      addRequiredPattern(patternIds, currentPattern);
      logDebugState("SkuUnit#FaceContourPattern", "[getPatterns]", "fromPalette=" + request.isFromPalette() +
          ", ids={" + patternIds + "}");

      List<Pattern2> newPatterns = new ArrayList<>();
      for (int i = 0; i < patternIds.size(); i++) {
        String patternId = patternIds.get(i);
        if (!isPatternExcluded(patternId, isBuiltinSku())) {
          newPatterns.add(new Pattern2(request.isFromPalette() ? sel.palette : Palette.NONE,
              sel.sku, patternId, beautyMode));
        }
      }
      return newPatterns;
    }

    @Override
    public List<Palette> getPalettes(int colorCount) {
      logDebugState("SkuUnit#FaceContourPattern", "[getPalettes]", "isBuiltin=" +
          isBuiltinSku() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);
      // Uses the stored selection's SKU while nothing is selected, so resolveDefaultPalette must
      // have run first.
      SkuMetadata currentSku = getSelectedSku() == SkuManager2.NO_SKU
          ? this.selection.sku : getSelectedSku();
      List<String> paletteIds;
      // A SKU uses its own palette IDs; the built-in SKU uses the mode's one-colour then
      // two-colour IDs.
      if (!isBuiltinSku()) {
        paletteIds = PanelDataCenter.getSkuPaletteIds(currentSku.getGuid());
      } else {
        paletteIds = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 1);
        paletteIds.addAll(PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 2));
      }
      List<Palette> palettes = new ArrayList<>();
      for (String paletteId : paletteIds) {
        if (isPaletteExcluded(paletteId, isBuiltinSku())) {
          continue;
        }
        List<String> ids = PanelDataCenter.getColorIndexSets(paletteId, getLayerTypeIds());
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
          // Shorter index strings sort first ("0" before "0,1"); the sort is stable, so ties keep
          // the data center's order. Consultation mode keeps that order unchanged.
          Collections.sort(ids, (s1, s2) -> compareByLength(s1, s2));
        }
        if (!CollectionUtils.isEmpty(ids)) {
          for (String id : ids) {
            palettes.add(new Palette(Pattern2.NONE, currentSku, paletteId, id));
          }
        }
      }

      return palettes;
    }

    /**
     * Compares by string length only.
     */
    private static int compareByLength(String s1, String s2) {
      return Integer.compare(s1.length(), s2.length());
    }

    @Override
    public Pattern2 getDefaultPattern(boolean setSelection) {
      SkuSelection sel = getSelection();
      // With no palette set there is no pattern to derive.
      if (sel.palette == Palette.NONE) {
        return Pattern2.NONE;
      }
      List<String> ids = PanelDataCenter.getPatternIdsByPalette(sel.palette.getId(),
          sel.palette.getIndexString(), getLayerTypeIds(), null);
      logDebugState("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + ids
          + "}, withSet=" + setSelection);
      final Pattern2 newPattern;
      if (ids.isEmpty()) {
        newPattern = resolveDefaultPattern(sel);
      } else {
        // Keeps the current pattern when the palette's list has it, else takes the list's first
        // ID.
        boolean contains = sel.pattern != null && ids.contains(sel.pattern.getId());
        newPattern = new Pattern2(sel.palette, sel.sku, contains ?
            sel.pattern.getId() : ids.get(0), beautyMode);
      }
      if (setSelection) {
        setPattern(newPattern);
      }
      return newPattern;
    }

    @Override
    public Pattern2 getPatternByPalette(SkuSelection sel, boolean setSelection) {
      // The same derivation as getDefaultPattern, from the given snapshot instead of the current
      // selection.
      List<String> ids = PanelDataCenter.getPatternIdsByPalette(sel.palette.getId(),
          sel.palette.getIndexString(), getLayerTypeIds(), null);
      logDebugState("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + ids
          + "}, withSet=" + setSelection);
      final Pattern2 currentPattern = sel.pattern;
      final Pattern2 newPattern;
      if (ids.isEmpty()) {
        newPattern = resolveDefaultPattern(sel);
      } else {
        boolean contains = currentPattern != null && ids.contains(currentPattern.getId());
        newPattern = new Pattern2(sel.palette, sel.sku, contains ?
            currentPattern.getId() : ids.get(0), beautyMode);
      }
      if (setSelection) {
        setPattern(newPattern);
      }
      return newPattern;
    }

    @Override
    List<String> fetchPatternIds(PatternRequest request) {
      // Takes every pattern ID of the request, without the 3D filter of the base class.
      return request.getAllPatternIds();
    }

    @Override
    protected boolean allowsEmptyPatterns() {
      return !hasNoSkus();
    }

    private List<Integer> getLayerTypeIds() {
      // The first layer follows the sub type (highlight or contour); the second is the two layers
      // combined.
      int primaryLayer = (getSubTypes().contains(ItemSubType.HIGHLIGHT)
          ? TemplateConsts.PatternPosition.HIGHLIGHT
          : TemplateConsts.PatternPosition.CONTOUR).getValue();
      int secondaryLayer = TemplateConsts.PatternPosition
          .combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
      return Arrays.asList(primaryLayer, secondaryLayer);
    }

    private static boolean hasPairedPalette(Iterable<Palette> palettes) {
      for (Palette palette : palettes) {
        // A palette is skipped when it has an index string with fewer than two indices, or has
        // fewer than two colours; the first one left makes the list paired.
        if (!TextUtils.isEmpty(palette.getIndexString())
            && palette.getIndices().size() < 2 || palette.getColors().size() < 2) {
          continue;
        }
        return true;
      }
      return false;
    }

    @Override
    void addRequiredPattern(List<String> patternIds, Pattern2 currentPattern) {
    }

    /**
     * Keeps the tool row visible even without SKUs.
     */
    @Override
    protected boolean hasSelectableSkus(Collection<SkuMetadata> skus) {
      return true;
    }
  }

  /**
   * Hair dye lists no patterns; its palettes start with NONE.
   */
  private static class HairDyeSkuUnit extends SkuUnit.GeneralSkuUnit {

    HairDyeSkuUnit(Builder b) {
      super(b);
    }

    @Override
    protected boolean allowsEmptyPatterns() {
      // Empty patterns are allowed once the fine-tune hint has been shown.
      return PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false);
    }

    @Override
    public List<Palette> getPalettesByCount(int colorCount) {
      List<String> paletteIds;
      // The built-in SKU takes palettes by colour count; a SKU takes its palettes for the unit's
      // sub types, whatever the count.
      if (isBuiltinSku()) {
        paletteIds = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, colorCount);
      } else {
        paletteIds = PanelDataCenter.getSkuPaletteIdsForSubTypes(getSelectedSku()
            .getGuid(), subTypes);
      }
      // NONE's ID is put first so the list starts with the none row.
      paletteIds.add(0, Palette.NONE.getId());
      logDebugState("SkuUnit#HairDye", "[getPalettes]",
          "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}" +
              ", colorCount=" + colorCount + ", paletteIds.size()=" + paletteIds.size());

      // Built-in two-colour palettes expand into one palette per hair colour index set; a palette
      // without sets is dropped.
      final boolean fetchByPattern = isBuiltinSku() && colorCount > 1;
      List<Palette> palettes = new ArrayList<>();
      for (String paletteId : paletteIds) {
        if (isPaletteExcluded(paletteId, isBuiltinSku())) {
          continue;
        }
        if (fetchByPattern) {
          List<String> indexSets = PanelDataCenter.getHairColorIndexSets(paletteId);
          if (!CollectionUtils.isEmpty(indexSets)) {
            for (String indexSet : indexSets) {
              palettes.add(new Palette(Pattern2.NONE, getSelectedSku(), paletteId, indexSet));
            }
          }
          continue;
        }
        palettes.add(new Palette(Pattern2.NONE, getSelectedSku(), paletteId));
      }
      return palettes;
    }

    @Override
    public List<Pattern2> getPatterns() {
      return Collections.emptyList();
    }
  }

  /**
   * Eye contact derives the built-in palette from the pattern.
   */
  private static class EyeContactSkuUnit extends NonFetchingSkuUnit {

    EyeContactSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public Palette getDefaultPalette(boolean setSelection) {
      // For the built-in SKU the palette is the one linked to the current pattern, and it is
      // stored with setPalette whatever setSelection says.
      if (!isBuiltinSku()) {
        return super.getDefaultPalette(setSelection);
      }
      SkuSelection sel = getSelection();
      Palette palette = new Palette(sel.pattern, sel.sku,
          PanelDataCenter.getPaletteIdOfPattern(sel.pattern.getId()));
      setPalette(palette);
      return palette;
    }

    @Override
    protected void addDefaultPalette(List<Palette> palettes, int colorCount) {
      Palette currentPalette = getSelectedPalette();
      // Adds the current palette when it has any colours, without checking addWhenMissing, the
      // hidden list or the count.
      if (currentPalette != Palette.NONE && currentPalette.getData()
          .getColorCount() != 0) {
        if (indexOfPalette(palettes, currentPalette) == -1) {
          palettes.add(currentPalette);
        }
      }
    }
  }

  /**
   * Wig derives its palette from the selected pattern through the stylist.
   */
  private static class WigSkuUnit extends SkuUnit.NonFetchingSkuUnit {

    WigSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public Palette getDefaultPalette(boolean setSelection) {
      SkuSelection sel = getSelection();
      Palette newPalette;
      // The NONE pattern gives the NONE palette; otherwise the stylist's palette ID for the
      // pattern is resolved to a colour primitive whose guid names the palette.
      if (sel.pattern.getId().equals(Pattern2.NONE.getId())) {
        newPalette = Palette.NONE;
      } else {
        YMKPrimitiveData.ColorPrimitive data = PanelDataCenter.getColorPrimitive(
            Stylist.getInstance().getPaletteId(sel.pattern.getId()));
        newPalette = new Palette(sel.pattern, sel.sku, data.getGuid());
      }

      logDebugState("SkuUnit#Wig", "[getPaletteByPattern]",
          "paletteId={" + newPalette.getId() + "}" +
              ", data={" + String.valueOf(newPalette.getData()) + "}" +
              ", palette={" + newPalette + "}" +
              ", withSet=" + setSelection);
      if (setSelection) {
        setPalette(newPalette);
      }
      return newPalette;
    }
  }

  /**
   * Accessories have no default palette.
   */
  private static class AccessorySkuUnit extends NonFetchingSkuUnit {

    AccessorySkuUnit(Builder b) {
      super(b);
    }

    @Override
    protected Palette resolveDefaultPalette(SkuSelection sel) {
      return Palette.NONE;
    }
  }

  /**
   * Lists palettes from the pattern rather than patterns from the palette.
   */
  private static class NonFetchingSkuUnit extends SkuUnit.GeneralSkuUnit {

    NonFetchingSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public List<Palette> getPalettes() {
      // The built-in SKU uses the base one-colour list.
      if (isBuiltinSku()) {
        return super.getPalettes();
      }

      SkuSelection sel = getSelection();
      List<Palette> newPalettes = new ArrayList<>();
      List<String> paletteItemIds = YmkColorQuery.getPaletteGuidsByPattern(AppContextHolder.getReadableDatabase(),
          sel.pattern.getData().getGuid(), null);
      // Palettes linked to the pattern are bound to it; without any, the mode's one- and
      // two-colour palettes are listed unbound.
      boolean fromPattern = !paletteItemIds.isEmpty();
      if (paletteItemIds.isEmpty()) {
        paletteItemIds = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 1);
        paletteItemIds.addAll(PanelDataCenter.getPaletteIdsByColorCount(beautyMode, 2));
      }

      for (String id : paletteItemIds) {
        if (isPaletteExcluded(id, isBuiltinSku())) {
          continue;
        }
        newPalettes.add(new Palette(
            fromPattern ? sel.pattern : Pattern2.NONE,
            sel.sku, id));
      }
      logEmptyItems(newPalettes);
      return newPalettes;
    }

    @Override
    protected Palette resolveDefaultPalette(SkuSelection sel) {
      if (!isBuiltinSku()) {
        return super.resolveDefaultPalette(sel);
      }
      // The built-in SKU keeps a set palette, else takes the one linked to the current pattern.
      return sel.palette != Palette.NONE
          ? sel.palette
          : new Palette(sel.sku, PanelDataCenter.getPaletteIdOfPattern(sel.pattern.getId()));
    }

    @Override
    public boolean fetchByPalette() {
      return false;
    }
  }

  /**
   * Eye shadow expands palettes into colour index sets and keeps user palettes apart.
   */
  private static class EyeShadowSkuUnit extends SkuUnit.TextSkuUnit {

    /**
     * The colour counts, in the order the built-in list shows them: three-colour palettes first,
     * then four, five, two and one.
     */
    private static final ImmutableIntArray PALETTE_ORDER = ImmutableIntArray
        .of(3, 4, 5, 2, 1);

    EyeShadowSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public List<Palette> getPalettes() {
      logDebugState("SkuUnit#EyeShadow", "[getPalettes]",
          "isBuiltin=" + isBuiltinSku());
      if (!isBuiltinSku()) {
        return super.getPalettes();
      }
      List<Palette> palettes = new ArrayList<>();
      for (int i = 0; i < PALETTE_ORDER.length(); i++) {
        // Built-in palettes are grouped by PALETTE_ORDER; the current palette is then appended
        // when not hidden and not listed, whatever its colour count.
        palettes.addAll(buildPalettes(getSelectedSku(), PALETTE_ORDER.get(i)));
      }
      Palette currentPalette = getSelectedPalette();
      if (currentPalette != Palette.NONE
          && !SkuManager2.getRegistry()
          .isHiddenPalette(getSelectedSku().getType(), currentPalette.getId())) {
        if (addWhenMissing && indexOfPalette(palettes, currentPalette) == -1) {
          palettes.add(currentPalette);
        }
      }
      return palettes;
    }

    @Override
    public List<Palette> getPalettes(int colorCount) {
      return getPalettesForSku(getSelectedSku(), colorCount);
    }

    @Override
    public List<Palette> getPalettesForSku(SkuMetadata sku, int colorCount) {
      logDebugState("SkuUnit#EyeShadow", "[getPalettes(sku, int)]",
          "isBuiltin=" + isBuiltinSku() + ", colorCount=" + colorCount);
      if (!SkuManager2.isBuiltin(sku)) {
        List<Palette> palettes = new ArrayList<>();
        // The base list for the selected SKU is expanded: each palette gives one entry per index
        // set, bound to the given SKU; shorter sets first outside consultation mode.
        for (Palette palette : super.getPalettes(colorCount)) {
          List<String> ids = PanelDataCenter.getColorIndexSets(palette.getId(), null);
          if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            Collections.sort(ids, (s1, s2) -> compareByLength(s1, s2));
          }
          if (!CollectionUtils.isEmpty(ids)) {
            for (String id : ids) {
              palettes.add(new Palette(Pattern2.NONE, sku, palette.getId(), id));
            }
          }
        }
        return palettes;
      }
      // Built-in palettes are built on PERFECT_SKU; the current palette is added unless it is a
      // user palette, which getUserPalettes lists.
      List<Palette> palettes = new ArrayList<>(
          buildPalettes(SkuManager2.PERFECT_SKU, colorCount));
      if (getSelectedPalette().getData().getSourceType() != YMKPrimitiveData.SourceType.CUSTOM) {
        addDefaultPalette(palettes, colorCount);
      }
      return palettes;
    }

    private static int compareByLength(String s1, String s2) {
      return Integer.compare(s1.length(), s2.length());
    }

    @Override
    public List<Palette> getUserPalettes() {
      logDebugState("SkuUnit#EyeShadow", "[getUserPalettes]", "");
      List<String> ids = new ArrayList<>();
      // User palettes by colour count from five down to one, built on PERFECT_SKU without the
      // empty-list log.
      for (int colorCount = 5; colorCount > 0; colorCount--) {
        ids.addAll(
            PanelDataCenter
                .getPaletteIdsBySource(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM, colorCount));
      }
      List<Palette> palettes = new ArrayList<>(
          buildPaletteList(SkuManager2.PERFECT_SKU, ids, false));
      // Appends the current palette when it is a user palette not yet listed.
      addCustomPalette(palettes);
      return palettes;
    }

    private void addCustomPalette(List<Palette> palettes) {
      Palette currentPalette = getSelectedPalette();
      if (currentPalette != Palette.NONE && currentPalette.getData()
          .getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
        if (indexOfPalette(palettes, currentPalette) == -1) {
          palettes.add(currentPalette);
        }
      }
    }

    @Override
    protected Palette resolveDefaultPalette(SkuSelection sel) {
      logDebugState("SkuUnit#EyeShadow", "[getDefaultPalette]", "");
      Palette palette;
      // The built-in SKU uses the eye shadow default palette ID; a SKU uses the base default.
      // Either gets its first colour index set when it has one.
      if (isBuiltinSku()) {
        palette = new Palette(sel.sku,
            PanelDataCenter.getDefaultEyeShadowPaletteId());
      } else {
        palette = super.resolveDefaultPalette(sel);
      }
      List<String> ids = PanelDataCenter.getColorIndexSets(palette.getId(), null);

      return !CollectionUtils.isEmpty(ids)
          ? new Palette(
          palette.getPattern(), palette.getSkuMetadata(), palette.getId(), ids.get(0))
          : palette;
    }

    /**
     * Palettes are built unbound on the given SKU; shouldLog turns on the empty-list log.
     */
    private static List<Palette> buildPaletteList(SkuMetadata sku,
        Iterable<String> paletteIds, boolean shouldLog) {
      List<Palette> palettes = new ArrayList<>();
      for (String paletteId : paletteIds) {
        palettes.add(new Palette(sku, paletteId));
      }
      if (shouldLog) {
        logEmptyItems(palettes);
      }
      return palettes;
    }

    private static List<Palette> buildPalettes(SkuMetadata sku, int colorCount) {
      return buildPaletteList(sku, collectPaletteIds(colorCount), true);
    }

    private static List<String> collectPaletteIds(int colorCount) {
      List<String> ids = new ArrayList<>();
      List<YMKPrimitiveData.SourceType> types;
      // Premium users also get collection and premium palettes, after the download and default
      // ones.
      if (IAPInfo.getInstance().isPremium()) {
        types = Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD,
            YMKPrimitiveData.SourceType.DEFAULT,
            YMKPrimitiveData.SourceType.MAKEUP_COLLECTION,
            YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
      } else {
        types = Arrays.asList(YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.DEFAULT);
      }
      for (YMKPrimitiveData.SourceType type : types) {
        ids.addAll(
            PanelDataCenter.getPaletteIdsBySource(BeautyMode.EYE_SHADOW, type, colorCount));
      }
      return ids;
    }

    @Override
    public Pattern2 getDefaultPattern(boolean setSelection) {
      SkuSelection sel = getSelection();
      // With no palette set there is no pattern to derive.
      if (sel.palette == Palette.NONE) {
        return Pattern2.NONE;
      }
      List<String> ids = PanelDataCenter.getPatternIdsByPalette(sel.palette.getId(),
          sel.palette.getIndexString(), Collections.emptyList(), null);
      logDebugState("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + ids
          + "}, withSet=" + setSelection);
      Pattern2 newPattern;
      if (ids.isEmpty()) {//sku pattern
        newPattern = resolveDefaultPattern(sel);
      } else {//palette pattern
        // Check if the current pattern is in the palette's pattern list
        boolean contains = sel.pattern != null && ids.contains(sel.pattern.getId());
        newPattern = new Pattern2(sel.palette, sel.sku,
            contains ? sel.pattern.getId() : ids.get(0), beautyMode);
      }
      if (setSelection) {
        setPattern(newPattern);
      }
      return newPattern;
    }

    @Override
    public Pattern2 getPatternByPalette(SkuSelection sel, boolean setSelection) {
      List<String> ids = PanelDataCenter.getPatternIdsByPalette(sel.palette.getId(),
          sel.palette.getIndexString(), Collections.emptyList(), null);
      logDebugState("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + ids
          + "}, withSet=" + setSelection);
      final Pattern2 currentPattern = sel.pattern;
      final Pattern2 newPattern;
      if (ids.isEmpty()) {//sku pattern
        newPattern = resolveDefaultPattern(sel);
      } else {//palette pattern
        // Check if the current pattern is in the palette's pattern list
        boolean contains = currentPattern != null && ids.contains(currentPattern.getId());
        newPattern = new Pattern2(sel.palette, sel.sku,
            contains ? currentPattern.getId() : ids.get(0), beautyMode);
      }
      if (setSelection) {
        setPattern(newPattern);
      }
      return newPattern;
    }

    @Override
    protected String getBaseKey(final SkuMetadata sku) {
      // A SKU's base key is its logo rather than its base key.
      if (SkuManager2.isBuiltin(sku)) {
        return super.getBaseKey(sku);
      }
      return SkuManager2.getInstance()
          .getSkuLogo(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
    }

    @Override
    protected String getBrandIconUrl() {
      return getVendorIconUrl();
    }

    @Override
    protected String getBrandName() {
      return getVendorDisplayName();
    }

    @Override
    protected boolean allowsEmptyPatterns() {
      return !hasNoSkus();
    }

    /**
     * Keeps the panel as it is on reset.
     */
    @Override
    protected void resetPanel() {
    }

    @Override
    protected boolean hasSelectableSkus(Collection<SkuMetadata> skus) {
      return true;
    }
  }

  /**
   * Lipstick picks palettes by colour count and lipstick style.
   */
  private static class LipstickSkuUnit extends SkuUnit.GeneralSkuUnit {

    LipstickSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public List<Palette> getPalettes(int colorCount) {
      logDebugState("SkuUnit#Lipstick", "[getPalettes]",
          "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}" +
              ", colorCount=" + colorCount);
      List<String> paletteIds;
      // A SKU lists its own palettes whatever the count; the built-in SKU lists two-colour
      // palettes for any count other than 1.
      if (!isBuiltinSku()) {
        paletteIds = PanelDataCenter.getSkuPaletteIds(getSelectedSku()
            .getGuid());
      } else if (colorCount != 1) {
        paletteIds = PanelDataCenter.getTwoColorPaletteIds();
      } else {
        paletteIds = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, colorCount);
      }
      return buildLipstickPalettes(paletteIds, colorCount, YMKPrimitiveData.LipstickStyle.Style.NONE);
    }

    @Override
    public List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
      logDebugState("SkuUnit#Lipstick", "[getPalettes] with style",
          "isBuiltin=" + isBuiltinSku() + ", mSubTypes={" + subTypes + "}" +
              ", colorCount=" + colorCount
              + ", style=" + style.getName());
      // Style filtering applies only to built-in two-colour palettes; other calls go to
      // getPalettes.
      if (!isBuiltinSku() || colorCount != 2) {
        return getPalettes(colorCount);
      }
      List<String> paletteIds = PanelDataCenter.getPaletteIdsByStyle(style);
      return buildLipstickPalettes(paletteIds, colorCount, style);
    }

    private List<Palette> buildLipstickPalettes(List<String> paletteIds,
        int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
      List<Palette> palettes = new ArrayList<>();
      for (String paletteId : paletteIds) {
        if (isPaletteExcluded(paletteId, isBuiltinSku())) {
          continue;
        }
        palettes.add(new Palette(Pattern2.NONE, getSelectedSku(), paletteId));
      }
      // The current palette is appended only when the count or style does not restrict, or its
      // style matches.
      if (isStyleMatched(colorCount, style)) {
        addDefaultPalette(palettes, colorCount);
      }
      logEmptyItems(palettes);
      return palettes;
    }

    private boolean isStyleMatched(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
      // One colour or no style always matches; otherwise the current palette's lipstick style must
      // equal the asked one.
      if (colorCount < 2 || style == YMKPrimitiveData.LipstickStyle.Style.NONE) {
        return true;
      }
      YMKPrimitiveData.LipstickStyle currentStyle = PanelDataCenter.getLipstickStyle(getSelectedPalette().getId());
      return (currentStyle != null) && (currentStyle.getStyle() == style);
    }

    @Override
    protected String getDefaultPatternId() {
      // Indexes the DEFAULT pattern list by the GLOSS type's ordinal; the configured default
      // pattern ID is not consulted.
      List<String> patternIds = PanelDataCenter.getPatternIdsBySource(BeautyMode.LIP_STICK,
          YMKPrimitiveData.SourceType.DEFAULT);
      return !patternIds.isEmpty()
          ? patternIds.get(YMKPrimitiveData.LipstickType.GLOSS.ordinal())
          : Pattern2.NONE.getId();
    }

    @Override
    public int getColorCount() {
      YMKPrimitiveData.ColorPrimitive data = getSelectedPalette().getData();
      int colorCount = 1;
      // The built-in SKU reports the palette's colour count when above 1; every other case reports
      // 1.
      if (isBuiltinSku()) {
        colorCount = data.getColorCount() > 1 ? data.getColorCount() : colorCount;
      }
      return colorCount;
    }

    @Override
    public Pattern2 getPatternByPalette(SkuSelection sel, boolean setSelection) {
      // Built-in selections skip the palette link and take the default pattern.
      if (sel.isBuiltin()) {
        Pattern2 pattern = resolveDefaultPattern(sel);
        if (setSelection) {
          setPattern(pattern);
        }
        return pattern;
      }
      return super.getPatternByPalette(sel, setSelection);
    }
  }

  /**
   * Uses feature images and hides SKU names that cannot be downloaded.
   */
  private static class TextSkuUnit extends SkuUnit.GeneralSkuUnit {

    TextSkuUnit(Builder b) {
      super(b);
    }

    @Override
    protected String getFeatureKey(SkuMetadata sku) {
      if (SkuManager2.isBuiltin(sku)) {
        return super.getFeatureKey(sku);
      }
      // The SKU's feature image, or its image URL when the feature image is empty.
      String featureKey = SkuManager2.getInstance()
          .getSkuFeatureImage(sku.getGuid(), isSkuWhiteListed(sku.getGuid()));
      return TextUtils.isEmpty(featureKey)
          ? SkuManager2.getSkuDownloadCompletable()
          .getSkuImageUrl(sku.getGuid(), isSkuWhiteListed(sku.getGuid())) : featureKey;
    }

    @Override
    protected String getSkuName(SkuMetadata sku) {
      // A non-built-in SKU gets an empty name when legacy patterns are off and its download is not
      // allowed.
      return !SkuManager2.isBuiltin(sku)
          && !allowLegacyPatterns
          && !isDownloadAllowed(sku)
          ? ""
          : SkuManager2.getSkuDownloadCompletable()
              .getSkuName(sku.getGuid(), SkuUnit.isSkuWhiteListed(sku.getGuid()));
    }
  }

  /**
   * The default implementation used directly and by every mode subclass.
   */
  private static class GeneralSkuUnit extends SkuUnit {

    GeneralSkuUnit(Builder b) {
      super(b);
    }

    @Override
    public ColorIndices getColorIndices(ColorIndices defaultColorIndices) {
      SkuSelection sel = getSelection();
      int primaryIndex = -1;
      // blockingGet waits for the colour IDs on the calling thread; the first ID is the primary
      // index.
      List<Integer> patternPrimaryIndices = PanelDataCenter
          .getColorIds(sel.pattern.getId(), sel.palette.getId(), 0).blockingGet();
      if (!patternPrimaryIndices.isEmpty()) {
        primaryIndex = patternPrimaryIndices.get(0);
      }
      // Without a pattern colour, the palette's first detected colour is used; the built-in SKU,
      // or a palette without colours, takes the default primary index.
      if (primaryIndex == -1) {
        List<YMKPrimitiveData.DetectedColor> colors = PanelDataCenter.getColors(sel.palette.getData());
        if (!CollectionUtils.isEmpty(colors)) {
          primaryIndex = colors.get(0).getIndex();
        }
        if (primaryIndex == -1 || isBuiltinSku()) {
          primaryIndex = defaultColorIndices.getPrimaryIndex();
        }
      }
      // Left and right indices fall back to the defaults when the data center returns -1.
      int leftIndex = PanelDataCenter
          .getLeftColorIndex(sel.pattern.getId(), sel.palette.getId());
      if (leftIndex == -1) {
        leftIndex = defaultColorIndices.getLeftIndex();
      }
      int rightIndex = PanelDataCenter
          .getRightColorIndex(sel.pattern.getId(), sel.palette.getId());
      if (rightIndex == -1) {
        rightIndex = defaultColorIndices.getRightIndex();
      }
      return new ColorIndices.Builder()
          .setIndex(primaryIndex)
          .setLeftIndex(leftIndex)
          .setRightIndex(rightIndex)
          .build();
    }

    private Pattern2 readSelectedPattern() throws Exception {
      return selectedPattern;
    }

    @Override
    public Pattern2 getSelectedPattern() {
      return callLocked(readLock, this::readSelectedPattern);
    }

    private Palette readSelectedPalette() throws Exception {
      return selectedPalette;
    }

    @Override
    public Palette getSelectedPalette() {
      return callLocked(readLock, this::readSelectedPalette);
    }

    /**
     * Derives the pattern from the current palette.
     */
    @Override
    public Pattern2 getDefaultPattern(boolean setSelection) {
      return getPatternByPalette(getSelection(), setSelection);
    }

    @Override
    public Pattern2 getPatternByPalette(SkuSelection sel, boolean setSelection) {
      // Units with 3D support ask for all-mode and 3D textures; others pass null instead of a
      // texture list.
      ImmutableList<YMKPrimitiveData.TextureSupportedMode> textureModes = supportsThreeD
          ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL,
          YMKPrimitiveData.TextureSupportedMode.THREE_D)
          : null;
      List<String> ids = YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(),
          sel.palette.getId(), null, textureModes);
      logDebugState("SkuUnit#General", "[getPatternByPalette]", "IDs={" + ids
          + "}, withSet=" + setSelection);
      final Pattern2 currentPattern = sel.pattern;
      final Pattern2 newPattern;
      // No pattern for the palette falls back to the SKU default; otherwise the current pattern is
      // kept when listed, else the first ID.
      if (ids.isEmpty()) {//sku pattern
        newPattern = resolveDefaultPattern(sel);
      } else {//palette pattern
        // Check if the current pattern is in the palette's pattern list
        boolean contains = currentPattern != null && ids.contains(currentPattern.getId());
        newPattern = new Pattern2(sel.palette, sel.sku,
            contains ? currentPattern.getId() : ids.get(0), beautyMode);
      }
      if (setSelection) {
        setPattern(newPattern);
      }
      return newPattern;
    }

    @Override
    public Palette getDefaultPalette(boolean setSelection) {
      // Derives the palette from the current pattern.
      return getPaletteByPattern(getSelection(), setSelection);
    }

    @Override
    public Palette getPaletteByPattern(SkuSelection sel, boolean setSelection) {
      // No palette for the pattern falls back to the default; otherwise the current palette is
      // kept when listed, else the first ID.
      List<String> ids = YmkColorQuery.getPaletteGuidsByPattern(AppContextHolder.getReadableDatabase(),
          sel.pattern.getData().getGuid(), null);
      logDebugState("SkuUnit#General", "[getPaletteByPattern]", "IDs={" + ids
          + "}, withSet=" + setSelection);
      final Palette newPalette;
      if (ids.isEmpty()) {
        newPalette = resolveDefaultPalette(sel);
      } else {
        // Check if the current palette is in the pattern's palette list
        boolean contains = sel.palette != null && ids.contains(sel.palette.getId());
        newPalette = new Palette(sel.pattern, sel.sku, contains ? sel.palette.getId() : ids.get(0));
      }
      if (setSelection) {
        setPalette(newPalette);
      }
      return newPalette;
    }

    @Override
    public List<Pattern2> getPatterns() {
      // Patterns are requested with the current palette unless fetchByPalette is false; the
      // palette is bound to each pattern only when the request was by palette.
      SkuSelection sel = getSelection();
      final Palette fromPalette;
      if (fetchByPalette()) {
        fromPalette = sel.palette;
      } else {
        fromPalette = Palette.NONE;
      }
      Pattern2 currentPattern = sel.pattern;

      logDebugState("SkuUnit#General", "[getPatterns]", "fetchByPalette="
          + fetchByPalette()
          + ", palette={" + fromPalette + "}"
          + ", owner={" + getPanel() + "}");

      PatternRequest request = PatternRequest.create(getPanel().getBeautyMode(),
          fromPalette, sel.sku, Collections.emptyList());
      final List<String> patternIds = fetchPatternIds(request);
      addRequiredPattern(patternIds, currentPattern);

      logDebugState("SkuUnit#General", "[getPatterns]", "fromPalette=" + request.isFromPalette() +
          ", ids={" + patternIds + "}");

      List<Pattern2> newPatterns = new ArrayList<>();
      for (int i = 0; i < patternIds.size(); i++) {
        String patternId = patternIds.get(i);
        if (!isPatternExcluded(patternId, isBuiltinSku())) {
          newPatterns.add(new Pattern2(request.isFromPalette() ? sel.palette : Palette.NONE,
              sel.sku, patternId, beautyMode));
        }
      }
      logEmptyItems(newPatterns);
      return newPatterns;
    }

    List<String> fetchPatternIds(PatternRequest request) {
      // Filters by 3D support when the unit has it.
      return request.getPatternIds(supportsThreeD);
    }

    // Keeps the current pattern in the list when it is still available.
    void addRequiredPattern(List<String> patternIds, Pattern2 currentPattern) {
      // Appends the current pattern at the end when addWhenMissing is on and the data center still
      // has it.
      if (addWhenMissing && !patternIds.contains(currentPattern.getId())
          && PanelDataCenter.isPatternAvailable(currentPattern.getId())) {
        patternIds.add(currentPattern.getId());
      }
    }

    @Override
    public List<Palette> getPalettes() {
      // The default list is one-colour palettes.
      return getPalettes(1);
    }

    public List<Palette> getPalettesByCount(int colorCount) {
      SkuMetadata currentSku = getSelectedSku();
      List<String> paletteIds;
      // A SKU lists its palettes for the unit's sub types, whatever the count; the built-in SKU
      // lists the mode's palettes with that count.
      if (!isBuiltinSku()) {
        paletteIds = PanelDataCenter.getSkuPaletteIdsForSubTypes(currentSku.getGuid(), subTypes);
      } else {
        paletteIds = PanelDataCenter.getPaletteIdsByColorCount(beautyMode, colorCount);
      }
      logDebugState("SkuUnit#General", "[getPalettes]", "isBuiltin=" + isBuiltinSku()
          + ", mSubTypes={" + subTypes + "}"
          + ", colorCount=" + colorCount
          + ", paletteIds.size()=" + paletteIds.size());
      List<Palette> palettes = new ArrayList<>();
      for (String paletteId : paletteIds) {
        if (isPaletteExcluded(paletteId, isBuiltinSku())) {
          continue;
        }
        palettes.add(new Palette(Pattern2.NONE, currentSku,
            paletteId));
      }
      return palettes;
    }

    @Override
    public List<Palette> getPalettes(int colorCount) {
      // The current palette may be appended before the empty-list log runs.
      List<Palette> palettes = getPalettesByCount(colorCount);
      addDefaultPalette(palettes, colorCount);
      logEmptyItems(palettes);
      return palettes;
    }

    @Override
    public List<Palette> getPalettesForSku(SkuMetadata sku, int colorCount) {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<Palette> getUserPalettes() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getColorCount() {
      throw new UnsupportedOperationException();
    }

    public boolean fetchByPalette() {
      return true;
    }
  }

  /**
   * Immutable snapshot of the three selection parts, taken under one lock.
   */
  private static class SkuSelection {

    final SkuMetadata sku;
    final Pattern2 pattern;
    final Palette palette;

    SkuSelection(SkuMetadata sku, Pattern2 pattern, Palette palette) {
      this.sku = sku;
      this.pattern = pattern;
      this.palette = palette;
    }

    final boolean isBuiltin() {
      return SkuManager2.isBuiltin(sku);
    }
  }

  /**
   * A colour choice on a SKU, optionally bound to a pattern and to a colour index string.
   */
  public static final class Palette extends SkuItem<YMKPrimitiveData.ColorPrimitive> {

    /**
     * Most code compares with NONE by identity; isNone and isNoneSelected compare IDs.
     */
    public static final Palette NONE = new Palette(SkuManager2.PERFECT_SKU,
        YMKPrimitiveData.ColorPrimitive.NONE.getGuid());

    private String suffix = "";
    private final Pattern2 pattern;
    /**
     * May be null; getIndexString returns "" in that case.
     */
    private String indexString;

    @Override
    YMKPrimitiveData.ColorPrimitive loadData() {
      return loadPaletteData();
    }

    public Palette(Pattern2 pattern, SkuMetadata sku, String id) {
      super(sku, id);
      this.pattern = pattern;
    }

    public Palette(Pattern2 pattern, SkuMetadata sku, String id, String indexString) {
      super(sku, id);
      this.pattern = pattern;
      this.indexString = indexString;
    }

    public Palette(SkuMetadata sku, String id) {
      this(Pattern2.NONE, sku, id);
    }

    public boolean isNone() {
      return NONE.getId().equals(getId());
    }

    public String getIndexString() {
      return TextUtils.isEmpty(this.indexString) ? "" : this.indexString;
    }

    /**
     * Splits on commas and trims: "0, 2" gives [0, 2], "1,,3" gives [1, 3]; a part that is not a
     * number throws NumberFormatException.
     */
    public List<Integer> getIndices() {
      List<Integer> indices = new ArrayList<>();
      if (!TextUtils.isEmpty(this.indexString)) {
        String[] indexStrings = this.indexString.split(",");
        for (String s : indexStrings) {
          if (!TextUtils.isEmpty(s)) {
            indices.add(Integer.parseInt(s.trim()));
          }
        }
      }
      return indices;
    }

    @Override
    public boolean isInProducts() {
      // A lipstick palette with a suffix is looked up as ID_suffix, a foundation palette by its
      // colour key, any other by its ID.
      if (!TextUtils.isEmpty(suffix)
          && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
        return PerfectColorProductHelper.getInstance().getProducts().contains(buildColorKey());
      }
      if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
        return PerfectColorProductHelper.getInstance().getProducts().contains(buildPerfectKey());
      }
      return PerfectColorProductHelper.getInstance().getProducts().contains(getId());
    }

    @Override
    public boolean isAssigned() {
      // A palette counts as assigned when bound to a pattern.
      return pattern != Pattern2.NONE;
    }

    public Pattern2 getPattern() {
      return pattern;
    }

    YMKPrimitiveData.ColorPrimitive loadPaletteData() {
      return PanelDataCenter.getColorPrimitive(getId());
    }

    public Observable<List<YMKPrimitiveData.DetectedColor>> loadColorsAsync() {
      return Observable.fromCallable((Callable<List<YMKPrimitiveData.DetectedColor>>) this::getColors);
    }

    @Deprecated
    public List<YMKPrimitiveData.DetectedColor> getColors() {
      List<YMKPrimitiveData.DetectedColor> colors;
      List<YMKPrimitiveData.DetectedColor> paletteColors = PanelDataCenter.getColors(getData());
      String paletteColorString;
      // A non-built-in palette with SKU item colours uses them: "FF0000,00FF00" gives two colours.
      // Otherwise the palette data's colours.
      if (!isPerfectSku() && !TextUtils.isEmpty(paletteColorString = SkuManager2.getInstance()
          .getItemColors(getSkuGuid(), getId(), SkuUnit.isSkuWhiteListed(getSkuGuid())))) {
        colors = new ArrayList<>();
        for (String string : paletteColorString.split(",")) {
          colors.add(new YMKPrimitiveData.DetectedColor(Color.parseColor("#" + string)));
        }
        if (colors.isEmpty()) {
          Log.d("SkuUnit", "[getSkuColors] colors is empty", new Throwable());
        }
      } else {
        colors = paletteColors;
      }
      Log.d("SkuUnit", "[getSkuColors] PaletteID=" + getId() +
          ", isBuiltin=" + isPerfectSku() + ", colorCount=" + paletteColors.size());
      return colors;
    }

    private String buildColorKey() {
      return getId() + "_" + suffix;
    }

    private String buildPerfectKey() {
      // The first colour masked to 24 bits, as six lowercase hex digits: 0xFFAABBCC gives
      // "perfect_aabbcc".
      return "perfect_" + String.format("%06X",
          PanelDataCenter.getColors(getData()).get(0).getColor() & 0xFFFFFF)
          .toLowerCase();
    }

    @Override
    public String toString() {
      return "PaletteHolder [" + super.toString() + "]";
    }

    @Override
    public URI getShopUri() {
      // Built-in palettes link to the shop URL with the same key isInProducts used; SKU palettes
      // use their item's shop URI, empty without one.
      if (isPerfectSku()) {
        String url = NetworkTaskRunner.getShopUrl();
        if (isInProducts() && !TextUtils.isEmpty(url)) {
          if (!TextUtils.isEmpty(suffix)
              && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
            return URI.create(url + buildColorKey());
          }
          if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
            return URI.create(url + buildPerfectKey());
          }
          return URI.create(url + getId());
        }
        return EMPTY_URI;
      }
      SkuMetadata.Item item = getSkuItem();
      return item != null ? URI.create(item.getShopUri()) : EMPTY_URI;
    }

    public void setSuffix(String suffix) {
      this.suffix = suffix;
    }

    public String getSuffix() {
      return suffix;
    }

    /** The pattern slot a palette addresses: the first of its indices (0 without any). */
    public int getPatternIndex() {
      // Indices "1,0" give 1.
      List<Integer> indices = getIndices();
      return indices.isEmpty() ? 0 : indices.get(0);
    }

    /** A palette the user made (colour picker / editor): its colours are the edited ones. */
    public boolean isUserDefined() {
      return getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    public boolean usesEditedColors() {
      return isUserDefined();
    }

    /**
     * Volatile so a tag set on one thread is seen by the row binding on another.
     */
    private volatile String selectedTag = "";

    /** The tag (lipstick type, colour key) the list marks as selected, set before the row binds; "" before any. */
    public void setSelectedTag(String tag) {
      // Null is stored as "".
      selectedTag = tag == null ? "" : tag;
    }

    /** The lipstick type name the row shows: the tag set last. */
    public String getLipstickTypeName() {
      return selectedTag;
    }

    /** The palette row opens the colour editor: a palette the user made. */
    public boolean hasColorEditor() {
      return isUserDefined();
    }

    /** The palette row opens the shade editor: a palette of several shades. */
    public boolean hasShadeEditor() {
      return getData().getColorCount() > 1;
    }

    /** The palette row opens the style editor: a palette tied to a pattern (its style). */
    public boolean hasStyleEditor() {
      // Null-checked, then the pattern must not be NONE.
      return pattern != null && pattern.isValid();
    }

    /** The name of the palette's SKU item; empty without one. */
    public String getPaletteName() {
      SkuMetadata.Item item = getSkuItem();
      return item != null ? item.getLongName() : "";
    }
  }

  /**
   * A pattern on a SKU, optionally bound to a palette and a beauty mode.
   */
  public static final class Pattern2 extends SkuItem<YMKPrimitiveData.PatternData> {

    /**
     * NONE and SECONDARY are built-in patterns with the NONE and BLANK pattern data guids.
     */
    public static final Pattern2 NONE = new Pattern2(
        SkuManager2.PERFECT_SKU, YMKPrimitiveData.PatternData.NONE.getGuid());
    public static final Pattern2 SECONDARY = new Pattern2(
        SkuManager2.PERFECT_SKU, YMKPrimitiveData.PatternData.BLANK.getGuid());

    private final Palette palette;
    private final BeautyMode mode;

    @Override
    YMKPrimitiveData.PatternData loadData() {
      return loadPatternData();
    }

    public Pattern2(SkuMetadata sku, String guid) {
      this(Palette.NONE, sku, guid, BeautyMode.UNDEFINED);
    }

    public Pattern2(SkuMetadata sku, String guid, BeautyMode mode) {
      this(Palette.NONE, sku, guid, mode);
    }

    public Pattern2(Palette palette, SkuMetadata sku, String id, BeautyMode mode) {
      super(sku, id);
      this.palette = palette;
      this.mode = mode;
    }

    YMKPrimitiveData.PatternData loadPatternData() {
      YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(getId());
      // Data center first; a pattern with a mode falls back to a bundled asset; anything else gets
      // NONE.
      if (pattern == null && mode != null) {
        pattern = buildCustomPatternData();
      }
      return pattern == null ? YMKPrimitiveData.PatternData.NONE : pattern;
    }

    // Builds pattern data from a bundled makeup asset.
    private YMKPrimitiveData.PatternData buildCustomPatternData() {
      MakeupAssetLookup.Asset asset = MakeupAssetLookup.find(getId(), mode);
      return asset != null
          ? new YMKPrimitiveData.PatternData("", 1.0f, mode,
          YMKPrimitiveData.SourceType.DEFAULT,
          false,
          "assets://makeup/" + asset.getFileName(),
          null, null, null, YMKPrimitiveData.EyebrowMode.NONE,
          "", YMKPrimitiveData.TextureSupportedMode.TWO_D,
          YMKPrimitiveData.HiddenInRoom.NO, true,
          YMKPrimitiveData.WigColoringMode.NONE,
          YMKPrimitiveData.FaceArtLayer2.NO,
          asset.isColored() ? YMKPrimitiveData.WigModelMode.COLORED : YMKPrimitiveData.WigModelMode.NONE,
          YMKPrimitiveData.EyebrowMode.NONE, YMKPrimitiveData.HairDyePatternType.NONE, -1.0f, -1.0f)
          : null;
    }

    @Override
    public boolean isAssigned() {
      // A pattern counts as assigned when bound to a palette.
      return palette != Palette.NONE;
    }

    /** A pattern is chosen (not NONE). */
    public boolean isValid() {
      return !NONE.getId().equals(getId());
    }

    /** Pattern data built from a bundled asset (built in), not from the data center. */
    public boolean isCustom() {
      return getData().isBuiltIn();
    }

    @Override
    public boolean isPremium() {
      return getData().isPremium() || super.isPremium();
    }

    /** A premium pattern stays locked until the purchase is made. */
    public boolean isLocked() {
      return isPremium() && !IAPInfo.getInstance().isPurchased();
    }

    /** The pattern's data is at hand: in the data center, or built in. */
    public boolean isReady() {
      // Ready when the data center has it or its data is built in.
      return PanelDataCenter.getPattern(getId()) != null || isCustom();
    }

    /** A chosen pattern whose data is not at hand yet. */
    public boolean isDownloadable() {
      return isValid() && !isReady();
    }

    /** The NONE pattern: the list's "none" row. */
    public boolean supportsNone() {
      return !isValid();
    }

    @Override
    public String toString() {
      return "PatternHolder [" + super.toString() + "]";
    }
  }

  /**
   * The primary, left and right colour indices used by GeneralSkuUnit.getColorIndices.
   */
  public static final class ColorIndices {

    final List<Integer> indices;
    final int leftIndex;
    final int rightIndex;

    private ColorIndices(Builder builder) {
      // Copied into immutable lists, so later changes to the builder do not reach it.
      indices = ImmutableList.copyOf(builder.indices);
      leftIndex = builder.leftIndex;
      rightIndex = builder.rightIndex;
    }

    public List<Integer> getIndices() {
      return indices;
    }

    public int getPrimaryIndex() {
      // -1 when no index is set.
      return !indices.isEmpty() ? indices.get(0) : -1;
    }

    public int getLeftIndex() {
      return leftIndex;
    }

    public int getRightIndex() {
      return rightIndex;
    }

    /**
     * Unset left and right indices stay -1.
     */
    public static class Builder {

      private Collection<Integer> indices = Collections.emptyList();
      private int leftIndex = -1;
      private int rightIndex = -1;

      public Builder setIndices(Collection<Integer> indices) {
        this.indices = ImmutableList.copyOf(indices);
        return this;
      }

      public Builder setIndex(int index) {
        return setIndices(Collections.singleton(index));
      }

      public Builder setLeftIndex(int leftIndex) {
        this.leftIndex = leftIndex;
        return this;
      }

      public Builder setRightIndex(int rightIndex) {
        this.rightIndex = rightIndex;
        return this;
      }

      public ColorIndices build() {
        return new ColorIndices(this);
      }
    }
  }

  /**
   * Base of palettes and patterns; loads its data lazily and answers shop and button questions
   * through the SKU manager.
   */
  public abstract static class SkuItem<T> implements Assignable<T> {

    static final URI EMPTY_URI = URI.create("");

    /**
     * Loaded at most once through double-checked locking with volatile; a load that returns null
     * is retried on the next call.
     */
    private volatile T cachedData;
    private final Object cacheLock = new Object();
    private final SkuMetadata skuMetadata;
    private final String id;

    SkuItem(SkuMetadata sku, String id) {
      this.skuMetadata = sku;
      this.id = id;
    }

    public SkuMetadata getSkuMetadata() {
      return skuMetadata;
    }

    public final T getData() {
      if (cachedData == null) {
        synchronized (cacheLock) {
          if (cachedData == null) {
            cachedData = loadData();
          }
        }
      }
      return cachedData;
    }

    public final Single<T> getDataObservable() {
      if (cachedData == null) {
        // Not loaded: the load runs on an io thread. Loaded: the cached value is emitted. Both
        // deliver on an io thread.
        return Single.fromCallable((Callable<T>) this::loadDataUnchecked)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io());
      }
      return Single.just(cachedData)
          .observeOn(Schedulers.io());
    }

    private T loadDataUnchecked() throws Exception {
      return getData();
    }

    public String getId() {
      return id;
    }

    public String getSkuGuid() {
      return skuMetadata.getGuid();
    }

    public String getSeriesGuid() {
      return skuMetadata.getType();
    }

    public SkuMetadata.Item getSkuItem() {
      // An assigned item asks for the linked item, an unassigned one for the SKU entry.
      if (isAssigned()) {
        return SkuManager2.getInstance().getLinkedItem(getSkuGuid(), getId(),
            SkuUnit.isSkuWhiteListed(getSkuGuid()));
      }
      return SkuManager2.getSkuDownloadCompletable().getSkuEntry(getSkuGuid(), getId(),
          SkuUnit.isSkuWhiteListed(getSkuGuid()));
    }

    public SkuInfo.ButtonAction getButtonAction() {
      // With consultation buttons off, the action is UNDEFINED.
      if (!VideoConsultationUtility.getInstance().isButtonEnabled()) {
        return SkuInfo.ButtonAction.UNDEFINED;
      }
      return SkuManager2.getSkuDownloadCompletable()
          .getSkuButtonAction(getSkuGuid(), SkuUnit.isSkuWhiteListed(getSkuGuid()));
    }

    public SkuInfo.ButtonImage getButtonImage() {
      return SkuManager2.getSkuDownloadCompletable()
          .getSkuButtonImage(getSkuGuid(), SkuUnit.isSkuWhiteListed(getSkuGuid()));
    }

    public int getButtonLabelIndex() {
      // The label index comes from the feature mode of the SKU's type and sub type, plus the
      // button image's name.
      BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(getSkuMetadata().getType());
      return SkuTemplateUtils.getButtonLabelIndex(SkuBeautyMode.FeatureMode.of(
          beautyMode.getFeatureType(),
          ItemSubType.of(beautyMode, skuMetadata.getSubType())),
          getButtonImage().name());
    }

    public boolean isPerfectSku() {
      return SkuManager2.isBuiltin(getSkuMetadata());
    }

    public boolean isInProducts() {
      return PerfectColorProductHelper.getInstance().getProducts().contains(getId());
    }

    public boolean hasFlag() {
      if (isPerfectSku()) {
        return false;
      }
      SkuMetadata.Item item = getSkuItem();
      return item != null && item.isFlagged();
    }

    public boolean canShop() {
      // Built-in items can shop when listed in products; SKU items need SKU info, the SHOPPING
      // button action and a shop URI.
      if (isPerfectSku()) {
        return isInProducts();
      }
      return hasSkuInfo() && matchesButton(SkuInfo.ButtonAction.SHOPPING)
          && !EMPTY_URI.equals(getShopUri());
    }

    public URI getShopUri() {
      if (isPerfectSku()) {
        String url = NetworkTaskRunner.getShopUrl();
        if (isInProducts() && !TextUtils.isEmpty(url)) {
          return URI.create(url + getId());
        }
        return EMPTY_URI;
      }
      SkuMetadata.Item item = getSkuItem();
      return item != null ? URI.create(item.getShopUri()) : EMPTY_URI;
    }

    /** A SKU of a makeup collection the user no longer holds (CheckPurchaseTask's locked SKUs): its items stay locked. */
    public boolean isPremium() {
      return CheckPurchaseTask.INSTANCE.getResult().lockedGuids.contains(getSkuGuid());
    }

    /** A built-in item listed in the web shop's products. */
    public boolean isWebShopItem() {
      return isPerfectSku() && isInProducts();
    }

    public boolean hasWebShopUrl() {
      return !EMPTY_URI.equals(getShopUri());
    }

    public boolean canRequestSample() {
      // Needs SKU info, the FREE_SAMPLE button action and a sample URI; built-in items fail the
      // action test.
      return hasSkuInfo() && matchesButton(SkuInfo.ButtonAction.FREE_SAMPLE)
          && !getSampleUri().equals(EMPTY_URI);
    }

    public URI getSampleUri() {
      if (isPerfectSku()) {
        return EMPTY_URI;
      }
      SkuMetadata.Item item = getSkuItem();
      return item != null ? URI.create(item.getSampleUri()) : EMPTY_URI;
    }

    public boolean canRequestInfo() {
      // Needs SKU info, the MORE_INFO button action and an info URI.
      return hasSkuInfo() && matchesButton(SkuInfo.ButtonAction.MORE_INFO)
          && !getInfoUri().equals(EMPTY_URI);
    }

    public URI getInfoUri() {
      if (isPerfectSku()) {
        return EMPTY_URI;
      }
      SkuMetadata.Item item = getSkuItem();
      return item != null ? URI.create(item.getInfoUri()) : EMPTY_URI;
    }

    public boolean canOpenCommunity() {
      // Needs a SKU item, no video consultation, community turned on for the SKU and item, and a
      // community ID.
      return getSkuItem() != null
          && !VideoConsultationUtility.isVideoConsultation()
          && SkuManager2.getRegistry().isCommunityEnabled(
          getSkuGuid(), getSkuItem().getGuid())
          && getCommunityId() != null;
    }

    public Long getCommunityId() {
      if (isPerfectSku()) {
        return null;
      }
      return SkuManager2.getRegistry().getCommunityId(getSkuGuid());
    }

    /** The community (product review) page of the SKU: its post link ("ybc://post/<community id>", as the web shop opens posts); null without one. */
    public String getCommunityLink() {
      Long communityId = getCommunityId();
      return communityId != null ? "ybc://post/" + communityId : null;
    }

    private boolean matchesButton(SkuInfo.ButtonAction buttonAction) {
      return !isPerfectSku() && buttonAction == getButtonAction();
    }

    private boolean hasSkuInfo() {
      return getSkuItem() != null;
    }

    /** The item's (shade's) name; null for an item without SKU info, as the "none" item. */
    public String getName() {
      SkuMetadata.Item item = getSkuItem();
      return item != null ? item.getLongName() : null;
    }

    @Override
    public String toString() {
      // Printing an unloaded item starts an async load with errors ignored, so the next print
      // shows the data.
      StringBuilder sb = new StringBuilder("mSku={" + getSkuMetadata() + "}, mID='" + id + "'");
      if (cachedData == null) {
        sb.append(", mData=null, fetch later...");
        getDataObservable().subscribe(Functions.emptyConsumer(), RxErrorHandlers.IGNORE);
      } else {
        sb.append(", mData=" + cachedData);
      }
      return sb.toString();
    }

    abstract T loadData();
  }

  interface Assignable<T> {

    /**
     * Palettes answer whether they are bound to a pattern, patterns whether bound to a palette.
     */
    boolean isAssigned();
  }

  @FunctionalInterface
  /** Whether the panel's feature is on now (HairDyePanel: off in two-colour mode); the panel shows only then. */
  public interface IsFeatureEnabledProbe {
    boolean isFeatureEnabled();
  }

  /** Who changed a selection. */
  public enum ChangeSource {
    NONE
  }

  /** A colour and a shape intensity taken together (the eyebrow 3D pattern's pair). */
  public static final class Matcher {
    private final int colorIntensity;
    private final int shapeIntensity;

    private Matcher(Builder builder) {
      colorIntensity = builder.colorIntensity;
      shapeIntensity = builder.shapeIntensity;
    }

    public int getColorIntensity() {
      return colorIntensity;
    }

    public int getShapeIntensity() {
      return shapeIntensity;
    }

    public static final class Builder {
      private int colorIntensity;
      private int shapeIntensity;

      public Builder setColorIntensity(int colorIntensity) {
        this.colorIntensity = colorIntensity;
        return this;
      }

      public Builder setShapeIntensity(int shapeIntensity) {
        this.shapeIntensity = shapeIntensity;
        return this;
      }

      public Matcher build() {
        return new Matcher(this);
      }
    }
  }

  public interface ShowCondition {

    /**
     * The default condition; Builder.setShowCondition ignores null, so the condition is never
     * null.
     */
    ShowCondition ALWAYS = () -> true;

    boolean canShow();
  }

  public interface SeriesCallback {

    /**
     * Both methods do nothing; onUnchanged falls through to onSuccess.
     */
    SeriesCallback NO_OP_CALLBACK = new SeriesCallback() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onFailure() {
      }
    };

    void onSuccess();

    void onFailure();

    /** The SKU was already the selected one: nothing changed, which counts as success. */
    default void onUnchanged() {
      onSuccess();
    }
  }

  public interface ColorCountListener {

    void onColorCountChange(SkuUnit skuUnit, int colorCount);
  }

  public interface PatternCountListener {

    void onPatternCountChange(SkuUnit skuUnit, int patternCount);
  }

  public interface SkuChangeListener {

    void onSkuChange(SkuUnit skuUnit, SkuMetadata sku);
  }

  public interface SeriesChangeListener {

    /**
     * applySku passes its force flag as inferred.
     */
    void onSeriesChange(SkuUnit skuUnit, SkuMetadata sku, boolean inferred, SeriesCallback callback);
  }

  public interface SimpleSeriesChangeListener {

    void onSeriesChange(SkuUnit skuUnit, SkuMetadata sku, boolean inferred);
  }
}
