/*
 * Runs the live camera's category strip: a RecyclerView of makeup categories or top-level tabs,
 * the panel fragment behind each category, and a bottom tab bar that every constructor branch
 * hides. The constructor builds the category list from the launch intent, SKU availability and
 * brand settings, then sets up one of three layouts: consultation mode and video consultation list
 * LiveCategory items, and other launches list TabCategory items through initTabMode. Taps and the
 * public select methods all lead to selectPosition, which checks readiness, moves the adapter
 * highlight and notifies the CategoryListener. createPanel picks a panel class from the category,
 * SKU and vendor counts, and brand flags. Static flags for video mode and the beauty-advisor role
 * are shared with the static adapter items, which read them when picking view types.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.LiveDemoConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.IntentExtras;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPromotionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageChannel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraHairPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraLipstickPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraPanelFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBlushPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraEyeColorPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraFaceContourPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraHairCategoryPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EffectsPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeLinerPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyelashesPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.FavoriteLookEffectPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.HighlightPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LiveEyebrowPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LooksWithFavoritePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.MakeupColorPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.PanelListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.SkincarePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.SkincareVideoPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging.PagingPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging.PremiumLookEffectPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.OneBrandBlushPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.OneBrandContourPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.OneBrandEyeColorPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.OneBrandHairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.OneBrandHighlightPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyeShadowSkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyeBrowSkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyelashSkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyeLinerSkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LipstickPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MascaraPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.ShadeFinderPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LiveEyelashesPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.BlushPatternPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.BlushConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyeShadowPatternPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LipStickPatternPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandMascaraPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LiveEyelinerPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.ConsultationModeSkinTonerPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.SkinTonerConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.HairDyeConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.HighlightConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandLipstickPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.AiProductListPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyebrowConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.EyeContactConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.FaceContourConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LiveEyeShadowPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.BlushPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EyeLinerLivePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EyelashLivePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EyebrowLivePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.FoundationLivePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveContourPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveEyeContactPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveHairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveHighlightPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveLipstickPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.DimenUtils;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import w.TintableImageView;
import w.dialogs.AlertDialog;

public class LiveCategoryCtrl
{
    /**
     * Nine categories in a fixed order, open to other classes. ImmutableList.of makes the list
     * unmodifiable, so a caller that needs to add or remove entries must copy it first.
     */
    public static final List<LiveCategory> PRESET_CATEGORIES = ImmutableList.of(
            LiveCategory.SKINCARE,
            LiveCategory.LOOKS,
            LiveCategory.LIP_COLOR,
            LiveCategory.BLUSH,
            LiveCategory.FOUNDATION,
            LiveCategory.EYE_LINER,
            LiveCategory.EYELASHES,
            LiveCategory.EYE_SHADOW,
            LiveCategory.EYE_BROW
    );

    /**
     * Top-level tabs of the strip and the bottom bar. Each tab pairs a lookup key, used by
     * fromEventName, with a string resource for its label. LiveCategory.getTabCategory maps each
     * fine-grained category onto one of these tabs, and selectCategory relies on that mapping.
     */
    public enum TabCategory
    {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        /**
         * A text id of 0 is not read for this tab in CategoryViewHolder.bind, because that branch
         * hides the label and shows the heart icon instead.
         */
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        /**
         * Sentinel for "no tab". CategoryItemBase starts with this value, and an item built from a
         * LiveCategory keeps it, which is how indexOf(TabCategory) tells tab items from category
         * items.
         */
        NONE("", 0);

        private final String eventName;
        private final int textId;

        TabCategory(final String eventName, final int textId)
        {
            this.eventName = eventName;
            this.textId = textId;
        }

        public final String getEventName()
        {
            return eventName;
        }

        public final int getTextId()
        {
            return textId;
        }

        /**
         * Linear scan in declaration order. A null or unmatched name compares unequal to every
         * other key, so the caller gets NONE rather than an exception.
         */
        public static TabCategory fromEventName(String eventName)
        {
            for (TabCategory tab : values())
            {
                if (tab.getEventName().equals(eventName))
                {
                    return tab;
                }
            }

            return NONE;
        }
    }

    /**
     * Read once, when the class is initialized, so every controller in the process sees the same
     * value. When true, LIP_COLOR, BLUSH and EYE_SHADOW get pattern panels, ALL gets the AI
     * product list, and the constructor narrows the category list through filterCategories.
     */
    private static final boolean consultationEnabled = ConsultationModeUnit.getBrandSetting().isAiRecommendEnabled();

    /**
     * Fine-grained categories. Each one carries a label resource, an event name, the text returned
     * by toString, its parent tab and the SKU feature type. Several entries share fields. HAIR and
     * HAIR_COLOR share text, event name and feature type but differ in tab. EYELASHES and MASCARA
     * share EYE_LASH, and HIGHLIGHT and CONTOUR share FACE_CONTOUR_PATTERN, so any lookup by a
     * shared field returns the earlier entry.
     */
    public enum LiveCategory
    {
        EFFECTS(
                R.string.bottomToolBarTab_EFFECTS,
                "filters",
                "EFFECTS",
                TabCategory.EFFECTS,
                SkuBeautyMode.FeatureType.UNDEFINED),
        FAVORITE_LOOKS(
                0,
                "",
                "FAVORITE_LOOKS",
                TabCategory.FAVORITE_LOOKS,
                SkuBeautyMode.FeatureType.UNDEFINED),
        PREMIUM_LOOKS(
                R.string.bottomToolBarTab_PREMIUM,
                "",
                "PREMIUM_LOOKS",
                TabCategory.PREMIUM,
                SkuBeautyMode.FeatureType.UNDEFINED),
        LOOKS(
                R.string.makeup_mode_looks,
                "looks",
                "LOOKS",
                TabCategory.LOOKS,
                SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * Hair under its own HAIR tab. fromMode returns it for hair-camera intents outside
         * consultation mode, and createPanel serves it with the cached CameraHairCategoryPanel.
         */
        HAIR(
                R.string.makeup_mode_hair,
                "haircolor",
                "HAIR_COLOR",
                TabCategory.HAIR,
                SkuBeautyMode.FeatureType.HAIR_DYE),
        EYE_LINER(
                R.string.beautifier_eye_lines,
                "eyeliner",
                "EYE_LINER",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.EYE_LINE),
        EYELASHES(
                R.string.beautifier_eye_lashes,
                "eyelashes",
                "EYELASHES",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.EYE_LASH),
        MASCARA(
                R.string.eyelashes_category_mascara,
                "mascara",
                "MASCARA",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.EYE_LASH),
        EYE_SHADOW(
                R.string.beautifier_eye_shadow,
                "eyeshadow",
                "EYE_SHADOW",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.EYE_SHADOW),
        LIP_COLOR(
                R.string.beautifier_lip_stick,
                "lipcolor",
                "LIP_COLOR",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.LIPSTICK),
        BLUSH(
                R.string.beautifier_complexion,
                "blush",
                "BLUSH",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.BLUSH),
        EYE_BROW(
                R.string.beautifier_eye_brow,
                "eyebrows",
                "EYE_BROW",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.EYE_BROW),
        EYE_CONTACT(
                R.string.beautifier_eye_contact,
                "eyecolor",
                "EYE_CONTACT",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.EYE_CONTACT),
        FOUNDATION(
                R.string.beautifier_skin_whiten,
                "foundation",
                "FOUNDATION",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.SKIN_TONE),
        /**
         * Same text, event name and feature type as HAIR, but it sits under the MAKEUP tab. It is
         * the entry used in the consultation and hair-camera category lists, and createPanel gives
         * it brand or live hair-dye panels.
         */
        HAIR_COLOR(
                R.string.makeup_mode_hair,
                "haircolor",
                "HAIR_COLOR",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.HAIR_DYE),
        HIGHLIGHT(
                R.string.beautifier_face_highlight,
                "highlight",
                "HIGHLIGHT",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(
                R.string.beautifier_face_contour,
                "contour",
                "CONTOUR",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        SKINCARE(
                R.string.beautifier_skincare,
                "skincare",
                "SKINCARE",
                TabCategory.SKINCARE,
                SkuBeautyMode.FeatureType.SKIN_CARE),
        ALL(
                R.string.beautifier_all,
                "all",
                "ALL",
                TabCategory.ALL,
                SkuBeautyMode.FeatureType.UNDEFINED),

        /**
         * Placeholder category. Its tab is MAKEUP, not TabCategory.NONE, so getTabCategory on it
         * still finds the makeup tab. createPanel returns the menu panel for it.
         */
        NONE(
                0,
                "",
                "",
                TabCategory.MAKEUP,
                SkuBeautyMode.FeatureType.UNDEFINED),
        ;

        private final int textId;
        private final String eventName;
        private final String enumName;
        private final TabCategory tabCategory;
        private final SkuBeautyMode.FeatureType featureType;

        /**
         * Returned by fromSubType for any mode that its switch does not list, BeautyMode.UNDEFINED
         * included.
         */
        private static final LiveCategory DEFAULT_CATEGORY = LOOKS;

        LiveCategory(
                final int textId,
                final String eventName,
                final String enumName,
                final TabCategory tabCategory,
                final SkuBeautyMode.FeatureType featureType)
        {
            this.textId = textId;
            this.eventName = eventName;
            this.enumName = enumName;
            this.tabCategory = tabCategory;
            this.featureType = featureType;
        }

        /**
         * Returns enumName, which differs from name() for HAIR, which gives "HAIR_COLOR", and for
         * NONE, which gives an empty string. String concatenation in log lines therefore prints
         * these values.
         */
        @Override
        public String toString()
        {
            return enumName;
        }

        public TabCategory getTabCategory()
        {
            return tabCategory;
        }

        public int getTextId()
        {
            return textId;
        }

        public SkuBeautyMode.FeatureType getFeatureType()
        {
            return featureType;
        }

        /**
         * A hair entry intent maps to HAIR, or in consultation mode to HAIR_COLOR, the one item
         * of its category list (the brand's hair dye panels). Otherwise a HAIR_DYE mode is replaced by
         * UNDEFINED unless isNonHairDyeEntry allows it, and UNDEFINED falls back to LOOKS.
         */
        public static LiveCategory fromMode(
                final BeautyMode mode,
                final Intent intent,
                final String subType,
                final String skuGuid)
        {
            // A hair-camera intent short-circuits the mode and deep-link lookup entirely, so any
            // SkuType or SkuGuid extras are ignored for it.
            if (CameraCtrl.isHairCam(intent))
            {
                return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? HAIR_COLOR : HAIR;
            }

            // Example: mode HAIR_DYE, no ShopCameraMode extra and a brand that is hair-colour only
            // turns into UNDEFINED, which resolveCategory turns into LOOKS. Mode EYE_SHADOW passes
            // unchanged and becomes EYE_SHADOW.
            BeautyMode newMode = isNonHairDyeEntry(mode, intent) ? mode : BeautyMode.UNDEFINED;
            return resolveCategory(newMode, subType, skuGuid);
        }

        /**
         * Compares each category's FeatureType text to state and returns the first match in
         * declaration order. For that reason HAIR wins over HAIR_COLOR, EYELASHES over MASCARA and
         * HIGHLIGHT over CONTOUR, and the shared UNDEFINED type yields EFFECTS. No match gives
         * NONE.
         */
        public static LiveCategory fromFeatureType(String state)
        {
            for (LiveCategory category : LiveCategory.values())
            {
                if (category.getFeatureType().toString().equals(state))
                {
                    return category;
                }
            }

            return NONE;
        }

        /**
         * Works out an ItemSubType before mapping the mode. An explicit subtype string wins.
         * Otherwise the subtype is read from the deep-linked SKU's metadata. With neither, the
         * subtype stays NONE. Only the EYE_LASHES and FACE_CONTOUR branches of fromSubType look at
         * the subtype at all.
         */
        private static LiveCategory resolveCategory(BeautyMode mode, String deepLinkSubtypes, String deepLinkSkuId)
        {
            ItemSubType subType = ItemSubType.NONE;

            if (!TextUtils.isEmpty(deepLinkSubtypes))
            {
                subType = ItemSubType.of(mode, deepLinkSubtypes);
            }
            else if (!TextUtils.isEmpty(deepLinkSkuId))
            {
                // The SKU lookup passes the ID's whitelist status, then converts the metadata's
                // subtype text into an ItemSubType in the context of the mode.
                subType = ItemSubType.of(mode,
                        SkuManager2.getSkuDownloadCompletable().getSkuMetadata(deepLinkSkuId, SkuUnit.isSkuWhiteListed(deepLinkSkuId)).getSubType());
            }

            return fromSubType(mode, subType);
        }

        /**
         * Maps a mode, and in two cases a subtype, to a category. Examples: FACE_CONTOUR with
         * HIGHLIGHT gives HIGHLIGHT, while FACE_CONTOUR with NONE gives CONTOUR. EYE_LASHES with
         * MASCARA gives MASCARA in consultation mode and EYELASHES outside it. HAIR_DYE gives
         * HAIR_COLOR, not HAIR.
         */
        private static LiveCategory fromSubType(BeautyMode mode, ItemSubType subType)
        {
            switch (mode)
            {
                case EYE_LINES:
                    return EYE_LINER;
                case EYE_LASHES:
                    // Outside consultation there is no MASCARA entry in the category list, so the
                    // subtype is ignored here.
                    if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
                    {
                        return EYELASHES;
                    }
                    switch (subType)
                    {
                        case EYELASHES:
                            return EYELASHES;
                        case MASCARA:
                            return MASCARA;
                        default:
                            return EYELASHES;
                    }
                case EYE_SHADOW:
                    return EYE_SHADOW;
                case EYE_BROW:
                    return EYE_BROW;
                case EYE_CONTACT:
                    return EYE_CONTACT;
                case BLUSH:
                    return BLUSH;
                case LIP_STICK:
                    return LIP_COLOR;
                case SKIN_TONER:
                    return FOUNDATION;
                case HAIR_DYE:
                    return HAIR_COLOR;
                case FACE_CONTOUR:
                    switch (subType)
                    {
                        case HIGHLIGHT:
                            return HIGHLIGHT;
                        case CONTOUR:
                            return CONTOUR;
                        default:
                            return CONTOUR;
                    }
            }
            return DEFAULT_CATEGORY;
        }

        /**
         * True when the ShopCameraMode extra is set, or the brand is not hair-colour only, or the
         * mode is something other than HAIR_DYE. Only a HAIR_DYE mode with neither of the first
         * two conditions returns false. A null intent counts as having no extra.
         */
        private static boolean isNonHairDyeEntry(BeautyMode mode, Intent intent)
        {
            return (intent != null && intent.getBooleanExtra("ShopCameraMode", false)) ||
                    ConsultationModeUnit.isNotHairColorOnly() ||
                    mode != BeautyMode.HAIR_DYE;
        }
    }

    /**
     * Weakly held, so the controller does not keep the camera UI alive. Each panel gets
     * cameraUiRef.get() at creation, and selectPosition dereferences it when it logs consultation
     * events.
     */
    private final WeakReference<CameraUiInterface> cameraUiRef;

    /**
     * Looked up from the activity, not from root. In video consultation selectPosition fades it
     * out and back in around a category change.
     */
    private View panelContainer;
    private RecyclerView categoryRecyclerView;
    /**
     * Rebuilt by setupCategoryList or setupTabList. Its items hold either a LiveCategory or a
     * TabCategory, depending on which of the two built it.
     */
    private CategoryAdapter categoryAdapter;
    /**
     * Null until setListener is called, which happens after construction, so every callback site
     * checks it first.
     */
    private CategoryListener categoryListener;
    /**
     * Shared with the activity when the activity provides a dialog lock. Bottom-bar clicks are
     * wrapped by its guard.
     */
    private final AsyncTaskHelper taskHelper;

    private final BottomTabBar bottomTab;
    private LooksWithFavoritePanel looksWithFavoritePanel;
    /**
     * Panels from here to skincarePanel are created lazily by createPanel and cached, so the same
     * fragment instance is returned on later calls. Makeup panels such as lipstick or blush are
     * built anew on every call.
     */
    private CameraPanelFragment looksPanel;
    private PagingPanel pagingLooksPanel;
    private FavoriteLookEffectPanel favoriteLooksPanel;
    private PremiumLookEffectPanel premiumLooksPanel;
    private EffectsPanel effectsPanel;
    /**
     * Cached separately so getEyeShadowPanel can hand it out. It stays null until
     * createPanel(EYE_SHADOW) has run once.
     */
    private LiveBaseFragment eyeShadowPanel;
    private CameraHairCategoryPanel hairCategoryPanel;
    private SkincareVideoPanel skincareVideoPanel; // skincare panel for the beauty advisor
    private SkincarePanel skincarePanel; // skincare panel for the user

    /**
     * Created on first use by getMenuPanel. The video-mode methods update it only if it already
     * exists.
     */
    private LiveMakeupMenuPanel menuPanel;
    /**
     * Display order of the category strip. setCategories replaces the whole list, and
     * getCategories returns this live list rather than a copy.
     */
    private List<LiveCategory> categories = new LinkedList<>();
    /**
     * Filled only by initTabMode, which clears it first, so repeated calls do not duplicate tabs.
     */
    private final List<TabCategory> tabCategories = new LinkedList<>();
    /**
     * Position of the last selection that passed every check in selectPosition, with -1 meaning
     * none yet. It is compared there to detect a repeat tap. It can differ from the adapter's own
     * highlight, which the hair-camera branch of the constructor sets directly.
     */
    private int selectedIndex = -1;
    /**
     * A no-op channel by default. It is replaced only in the video-consultation branch of the
     * constructor, when the camera UI implements MessageChannel.
     */
    private MessageChannel messageChannel = MessageChannel.NOP;
    /**
     * Static so that the static nested item and holder classes can read it in getViewType and
     * bind. It is set only in the video-consultation branch, so the last controller built in that
     * mode decides it for the whole process.
     */
    private static boolean isBeautyAdvisor;
    /**
     * Static and process-wide. It is toggled by enterVideoMode and exitVideoMode, and read by
     * initTabMode, getMenuPanel and CategoryItem.getViewType at call time.
     */
    private static boolean videoMode;
    /**
     * Subscription to the shared download stream, held statically so that a new controller
     * disposes the one made by the controller it replaces.
     */
    private static Disposable downloadedCategoriesDisposable;

    /**
     * Order of steps: build the category list, drop hidden categories, read deep-link extras,
     * apply the AI recommendation filters, create the bottom bar, set up one of three list
     * layouts, then preselect the launch category's tab. The list must be final before
     * setupCategoryList, because toLiveItems copies it into the adapter at that point.
     */
    public LiveCategoryCtrl(
            final View root,
            final CameraUiInterface cameraUi,
            final Activity activity)
    {
        this.cameraUiRef = new WeakReference<>(cameraUi);
        if (activity instanceof AsyncTaskHelper.LockProvider)
        {
            this.taskHelper = ((AsyncTaskHelper.LockProvider)activity).getDialogLock();
        }
        else
        {
            this.taskHelper = new AsyncTaskHelper();
        }

        // INVISIBLE keeps the strip's layout space while hiding it in demo mode.
        if (LiveDemoConfigHelper.getInstance().isDemoMode())
        {
            root.setVisibility(View.INVISIBLE);
        }

        // Hair-camera launches get a one-entry list. Nothing else is added, but the hidden and AI
        // filters below still run on it.
        if (CameraCtrl.isHairCam(activity.getIntent()))
        {
            categories.add(LiveCategory.HAIR_COLOR);
        }
        else
        {
            // Outside consultation this is always true, because hasConsultationSku is false there.
            // In consultation EYELASHES is added when eyelash SKUs exist, or when the brand does
            // not list EYELASHES as optional, so an optional category with no SKUs is left out.
            boolean isShowEyeLashes = shouldShowEyelashes();
			if(isShowEyeLashes)
			{
				if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
				{
					if(hasConsultationSku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES) || !ConsultationModeUnit.getBrandSetting().getOptionalCategories()
							.contains(LiveCategory.EYELASHES))
						categories.add(LiveCategory.EYELASHES);
				}
				else
				{
					categories.add(LiveCategory.EYELASHES);
				}    
			}
            // Only true in consultation mode with mascara SKUs, since hasConsultationSku requires
            // consultation mode.
            boolean isMascaraShowed = hasConsultationSku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA);
            if (isMascaraShowed)
            {
                categories.add(LiveCategory.MASCARA);
            }

            // The order of the adds below is the on-screen order, because toLiveItems keeps list
            // order.
            categories.add(LiveCategory.EYE_SHADOW);
            categories.add(LiveCategory.EYE_BROW);
            // Skincare appears only during video consultation. createPanel serves it only in that
            // mode.
            if (VideoConsultationUtility.isVideoConsultation())
            {
                categories.add(LiveCategory.SKINCARE);
            }
            categories.add(LiveCategory.EYE_LINER);

			categories.add(LiveCategory.LOOKS);
            categories.add(LiveCategory.LIP_COLOR);
			categories.add(LiveCategory.FOUNDATION);
            categories.add(LiveCategory.BLUSH);
			categories.add(LiveCategory.EYE_CONTACT);
			categories.add(LiveCategory.CONTOUR);
            categories.add(LiveCategory.HIGHLIGHT);
			// In consultation mode hair colour goes at the end of the list.
			if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) //add hair color as end
				categories.add(LiveCategory.HAIR_COLOR);

        }

        // Hidden categories are removed only in consultation mode, when the brand hides live-cam
        // categories or has a non-empty hidden list.
        if (hasConsultationRestrictions())
        {
            categories.removeAll(ConsultationModeUnit.getBrandSetting().getHiddenCategories());
        }

        // Missing extras leave UNDEFINED and empty strings. resolveCategory then skips both
        // lookups, so the launch category is LOOKS unless the intent is a hair-camera one.
        Bundle intentExtras = activity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String deepLinkSkuId = "";
        String deepLinkSubType = "";
        if (intentExtras != null)
        {
            deepLinkSubType = intentExtras.getString("SkuType", "");
            deepLinkSkuId = intentExtras.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(deepLinkSubType);
        }

        // With a recommendation ID present, the list is narrowed to the recommended categories
        // before any AI filtering.
        final String recommendId = QuickLaunchPreferenceHelper.LaunchFlags.getRecommendId();
        if (!TextUtils.isEmpty(recommendId))
        {
            ConsultationModeUnit.AiRecommendHelper.retainRecommendedCategories(categories, QuickLaunchPreferenceHelper.LaunchFlags.getRecommendation());
        }

        if (consultationEnabled)
        {
            ConsultationModeUnit.AiRecommendHelper.filterCategories(categories);
        }

        // The bottom bar is built on every launch, even though each branch below sets its
        // container to GONE. Its tab selections are forwarded to categoryListener, and its
        // favourite check goes through checkFavoriteLooks.
        bottomTab = new BottomTabBar(taskHelper, root.findViewById(R.id.liveCameraMenuBottomTabs),
                new BottomTabBar.TabSelectionListener()
                {
                    @Override
                    public void onTabSelected(final TabCategory tab, final boolean byUser)
                    {
                        if (categoryListener != null)
                        {
                            categoryListener.onTabCategorySelected(tab);
                        }
                    }

                    @Override
                    public void onEmptyFavorites(final TabCategory tab)
                    {
                        if (tab == TabCategory.FAVORITE_LOOKS)
                        {
                            showNoFavoritesDialog();
                        }
                    }

                    // The dialog is shown only when the activity's permission checker passes.
                    private void showNoFavoritesDialog()
                    {
                        final ActivityChecker.HangUpFilter permissionChecker = PermissionChecker.of(activity);
                        if (permissionChecker.pass())
                        {
                            new AlertDialog.Builder(activity)
                                    .setDefaultStyle()
                                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                                    .setMessage(R.string.preset_no_favorite_looks_message)
                                    .show();
                        }
                    }
                },
                (onSuccess, onError) -> checkFavoriteLooks(onSuccess, onError));

        panelContainer = activity.findViewById(R.id.cameraPanelContainer);
        // Consultation mode lists LiveCategory items. Hair-camera launches keep the strip
        // INVISIBLE, and the other consultation launches show it.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
        {
            setupCategoryList(activity, categories);
            bindRecyclerView(root);
            if (CameraCtrl.isHairCam(activity.getIntent()))
            {
                setCategoryVisibility(View.INVISIBLE);
                bottomTab.setContainerVisibility(View.GONE);
                // A single entry is highlighted directly in the adapter, without going through
                // selectPosition, so no listener callback fires and selectedIndex stays -1.
                if(categories.size() == 1)
                    categoryAdapter.setSelectedPosition(0);
            }
            else
            {
                setCategoryVisibility(View.VISIBLE);
                bottomTab.setContainerVisibility(View.GONE);
            }
        }
        else if (VideoConsultationUtility.isVideoConsultation())
        {
            // Falls back to MessageChannel.NOP when the camera UI does not implement
            // MessageChannel.
            messageChannel = (cameraUi instanceof MessageChannel) ? ((MessageChannel)cameraUi) : MessageChannel.NOP;
            // Must be set before observeDownloadedCategories below, which subscribes only for the
            // advisor, and before any item binds, since getViewType reads it.
            isBeautyAdvisor = messageChannel.isBeautyAdvisor();
            setupCategoryList(activity, categories);
            bindRecyclerView(root);
            setCategoryVisibility(View.VISIBLE);
            bottomTab.setContainerVisibility(View.GONE);

            // Runs after bindRecyclerView, because markCategoryDownloaded ignores events while the
            // adapter or RecyclerView is null.
            observeDownloadedCategories();
        }
        else
        {
            // Every other launch shows top-level tabs instead of individual categories.
            initTabMode(activity, root);
        }

        // The subtype comes from the intent's "subType" extra, while the SKU ID comes from the
        // SkuGuid bundle value read above.
        final LiveCategory category = LiveCategory.fromMode(beautyMode, activity.getIntent(),
                IntentExtras.getIntentStringOrDefault(activity, "subType", ""),
                deepLinkSkuId);
        if (categoryAdapter != null)
        {
            // The lookup is by tab, so it matches only the tab items made by initTabMode. Category
            // items from setupCategoryList carry TabCategory.NONE and give -1, which
            // selectPosition ignores.
            int index = categoryAdapter.indexOf(category.getTabCategory());
            selectPosition(index, false);
        }
    }

    /**
     * Central selection path for taps and programmatic calls. Callers pass indexOf results, where
     * -1 means not found and is rejected here. Checks run in this order: placeholder item, advisor
     * download readiness, user-side feature support, then a repeat tap. Only then does the method
     * move the highlight, log the event, notify the listener and record selectedIndex.
     */
    private void selectPosition(int position, boolean fromUser)
    {
        if (position < 0 || categoryRecyclerView == null || categoryAdapter == null)
        {
            return;
        }
        final CategoryAdapter adapter = categoryAdapter;
        // An item with neither a category nor a tab cannot be selected.
        if (adapter.getItem(position).category == LiveCategory.NONE &&
                adapter.getItem(position).tab == TabCategory.NONE)
        {
            return;
        }

        // the beauty advisor has to wait until the category is downloaded
        if (VideoConsultationUtility.isVideoConsultation() &&
                isBeautyAdvisor &&
                !VideoConsultationUtility.getInstance().getReadyCategories().contains(adapter.getItem(position).category))
        {
            // Returns without changing any selection state, so the advisor can tap again once the
            // category has finished downloading.
            messageChannel.getMessageView().showMessage(R.string.more_downloading_wait);
            return;
        }

        // if the user side doesn't support the feature, pop the dialog
        if (VideoConsultationUtility.isVideoConsultation() &&
                !VideoConsultationUtility.getInstance().isAllFeaturesSupported() &&
                isBeautyAdvisor &&
                !VideoConsultationUtility.getInstance().isFeatureSupported(adapter.getItem(position).category.getFeatureType()))
        {
            // The dialog uses the adapter's activity. The selection stays where it was.
            new AlertDialog.Builder(categoryAdapter.getActivity())
                    .setDefaultStyle()
                    .setMessage(R.string.the_feature_not_support_in_user_side)
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                    .show();
            return;
        }

        // if re-select the current selected item by clicking, bring the selected item is showed
        if (position == selectedIndex)
        {
            // A repeat tap on the user side scrolls the item back into view. On the advisor side
            // it fades the panel container back in when its alpha has dropped to 0 or below.
            if (VideoConsultationUtility.isVideoConsultation())
            {
                if (!isBeautyAdvisor)
                {
                    RecyclerViewScroller.scrollToPositionWithRetry(categoryRecyclerView, position);
                }
                else if (panelContainer != null && panelContainer.getAlpha() <= 0)
                {
                    panelContainer.clearAnimation();
                    ViewAnimationUtils.fadeIn(panelContainer);
                }
            }
            // Restores the adapter highlight if it was cleared, without re-notifying the listener.
            if (adapter.getSelectedPosition() < 0)
            {
                adapter.setSelectedPosition(position);
            }
            return;
        }

        adapter.setSelectedPosition(position);

        // The container is hidden at once and faded back in at the end of this method, so the old
        // panel is not seen while the new one is swapped in.
        if (VideoConsultationUtility.isVideoConsultation() && panelContainer != null)
        {
            panelContainer.clearAnimation();
            panelContainer.setAlpha(0);
        }

        RecyclerViewScroller.scrollToPositionWithRetry(categoryRecyclerView, position);
        final LiveCategory category = adapter.getItem(position).category;
        // Consultation mode logs a click event when the user tapped and a slip event when the
        // selection was made programmatically, with the camera's current mode and tab.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
        {
            YMKLiveCamEvent.setFeatureName(category.eventName);
            new YMKLiveCamEvent(fromUser ?
                    YMKLiveCamEvent.Operation.FEATURE_CLICK :
                    YMKLiveCamEvent.Operation.FEATURE_SLIP,
                    cameraUiRef.get().getMode(), cameraUiRef.get().getTabCategory()).send();
            YMKLiveCamEvent.setFeatureClicked(true);
        }

        // An item holds either a category or a tab, so at most one of the two callbacks below
        // fires for a given item.
        final TabCategory tab = adapter.getItem(position).tab;
        if (categoryListener != null)
        {
            if (category != LiveCategory.NONE)
            {
                categoryListener.onCategorySelected(category);
            }
            if (tab != TabCategory.NONE)
            {
                categoryListener.onTabCategorySelected(tab);
            }
        }
        // Recorded only after every check has passed, so a blocked selection leaves the earlier
        // index as the reference for repeat taps.
        selectedIndex = position;

        // show panel container
        if (VideoConsultationUtility.isVideoConsultation() && panelContainer != null)
        {
            // View animations do not change the view's alpha property, which was set to 0 above.
            // The end listener sets it to 1 so the container stays visible after the animation.
            Animation animation = ViewAnimationUtils.createFadeInAnimation();
            animation.setAnimationListener(new ViewAnimationUtils.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    panelContainer.setAlpha(1);
                }
            });
            panelContainer.startAnimation(animation);
        }
    }

    /**
     * Accessibility mode gets its own adapter and item layout. During an active call only the
     * beauty advisor can change category, and the other side is shown a message instead.
     */
    private void setupCategoryList(Activity activity, List<LiveCategory> categories)
    {
        categoryAdapter = CategoryAdapterFactory.create(activity, categories, ConsultationModeUnit.isAccessibilityMode());
        categoryAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent e)
            {
                if (!messageChannel.isCallActive() || isBeautyAdvisor)
                {
                    selectPosition(e.getPosition(), true);
                }

                else if (messageChannel.getMessageView() != null)
                {
                    messageChannel.getMessageView().showMessage(R.string.ask_your_beauty_advisor_for_help);
                }
                // Returns true in every branch, including when the tap was refused.
                return true;
            }
        });
    }

    /**
     * Tab taps are handled per tab. FAVORITE_LOOKS opens only after an asynchronous check finds
     * favourites, and PREMIUM may first check purchase payloads. Every other tab is selected at
     * once.
     */
    private void setupTabList(final Activity activity, List<TabCategory> tabs)
    {
        categoryAdapter = CategoryAdapterFactory.create(activity, tabs);
        categoryAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener()
        {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent e)
            {
                YMKLiveCamEvent.setTabClicked(true);
                final CategoryAdapter.BaseCategoryHolder.CategoryItemBase item
                        = categoryAdapter.getItem(e.getPosition());
                final TabCategory tab = item.tab;

                // The cast throws ClassCastException for activities that are not
                // BaseFragmentActivity. The activity keeps the Rx subscriptions made below.
                final BaseFragmentActivity fragActivity = (BaseFragmentActivity)activity;
                switch (tab)
                {
                    case FAVORITE_LOOKS:
                    {
                        // The position is taken from the trigger event at tap time, and the result
                        // is delivered on the main thread before it touches views.
                        fragActivity.addDisposable(
                                PanelDataCenter.hasFavoriteLooks()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe((Consumer<Boolean>) hasFavorite -> onFavoritesChecked(e, hasFavorite),
                                                (Consumer<Throwable>) exception -> onFavoritesError(exception)));
                        break;
                    }
                    case PREMIUM:
                        if (IAPInfo.getInstance().isIapEnabled())
                        {
                            // With in-app purchase on, the tab opens only when the owned payloads
                            // plus the payloads for ALL and LIVE modes are non-empty; otherwise
                            // the download dialog appears. The payloads are the promotions, fetched
                            // first.
                            fragActivity.addDisposable(
                                    IAPPromotionHelper.refreshPromotions().subscribeOn(Schedulers.io()).andThen(Single.zip(
                                            IAPPayloads.getOwnedPayloads(),
                                            IAPPayloads.getPayloads(Arrays.asList(
                                                    PanelDataCenter.SupportMode.ALL,
                                                    PanelDataCenter.SupportMode.LIVE)),
                                            (freePayloads, paidPayloads) ->
                                                    combineLists(freePayloads, paidPayloads)))
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe((Consumer<List>) payloads -> onPremiumChecked(e, payloads),
                                                    (Consumer<Throwable>) exception -> onPremiumError(exception)));
                        }
                        else
                        {
                            // With in-app purchase off, the tab opens directly. Marking it visited
                            // hides its red dot the next time the item binds.
                            selectPosition(e.getPosition(), true);
                            PreferenceHelper.setPremiumTabVisited(true);
                        }
                        break;
                    default:
                        selectPosition(e.getPosition(), true);
                        break;
                }

                return true;
            }

            private void onFavoritesChecked(final ActionTriggers.TriggerEvent e, final Boolean hasFavorite) throws Exception
            {
                if (hasFavorite)
                {
                    selectPosition(e.getPosition(), true);
                }
                else
                {
                    showNoFavoritesDialog();
                }
            }

            private void onFavoritesError(final Throwable ex) throws Exception
            {
                Log.e("LiveCategoryCtrl", "mTabFavoriteLooks onClick error: ", ex);
                showNoFavoritesDialog();
            }

            // Concatenates owned payloads followed by the mode payloads. Guava's builder throws
            // NullPointerException on a null element, and inside the zip that error reaches
            // onPremiumError.
            private List combineLists(final Collection freePayloads, final Collection paidPayloads) throws Exception
            {
                return ImmutableList.builder()
                        .addAll(freePayloads)
                        .addAll(paidPayloads)
                        .build();
            }

            // If PREMIUM is already the selected tab by the time the result arrives, nothing
            // happens, so a repeat tap neither reselects it nor opens the dialog.
            private void onPremiumChecked(final ActionTriggers.TriggerEvent e, final List iapPayloads) throws Exception
            {
                final CategoryAdapter.BaseCategoryHolder.CategoryItemBase selectedItem
                        = categoryAdapter.getSelectedItem();
                if (selectedItem.tab == TabCategory.PREMIUM)
                {
                    return;
                }

                // A null or empty payload list means nothing to show, so the user is offered the
                // store instead.
                if (CollectionUtils2.isEmpty(iapPayloads))
                {
                    showDownloadDialog();
                }
                else
                {
                    selectPosition(e.getPosition(), true);
                    PreferenceHelper.setPremiumTabVisited(true);
                }
            }

            private void onPremiumError(final Throwable ex) throws Exception
            {
                Log.e("LiveCategoryCtrl", "premium tab onClick error: ", ex);
                showDownloadDialog();
            }

            private void showNoFavoritesDialog()
            {
                final ActivityChecker.HangUpFilter permissionChecker = PermissionChecker.of(activity);
                if (permissionChecker.pass())
                {
                    new AlertDialog.Builder(activity)
                            .setDefaultStyle()
                            .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                            .setMessage(R.string.preset_no_favorite_looks_message)
                            .show();
                }
            }

            // The positive button opens the web store's collection page, built with a null
            // argument. The negative button just dismisses the dialog.
            private void showDownloadDialog()
            {
                final ActivityChecker.HangUpFilter permissionChecker = PermissionChecker.of(activity);
                if (permissionChecker.pass())
                {
                    final DialogInterface.OnClickListener onDownloadClick =
                            (final DialogInterface dialog, final int which) -> {
                                final String url = IAPWebStoreHelper.buildCollectionUrl(null);
                                activity.startActivity(ActivityNavigator.createWebStoreIntent(activity, url));
                            };
                    new AlertDialog.Builder(activity)
                            .setDefaultStyle()
                            .setPositiveButton(R.string.common_download, onDownloadClick)
                            .setNegativeButton(R.string.location_promotion_setting_negative_text, null)
                            .setMessage(R.string.no_makeup_collections_in_premium_message)
                            .show();
                }
            }
        });
    }

    /**
     * Despite its name, this scrolls nothing. It sends a focus accessibility event to the
     * highlighted item so a screen reader moves to it. If that item currently has no view holder,
     * for example because it is off screen, nothing happens.
     */
    public void scrollToSelected()
    {
        if (categoryRecyclerView != null && categoryAdapter != null)
        {
            final int index = categoryAdapter.getSelectedPosition();
            final RecyclerView.ViewHolder itemViewHolder
                    = categoryRecyclerView.findViewHolderForAdapterPosition(index);
            if (itemViewHolder != null && itemViewHolder.itemView != null)
            {
                itemViewHolder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    /**
     * Must run after the adapter is created, because the adapter instance is attached at this
     * point. A layout without the RecyclerView leaves the field null, and the methods that use it
     * check for that.
     */
    private void bindRecyclerView(View root)
    {
        categoryRecyclerView = root.findViewById(R.id.categoryRecyclerView);
        if (categoryRecyclerView != null)
        {
            categoryRecyclerView.setAdapter(this.categoryAdapter);
        }
    }

    /**
     * Does nothing until both the adapter and the RecyclerView exist, so a call made before
     * bindRecyclerView has no effect.
     */
    public void setCategoryVisibility(final int visibility)
    {
        if (categoryRecyclerView == null || categoryAdapter == null)
        {
            return;
        }

        categoryRecyclerView.setVisibility(visibility);
    }

    /**
     * Results arrive on the main thread. BottomTabBar uses this method as its FavoriteChecker for
     * the red dot and for favourite-tab clicks.
     */
    private static void checkFavoriteLooks(Consumer onSuccess, Consumer onError)
    {
        PanelDataCenter.hasFavoriteLooks().observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onError);
    }

    /**
     * Rebuilds the tab list and a fresh tab adapter on every call, then rebinds the RecyclerView.
     * Five tabs are always added, and PREMIUM makes a sixth unless it is excluded below.
     */
    public void initTabMode(final Activity activity, final View root)
    {
        tabCategories.clear();

        tabCategories.add(TabCategory.EFFECTS);
        tabCategories.add(TabCategory.HAIR);
        tabCategories.add(TabCategory.FAVORITE_LOOKS);
        tabCategories.add(TabCategory.LOOKS);
        tabCategories.add(TabCategory.MAKEUP);

        // Example: videoMode true with in-app purchase off excludes PREMIUM. videoMode false adds
        // PREMIUM unless the current store is the China store.
        boolean noPremiumLookIfNoPopup =  videoMode &&!IAPInfo.getInstance().isIapEnabled();
        if(! noPremiumLookIfNoPopup  && !StoreProvider.CURRENT.isChina())
        {
            tabCategories.add(TabCategory.PREMIUM);
        }

        setupTabList(activity, tabCategories);
        bindRecyclerView(root);
        setCategoryVisibility(View.VISIBLE);
        bottomTab.setContainerVisibility(View.GONE);
    }

    /**
     * If the consultation entry has only mascara skus, the eyelashes panel is not shown.
     *
     * @return true, if we need to show eyelashes panel
     */
    private static boolean shouldShowEyelashes()
    {
        // Trace: no mascara SKUs gives true. Mascara and eyelash SKUs together give true. Mascara
        // SKUs alone give false. Outside consultation both checks are false, so the result is
        // true.
        return !hasConsultationSku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA) || hasConsultationSku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES);
    }

    /**
     * Panels for effects, the looks variants, favourites, premium, the hair tab, eye shadow,
     * skincare and the menu are cached. Makeup panels are built anew on every call. pagingMode
     * matters only for LOOKS outside consultation. Callers must not ask for SKINCARE outside video
     * consultation, or for ALL while consultationEnabled is false: those paths leave panel null
     * and requireNonNull throws.
     */
    public LiveBaseFragment createPanel(final LiveCategory category, final boolean pagingMode)
    {
        LiveBaseFragment panel = null;
        switch (category)
        {
            case EFFECTS:
                if (effectsPanel == null)
                {
                    effectsPanel = new EffectsPanel();
                    effectsPanel.setCamera(cameraUiRef.get());
                }
                return effectsPanel;
            case LOOKS:
                // Consultation mode wins over pagingMode, so the paging looks panel is used only
                // in normal launches.
                if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
                {
                    if (looksWithFavoritePanel == null)
                    {
                        looksWithFavoritePanel = new LooksWithFavoritePanel();
                        looksWithFavoritePanel.setCamera(cameraUiRef.get());
                    }
                    return looksWithFavoritePanel;
                }
                else if (pagingMode)
                {
                    if (pagingLooksPanel == null)
                    {
                        pagingLooksPanel = new PagingPanel();
                        pagingLooksPanel.setCamera(cameraUiRef.get());
                    }
                    return pagingLooksPanel;
                }
                else
                {
                    if (looksPanel == null)
                    {
                        looksPanel = new CameraPanelFragment();
                        looksPanel.setCamera(cameraUiRef.get());
                    }
                    return looksPanel;
                }
            case FAVORITE_LOOKS:
                if (favoriteLooksPanel == null)
                {
                    favoriteLooksPanel = new FavoriteLookEffectPanel();
                    favoriteLooksPanel.setCamera(cameraUiRef.get());
                }
                return favoriteLooksPanel;
            case PREMIUM_LOOKS:
                if (premiumLooksPanel == null)
                {
                    premiumLooksPanel = new PremiumLookEffectPanel();
                    premiumLooksPanel.setCamera(cameraUiRef.get());
                }
                return premiumLooksPanel;
            case HAIR:
                if (hairCategoryPanel == null)
                {
                    Log.d("LiveCategoryCtrl", "create new cameraHairCategoryPanel");
                    hairCategoryPanel = new CameraHairCategoryPanel();
                    hairCategoryPanel.setCamera(cameraUiRef.get());
                }
                Log.d("LiveCategoryCtrl", "return cameraHairCategoryPanel");
                return hairCategoryPanel;
            case EYE_LINER:
                // Three tiers used by most makeup cases. Consultation with SKUs gives a one-brand
                // or multi-brand panel. Consultation with no SKUs gives a live panel. Any other
                // launch gives the classic panel, because hasNoSkuForMode is false outside
                // consultation.
                if (hasConsultationSku(BeautyMode.EYE_LINES))
                {
                    if (isOneBrandMode(BeautyMode.EYE_LINES))
                    {
                        panel = new EyeLinerSkuPanel();
                    }
                    else
                    {
                        panel = new LiveEyelinerPanel();
                    }
                }
                else if (hasNoSkuForMode(BeautyMode.EYE_LINES))
                {
                    panel = new EyeLinerLivePanel();
                }
                else
                {
                    panel = new EyeLinerPanel();
                }
                break;
            case MASCARA:
                // With no consultation check, a normal launch gets MultiBrandMascaraPanel, since
                // isOneBrandMode is false outside consultation.
                if (isOneBrandMode(BeautyMode.EYE_LASHES, ItemSubType.MASCARA))
                {
                    panel = new MascaraPanel();
                }
                else
                {
                    panel = new MultiBrandMascaraPanel();
                }
                break;
            case EYELASHES:
                // Eyelash SKUs take precedence over mascara SKUs. With only mascara SKUs the same
                // two panel classes are chosen, based on the mascara vendor count.
                if (hasConsultationSku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES))
                {
                    // has eyelash sku
                    if (isOneBrandMode(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES))
                    {
                        // one brand eyelash
                        panel = new EyelashSkuPanel();
                    }
                    else
                    {
                        // multi brand eyelash
                        panel = new LiveEyelashesPanel();
                    }
                }
                else if (hasConsultationSku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA))
                {
                    // has mascara sku
                    if (isOneBrandMode(BeautyMode.EYE_LASHES, ItemSubType.MASCARA))
                    {
                        // one brand mascara
                        panel = new EyelashSkuPanel();
                    }
                    else
                    {
                        // multi brand mascara
                        panel = new LiveEyelashesPanel();
                    }
                }
                else if (hasNoSkuForMode(BeautyMode.EYE_LASHES))
                {
                    panel = new EyelashLivePanel();
                }
                else
                {
                    panel = new EyelashesPanel();
                }
                break;
            case EYE_SHADOW:
                // Cached and returned before the shared setCamera call at the end, so the camera
                // is set only once, when the panel is created.
                if (eyeShadowPanel == null)
                {
                    eyeShadowPanel = createEyeShadowPanel();
                    eyeShadowPanel.setCamera(cameraUiRef.get());
                }
                return eyeShadowPanel;
            case LIP_COLOR:
                // consultationEnabled overrides every SKU-based choice for lipstick, as it does
                // for blush and eye shadow.
                if (consultationEnabled)
                {
                    panel = new LipStickPatternPanel();
                }
                else
                {
                    if (hasConsultationSku(BeautyMode.LIP_STICK))
                    {
                        if (isOneBrandMode(BeautyMode.LIP_STICK))
                        {
                            panel = new LipstickPanel2();
                        }
                        else
                        {
                            panel = new MultiBrandLipstickPanel();
                        }
                    }
                    else if (hasNoSkuForMode(BeautyMode.LIP_STICK))
                    {
                        panel = new LiveLipstickPanel();
                    }
                    else
                    {
                        panel = new CameraLipstickPanel();
                    }
                }
                break;
            case BLUSH:
                if (consultationEnabled)
                {
                    panel = new BlushPatternPanel();
                }
                else
                {
                    if (hasConsultationSku(BeautyMode.BLUSH))
                    {
                        if (isOneBrandMode(BeautyMode.BLUSH))
                        {
                            panel = new OneBrandBlushPanel();
                        }
                        else
                        {
                            panel = new BlushConsultationPanel();
                        }
                    }
                    else if (hasNoSkuForMode(BeautyMode.BLUSH))
                    {
                        panel = new BlushPanel();
                    }
                    else
                    {
                        panel = new CameraBlushPanel();
                    }
                }
                break;
            case EYE_BROW:
                // Decided by the filtered vendor query restricted to live-supported SKUs, not by
                // the raw SKU list. Example: consultation with eyebrow SKUs of which none are
                // live-supported gives EyebrowLivePanel.
                if (hasConsultationSku(BeautyMode.EYE_BROW)
                        && !hasNoSkuVendor(BeautyMode.EYE_BROW, SupportedMode.LIVE_SUPPORTED))
                {
                    if (isOneBrandUi(BeautyMode.EYE_BROW, SupportedMode.LIVE_SUPPORTED))
                    {
                        panel = new EyeBrowSkuPanel();
                    }
                    else
                    {
                        panel = new EyebrowConsultationPanel();
                    }
                }
                else if (hasNoSkuVendor(BeautyMode.EYE_BROW, SupportedMode.LIVE_SUPPORTED))
                {
                    panel = new EyebrowLivePanel();
                }
                else
                {
                    panel = new LiveEyebrowPanel();
                }
                break;
            case EYE_CONTACT:
                if (hasConsultationSku(BeautyMode.EYE_CONTACT))
                {
                    if (isOneBrandMode(BeautyMode.EYE_CONTACT))
                    {
                        panel = new OneBrandEyeColorPanel();
                    }
                    else
                    {
                        panel = new EyeContactConsultationPanel();
                    }
                }
                else if (hasNoSkuForMode(BeautyMode.EYE_CONTACT))
                {
                    panel = new LiveEyeContactPanel();
                }
                else
                {
                    panel = new CameraEyeColorPanel();
                }
                break;
            case FOUNDATION:
                if (hasConsultationSku(BeautyMode.SKIN_TONER))
                {
                    final boolean isOneBrandMode = isOneBrandMode(BeautyMode.SKIN_TONER);
                    // In consultation with foundation SKUs and shade-finder off, the choice is
                    // between the two consultation panels. With shade-finder on, shade maps
                    // present and one brand, the shade finder is used. Any other shade-finder case
                    // falls through, where hasNoSkuForMode is false because SKUs exist, and gives
                    // MakeupColorPanel.
                    if (!ConsultationModeUnit.isShadeFinderMode())
                    {
                        if (isOneBrandMode)
                        {
                            panel = new ConsultationModeSkinTonerPanel();
                        }
                        else
                        {
                            panel = new SkinTonerConsultationPanel();
                        }
                        break;
                    }
                    if (isShadeFinderEnabled() && isOneBrandMode)
                    {
                        panel = new ShadeFinderPanel();
                        break;
                    }
                }
                if (hasNoSkuForMode(BeautyMode.SKIN_TONER))
                {
                    panel = new FoundationLivePanel();
                }
                else
                {
                    panel = new MakeupColorPanel();
                }
                break;
            case HAIR_COLOR:
                if (hasConsultationSku(BeautyMode.HAIR_DYE)
                        && !hasNoSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.LIVE_SUPPORTED))
                {
                    if (isOneBrandUi(BeautyMode.HAIR_DYE, SupportedMode.LIVE_SUPPORTED))
                    {
                        panel = new OneBrandHairDyePanel();
                    }
                    else
                    {
                        panel = new HairDyeConsultationPanel();
                    }
                }
                else if (hasNoSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.LIVE_SUPPORTED))
                {
                    panel = new LiveHairDyePanel();
                }
                else
                {
                    panel = new CameraHairPanel();
                }
                break;
            case CONTOUR:
                if (hasConsultationSku(BeautyMode.FACE_CONTOUR)
                        && !hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_SUPPORTED))
                {
                    // The one-brand test counts only vendors of contour and highlight-contour
                    // SKUs. HIGHLIGHT below counts highlight and highlight-contour SKUs instead.
                    if (isOneBrandUi(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_SUPPORTED,
                            ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR))
                    {
                        panel = new OneBrandContourPanel();
                    }
                    else
                    {
                        panel = new FaceContourConsultationPanel();
                    }
                }
                else if (hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_SUPPORTED))
                {
                    panel = new LiveContourPanel();
                }
                else
                {
                    panel = new CameraFaceContourPanel();
                }
                break;
            case HIGHLIGHT:
                if (hasConsultationSku(BeautyMode.FACE_CONTOUR)
                        && !hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_SUPPORTED))
                {
                    if (isOneBrandUi(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_SUPPORTED, ItemSubType.HIGHLIGHT,
                            ItemSubType.HIGHLIGHT_CONTOUR))
                    {
                        panel = new OneBrandHighlightPanel();
                    }
                    else
                    {
                        panel = new HighlightConsultationPanel();
                    }
                }
                else if (hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_SUPPORTED))
                {
                    panel = new LiveHighlightPanel();
                }
                else
                {
                    panel = new HighlightPanel();
                }
                break;
            case SKINCARE:
                // The advisor and the customer get different cached skincare panels. Outside video
                // consultation panel stays null.
                if (VideoConsultationUtility.isVideoConsultation()) {
                    if (isBeautyAdvisor) {
                        if (skincareVideoPanel == null) {
                            skincareVideoPanel = new SkincareVideoPanel();
                            skincareVideoPanel.setCamera(cameraUiRef.get());
                        }
                        return skincareVideoPanel;
                    } else {
                        if (skincarePanel == null) {
                            skincarePanel = new SkincarePanel();
                            skincarePanel.setCamera(cameraUiRef.get());
                        }
                        return skincarePanel;
                    }
                }
                break;
            case ALL:
                if (consultationEnabled)
                {
                    panel = new AiProductListPanel();
                }
                break;
            case NONE:
                // Returned before the shared setCamera call, since getMenuPanel sets the camera
                // itself on creation.
                return getMenuPanel();
        }

        // Fresh panels get the camera here. A null panel throws NullPointerException at this
        // point.
        Objects.requireNonNull(panel).setCamera(cameraUiRef.get());
        ConsultationModeUnit.log("LiveCategoryCtrl", "camera panel fragment is " + panel);
        return panel;
    }

    /**
     * Same tiers as the other makeup panels, except that consultation with no eye-shadow SKUs
     * gives MakeupDataHolder, and consultationEnabled gives the pattern panel.
     */
    private static LiveBaseFragment createEyeShadowPanel()
    {
        if (consultationEnabled)
        {
            return new EyeShadowPatternPanel();
        }

        final boolean isEyeShadowConsultationMode = hasConsultationSku(BeautyMode.EYE_SHADOW);
        if (isEyeShadowConsultationMode)
        {
            return isOneBrandMode(BeautyMode.EYE_SHADOW) ? new EyeShadowSkuPanel() : new LiveEyeShadowPanel();
        }
        else if (hasNoSkuForMode(BeautyMode.EYE_SHADOW))
        {
            return new MakeupDataHolder();
        }
        else
        {
            return new EyeShadowPanel2();
        }
    }

    /**
     * Null until createPanel has been called with EYE_SHADOW.
     */
    public LiveBaseFragment getEyeShadowPanel()
    {
        return eyeShadowPanel;
    }

    private static boolean isShadeFinderEnabled() {
        return ConsultationModeUnit.isShadeFinderMode() && ShadeFinderUtils.hasSkuShadeMaps();
    }

    /**
     * The SKU query runs even outside consultation, and its result is logged, but the method
     * returns true only in consultation mode with a non-empty result.
     */
    private static boolean hasConsultationSku(
            final BeautyMode beautyMode,
            final ItemSubType... itemSubTypes)
    {
        final boolean isConsultation = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        final SkuManager2 skuManager2 = SkuManager2.getInstance();
        final String featureType = beautyMode.getFeatureType().toString();
        final boolean hasReadySku = !skuManager2
                .getSkus(featureType, itemSubTypes)
                .isEmpty();
        ConsultationModeUnit.log("LiveCategoryCtrl",
                "Consultation enabled " + isConsultation +
                " hasReadySku " + hasReadySku + " for BeautyMode " + beautyMode +
                " and for ItemSubType " + Lists.newArrayList(itemSubTypes));
        return isConsultation && hasReadySku;
    }

    /**
     * Returns false outside consultation without querying, so true always means a consultation
     * launch with no SKUs of this type.
     */
    private static boolean hasNoSkuForMode(
            final BeautyMode beautyMode,
            final ItemSubType... itemSubTypes)
    {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return false;
        }

        final SkuManager2 skuManager2 = SkuManager2.getInstance();
        final String featureType = beautyMode.getFeatureType().toString();
        return skuManager2
                .getSkus(featureType, itemSubTypes)
                .isEmpty();
    }

    /**
     * Builds the same filter as isOneBrandUi: feature type, subtypes, supported modes, the SKU
     * whitelist and the non-deleted and consultation flags. It returns true only in consultation
     * mode when the filtered SKU list is empty.
     */
    private static boolean hasNoSkuVendor(
            final BeautyMode beautyMode,
            final Set<SupportedMode> supportedModes,
            final ItemSubType... itemSubTypes)
    {
        final boolean isConsultation = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        final SkuManager skuManager = SkuManager2.getSkuDownloadCompletable();
        final String featureType = beautyMode.getFeatureType().toString();
        final SkuFilter queryFilters = new SkuFilter.Builder()
                .setType(featureType)
                .setSubTypes(Arrays.asList(itemSubTypes))
                .setSupportedModes(supportedModes)
                .setSkuIds(SkuUnit.getWhiteListSkuIds())
                .setShowNonDeleted(SkuUnit.isNonDeletedSkuAllowed())
                .setConsultation(SkuUnit.isQuickLaunchConsultation())
                .build();
        // Holds whether the filtered list is empty, which is the condition returned below.
        boolean hasSku = skuManager
                .getSkusWithFilter(queryFilters)
                .isEmpty();
        ConsultationModeUnit.log("LiveCategoryCtrl",
                "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() " + SkuUnit.getWhiteListSkuIds()
                        + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit.isNonDeletedSkuAllowed());
        ConsultationModeUnit.log("LiveCategoryCtrl",
                "[isShowOldSchoolPanel] Consultation enabled " + isConsultation +
                        " hasNoSkuVendor " + hasSku + " for BeautyMode " + beautyMode +
                        " and for ItemSubType " + Lists.newArrayList(itemSubTypes) +
                        " and for supportedModes " + supportedModes);
        return  isConsultation && hasSku;
    }

    /**
     * The plain one-brand check uses the DEFAULT supported-mode set, while the eyebrow, hair and
     * contour cases call isOneBrandUi with LIVE_SUPPORTED.
     */
    private static boolean isOneBrandMode(
            final BeautyMode beautyMode,
            final ItemSubType... itemSubTypes)
    {
        return isOneBrandUi(beautyMode, SupportedMode.DEFAULT, itemSubTypes);
    }

    /**
     * True only in consultation mode, with exactly one vendor among the filtered SKUs and the
     * brand wall not forced. Example: two vendors give false and a multi-brand panel. Zero vendors
     * also give false.
     */
    private static boolean isOneBrandUi(
            final BeautyMode beautyMode,
            final Set<SupportedMode> supportedModes,
            final ItemSubType... itemSubTypes)
    {
        final boolean isConsultation = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        final SkuManager skuManager = SkuManager2.getSkuDownloadCompletable();
        final String featureType = beautyMode.getFeatureType().toString();
        final SkuFilter queryFilters = new SkuFilter.Builder()
                .setType(featureType)
                .setSubTypes(Arrays.asList(itemSubTypes))
                .setSupportedModes(supportedModes)
                .setSkuIds(SkuUnit.getWhiteListSkuIds())
                .setShowNonDeleted(SkuUnit.isNonDeletedSkuAllowed())
                .setConsultation(SkuUnit.isQuickLaunchConsultation())
                .build();
        boolean hasOnlyOneSkuVendor = skuManager
                .getSkuVendors(queryFilters)
                .size() == 1;

        final boolean alwaysShowBrandWall = ConsultationModeUnit.isAlwaysShowBrandWall();
        ConsultationModeUnit.log("LiveCategoryCtrl",
                "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() " + SkuUnit.getWhiteListSkuIds()
                        + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit.isNonDeletedSkuAllowed());
        ConsultationModeUnit.log("LiveCategoryCtrl",
                "[isShowOneBrandConsultationUI] Consultation enabled " + isConsultation +
                        " hasOnlyOneSkuVendor " + hasOnlyOneSkuVendor + " isAlwaysShowBrandWall " + alwaysShowBrandWall +
                        " for BeautyMode " + beautyMode +
                        " and for ItemSubType " + Lists.newArrayList(itemSubTypes) +
                        " and for supportedModes " + supportedModes);
        return  isConsultation && hasOnlyOneSkuVendor && !alwaysShowBrandWall;
    }

    /**
     * The current videoMode is applied on creation. Later changes reach the panel through
     * enterVideoMode, exitVideoMode or setVideoMode.
     */
    public LiveMakeupMenuPanel getMenuPanel()
    {
        if (menuPanel == null)
        {
            menuPanel = new LiveMakeupMenuPanel();
            menuPanel.setCamera(cameraUiRef.get());
            menuPanel.setVideoMode(videoMode);
        }
        return menuPanel;
    }

    /**
     * In consultation and video consultation the category's own item is selected. In tab mode the
     * category's parent tab is selected, and only when it differs from the highlighted one. The
     * local selectedIndex reads the adapter's highlight, not the field. The last category is saved
     * in every case.
     */
    public void selectCategory(final LiveCategory category)
    {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ||
                VideoConsultationUtility.isVideoConsultation())
        {
            selectPosition(categoryAdapter.indexOf(category), false);
        }
        else
        {
            final int selectedIndex = categoryAdapter.getSelectedPosition();
            // A highlighted position of 0 is read as TabCategory.NONE, the same as -1. With the
            // first tab highlighted, the call therefore goes on to selectPosition, which treats
            // the same index as a repeat tap.
            final TabCategory selectedTab =
                    (selectedIndex > 0) ? categoryAdapter.getItem(selectedIndex).tab : TabCategory.NONE;
            if (category.getTabCategory() != selectedTab)
            {
                selectPosition(categoryAdapter.indexOf(category.getTabCategory()), false);
            }
        }

        PreferenceHelper.setLastLiveCategory(category);
    }

    /**
     * Refreshes the list item of each category reported as downloaded, once per category.
     */
    private void observeDownloadedCategories()
    {
        // A fresh set for each subscription, so the once-per-category rule starts again whenever
        // the subscription is replaced.
        final Collection<LiveCategory> downloadedLiveCategories = EnumSet.noneOf(LiveCategory.class);
        // Disposes the previous controller's subscription before anything else, so at most one
        // subscription to the shared stream exists at a time.
        if (downloadedCategoriesDisposable != null)
        {
            downloadedCategoriesDisposable.dispose();
            downloadedCategoriesDisposable = null;
        }
        if (isBeautyAdvisor)
        {
            // Work is subscribed on the io scheduler and delivered on the main thread, because
            // markCategoryDownloaded touches the adapter. Errors are passed to the shared error
            // logger.
            downloadedCategoriesDisposable = VideoConsultationUtility.getInstance().downloadedCategories
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe((Consumer<LiveCategory>) category ->
                                    markCategoryDownloaded(downloadedLiveCategories, category),
                            RxSchedulers.ERROR_LOGGER);
        }
    }

    /**
     * Repeat reports and categories missing from the strip are ignored. The first report for a
     * category rebinds its item, and CategoryViewHolder.bind then recolours the advisor's label
     * according to readiness.
     */
    private void markCategoryDownloaded(final Collection<LiveCategory> downloadedLiveCategories, final LiveCategory category) throws Exception
    {
        if (categoryAdapter == null || categoryRecyclerView == null)
        {
            Log.d("LiveCategoryCtrl", "categoryAdapter == null || categoryRecyclerView == null");
            return;
        }
        final CategoryAdapter adapter = categoryAdapter;

        final int position = adapter.indexOf(category);
        if (position < 0 || adapter.getItem(position).category == LiveCategory.NONE)
        {
            Log.d("LiveCategoryCtrl", "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
            return;
        }
        if (downloadedLiveCategories.contains(category))
        {
            Log.d("LiveCategoryCtrl", "This category is already added");
            return;
        }
        downloadedLiveCategories.add(category);
        Log.d("LiveCategoryCtrl", "This category " + category + " add into downloadedLiveCategories");
        adapter.notifyItemChanged(position);
    }

    /**
     * Looks up the tab's position, so it has an effect only while the adapter holds tab items.
     */
    public void selectTab(final TabCategory category) {
        if (categoryAdapter != null) {
            selectPosition(categoryAdapter.indexOf(category), false);
        }
    }

    /**
     * Tries the parent tab and then the category itself. In a tab adapter the category lookup
     * gives -1, and in a category adapter the tab lookup gives -1, so only one of the two
     * selections takes effect. The category is saved even when no adapter exists.
     */
    public void updateCategorySelection(LiveCategory category)
    {
        if (categoryAdapter != null)
        {
            final int tabIndex = categoryAdapter.indexOf(category.getTabCategory());
            selectPosition(tabIndex, false);

            int categoryIndex = categoryAdapter.indexOf(category);
            selectPosition(categoryIndex, false);
        }

        PreferenceHelper.setLastLiveCategory(category);
    }

    public List<LiveCategory> getCategories() {
        return categories;
    }

    public List<TabCategory> getTabCategories() {
        return tabCategories;
    }

    /**
     * A null or empty list is ignored and keeps the old categories. The argument is copied, so
     * later changes to it do not affect the strip. The adapter always gets category items, even if
     * it held tab items before.
     */
    public void setCategories(final List<LiveCategory> categories)
    {
        if (CollectionUtils2.isEmpty(categories))
        {
            return;
        }
        this.categories = new LinkedList<>();
        this.categories.addAll(categories);

        if (categoryAdapter != null)
        {
            categoryAdapter.replaceItems(CategoryAdapter.toLiveItems(categories));
            categoryAdapter.refresh();
        }
    }

    /**
     * Hides the strip in landscape, meaning rotations of 90 and 270 degrees, and shows it again in
     * portrait.
     */
    public void onRotationChanged(final int rotation)
    {
        final boolean isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        setCategoryVisibility(isLandscape ? View.GONE : View.VISIBLE);
    }

    public void setListener(final CategoryListener listener)
    {
        categoryListener = listener;
    }

    /**
     * Consultation mode only. When isHideLiveCamCategory is true on its own, the constructor still
     * calls removeAll with the hidden list, which may be empty.
     */
    private boolean hasConsultationRestrictions()
    {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                (ConsultationModeUnit.getBrandSetting().isHideLiveCamCategory()
                        || !CollectionUtils2.isEmpty(ConsultationModeUnit.getBrandSetting().getHiddenCategories()));
    }

    /**
     * Only the cached looks-with-favourite, looks and effects panels are included. Nulls are
     * dropped, and Guava's toSet returns an immutable set.
     */
    public Set<? extends PanelListener> getPanels()
    {
        return FluentIterable.of(
                looksWithFavoritePanel,
                looksPanel,
                effectsPanel)
                .filter(Predicates.notNull())
                .toSet();
    }

    void showFavoriteRedDot()
    {
        bottomTab.showFavoriteRedDot();
    }

    void hideFavoriteRedDot()
    {
        bottomTab.hideFavoriteRedDot();
    }

    /**
     * Sets the static flag first, so items whose view types are queried later use the video
     * layouts. Then it updates the menu panel, swaps the bottom bar's labels and asks the strip
     * for a new layout pass.
     */
    void enterVideoMode()
    {
        videoMode = true;

        if (menuPanel != null)
        {
            menuPanel.setVideoMode(true);
        }
        
        bottomTab.showVideoLabels();

        if (categoryRecyclerView != null)
        {
            categoryRecyclerView.requestLayout();
        }
    }

    void exitVideoMode()
    {
        videoMode = false;

        if (menuPanel != null)
        {
            menuPanel.setVideoMode(false);
        }
        
        bottomTab.showPhotoLabels();

        if (categoryRecyclerView != null)
        {
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * Forwards the flag to the menu panel only. The static videoMode and the bottom-bar labels are
     * left as they are.
     */
    public void setVideoMode(final boolean videoMode)
    {
        if (menuPanel != null)
        {
            menuPanel.setVideoMode(videoMode);
        }
    }

    /**
     * onCategorySelected is called for category items. onTabCategorySelected is called for tab
     * items and for bottom-bar tabs.
     */
    public interface CategoryListener
    {
        void onCategorySelected(LiveCategory category);

        void onTabCategorySelected(TabCategory category);
    }

    private static class CategoryAdapterFactory {
        /**
         * Accessibility layouts exist only for category lists. Tab lists always get the standard
         * adapter.
         */
        static CategoryAdapter create(final Activity activity, final List<LiveCategory> categories, final boolean show) {
            return show ?
                    new AccessibilityCategoryAdapter(activity, AccessibilityCategoryAdapter.toAccessibilityItems(categories)) :
                    new CategoryAdapter(activity, CategoryAdapter.toLiveItems(categories));
        }

        static CategoryAdapter create(Activity activity, List<TabCategory> tabs) {
            return new CategoryAdapter(activity, CategoryAdapter.toTabItems(tabs));
        }
    }

    /**
     * Each item's view type is the ordinal of a ViewType constant, and the same enum's values()
     * list is handed to ListAdapter, so the two line up as long as both come from one enum. The
     * accessibility subclass keeps this pairing with its own enum.
     */
    private static class CategoryAdapter
            extends ListAdapter<CategoryAdapter.BaseCategoryHolder.CategoryItemBase,
            CategoryAdapter.BaseCategoryHolder>
    {
        static List<BaseCategoryHolder.CategoryItemBase> toLiveItems(final List<LiveCategory> categories)
        {
            final List<BaseCategoryHolder.CategoryItemBase> items = new ArrayList<>();
            for (final LiveCategory category : categories)
            {
                items.add(new BaseCategoryHolder.CategoryItem(category));
            }

            return items;
        }

        static List<BaseCategoryHolder.CategoryItemBase> toTabItems(final List<TabCategory> tabs)
        {
            final List<BaseCategoryHolder.CategoryItemBase> items = new ArrayList<>();

            // Every tab gets small padding when PREMIUM is in the list. Example: initTabMode with
            // PREMIUM gives six items, all with small padding, while without it five items use the
            // normal layouts.
            boolean containsPremium = tabs.contains(TabCategory.PREMIUM);
            for (final TabCategory tab : tabs)
            {
                boolean smallPadding = containsPremium;
                items.add(new BaseCategoryHolder.CategoryItem(tab, smallPadding));
            }

            return items;
        }

        CategoryAdapter(final Activity activity, final List<BaseCategoryHolder.CategoryItemBase> items)
        {
            this(activity, items, Arrays.asList(ViewType.values()));
        }

        CategoryAdapter(final Activity activity,
                        final List<BaseCategoryHolder.CategoryItemBase> items,
                        final List<? extends ActionTriggers.ViewTypeFactory<BaseCategoryHolder>> viewTypes)
        {
            super(activity, viewTypes);
            replaceItems(items);
        }

        @Override
        public int getItemViewType(int position)
        {
            final BaseCategoryHolder.CategoryItemBase item = this.getItem(position);
            return item.getViewType();
        }

        @Override
        public void onBindViewHolder(BaseCategoryHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);
            holder.bind(this.getItem(position));
        }

        /**
         * Returns the first item holding this category, or -1 for an empty adapter or no match.
         * Tab items hold NONE, so passing NONE can match them.
         */
        int indexOf(final LiveCategory category)
        {
            if (getItemCount() <= 0)
            {
                return -1;
            }
            for (int i = 0; i < getItemCount(); ++i)
            {
                if (getItem(i).category == category)
                {
                    return i;
                }
            }
            return -1;
        }

        int indexOf(final TabCategory category)
        {
            if (getItemCount() <= 0)
            {
                return -1;
            }
            for (int i = 0; i < getItemCount(); ++i)
            {
                if (getItem(i).tab == category)
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Holders double as the trigger events passed to the item trigger listeners, which read
         * the tapped position from them.
         */
        private abstract static class BaseCategoryHolder extends ActionTriggers.TriggerEvent
        {
            protected BaseCategoryHolder(final View view)
            {
                super(view);
            }

            public abstract void bind(CategoryItemBase item);

            /**
             * Exactly one of the two fields is set by the constructor that is used. The other
             * keeps NONE, which is what the indexOf lookups and bind rely on.
             */
            private abstract static class CategoryItemBase implements ListAdapter.ListItem
            {
                private LiveCategory category = LiveCategory.NONE;
                private TabCategory tab = TabCategory.NONE;

                CategoryItemBase(final LiveCategory category)
                {
                    this.category = category;
                }

                CategoryItemBase(final TabCategory tab)
                {
                    this.tab = tab;
                }

                public abstract int getViewType();
            }

            private static class CategoryItem extends CategoryItemBase
            {
                private boolean smallPadding;

                CategoryItem(final LiveCategory category)
                {
                    super(category);
                }

                CategoryItem(final TabCategory tab, final boolean useSmallPadding)
                {
                    super(tab);
                    smallPadding = useSmallPadding;
                }

                /**
                 * Precedence: video consultation gives the advisor or user flat layout,
                 * consultation mode gives DEFAULT, then the small-padding flag and videoMode pick
                 * one of four tab layouts. The static flags are read on each call, so a change
                 * applies the next time the type is queried.
                 */
                @Override
                public int getViewType()
                {
                    if (VideoConsultationUtility.isVideoConsultation()) {
                        return (isBeautyAdvisor
                                ? ViewType.BA_FLATTEN
                                : ViewType.USER_FLATTEN).ordinal();
                    }

                    if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                        return ViewType.DEFAULT.ordinal();
                    }

                    if (smallPadding) {
                        return (videoMode ? ViewType.SMALLER_PADDING_VIDEO_MODE : ViewType.SMALLER_PADDING_PHOTO_MODE
                        ).ordinal();
                    }

                    return (videoMode ? ViewType.VIDEO_MODE : ViewType.PHOTO_MODE).ordinal();
                }
            }

            /**
             * Returns the accessibility enum's DEFAULT ordinal, which is 0, the position of
             * DEFAULT in the list that AccessibilityCategoryAdapter passes on.
             */
            private static class AccessibilityCategoryItem extends CategoryItemBase {
                AccessibilityCategoryItem(final LiveCategory category) {
                    super(category);
                }

                @Override
                public int getViewType() {
                    return AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
                }
            }
        }

        /**
         * Each constant inflates its layout into a CategoryViewHolder. PADDING instead builds a
         * blank spacer view in code.
         */
        enum ViewType implements ActionTriggers.ViewTypeFactory<BaseCategoryHolder>
        {
            DEFAULT(R.layout.item_makeup_category)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            PHOTO_MODE(R.layout.item_makeup_category_photo)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            VIDEO_MODE(R.layout.item_makeup_category_video)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item)
                    {
                        @Override
                        public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public CategoryViewHolder createHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(layoutId, parent, false);
                            return new CategoryViewHolder(itemView);
                        }
                    },
            /**
             * The -1 layout id is not inflated. The spacer view is created directly.
             */
            PADDING(-1)
                    {
                        @Override
                        public PaddingHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return createHolder(inflater, parent);
                        }

                        public PaddingHolder createHolder(final LayoutInflater inflater, final ViewGroup parent)
                        {
                            final Context context = parent.getContext();
                            final View view = new View(context);
                            view.setLayoutParams(new ViewGroup.LayoutParams(ViewType.paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                            return new PaddingHolder(view);
                        }
                    },
            ;

            final int layoutId;

            ViewType(final int layoutId)
            {
                this.layoutId = layoutId;
            }

            /**
             * Half of the screen width left after subtracting the t100dp dimension, rounded.
             * Example: a 1080 px wide screen where the dimension resolves to 300 px gives (1080 -
             * 300) * 0.5 = 390 px.
             */
            private static int paddingWidth()
            {
                final DisplayMetrics displayMetrics = Globals.getInstance().getResources().getDisplayMetrics();
                final float width = (displayMetrics.widthPixels - DimenUtils.getDimension(R.dimen.t100dp)) * 0.5f;
                return Math.round(width);
            }
        }

        /**
         * Layouts differ in which of these views they contain, so each lookup may return null, and
         * bind checks label and redDot before use.
         */
        private static class CategoryViewHolder extends BaseCategoryHolder
        {
            protected final TextView label;
            protected final ImageView icon;
            protected final View redDot;

            CategoryViewHolder(View itemView)
            {
                super(itemView);

                label = (TextView)itemView.findViewById(R.id.category);
                if (label != null)
                {
                    // The accessibility subclass overrides this typeface on each bind.
                    label.setTypeface(Typeface.SANS_SERIF);
                }
                icon = (ImageView)itemView.findViewById(R.id.categoryImage);
                redDot = itemView.findViewById(R.id.redDot);
            }

            @Override
            public void bind(BaseCategoryHolder.CategoryItemBase item)
            {
                if (label != null)
                {
                    if (item.category != LiveCategory.NONE)
                    {
                        // Category labels are upper-cased in the app's locale.
                        label.setText(Globals.getInstance().getString(item.category.textId)
                                .toUpperCase(LocaleUtils.getLocale()));

                        // On the advisor's flat layout a ready category gets the selector colours,
                        // falling back to white if they cannot be loaded. A category not yet ready
                        // gets the dimmed highlight colour. markCategoryDownloaded rebinds the
                        // item once it becomes ready.
                        if (VideoConsultationUtility.isVideoConsultation() &&
                                isBeautyAdvisor &&
                                item.getViewType() == ViewType.BA_FLATTEN.ordinal())
                        {
                            if (VideoConsultationUtility.getInstance().getReadyCategories().contains(item.category))
                            {
                                try {
                                    label.setTextColor(
                                            ContextCompat.getColorStateList(
                                                    AppContext.getContext(),
                                                    R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba));
                                } catch (Throwable e) {
                                    Log.e("LiveCategoryCtrl", "getColorStateList fail", e);
                                    label.setTextColor(ColorUtils.getColor(R.color.white));
                                }
                            }
                            else
                            {
                                label.setTextColor(ColorUtils.getColor(R.color.text_highlight_alpha));
                            }
                        }
                    }
                    else if (item.tab != TabCategory.NONE)
                    {
                        switch (item.tab)
                        {
                            // The favourite tab is drawn as an icon only, which is why its text id
                            // is 0.
                            case FAVORITE_LOOKS:
                                label.setVisibility(View.GONE);
                                icon.setVisibility(View.VISIBLE);
                                break;
                            default:
                                label.setText(Globals.getInstance().getString(item.tab.getTextId())
                                        .toUpperCase(LocaleUtils.getLocale()));
                                label.setVisibility(View.VISIBLE);
                                icon.setVisibility(View.GONE);
                        }
                    }
                }

                if (redDot != null && item.tab != TabCategory.NONE)
                {
                    switch (item.tab)
                    {
                        case PREMIUM:
                            // The premium tab shows its red dot until the tab has been visited
                            // once. Every other tab's dot is kept INVISIBLE.
                            redDot.setVisibility(PreferenceHelper.isPremiumTabVisited() ? View.INVISIBLE : View.VISIBLE);
                            break;
                        default:
                            redDot.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Spacer holder with nothing to bind.
         */
        private static class PaddingHolder extends BaseCategoryHolder
        {
            PaddingHolder(final View view)
            {
                super(view);
            }

            @Override
            public void bind(final BaseCategoryHolder.CategoryItemBase item)
            {

            }
        }
    }

    /**
     * Uses its own two-value view-type enum, so AccessibilityCategoryItem's DEFAULT ordinal of 0
     * selects the accessibility layout.
     */
    private static class AccessibilityCategoryAdapter extends CategoryAdapter {
        static List<CategoryAdapter.BaseCategoryHolder.CategoryItemBase> toAccessibilityItems(final List<LiveCategory> categories) {
            final List<CategoryAdapter.BaseCategoryHolder.CategoryItemBase> items = new ArrayList<>();
            for (final LiveCategory category : categories) {
                items.add(new CategoryAdapter.BaseCategoryHolder.AccessibilityCategoryItem(category));
            }
            return items;
        }

        AccessibilityCategoryAdapter(final Activity activity, final List<CategoryAdapter.BaseCategoryHolder.CategoryItemBase> items) {
            super(activity, items, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements ActionTriggers.ViewTypeFactory<CategoryAdapter.BaseCategoryHolder> {
            DEFAULT {
                @Override
                public AccessibilityViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public AccessibilityViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_makeup_category_accessibility, parent, false);
                    return new AccessibilityViewHolder(itemView);
                }
            },
            PADDING {
                @Override
                public CategoryAdapter.PaddingHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public CategoryAdapter.PaddingHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final Context context = parent.getContext();
                    final View view = new View(context);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewType.paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The spacer is excluded from accessibility so screen readers skip it.
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    return new CategoryAdapter.PaddingHolder(view);
                }
            };

            private static int paddingWidth() {
                final DisplayMetrics displayMetrics = Globals.getInstance().getResources().getDisplayMetrics();
                final float width = (displayMetrics.widthPixels - DimenUtils.getDimension(R.dimen.t100dp)) * 0.5f;
                return Math.round(width);
            }
        }
    }

    /**
     * Bold text when the label is activated at bind time, so a highlight change shows only after
     * the item is rebound. The content description is the category name followed by the
     * accessibility button suffix.
     */
    private static class AccessibilityViewHolder extends CategoryAdapter.CategoryViewHolder {
        AccessibilityViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final CategoryAdapter.BaseCategoryHolder.CategoryItemBase item) {
            if (label != null) {
                label.setTypeface(
                        label.isActivated() ? Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF);
                label.setText(Globals.getInstance().getString(item.category.textId)
                        .toUpperCase(LocaleUtils.getLocale()));
                label.setContentDescription(
                        Globals.getInstance().getString(item.category.textId)
                                + Globals.getInstance().getString(R.string.accessibility_button));
            }
        }
    }

    /**
     * Each of the five tabs has a photo-mode view and a video-mode view. updateTabSelection keeps
     * the selected state of both sets in step and then notifies the listener. Clicks go through
     * the task helper's guard, and the favourite tab first checks whether any favourites exist.
     */
    private static class BottomTabBar
    {
        private final View container;
        private final AsyncTaskHelper taskHelper;

        private final View effectsTab;
        private final View hairTab;
        private final View favoriteTab;
        private final View looksTab;
        private final View makeupTab;
        private final TextView effectsText;
        private final TextView hairText;
        private final TintableImageView favoriteIcon;
        private final TextView looksText;
        private final TextView makeupText;
        private final View effectsTextVideo;
        private final View hairTextVideo;
        private final View favoriteIconVideo;
        private final View favoriteRedDot;
        private final View looksTextVideo;
        private final View makeupTextVideo;

        private final TabSelectionListener listener;
        private final FavoriteChecker favoriteChecker;

        BottomTabBar(AsyncTaskHelper taskHelper,
                     View container,
                     TabSelectionListener listener,
                     FavoriteChecker favoriteChecker)
        {
            this.taskHelper = taskHelper;

            // container
            this.container = container;

            // tabs
            effectsTab = container.findViewById(R.id.liveCameraMenuBottomTabEffects);
            hairTab = container.findViewById(R.id.liveCameraMenuBottomTabHair);
            favoriteTab = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
            looksTab = container.findViewById(R.id.liveCameraMenuBottomTabLooks);
            makeupTab = container.findViewById(R.id.liveCameraMenuBottomTabMakeup);

            // photo mode
            effectsText = (TextView)container.findViewById(R.id.liveCameraMenuBottomTabEffectsText);
            hairText = (TextView)container.findViewById(R.id.liveCameraMenuBottomTabHairText);
            favoriteIcon = (TintableImageView)container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage);
            looksText = (TextView)container.findViewById(R.id.liveCameraMenuBottomTabLooksText);
            makeupText = (TextView)container.findViewById(R.id.liveCameraMenuBottomTabMakeupText);

            // video mode
            effectsTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
            hairTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
            favoriteIconVideo = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
            favoriteRedDot = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);
            looksTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);
            makeupTextVideo = container.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);

            this.listener = listener;
            this.favoriteChecker = favoriteChecker;

            // The effects tab is hidden in consultation mode, and the hair tab is hidden on KitKat
            // and older.
            effectsTab.setVisibility(
                    QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? View.GONE : View.VISIBLE);

            hairTab.setVisibility(
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);

            // Runs in the constructor, after the views and the checker are assigned, because the
            // callback may call showFavoriteRedDot.
            initFavoriteRedDot();

            bindClicks();
        }

        void initFavoriteRedDot()
        {
            favoriteChecker.hasFavorite(hasFavorite ->
                onFavoriteRedDotCheck(hasFavorite),
                exception -> onRedDotError(exception)
            );
        }

        private void onFavoriteRedDotCheck(Boolean hasFavorite) throws Exception
        {
            Log.d("LiveCategoryCtrl", "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
            // The red dot appears only when favourites exist and the pending flag is still set.
            if (hasFavorite && PreferenceHelper.isFavoriteRedDotPending())
            {
                showFavoriteRedDot();
            }
        }

        private static void onRedDotError(Throwable exception) throws Exception
        {
            Log.e("LiveCategoryCtrl", "initFavoriteLooksRedDot error: ", exception);
        }

        void setContainerVisibility(int visibility)
        {
            container.setVisibility(visibility);
        }

        /**
         * Swaps the two label sets. Selection state is not copied over, which is why
         * updateTabSelection sets both sets.
         */
        void showVideoLabels()
        {
            effectsText.setVisibility(View.GONE);
            hairText.setVisibility(View.GONE);
            favoriteIcon.setVisibility(View.GONE);
            looksText.setVisibility(View.GONE);
            makeupText.setVisibility(View.GONE);

            effectsTextVideo.setVisibility(View.VISIBLE);
            hairTextVideo.setVisibility(View.VISIBLE);
            favoriteIconVideo.setVisibility(View.VISIBLE);
            looksTextVideo.setVisibility(View.VISIBLE);
            makeupTextVideo.setVisibility(View.VISIBLE);
        }

        void showPhotoLabels()
        {
            effectsText.setVisibility(View.VISIBLE);
            hairText.setVisibility(View.VISIBLE);
            favoriteIcon.setVisibility(View.VISIBLE);
            looksText.setVisibility(View.VISIBLE);
            makeupText.setVisibility(View.VISIBLE);

            effectsTextVideo.setVisibility(View.GONE);
            hairTextVideo.setVisibility(View.GONE);
            favoriteIconVideo.setVisibility(View.GONE);
            looksTextVideo.setVisibility(View.GONE);
            makeupTextVideo.setVisibility(View.GONE);
        }

        void showFavoriteRedDot()
        {
            favoriteRedDot.setVisibility(View.VISIBLE);
        }

        void hideFavoriteRedDot()
        {
            favoriteRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * First checks, on whichever variant is visible, whether the tab is already selected. If
         * it is, the method returns without notifying the listener. Otherwise it sets the selected
         * state, typeface and tint of every tab, clears the favourite red dot when needed, and
         * calls the listener.
         */
        private void updateTabSelection(TabCategory category, boolean byUser)
        {
            boolean isTabSelected = false;
            switch (category)
            {
                case EFFECTS:
                    isTabSelected = (effectsText.getVisibility() == View.VISIBLE)
                            ? effectsText.isSelected() :
                            effectsTextVideo.isSelected();
                    break;
                case HAIR:
                    isTabSelected = (hairText.getVisibility() == View.VISIBLE)
                            ? hairText.isSelected() :
                            hairTextVideo.isSelected();
                    break;
                case FAVORITE_LOOKS:
                    isTabSelected = (favoriteIcon.getVisibility() == View.VISIBLE) ?
                            favoriteIcon.isSelected() :
                            favoriteIconVideo.isSelected();
                    break;
                case LOOKS:
                    isTabSelected = (looksText.getVisibility() == View.VISIBLE) ?
                            looksText.isSelected() :
                            looksText.isSelected();
                    break;
                case MAKEUP:
                    isTabSelected = (makeupText.getVisibility() == View.VISIBLE) ?
                            makeupText.isSelected() :
                            makeupTextVideo.isSelected();
                    break;
            }

            if (isTabSelected)
            {
                return;
            }

            // photo mode
            effectsText.setSelected(category == TabCategory.EFFECTS);
            effectsText.setTypeface(null,
                    (category == TabCategory.EFFECTS) ? Typeface.BOLD : Typeface.NORMAL);
            hairText.setSelected(category == TabCategory.HAIR);
            hairText.setTypeface(null,
                    (category == TabCategory.HAIR) ? Typeface.BOLD : Typeface.NORMAL);

            favoriteIcon.setSelected(category == TabCategory.FAVORITE_LOOKS);
            favoriteIcon.setColorFilter((category == TabCategory.FAVORITE_LOOKS) ?
                    ContextCompat.getColorStateList(AppContext.getContext(), R.color.live_cam_menu_tab_text_highlight) : null);
            // Selecting the favourite tab while its dot is showing hides the dot and clears both
            // preference flags, so initFavoriteRedDot will not show it again.
            if (category == TabCategory.FAVORITE_LOOKS && favoriteRedDot.getVisibility() == View.VISIBLE)
            {
                hideFavoriteRedDot();
                PreferenceHelper.setFavoriteRedDotPending(false);
                PreferenceHelper.setFavoriteRedDotShown(false);
            }

            looksText.setSelected(category == TabCategory.LOOKS);
            looksText.setTypeface(null,
                    (category == TabCategory.LOOKS) ? Typeface.BOLD : Typeface.NORMAL);
            makeupText.setSelected(category == TabCategory.MAKEUP);
            makeupText.setTypeface(null,
                    (category == TabCategory.MAKEUP) ? Typeface.BOLD : Typeface.NORMAL);

            // video mode
            effectsTextVideo.setSelected(category == TabCategory.EFFECTS
            );
            hairTextVideo.setSelected(category == TabCategory.HAIR);
            favoriteIconVideo.setSelected(category == TabCategory.FAVORITE_LOOKS);
            looksTextVideo.setSelected(category == TabCategory.LOOKS);
            makeupTextVideo.setSelected(category == TabCategory.MAKEUP);

            // Called only after the selection state has changed, so a repeat click on the same tab
            // never reaches the controller's listener.
            listener.onTabSelected(category, byUser);
        }

        private void bindClicks()
        {
            effectsTab.setOnClickListener(taskHelper.guard(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateTabSelection(TabCategory.EFFECTS, true);
                }
            }));
            hairTab.setOnClickListener(taskHelper.guard(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateTabSelection(TabCategory.HAIR, true);
                }
            }));
            favoriteTab.setOnClickListener(taskHelper.guard(this::onFavoriteTabClick));

            looksTab.setOnClickListener(taskHelper.guard(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateTabSelection(TabCategory.LOOKS, true);
                }
            }));
            makeupTab.setOnClickListener(taskHelper.guard(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    updateTabSelection(TabCategory.MAKEUP, true);
                }
            }));
        }

        /**
         * Asynchronous check. Having favourites selects the tab. No favourites, or an error, goes
         * to onEmptyFavorites, which shows the no-favourites dialog.
         */
        private void onFavoriteTabClick(View v)
        {
            favoriteChecker.hasFavorite(hasFavorite ->
                    onFavoriteChecked(hasFavorite),
                exception -> onFavoriteCheckError(exception)
            );
        }

        private void onFavoriteChecked(Boolean hasFavorite) throws Exception
        {
            Log.d("LiveCategoryCtrl", "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            if (hasFavorite)
            {
                updateTabSelection(TabCategory.FAVORITE_LOOKS, true);
            }
            else
            {
                listener.onEmptyFavorites(TabCategory.FAVORITE_LOOKS);
            }
        }

        private void onFavoriteCheckError(Throwable exception) throws Exception
        {
            Log.e("LiveCategoryCtrl", "mTabFavoriteLooks onClick error: ", exception);
            listener.onEmptyFavorites(TabCategory.FAVORITE_LOOKS);
        }

        /**
         * The controller supplies checkFavoriteLooks here, which delivers its result on the main
         * thread.
         */
        interface FavoriteChecker
        {
            void hasFavorite(
                    final Consumer<? super Boolean> onSuccess,
                    final Consumer<? super Throwable> onError);
        }

        /**
         * onTabSelected follows a real selection change. onEmptyFavorites is called when the
         * favourite tab was tapped but no favourites were found or the check failed.
         */
        interface TabSelectionListener
        {
            void onTabSelected(TabCategory tab, boolean byUser);

            void onEmptyFavorites(TabCategory tab);
        }
    }
}
