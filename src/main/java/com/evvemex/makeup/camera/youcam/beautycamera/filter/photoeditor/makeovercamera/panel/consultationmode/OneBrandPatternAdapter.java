/*
 * Shows makeup pattern choices in a RecyclerView for several makeup features, each handled by one
 * nested subclass. getTextures turns a list of SkuUnit.Pattern2 values into PatternItem rows on
 * AppContextHolder.BACKGROUND_SCHEDULER and hands the finished list to replaceItems on the main
 * thread. Each subclass maps rows to view types through its own ViewType enum, whose constants
 * inflate the row layouts and pick an accessibility layout when
 * ConsultationModeUnit.isAccessibilityMode() is true. Because the constructor is private, only the
 * classes nested in this file can extend it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.FragmentViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base adapter for the pattern lists; subclasses supply getPatternViewType, getItemViewType and a
 * ViewType enum whose values are passed as the view-type factories.
 */
abstract class OneBrandPatternAdapter
    extends FragmentTextureAdapter<BaseFragmentListAdapter.PatternItem, BaseFragmentListAdapter.FragmentViewHolder> {

  private OneBrandPatternAdapter(
      Fragment fragment,
      RecyclerView recyclerView,
      List<? extends ViewTypeFactory<FragmentViewHolder>> viewTypeFactories) {
    super(fragment, recyclerView, viewTypeFactories);
  }

  /**
   * Returns a cold Single, so nothing is built until it is subscribed. Items are created one by
   * one through createItem, so a subclass that overrides createItem changes what each row holds.
   */
  public Single<List<BaseFragmentListAdapter.PatternItem>> getTextures(List<SkuUnit.Pattern2> textures) {
    // Created outside the callable so that the doFinally step below can reach the same list.
    final List<BaseFragmentListAdapter.PatternItem> items = new ArrayList<>();
    return Single.fromCallable(
        () -> {
          for (SkuUnit.Pattern2 sku : textures) {
            items.add(createItem(sku));
          }
          return items;
        }).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(
            () -> {
              replaceItems(items);
            });
  }

  /** Rows are inflated by the view-type factories; this is the plain pattern row. */
  @Override
  protected int getItemLayout() {
    return R.layout.item_pattern;
  }

  @Override
  protected PatternItem createItem(SkuUnit.Pattern2 sku) {
    return new PatternItem(sku);
  }

  @Override
  public void onBindViewHolder(FragmentViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);

    // Selection is set in both branches because RecyclerView reuses holders. Without the else, a
    // reused view could keep the selected look of the row it showed before.
    PatternItem item = getItem(position);
    holder.setPattern(item.getPattern());
    if (position == getSelectedPosition()) {
      holder.itemView.setSelected(true);
    } else {
      holder.itemView.setSelected(false);
    }
  }

  /**
   * Eyebrow list in which the pattern whose id is Eyebrow_general gets the ORIGINAL row layout and
   * every other pattern gets the PATTERN layout.
   */
  static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {

    LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
      // Arrays.asList(ViewType.values()) keeps declaration order, so each constant's position in
      // the list equals its ordinal, which is the value getItemViewType returns.
      super(fragment, recyclerView,  Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType() {
      return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
      try {
        // Eyebrow_general is matched ignoring case. Any exception thrown while looking up the
        // item, its pattern or its id falls back to the PATTERN type.
        String category = getItem(position).getPattern().getId();
        return "Eyebrow_general".equalsIgnoreCase(category) ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
      } catch (Exception e) {
        return ViewType.PATTERN.ordinal();
      }
    }

    @Override
    public final Single<List<BaseFragmentListAdapter.PatternItem>> getTextures(List<SkuUnit.Pattern2> textures) {
      final List<BaseFragmentListAdapter.PatternItem> items = new ArrayList<>();
      return Single.fromCallable(
          () -> {
            for (SkuUnit.Pattern2 sku : textures) {
              items.add(createItem(sku));
            }
            return items;
          }).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(
              () -> {
                replaceItems(items);
              });
    }

    enum ViewType implements ViewTypeFactory<FragmentViewHolder> {
      ORIGINAL {
        @Override
        public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
          // The layout is chosen each time a holder is created, so holders inflated before the
          // accessibility mode changes keep the layout they started with.
          int viewId = ConsultationModeUnit.isAccessibilityMode() ?  R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original;
          return new FragmentViewHolder(
              inflater.inflate(
                 viewId, viewGroup, false));
        }
      },
      PATTERN {
        @Override
        public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
          int viewId = ConsultationModeUnit.isAccessibilityMode() ?  R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow;
          return new FragmentViewHolder(
              inflater.inflate(
                  viewId, viewGroup, false));
        }
      };
    }
  }

  /**
   * Eye color list that starts with DEFAULT_ITEM, shown with the NONE layout, followed by one row
   * per pattern.
   */
  static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {

    LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
      super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    public final Single<List<BaseFragmentListAdapter.PatternItem>> getTextures(List<SkuUnit.Pattern2> textures) {
      final List<BaseFragmentListAdapter.PatternItem> items = new ArrayList<>();
      // The default row is published at once through replaceItems, before the Single is
      // subscribed, so the list is never empty while patterns load.
      items.add(DEFAULT_ITEM);

      replaceItems(items);

      return Single.fromCallable(
          () -> {
            for (SkuUnit.Pattern2 sku : textures) {
              // Builds PatternItem directly rather than through createItem. For 3 textures the
              // final list is DEFAULT_ITEM followed by the 3 patterns, giving 4 rows.
              items.add(new PatternItem(sku));
            }
            return items;
          }).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally(
              () -> {
                replaceItems(items);
              });
    }

    enum ViewType implements ViewTypeFactory<FragmentViewHolder> {
      NONE {
        @Override
        public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
          int viewId = ConsultationModeUnit.isAccessibilityMode() ?  R.layout.item_color_none_accessibility : R.layout.item_color_none;
          return new FragmentViewHolder(
             inflater.inflate(
                 viewId, viewGroup, false));
        }
      },
      PATTERN {
        @Override
        public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
          int viewId = ConsultationModeUnit.isAccessibilityMode() ?  R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation;
          return new FragmentViewHolder(
              inflater.inflate(
                  viewId, viewGroup, false));
        }
      };
    }

    private static int getNoneViewType() {
      return ViewType.NONE.ordinal();
    }

    @Override
    protected int getPatternViewType() {
      return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
      // Rows for which isDefaultAt is true use the NONE layout, and all other rows use the PATTERN
      // layout.
      return isDefaultAt(position) ? getNoneViewType() : getPatternViewType();
    }
  }

  /**
   * General pattern list in which every row uses the single PATTERN layout.
   */
  protected static class LivePatternAdapter extends OneBrandPatternAdapter {

    LivePatternAdapter(Fragment fragment, RecyclerView recyclerView) {
      super(fragment, recyclerView,  Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType() {
      return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
      return ViewType.PATTERN.ordinal();
    }

    enum ViewType implements ViewTypeFactory<FragmentViewHolder> {
      PATTERN {
        @Override
        public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
          int viewId = ConsultationModeUnit.isAccessibilityMode() ?  R.layout.item_pattern_accessibility : R.layout.item_pattern;
          return new FragmentViewHolder(
              inflater.inflate(
                  viewId, viewGroup, false));
        }
      };
    }
  }

  /**
   * Contour pattern list, with a single PATTERN view type backed by the contour layouts.
   */
  protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {

    LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
      super(fragment, recyclerView,  Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType() {
      return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
      return ViewType.PATTERN.ordinal();
    }

    enum ViewType implements ViewTypeFactory<FragmentViewHolder> {
      PATTERN {
        @Override
        public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
          int viewId = ConsultationModeUnit.isAccessibilityMode() ?  R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern;
          return new FragmentViewHolder(
              inflater.inflate(
                  viewId, viewGroup, false));
        }
      };
    }
  }
}
