/*
 * Builds the list of color effects for the live camera and binds each one into a grid cell. One
 * item is made per thumbnail path, paired with the live effect id at the same index; each id is
 * resolved through EffectManager unless it is "ORIGINAL" or "NATURAL". The static LiveCameraViewer
 * set by the constructor is read by ViewType.FILTER and FilterViewHolder to pick layouts and
 * drawables. That means an adapter must be constructed before any holder is created or bound. A
 * main-looper Handler turns message 1 into a refresh, so a message sent from any thread redraws
 * the list on the main thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.clgpuimage.IBeautyFilter2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.selfie.EffectManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.selfie.EffectUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.pf.common.utility.ColorUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ColorEffectAdapter extends ListAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.EffectViewHolder> {
    public List<EffectItem> effectItems;
    private final Handler handler;
    private final EffectManager effectManager;
    private final ActivityImageLoader imageLoader;
    /**
     * Shared by all adapter instances. Each constructor overwrites it, so every holder follows the
     * viewer of the most recently constructed adapter.
     */
    private static LiveCameraViewer cameraViewer;

    // Pairs each thumbnail path with the live effect id at the same position.
    private static List<EffectItem> createItems(EffectManager effectManager) {
        List<EffectItem> result = new ArrayList<>();
        AbstractList thumbnailPaths = EffectUtility.getThumbnailPaths();
        AbstractList livePaths = EffectUtility.getLivePaths();

        // The loop bound comes from thumbnailPaths only. livePaths must be at least as long, or
        // get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < thumbnailPaths.size(); i++) {
            result.add(new EffectItem((String) thumbnailPaths.get(i), (String) livePaths.get(i), effectManager));
        }
        return result;
    }

    public ColorEffectAdapter(Activity activity, LiveCameraViewer cameraViewer) {
        // Passes every ViewType in declaration order, so NONE has ordinal 0 and FILTER has ordinal
        // 1.
        super(activity, Arrays.asList(ColorEffectAdapter.ViewType.values()));
        this.handler = new Handler(Looper.getMainLooper(), new MessageCallback());
        this.effectManager = EffectManager.getInstance();
        this.imageLoader = ActivityImageLoader.createForActivity(activity);
        // Thumbnails for this adapter are loaded with this loader's cache turned off.
        this.imageLoader.setCacheEnabled(false);
        this.effectItems = createItems(effectManager);
        this.replaceItems(this.effectItems);

        // Assigned last in the constructor, yet read by every FILTER holder this adapter later
        // creates and binds.
        ColorEffectAdapter.cameraViewer=cameraViewer;
    }

    @Override
    public void onBindViewHolder(ColorEffectAdapter.EffectViewHolder holder, int position) {
        // The base binding runs first, then the item-specific thumbnail, title and check drawable
        // are applied.
        super.onBindViewHolder(holder, position);
        holder.bind(this.getItem(position), this.imageLoader);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position, special items included, reports FILTER, so each cell gets the FILTER
        // layout.
        return ColorEffectAdapter.ViewType.FILTER.ordinal();
    }

    /**
     * Scans the base adapter's items linearly and returns the first match, or -1 if none matches.
     * key must not be null, since key.equals is called on it. A special item matches its thumbnail
     * path, not "ORIGINAL" or "NATURAL", because getKey returns the label.
     */
    public int indexOfKey(String key) {
        int index = 0;

        for (EffectItem item : this.items) {
            if (key.equals(item.getKey())) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    // Message 1 asks the adapter to refresh on the main thread.
    private final class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                ColorEffectAdapter.this.refresh();
            }

            // Returning false leaves the message unconsumed, so the Handler still passes it on to
            // its own handleMessage.
            return false;
        }
    }

    /**
     * Both constants ignore the inflater argument and inflate from the parent's context instead.
     */
    private static enum ViewType implements ActionTriggers.ViewTypeFactory<ColorEffectAdapter.EffectViewHolder> {
        NONE{
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }
            public EffectViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_effect_none, parent, false);
                return new EffectViewHolder.NoneViewHolder(view);
            }
        },
        FILTER {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }
            public EffectViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // The consultation flag overrides this choice. Otherwise the camera's video mode
                // selects the video variant of the grid item.
                int id = cameraViewer.isVideoMode() ? R.layout.camera_effect_grid_item_video : R.layout.camera_effect_grid_item;
                View view = LayoutInflater.from(parent.getContext()).inflate(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? R.layout.item_color_effect_consultation : id, parent, false);
                return new EffectViewHolder.FilterViewHolder(view);
            }
        };
    }

    abstract static class EffectViewHolder extends ActionTriggers.TriggerEvent {
        public EffectViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(EffectItem effectItem, ActivityImageLoader imageLoader);


        static final class NoneViewHolder extends EffectViewHolder {
            NoneViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The none layout is shown as inflated, with no per-item data.
             */
            @Override
            void bind(EffectItem effectItem, ActivityImageLoader imageLoader) {
            }
        }

        static final class FilterViewHolder extends EffectViewHolder {
            /**
             * Field initialisers run after the super constructor, so findView already has the item
             * view to search.
             */
            private final ImageView photoView = (ImageView) this.findView(R.id.effectGridPhoto);
            private final TextView nameView = (TextView) this.findView(R.id.effectThumbName);
            private final ImageView checkView = (ImageView) this.findView(R.id.effectGridCheck);

            FilterViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(EffectItem vine, ActivityImageLoader imageLoader) {

                imageLoader.loadInto(vine.thumbnailPath, this.photoView);
                this.nameView.setText(vine.getTitle());
                // The check drawable is chosen again on every bind, so it follows the camera's
                // current video mode rather than the mode at creation.
                this.checkView.setImageDrawable(ColorUtils.getDrawable(cameraViewer.isVideoMode() ? R.drawable.image_selector_camera_thumbnail_selected_video : R.drawable.image_selector_camera_thumbnail_selected));
            }
        }
    }

    public static class EffectItem implements ListAdapter.ListItem {
        private final String thumbnailPath;
        private final EffectManager.EffectInfo effectInfo;
        /**
         * Only special items overwrite this. getTitle reads it only for special items, so
         * non-special items never use the default.
         */
        private String key = "ORIGINAL";
        private boolean special;

        public EffectItem(String thumbnailPath, String liveId, EffectManager effectManager) {
            this.thumbnailPath = thumbnailPath;
            // liveId must not be null. Any id other than the two reserved ones is looked up in the
            // effect manager.
            if (!liveId.equals("ORIGINAL") && !liveId.equals("NATURAL")) {
                this.effectInfo = effectManager.getEffectInfo(liveId);
            } else {
                this.effectInfo = new EffectManager.EffectInfo();
                // A special item's label is its thumbnail path. For example, liveId "NATURAL"
                // gives key "NATURAL", getKey() returns the path, and special is true.
                this. effectInfo.label = thumbnailPath;
                this.key = liveId;
                this.special = true;
            }
        }

        public String getTitle() {
            if (this.special) {
                String name = this.key;
                byte which = -1;
                // The hash only preselects a case, and equals confirms it. A key matching neither
                // string keeps which at -1 and falls to the default, which shows the original
                // title.
                switch(name.hashCode()) {
                    case -2133296687:
                        if (name.equals("ORIGINAL")) {
                            which = 0;
                        }
                        break;
                    case -1848073207:
                        if (name.equals("NATURAL")) {
                            which = 1;
                        }
                }

                switch(which) {
                    case 0:
                        return Globals.getInstance().getString(R.string.common_original);
                    case 1:
                        return Globals.getInstance().getString(R.string.common_natural);
                    default:
                        return Globals.getInstance().getString(R.string.common_original);
                }
            } else {
                return EffectManager.getDisplayName(this.effectInfo, false);
            }
        }

        public String getKey() {
            // Returns the effect's label, not the key field. For special items this is the
            // thumbnail path set in the constructor.
            return this.effectInfo.label;
        }

        public String getCategory() {
            if (this.special) {
                // Both special items, ORIGINAL and NATURAL, report the same "Natural" category.
                return "Natural";
            } else {
                // Falls back to "Unknown" when effectInfo, its definition or the definition's name
                // is null.
                return this.effectInfo != null && this.effectInfo.definition != null && this.effectInfo.definition.name != null ? this.effectInfo.definition.name : "Unknown";
            }
        }

        public IBeautyFilter2.EffectMode getMode() {
            // Special items have no effect, so null is returned for them and callers must allow
            // for a null mode.
            return this.isSpecial() ? null : this.effectInfo.effect.getEffectMode();
        }

        public boolean isSpecial() {
            return this.special;
        }
    }

}
