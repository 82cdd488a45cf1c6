/*
 * Shows the live-camera makeup categories as a RecyclerView menu and tells the camera which
 * category was tapped. onActivityCreated adjusts margins, then initRecyclerView builds rows from
 * supportedCategories narrowed to what the camera view offers, unless setCategories already
 * supplied them, and wires a FlexibleAdapter whose click listener is this panel. An eyebrow
 * red-dot badge is read from preferences off the main thread and cleared the first time the
 * eyebrow row is tapped. setVideoMode swaps the icon border style for every row by rebinding.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LiveMakeupMenuPanel extends LiveBaseFragment implements FlexibleAdapter.OnItemClickListener {
    /**
     * Fixed menu order; initRecyclerView keeps only those entries the camera view also lists, in
     * this order.
     */
    public static final List<LiveCategoryCtrl.LiveCategory> supportedCategories = ImmutableList.of(
            LiveCategoryCtrl.LiveCategory.FOUNDATION,
            LiveCategoryCtrl.LiveCategory.BLUSH,
            LiveCategoryCtrl.LiveCategory.LIP_COLOR,
            LiveCategoryCtrl.LiveCategory.EYE_LINER,
            LiveCategoryCtrl.LiveCategory.EYELASHES,
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW,
            LiveCategoryCtrl.LiveCategory.EYE_BROW,
            LiveCategoryCtrl.LiveCategory.EYE_CONTACT,
            LiveCategoryCtrl.LiveCategory.CONTOUR,
            LiveCategoryCtrl.LiveCategory.HIGHLIGHT
    );

    /**
     * Static, so the border style chosen by setVideoMode is shared by every panel instance.
     */
    private static boolean videoMode = false;

    /**
     * One menu row per category, holding the red-dot flag that bindViewHolder reads.
     */
    private final class LiveMakeupItem extends AbstractFlexibleItem<LiveMakeupViewHolder> {
        private final LiveCategoryCtrl.LiveCategory category;
        private boolean redDotVisible;

        LiveMakeupItem(final LiveCategoryCtrl.LiveCategory category) {
            super();
            this.category = category;
        }

        /**
         * Rows are equal when they have the same category, regardless of the red-dot flag.
         */
        @Override
        public boolean equals(final Object o) {
            return o instanceof LiveMakeupItem
                    && this.category == ((LiveMakeupItem) o).category;
        }

        @Override
        public LiveMakeupViewHolder createViewHolder(final View view,
                                      final FlexibleAdapter<IFlexible> adapter) {
            return new LiveMakeupViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter,
                      final LiveMakeupViewHolder holder,
                      final int position,
                      final List<Object> payloads) {
            // getCategoryIcon returns -1 for categories without an icon, such as LOOKS or HAIR, so
            // the image is cleared instead of passing an invalid resource id.
            if (LiveMakeupMenuPanel.this.getCategoryIcon(this.getCategory()) != -1) {
                holder.imageView.setImageResource(LiveMakeupMenuPanel.this.getCategoryIcon(this.getCategory()));
            } else {
                holder.imageView.setImageDrawable(null);
            }

            // The border follows the static videoMode flag, so notifyDataSetChanged after
            // setVideoMode restyles every visible row.
            holder.imageView.setBackground(LiveMakeupMenuPanel.this.getResources().getDrawable(
                    videoMode ? R.drawable.live_cam_feature_icon_border_video
                            : R.drawable.live_cam_feature_icon_border));
            holder.nameView.setText(LiveMakeupMenuPanel.this.getCategoryTitle(this.getCategory()));
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the dot
            // shows.
            holder.redDotView.setVisibility(this.redDotVisible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.unit_live_makeup_menu_item;
        }

        void setRedDotVisible(final boolean visible) {
            this.redDotVisible = visible;
        }

        public LiveCategoryCtrl.LiveCategory getCategory() {
            return this.category;
        }
    }

    private final class LiveMakeupViewHolder extends FlexibleViewHolder {
        private final ImageView imageView;
        private final TextView nameView;
        private final View redDotView;

        LiveMakeupViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);

            this.imageView = (ImageView) view.findViewById(R.id.liveMakeupImage);
            this.nameView = (TextView) view.findViewById(R.id.liveMakeupName);
            this.redDotView = view.findViewById(R.id.liveMakeupRedDot);
        }
    }

    private View rootView;

    private RecyclerView recyclerView;

    private FlexibleAdapter<LiveMakeupItem> adapter;

    /**
     * Backing list shared with the adapter; click positions index straight into it, so it must
     * match the adapter's order.
     */
    private List<LiveMakeupItem> items;

    /**
     * Whether the eyebrow badge has been dismissed, loaded by refreshRedDot and set by
     * dismissRedDot.
     */
    private boolean redDotDismissed;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.panel_live_cam_makeup_menu, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps use rootView, so they must run after onCreateView has inflated it.
        this.adjustLayoutMargins();
        this.initRecyclerView();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getPanelView() {
        // Null until initRecyclerView passes its permission check.
        return this.recyclerView;
    }

    @Override
    public boolean canPerformAction() {
        return true;
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getPanelButtonType() {
        // With meeting info present the panel asks for NO_BUTTON; otherwise NONE.
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    @Override
    public String getLiveTag() {
        return "";
    }

    @Override
    public void performAction() {
    }


    /**
     * Updates the static flag and rebinds all rows if the adapter exists; before that, the first
     * bind picks up the flag.
     */
    public void setVideoMode(final boolean isVideo) {
        videoMode = isVideo;
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps each category in a new row, replacing any earlier list; called before
     * initRecyclerView, it keeps initRecyclerView from building the default list.
     */
    public void setCategories(final List<LiveCategoryCtrl.LiveCategory> categories) {
        this.items = new ArrayList<>();
        for (final LiveCategoryCtrl.LiveCategory category : categories) {
            this.items.add(new LiveMakeupItem(category));
        }
        if (this.adapter != null) {
            // The false argument to updateDataSet swaps the rows without item animations.
            this.adapter.updateDataSet(this.items, false);
        }
    }

    @Override
    public boolean onItemClick(final View view, final int position) {
        // The click is run through the wrapper from support.getDialogLock(); returning false tells
        // FlexibleAdapter not to activate the row.
        this.support.getDialogLock().wrap(view1 -> onItemClicked(position, view1)).onClick(view);
        return false;
    }

    private void onItemClicked(final int position, final View view) {
        // Clears the eyebrow badge if needed, then hands the tapped row's category to the camera.
        this.dismissRedDot(this.items, position);
        this.camera.selectCategory(this.items.get(position).getCategory());
    }

    private void refreshRedDot(final Iterable<LiveMakeupItem> items) {
        // Reads the dismissed flag on the io scheduler and applies it on the main thread, where
        // the adapter can be touched; the subscription goes to support.addDisposable and errors to
        // RxSchedulers.errorConsumer.
        this.support.addDisposable(Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return PreferenceHelper.isEyebrowRedDotDismissed();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) result -> {
            redDotDismissed = result;
            for (final LiveMakeupItem item : items) {
                // Only the EYE_BROW row carries a badge; every other row keeps its flag untouched.
                switch (item.getCategory()) {
                    case EYE_BROW:
                        item.setRedDotVisible(!redDotDismissed);
                        break;
                    default:
                        break;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }, RxSchedulers.errorConsumer));
    }

    private void dismissRedDot(final List<LiveMakeupItem> items, final int position) {
        // Runs at most once per load: after the first eyebrow tap redDotDismissed stays true, so
        // later taps skip the row update and the preference write.
        if (!this.redDotDismissed) {
            if (LiveCategoryCtrl.LiveCategory.EYE_BROW == items.get(position).getCategory()) {
                this.redDotDismissed = true;
                items.get(position).setRedDotVisible(false);
                if (this.adapter != null) {
                    this.adapter.notifyItemChanged(position);
                }
                PreferenceHelper.setEyebrowRedDotDismissed();
            }
        }
    }

    private void initRecyclerView() {
        // Without both activity and fragment permissions the menu is never built, leaving adapter
        // and recyclerView null, which the adapter null checks elsewhere allow for.
        if (!PermissionChecker.combine(PermissionChecker.forActivity(this.getActivity()),
                PermissionChecker.forFragment(this)).pass()) {
            return;
        }

        if (CollectionUtils2.isEmpty(this.items)) {
            // retainAll keeps the order of supportedCategories: if the camera view lists HAIR,
            // EYE_BROW and BLUSH, the menu becomes BLUSH then EYE_BROW.
            final List<LiveCategoryCtrl.LiveCategory> newCategories = Lists.newArrayList(supportedCategories);
            newCategories.retainAll(this.cameraView.getCategories());
            this.setCategories(newCategories);
            // The badge is loaded only when the default list is built here, not for lists given
            // through setCategories.
            this.refreshRedDot(this.items);
        }
        this.adapter = new FlexibleAdapter<>(this.items);
        // The cast picks the OnItemClickListener interface so this panel is registered for clicks.
        this.adapter.addListener((FlexibleAdapter.OnItemClickListener) this);
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.live_makeup_menu_recycler_view);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void adjustLayoutMargins() {
        // In a meeting the panel's margins are cleared; the cast requires the root's layout params
        // to be MarginLayoutParams.
        if (hasMeetingInfo) {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.rootView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            this.rootView.requestLayout();
        }
    }

    /**
     * Maps a category to its label string; NONE and any category not listed give the empty string
     * resource.
     */
    private int getCategoryTitle(final LiveCategoryCtrl.LiveCategory category) {
        switch (category) {
            case EFFECTS:
                return R.string.bottomToolBarTab_EFFECTS;
            case LOOKS:
                return R.string.bottomToolBarTab_LOOKS;
            case HAIR:
                return R.string.bottomToolBarTab_HAIR;
            case EYE_LINER:
                return R.string.beautifier_eye_lines;
            case EYELASHES:
                return R.string.beautifier_eye_lashes;
            case MASCARA:
                return R.string.eyelashes_category_mascara;
            case EYE_SHADOW:
                return R.string.beautifier_eye_shadow;
            case LIP_COLOR:
                return R.string.beautifier_lip_stick;
            case BLUSH:
                return R.string.beautifier_complexion;
            case EYE_BROW:
                return R.string.beautifier_eye_brow;
            case EYE_CONTACT:
                return R.string.beautifier_eye_contact;
            case FOUNDATION:
                return R.string.beautifier_skin_whiten;
            case HAIR_COLOR:
                return R.string.beautifier_hair_color;
            case HIGHLIGHT:
                return R.string.beautifier_face_highlight;
            case CONTOUR:
                return R.string.beautifier_face_contour;
            case NONE:
                return R.string.empty_string;
            default:
                return R.string.empty_string;
        }
    }

    /**
     * Maps a category to its icon; MASCARA and EYELASHES share one drawable, and -1 marks
     * categories with no icon.
     */
    private int getCategoryIcon(final LiveCategoryCtrl.LiveCategory category) {
        switch (category) {
            case EYE_LINER:
                return R.drawable.icon_makeup_eyeliner;
            case MASCARA:
            case EYELASHES:
                return R.drawable.icon_makeup_eyelashes;
            case EYE_SHADOW:
                return R.drawable.icon_makeup_eyeshadow;
            case LIP_COLOR:
                return R.drawable.icon_makeup_lipcolor;
            case BLUSH:
                return R.drawable.icon_makeup_blush;
            case EYE_BROW:
                return R.drawable.icon_makeup_eyebrow;
            case EYE_CONTACT:
                return R.drawable.icon_makeup_eyecolor;
            case FOUNDATION:
                return R.drawable.icon_makeup_foundation;
            case HIGHLIGHT:
                return R.drawable.btn_cam_mkmenu_highlight;
            case CONTOUR:
                return R.drawable.btn_cam_mkmenu_contour;
            default:
                return -1;
        }
    }
}
