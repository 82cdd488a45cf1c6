/*
 * Provides a bottom toolbar for picking a watermark, plus static settings that decide whether the
 * chosen watermark is drawn and where. The adapter lists thumbnails from WatermarkSettings.
 * Tapping one stores its index in the adapter's static field and, through WatermarkSettings, in
 * preferences, then refreshes the host's preview. Drawing maps the selected thumbnail to the
 * resource to draw, loads it through a one-entry bitmap cache and places it at the bottom right of
 * a given rectangle. The static enabled and locked flags are set through setEnabled and setLocked,
 * and reset clears them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.check.ActivityIntentSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatermarkToolbar extends EditViewActivity.BaseEditFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private WatermarkViewAdapter adapter;
    /**
     * Set by the back button and cleared by consumeBackRequested, so a caller can tell once
     * whether a back press came from this toolbar.
     */
    private boolean backRequested;

    public static class WatermarkSettings {
        /**
         * List order is the index stored in preferences. Entry 0 holds -1, which maps to -1 below
         * and makes shouldSkipDraw true, so the first entry draws nothing.
         */
        private static final List<Integer> thumbIds = ImmutableList.<Integer>builder().add(Integer.valueOf(-1)).add(Integer.valueOf(R.drawable.watermark_thumb_00)).add(Integer.valueOf(R.drawable.btn_none_logo_n)).build();
        /**
         * Maps each thumbnail id to the resource that is drawn. Only watermark_thumb_00 maps to a
         * different image, watermark_live_video; the other ids map to themselves.
         */
        private static final Map<Integer, Integer> liveVideoIds = ImmutableMap.<Integer, Integer>builder().put(Integer.valueOf(-1), Integer.valueOf(-1)).put(Integer.valueOf(R.drawable.btn_none_logo_n), Integer.valueOf(R.drawable.btn_none_logo_n)).put(Integer.valueOf(R.drawable.watermark_thumb_00), Integer.valueOf(R.drawable.watermark_live_video)).build();
        private static final Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
        private static final Paint circlePaint = new Paint();
        private static boolean enabled;
        private static boolean locked;
        /**
         * The index used when drawing. Only setSelectedIndex writes it; loadSelectedIndex reads
         * preferences without touching it.
         */
        private static int selectedIndex;

        public static List<Integer> getThumbIds() {
            return thumbIds;
        }

        public static int loadSelectedIndex() {
            return PreferenceHelper.getWatermarkIndex();
        }

        public static void setSelectedIndex(int index) {
            selectedIndex = index;
            PreferenceHelper.setWatermarkIndex(index);
        }

        /**
         * True when the third entry, the btn_none_logo_n thumbnail, is selected.
         */
        public static boolean isSelectedIndexTwo() {
            return 2 == selectedIndex;
        }

        public static int getSelectedResId() {
             // Goes from index to thumbnail id to drawn id. For example, index 1 gives
             // watermark_thumb_00 and then watermark_live_video. An index outside 0..2 makes
             // thumbIds.get throw.
             return ActivityIntentSource.checkNotNull(liveVideoIds.get(thumbIds.get(selectedIndex)));
        }

        public static boolean isHidden() {
            // Locked hides the watermark even when drawing would otherwise happen.
            if (locked || shouldSkipDraw()) {
                return true;
            }
            return false;
        }

        public static boolean shouldSkipDraw() {
            // The checks run left to right, so getSelectedResId is evaluated only when enabled is
            // true.
            if (!enabled || getSelectedResId() == -1 || !PreferenceHelper.isWatermarkEnabled()) {
                return true;
            }
            return false;
        }

        public static void setEnabled(boolean enabled) {
            WatermarkSettings.enabled = enabled;
        }

        public static void setLocked(boolean locked) {
            WatermarkSettings.locked = locked;
        }

        public static void drawWatermark(Canvas canvas, RectF basePositionRect) {
            int bitmapResId = getSelectedResId();
            // The bitmap and the bounds use the same resource id, so computeBounds gets this
            // bitmap from the cache without decoding it a second time.
            Bitmap bitmap = loadBitmap(bitmapResId);
            RectF position = computeBounds(basePositionRect, getSelectedResId());
            float margin;
            // The "none" logo is drawn on top of a translucent black circle.
            if (bitmapResId == R.drawable.btn_none_logo_n) {
                // The circle's diameter works out to position.width() * 98 / 154, whatever the
                // bitmap's size. For example, a drawn width of 154 px gives a diameter of 98 px
                // and a radius of 49.
                float scale = position.width() / ((float) bitmap.getWidth());
                margin = ((((float) bitmap.getWidth()) / 154.0f) * 98.0f) * scale;
                // circlePaint is a single static Paint that is set up again on every draw.
                Paint paint = circlePaint;
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Setting alpha to 63 of 255 leaves the black about a quarter opaque.
                paint.setColor(Color.BLACK);
                paint.setAlpha(63);
                canvas.drawCircle(position.centerX(), position.centerY(), margin / 2.0f, paint);
            }
            // A null source rectangle scales the whole bitmap into position; a null paint uses
            // default drawing settings.
            canvas.drawBitmap(bitmap, null, position, null);
        }

        private static RectF computeBounds(RectF basePositionRect, int bitmapResId) {
            // By default the logo is 23.8% of the base width, with a bottom margin of 40 bitmap
            // pixels and no right margin; the "none" logo is smaller and also sits 6 pixels in
            // from the right.
            float logoRelateDstWidth = 0.238f;
            int logoBottomMargin = 40;
            int logoRightMargin = 0;
            Bitmap bitmap = loadBitmap(bitmapResId);
            if (bitmapResId == R.drawable.btn_none_logo_n) {
                logoRelateDstWidth = 0.12f;
                logoBottomMargin = 15;
                logoRightMargin = 6;
            }
            float width = (float) bitmap.getWidth();
            float height = (float) bitmap.getHeight();
            // For example, a base width of 1000 with a bitmap 476 px wide gives scaleFactor = 238
            // / 476 = 0.5, so the logo is drawn 238 px wide and the bottom margin becomes 40 * 0.5
            // = 20 px.
            float scaleFactor = (basePositionRect.width() * logoRelateDstWidth) / width;
            float defaultLogoToolBottomMargin = ((float) logoBottomMargin) * scaleFactor;
            float DefaultLogoToolRightMargin = ((float) logoRightMargin) * scaleFactor;
            RectF Bound = new RectF();
            // The rectangle is anchored to the base's bottom right, less the scaled margins, and
            // keeps the bitmap's aspect ratio.
            Bound.left = (basePositionRect.right - (width * scaleFactor)) - DefaultLogoToolRightMargin;
            Bound.top = (basePositionRect.bottom - (height * scaleFactor)) - defaultLogoToolBottomMargin;
            Bound.right = basePositionRect.right - DefaultLogoToolRightMargin;
            Bound.bottom = basePositionRect.bottom - defaultLogoToolBottomMargin;
            return Bound;
        }

        public static RectF computeDefaultBounds(RectF basePositionRect) {
            // Measures with watermark_thumb_00 whatever the current selection, and loading it
            // drops any other bitmap from the one-entry cache.
            return computeBounds(basePositionRect, R.drawable.watermark_thumb_00);
        }

        // Caches only the most recently requested bitmap.
        private static Bitmap loadBitmap(int bitmapResId) {
            // The map is cleared before each new decode, so switching back and forth between two
            // ids decodes on every call.
            if (!bitmapCache.containsKey(Integer.valueOf(bitmapResId))) {
                bitmapCache.clear();
                bitmapCache.put(Integer.valueOf(bitmapResId), BitmapFactory.decodeResource(Globals.getInstance().getResources(), bitmapResId));
            }
            return bitmapCache.get(Integer.valueOf(bitmapResId));
        }

        public static void reset() {
            // The stored selection index is left unchanged.
            bitmapCache.clear();
            enabled = false;
            locked = false;
        }
    }

    private static class WatermarkViewAdapter extends RecyclerView.Adapter<WatermarkViewAdapter.WatermarkViewHolder> {
        private final EditViewActivity.BaseEditFragment host;
        private final List<Integer> thumbIds;
        /**
         * Static, so it is shared by every adapter instance and read by each view holder's
         * updateSelection.
         */
        private static int selectedIndex;

        static class WatermarkViewHolder extends RecyclerView.ViewHolder {
            private final ImageView thumbView;

            public WatermarkViewHolder(View itemView) {
                super(itemView);
                this.thumbView = (ImageView) itemView.findViewById(R.id.watermarkThumb);
            }

            public void setThumbResource(int resId) {
                this.thumbView.setImageResource(resId);
            }

            public void updateSelection(int index) {
                if (index == WatermarkViewAdapter.selectedIndex) {
                    this.itemView.setSelected(true);
                } else {
                    this.itemView.setSelected(false);
                }
            }
        }

        enum ViewType implements ActionTriggers.ViewTypeFactory<WatermarkViewHolder> {
            NONE {
                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_item_watermark_none, parent, false);
                    return new WatermarkViewHolder(view);
                }
            },
            WATERMARK {
                @Override
                public WatermarkViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_item_watermark, parent, false);
                    return new WatermarkViewHolder(view);
                }
            }
        }

        @Override
        public WatermarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is an enum ordinal returned by getItemViewType, so it indexes
            // ViewType.values() directly.
            return ViewType.values()[viewType].createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        public WatermarkViewAdapter(EditViewActivity.BaseEditFragment host) {
            this.host = host;
            this.thumbIds = WatermarkSettings.getThumbIds();
            // Starts from the stored preference, so the last choice is highlighted when the
            // toolbar opens again.
            selectedIndex = WatermarkSettings.loadSelectedIndex();
        }

        @Override
        public void onBindViewHolder(WatermarkViewHolder holder, final int position) {
            // The listener captures the bound position. Each selection calls notifyDataSetChanged,
            // so every item is rebound with a fresh listener.
            holder.itemView.setOnClickListener(wrapClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the entry that is already selected does nothing, not even a preview
                    // refresh.
                    if (WatermarkViewAdapter.selectedIndex == position) {
                        return;
                    }
                    WatermarkViewAdapter.this.selectItem(position);
                    // Rebinds every item, so both the old and the new selection update their
                    // highlight.
                    WatermarkViewAdapter.this.notifyDataSetChanged();
                }
            }));
            holder.updateSelection(position);
            // Position 0 is the "none" entry and has no thumbnail.
            if (position == 0) {
                return;
            }
            holder.setThumbResource(this.thumbIds.get(position));
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            return ViewType.WATERMARK.ordinal();
        }

        @Override
        public int getItemCount() {
            return this.thumbIds.size();
        }

        private View.OnClickListener wrapClickListener(View.OnClickListener listener) {
            return this.host.getClickWrapper().wrap(listener);
        }

        private void selectItem(int selectedIndex) {
            // The index is stored before the preview refresh, so the refreshed preview draws the
            // new watermark.
            WatermarkViewAdapter.selectedIndex = selectedIndex;
            WatermarkSettings.setSelectedIndex(selectedIndex);
            refreshPanel();
        }

        private void refreshPanel() {
            this.host.getPreview().refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.toolbar_watermark, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All three steps need getView(), which exists only after onCreateView. findViews must
        // come before setupAdapter, which uses recyclerView.
        bindClicks();
        findViews();
        setupAdapter();
    }

    public final void dismiss() {
        closeToolbar();
    }

    public final boolean consumeBackRequested() {
        // Reads and clears the flag in one call, so each back press is reported only once.
        boolean result = this.backRequested;
        if (result) {
            this.backRequested = false;
        }
        return result;
    }

    private void bindClicks() {
        // The back listener is set directly, without the click wrapper used for save and close.
        findView(R.id.watermarkToolBarBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before onBackPressed runs, so code reached from there can
                // already see it.
                WatermarkToolbar.this.backRequested = true;
                WatermarkToolbar.this.goBack();
            }
        });
        findView(R.id.watermarkToolBarSaveBtn).setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.saveWatermark();
            }
        }));
        findView(R.id.watermarkToolBarCloseBtn).setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatermarkToolbar.this.closeToolbar();
            }
        }));
    }

    private void goBack() {
        getEditViewActivity().onBackPressed();
    }

    private void saveWatermark() {
        getEditViewActivity().saveHistory(true, ImageStateInfo.newBuilder());
    }

    private void closeToolbar() {
        getEditViewActivity().closeBottomToolbar();
    }

    private void findViews() {
        this.recyclerView = (RecyclerView) findView(R.id.watermarkRecyclerView);
        // Thumbnails scroll in one horizontal row.
        this.recyclerView.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(getActivity(), android.support.v7.widget.LinearLayoutManager.HORIZONTAL, false));
    }

    private void setupAdapter() {
        this.adapter = new WatermarkViewAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    public final <V extends View> V findView(int id) {
        // getView() is non-null only after onCreateView has returned a view, so calling this
        // earlier fails the not-null check.
        return ActivityIntentSource.checkNotNull(getView()).findViewById(id);
    }
}
