/*
 * Builds up to three social-feed cards (target, feature-room, trending) below an edited photo or
 * on a launcher screen, each filled from a result-pages network request. On the result page, the
 * constructor derives a target action code and up to five feature-room codes from the current edit
 * data and saves them to PreferenceHelper. The launcher constructor takes those values from its
 * caller. initCards creates the cards and starts one query per card. Each response is filtered
 * against a per-card history file, cut to a three-post page and bound to the card's views by
 * CardBinder. The CardActions chosen for the source then send analytics events as cards and posts
 * are shown and clicked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDailyHoroscopeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKResultPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.ActionTable;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.perfectcorp.model.Model;
import com.perfectcorp.utility.CacheFiles;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.AppContext;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.PromisedTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import w.PfImageView;
import w.ScrollView;

public final class ResultPageBCActionUnit {

    /**
     * Maps the thumbnail key of specific preset looks to a fixed target action code. Regional
     * variants of one look share a code, so several keys can give the same value. A key found here
     * takes priority over every other way of choosing the target action.
     */
    private static final ImmutableMap<String, String> TARGET_THUMBNAILS = new ImmutableMap.Builder<String, String>().
            put("151209_AmyAdams_thumb", "CL_Amy_Adams").
            put("160401_Mothers_day_01", "CL_Beyonce").
            put("160401_Mothers_day_01_usa", "CL_Beyonce").
            put("20151204_InStyle_Emma_Roberts", "CL_Emma_Roberts").
            put("160401_Mothers_day_02", "CL_Gwyneth_Paltrow").
            put("160401_Mothers_day_02_usa", "CL_Gwyneth_Paltrow").
            put("160401_Mothers_day_04", "CL_Jessica_Alba").
            put("160401_Mothers_day_04_usa", "CL_Jessica_Alba").
            put("160401_Mothers_day_03", "CL_Jennifer_Lopez").
            put("160401_Mothers_day_03_usa", "CL_Jennifer_Lopez").
            put("160323_Karrueche_Tran", "CL_Karrueche").
            put("160503_metgala_01", "CL_Kristen_Stewart").
            put("160503_metgala_us_01", "CL_Kristen_Stewart").
            put("160503_metgala_02", "CL_Kylie_Jenner").
            put("160503_metgala_us_02", "CL_Kylie_Jenner").
            put("160229_mod_01", "CL_Olivia_Holt").
            put("Rocky_Barnes_thumb_01", "CL_Rocky_Barnes").
            put("20151223_Serayah_McNeill", "CL_Serayah").
            put("160503_metgala_03", "CL_Taylor_Swift").
            put("160503_metgala_us_03", "CL_Taylor_Swift").
            put("zd_151021_01", "CL_Zendaya").
            build();

    /**
     * Maps each beauty mode to its feature-room action code. collectModes iterates only these
     * keys, so a mode absent here never becomes a feature-room action even if it has an effect.
     * ImmutableMap keeps insertion order, so modes are collected in the order listed before they
     * are shuffled.
     */
    private static final ImmutableMap<BeautyMode, String> BEAUTY_MODE_CODES = new ImmutableMap.Builder<BeautyMode, String>().
            put(BeautyMode.LIP_STICK, "Lipstick").
            put(BeautyMode.SKIN_TONER, "Foundation").
            put(BeautyMode.EYE_BROW, "Eyebrows").
            put(BeautyMode.EYE_LASHES, "Eye_lashes").
            put(BeautyMode.EYE_LINES, "Eye_Liner").
            put(BeautyMode.FACE_RESHAPER, "Face_Reshape").
            put(BeautyMode.BLUSH, "Blush").
            put(BeautyMode.TEETH_WHITENER, "Teeth_Whitener").
            put(BeautyMode.FACE_CONTOUR, "Face_Contour").
            put(BeautyMode.CONTOUR_NOSE, "Nose_Enhance").
            put(BeautyMode.SHINE_REMOVAL, "Shine_Removal").
            put(BeautyMode.EYE_SHADOW, "Eye_Shadow").
            put(BeautyMode.WIG, "Wig").
            put(BeautyMode.EYE_ENLARGER, "Eye_Enlarger").
            put(BeautyMode.HAIR_DYE, "Hair_Color").
            put(BeautyMode.EYE_WEAR, "Eye_Wear").
            put(BeautyMode.BLEMISH_REMOVAL, "Blemish_Removal").
            put(BeautyMode.EYE_BAG_REMOVAL, "Eye_bag_Removal").
            put(BeautyMode.SKIN_SMOOTHER, "Skin_Smoother").
            build();

    /**
     * Splits EYE_LASHES by the sub type of the applied SKU: false eyelashes get their own code,
     * while mascara and the no-subtype case share the plain eyelash code. Any other sub type has
     * no entry here.
     */
    private static final ImmutableMap<ItemSubType, String> SUB_TYPE_CODES = ImmutableMap.of(
            ItemSubType.EYELASHES, "Fake_Eyelash",
            ItemSubType.MASCARA, "Eye_lashes",
            ItemSubType.NONE, "Eye_lashes");

    /**
     * Maps a lipstick palette GUID to a colour group whose action code becomes the target action
     * when no thumbnail or brand action applies. Many palettes share a group. A palette missing
     * from this map resolves to LipColorAction.NONE.
     */
    private static final ImmutableMap<String, LipColorAction> LIP_ACTIONS = new ImmutableMap.Builder<String, LipColorAction>().
            put("EA_20151109_LS_01_01", LipColorAction.BROWN).
            put("EA_20151109_LS_01_02", LipColorAction.PINK).
            put("EA_20151109_LS_01_05", LipColorAction.NUDE).
            put("EA_20151109_LS_01_03", LipColorAction.RED).
            put("EA_20151109_LS_01_04", LipColorAction.ORANGE).
            put("EA_20151109_LS_01_06", LipColorAction.NUDE).
            put("EA_20151109_LS_01_07", LipColorAction.PINK).
            put("EA_20151109_LS_02_01", LipColorAction.RED).
            put("EA_20151109_LS_02_02", LipColorAction.ORANGE).
            put("EA_20151109_LS_02_03", LipColorAction.NUDE).
            put("EA_20151109_LS_02_04", LipColorAction.RED).
            put("EA_20151109_LS_02_05", LipColorAction.PINK).
            put("EA_20151109_LS_02_06", LipColorAction.RED).
            put("EA_20151109_LS_02_07", LipColorAction.BROWN).
            put("EA_20151224_LS_01_01", LipColorAction.RED).
            put("EA_8CR2_20151109_LS_01_01", LipColorAction.RED).
            put("EA_8CR2_20151109_LS_01_02", LipColorAction.PINK).
            put("EA_8CR2_20151109_LS_01_07", LipColorAction.NUDE).
            put("EA_8CR2_20151109_LS_01_03", LipColorAction.BROWN).
            put("EA_8CR2_20151109_LS_01_04", LipColorAction.RED).
            put("EA_8CR2_20151109_LS_01_05", LipColorAction.RED).
            put("EA_8CR2_20151109_LS_01_06", LipColorAction.PINK).
            put("EA_8CR2_20151109_LS_01_08", LipColorAction.PURPLE).
            put("EA_8CR2_20151109_LS_01_09", LipColorAction.NUDE).
            put("LAG_20160326_LS_01_01", LipColorAction.RED).
            put("LAG_20160326_LS_01_02", LipColorAction.RED).
            put("LAG_20160326_LS_01_03", LipColorAction.ORANGE).
            put("LAG_20160326_LS_01_04", LipColorAction.ORANGE).
            put("LAG_20160326_LS_01_05", LipColorAction.NUDE).
            put("LAG_20160326_LS_02_01", LipColorAction.ORANGE).
            put("LAG_20160326_LS_02_02", LipColorAction.RED).
            put("LAG_20160326_LS_02_03", LipColorAction.NUDE).
            put("lipstick_palette_02_01", LipColorAction.PINK).
            put("lipstick_palette_02_02", LipColorAction.NUDE).
            put("lipstick_palette_02_03", LipColorAction.PURPLE).
            put("lipstick_palette_02_04", LipColorAction.PURPLE).
            put("lipstick_palette_01_01", LipColorAction.PINK).
            put("lipstick_palette_01_02", LipColorAction.PINK).
            put("lipstick_palette_01_23_150903", LipColorAction.PINK).
            put("lipstick_palette_01_03", LipColorAction.RED).
            put("lipstick_palette_01_04", LipColorAction.RED).
            put("lipstick_palette_01_05", LipColorAction.RED).
            put("lipstick_palette_01_06", LipColorAction.PINK).
            put("lipstick_palette_01_07", LipColorAction.NUDE).
            put("lipstick_palette_01_08", LipColorAction.RED).
            put("lipstick_palette_01_09", LipColorAction.PINK).
            put("lipstick_palette_01_10", LipColorAction.PINK).
            put("lipstick_palette_01_19", LipColorAction.PINK).
            put("lipstick_palette_01_39", LipColorAction.PURPLE).
            put("lipstick_palette_01_11", LipColorAction.PURPLE).
            put("lipstick_palette_01_25", LipColorAction.PURPLE).
            put("lipstick_palette_01_36", LipColorAction.PURPLE).
            put("lipstick_palette_01_12", LipColorAction.PURPLE).
            put("lipstick_palette_01_33", LipColorAction.PURPLE).
            put("lipstick_palette_01_30", LipColorAction.PURPLE).
            put("lipstick_palette_01_35", LipColorAction.PINK).
            put("lipstick_palette_01_31", LipColorAction.RED).
            put("lipstick_palette_01_13", LipColorAction.RED).
            put("lipstick_palette_01_20", LipColorAction.RED).
            put("lipstick_palette_01_34", LipColorAction.ORANGE).
            put("lipstick_palette_01_38", LipColorAction.ORANGE).
            put("lipstick_palette_01_24_150903", LipColorAction.NUDE).
            put("lipstick_palette_01_18", LipColorAction.NUDE).
            put("lipstick_palette_01_32", LipColorAction.NUDE).
            put("lipstick_palette_01_37", LipColorAction.RED).
            put("lipstick_palette_01_27", LipColorAction.RED).
            put("lipstick_palette_01_40", LipColorAction.RED).
            put("lipstick_palette_01_21", LipColorAction.RED).
            put("lipstick_palette_01_29", LipColorAction.BROWN).
            put("lipstick_palette_01_15", LipColorAction.PURPLE).
            put("lipstick_palette_01_26", LipColorAction.PURPLE).
            put("lipstick_palette_01_28", LipColorAction.PURPLE).
            put("lipstick_palette_01_47", LipColorAction.ORANGE).
            build();

    /**
     * Shared generator used to pick which remaining feature-room action each feature-room query
     * consumes.
     */
    private final Random random = new Random();

    /**
     * Persists one paging offset per ActionType, keyed by the enum constant's name, with 3 as the
     * default when nothing is stored yet. preloadImages advances it and buildResultItem reads it
     * to pick which three posts to show.
     */
    private final PreferenceStore log = new PreferenceStore("ResultPageBCActionUnit");

    /**
     * Set by initCards and read only when a launcher card finishes loading, to recheck which cards
     * are on screen.
     */
    private ScrollView scrollView;
    /**
     * One-shot callback run by whichever card finishes loading first, then cleared so later cards
     * do not run it again.
     */
    private Runnable postTask;
    /**
     * Cards in creation order: target, feature room, then trending if requested. A non-empty list
     * marks initCards as already done.
     */
    private final List<BaseCard> cards = new LinkedList<>();

    /**
     * Null in the launcher constructor; only the resolution helpers called from the result-page
     * constructor read it.
     */
    private final DataEditCenter editCenter;

    /**
     * Empty string means no target action, in which case the target card shows a feature-room
     * result instead.
     */
    private final String targetAction;
    /**
     * Consumed destructively: each feature-room query removes the code it uses, so two cards
     * querying in turn get different codes.
     */
    private final List<String> featureRoomActions;

    /**
     * Analytics callbacks picked once by createCardActions for this source; the card subclasses
     * forward their lifecycle events here.
     */
    final CardActions actions;
    private final String thumbnailKey;

    /**
     * Decides history files, analytics flavour, click referrer and what happens when a card
     * finishes loading.
     */
    private final Source source;

    /**
     * Owner of the RxJava subscriptions each card's bind adds, so pending queries end with the
     * host.
     */
    private final DisposableHost disposables;

    /**
     * Result-page constructor; field order matters. thumbnailKey and editCenter must be set before
     * resolveTargetAction reads them, and targetAction must exist before createCardActions calls
     * hasTargetAction.
     */
    public ResultPageBCActionUnit(final DataEditCenter editCenter, DisposableHost host) {
        // Falls back to the current beautifier session's edit data when the caller passes none.
        this.editCenter = editCenter == null ? BeautifierSession.getEditData() : editCenter;
        thumbnailKey = this.editCenter.getThumbnailKey();
        // Computed once here; later queries use this value.
        targetAction = resolveTargetAction();
        // Up to five shuffled codes for modes that currently have an effect; the list is an
        // ArrayList, so later removals work.
        featureRoomActions = loadFeatureRoomActions();
        this.source = Source.RESULT_PAGE;
        actions = createCardActions(source);
        this.disposables = host;

        // Stores the three derived values so another screen can recreate the cards through the
        // launcher constructor.
        PreferenceHelper.setTargetAction(targetAction);
        PreferenceHelper.setFeatureRoomActions(featureRoomActions);
        PreferenceHelper.setThumbnailKey(thumbnailKey);
    }

    /**
     * Launcher constructor: takes the values directly instead of deriving them, so no edit data is
     * needed. featureRoomActions must support remove, since each feature-room query takes an entry
     * out of it.
     */
    public ResultPageBCActionUnit(final String targetAction, List<String> featureRoomActions, String thumbnailKey, BaseSupport host) {
        this.editCenter = null;
        this.targetAction = targetAction;
        this.featureRoomActions = featureRoomActions;
        this.thumbnailKey = thumbnailKey;
        this.source = Source.LAUNCHER;
        actions = createCardActions(source);
        this.disposables = host;
    }

    private Source getSource() {
        return source;
    }

    /**
     * Priority order: a known preset thumbnail wins; else a brand action from the applied SKUs;
     * else the lipstick colour group. When none matches, the result is LipColorAction.NONE's empty
     * code, which means no target action.
     */
    private String resolveTargetAction() {
        if (isKnownThumbnail(thumbnailKey)) {
            // The key was just checked with containsKey, so requireNonNull never fails here.
            return ActivityIntentSource.requireNonNull(TARGET_THUMBNAILS.get(thumbnailKey));
        }
        String brandCode = pickBrandActionCode(editCenter);
        if (!TextUtils.isEmpty(brandCode)) {
            return brandCode;
        }
        return resolveLipActionCode();
    }

    /**
     * Collects a brand action for every mode whose applied record GUID appears in
     * ActionTable.BRAND_ACTIONS, then returns the code of one picked at random. For example, two
     * matches give each a one-in-two chance. No match returns the empty string, which tells the
     * caller to try the next rule.
     */
    private static String pickBrandActionCode(DataEditCenter dataEditCenter) {
        String code = "";
        List<ActionTable.BrandAction> list = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            // Modes with an UNDEFINED feature type, or that exist only as template parts, are
            // skipped and cannot contribute a brand action.
            if (mode.getFeatureType() != SkuBeautyMode.FeatureType.UNDEFINED) {
                if (!SkuTemplateUtils.isTemplateOnly(mode)) {
                    DataEditCenter.DataEditRecord record = dataEditCenter.getRecord(mode);
                    // A mode with no record, or a record without a GUID, has nothing to look up.
                    if (record != null && record.getGuid() != null) {
                        ActionTable.BrandAction action = ActionTable.BRAND_ACTIONS.get(record.getGuid());
                        if (action != null) {
                            list.add(action);
                        }
                    }
                }
            }
        }
        if (!list.isEmpty()) {
            // A fresh Random per call; this choice is separate from the instance field used for
            // feature-room picks.
            code = list.get(new Random().nextInt(list.size())).mActionCode;
        }
        return code;
    }

    /**
     * Reads the palette GUID of the lipstick record and maps it to its colour group's code. A
     * missing record, an empty GUID or an unlisted palette all yield NONE's empty code.
     */
    private String resolveLipActionCode() {
        final String lip = editCenter.getRecord(BeautyMode.LIP_STICK) != null && !TextUtils.isEmpty(editCenter.getRecord(BeautyMode.LIP_STICK).getPaletteGuid()) ?
                editCenter.getRecord(BeautyMode.LIP_STICK).getPaletteGuid()
                : null;
        if (lip != null) {
            if (LIP_ACTIONS.containsKey(lip)) {
                return ActivityIntentSource.requireNonNull(LIP_ACTIONS.get(lip)).mActionCode;
            }

            // Unlisted palettes are treated as no lip action, the same as no lipstick at all.
            return LipColorAction.NONE.mActionCode;
        }
        return LipColorAction.NONE.mActionCode;
    }

    /**
     * Colour groups for lipstick palettes, each carrying the action code sent in the result-pages
     * request. NONE's code is empty, so choosing it leaves the unit without a target action.
     */
    private enum LipColorAction {
        NONE(""),
        RED("ARL"),
        PINK("APIL"),
        PURPLE("APUL"),
        BROWN("ABL"),
        NUDE("ANL"),
        ORANGE("AOL");

        private final String mActionCode;

        LipColorAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    /**
     * Turns the modes that carry an effect into feature-room action codes.
     */
    private List<String> loadFeatureRoomActions() {
        List<BeautyMode> modes = ModeFilter.collectModes(editCenter);
        return toActionCodes(modes);
    }

    /**
     * Shuffles the given list in place and returns codes for its first five entries. For example,
     * seven qualifying modes give five random codes, and two give both. With no modes the list is
     * empty, and feature-room queries return nothing.
     */
    private List<String> toActionCodes(List<BeautyMode> modes) {
        Collections.shuffle(modes);
        List<String> actions = new ArrayList<>();
        // The cap of five bounds how many distinct feature-room requests can ever be made.
        for (int i = 0, size = Math.min(modes.size(), 5); i < size; i++) {
            actions.add(actionCodeFor(modes.get(i)));
        }
        return actions;
    }

    /**
     * Groups of modes used to decide which edits count toward feature-room actions.
     */
    private static final class ModeFilter {
        private static final ImmutableSet<BeautyMode> RETOUCH_MODES = ImmutableSet.of(
                BeautyMode.BLEMISH_REMOVAL,
                BeautyMode.RED_EYE_REMOVAL);
        private static final ImmutableSet<BeautyMode> RESHAPE_MODES = ImmutableSet.of(
                BeautyMode.EYE_ENLARGER,
                BeautyMode.EYE_BAG_REMOVAL,
                BeautyMode.SHINE_REMOVAL,
                BeautyMode.SKIN_SMOOTHER,
                BeautyMode.CONTOUR_NOSE,
                BeautyMode.FACE_RESHAPER,
                BeautyMode.TEETH_WHITENER,
                BeautyMode.EYE_SPARKLE);
        private static final ImmutableSet<BeautyMode> MAKEUP_MODES = ImmutableSet.of(
                BeautyMode.EYE_SHADOW,
                BeautyMode.EYE_BROW,
                BeautyMode.EYE_CONTACT,
                BeautyMode.DOUBLE_EYELID,
                BeautyMode.WIG,
                BeautyMode.EYE_WEAR,
                BeautyMode.HAIR_BAND,
                BeautyMode.NECKLACE,
                BeautyMode.EARRINGS,
                BeautyMode.HAT,
                BeautyMode.EYE_LINES,
                BeautyMode.EYE_LASHES,
                BeautyMode.BLUSH,
                BeautyMode.SKIN_TONER,
                BeautyMode.LIP_STICK,
                BeautyMode.FACE_CONTOUR,
                BeautyMode.HAIR_DYE,
                BeautyMode.FACE_ART,
                BeautyMode.MUSTACHE);

        /**
         * Walks BEAUTY_MODE_CODES in its declared order and keeps each mode that is available in
         * the edit center. Modes such as RED_EYE_REMOVAL or EYE_SPARKLE appear in the groups but
         * not in the code map, so they are never returned.
         */
        private static List<BeautyMode> collectModes(DataEditCenter dataEditCenter) {
            List<BeautyMode> modes = new ArrayList<>();
            for (BeautyMode mode : BEAUTY_MODE_CODES.keySet()) {
                if (isAvailable(dataEditCenter, mode)) {
                    modes.add(mode);
                }
            }
            return modes;
        }

        /**
         * Each group of modes is checked against its own kind of edit in the edit center.
         */
        private static boolean isAvailable(final DataEditCenter dataEditCenter, final BeautyMode mode) {
            // Every key of BEAUTY_MODE_CODES falls in one of the three sets, so for the modes
            // collectModes passes in, this reduces to hasEffect(mode). The set tests only matter
            // for modes outside all three sets, which count as unavailable.
            return RETOUCH_MODES.contains(mode) && dataEditCenter.hasEffect(mode) ||
                    RESHAPE_MODES.contains(mode) && dataEditCenter.hasEffect(mode) ||
                    MAKEUP_MODES.contains(mode) && dataEditCenter.hasEffect(mode);
        }
    }

    /**
     * Takes the first result list and drops posts seen twice or clicked, then picks a three-post
     * window ending at the stored offset. It records the shown posts in the history file. With
     * offset 6 and 10 posts left, end is 6 and posts 3 to 5 show; with offset 12, end falls back
     * to 3 and posts 0 to 2 show. With only 2 posts, end is 2 and both show.
     */
    private GetResultPagesResponse.ResultListItem buildResultItem(final GetResultPagesResponse response, final ActionType actionType) {
        // Callers reach this only after hasItems passed, so the first entry exists and has posts.
        final GetResultPagesResponse.ResultListItem result = response.getResultList().get(0);
        List<GetResultPagesResponse.ArticleItem> items = result.items;

        final String fileName = actionType.historyFileName(source);
        // Reads and writes of a history file happen both here and on a background thread in
        // recordAction, so both lock the same class to avoid lost updates.
        synchronized (ActionHistory.class) {
            final ActionHistory history = new ActionHistory(fileName);
            // Filters result.items in place, since items is the same list.
            history.filterSeen(items);
            // The offset defaults to 3, so a first visit shows posts 0 to 2.
            int initPage = log.getInt(actionType.toString(), 3);
            // Preloading runs on the filtered posts before the window is chosen. It may advance
            // the stored offset for the next visit, but not for this one.
            preloadImages(new ArrayList<>(result.items), actionType.toString());
            // When the offset runs past the filtered list, the window wraps back to the start,
            // holding at most three posts.
            final int end = initPage > items.size() ? Math.min(3, items.size()) : initPage;
            // Copied so the card holds a list independent of the response's full list.
            result.items = new ArrayList<>(items.subList(Math.max(0, end - 3), end));
            // Each shown post's count goes up by one, so a post shown on two pages is filtered out
            // afterwards.
            history.recordSeen(result.items);
            history.save();
        }
        return result;
    }

    /**
     * True only when the response has a non-null first result list holding at least one post.
     * Responses failing this are dropped, and the card stays unbound.
     */
    private boolean hasItems(GetResultPagesResponse response) {
        if (response == null) {
            return false;
        }
        final List<GetResultPagesResponse.ResultListItem> resultList = response.getResultList();
        if (resultList == null || resultList.isEmpty()) {
            return false;
        }
        final GetResultPagesResponse.ResultListItem result = resultList.get(0);
        return result != null && result.items != null && !result.items.isEmpty();
    }

    /**
     * Downloads the next page of three images into Glide's cache on a background task. It moves
     * the stored offset forward only after all three downloads succeed. With offset 3 and 10 posts
     * it fetches posts 3 to 5 and stores 6. With offset 9 it wraps to posts 0 to 2 and stores 3.
     */
    private void preloadImages(final List<GetResultPagesResponse.ArticleItem> items, final String key) {
        int start = log.getInt(key, 3);
        int end = start + 3;
        // When the next window would run past the list, preloading restarts at the first page.
        if (end > items.size()) {
            start = 0;
            end = 3;
        }
        final int finalStart = start;
        final int finalEnd = end;
        new PromisedTask<Void, Void, Void>() {
            // One listener serves all downloads of this task, so its counter totals successes
            // across the three requests. Failures are not counted, which leaves the offset
            // unchanged.
            private RequestListener<File> listener = new RequestListener<File>() {
                // Success count for this preload run; it reaches 3 only when every requested image
                // arrived.
                int loaded;

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    ++loaded;
                    if (loaded == 3) {
                        // Stores the start of this preloaded window plus three, which
                        // buildResultItem then uses as the end of the next page.
                        log.putInt(key, finalStart + 3);
                    }
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    return false;
                }
            };

            @Override
            protected Void run(Void unused) throws Exception {
                // Starts each download without waiting for it; completion arrives through the
                // listener.
                for (final GetResultPagesResponse.ArticleItem image : items.subList(finalStart, finalEnd)) {
                    Glide.with(AppContext.get()).download(image.url)
                            .listener(listener)
                            .submit();
                }
                return null;
            }
        }.execute(null);
    }

    /**
     * Requests posts for the single target action. With no target action it falls back to a
     * feature-room query, so the target card still shows content and consumes one feature-room
     * code.
     */
    private Maybe<GetResultPagesResponse.ResultListItem> queryTargetCard() {
        if (targetAction.isEmpty()) {
            return queryFeatureRoomCard();
        }
        Collection<String> actions = new ArrayList<>();
        actions.add(targetAction);
        Log.d("ResultPageBCActionUnit", "QueryBC TargetAction=" + targetAction);
        // The network Maybe completes empty when hasItems rejects the response. The page is then
        // cut on the main thread, and it is also recorded in the history file there.
        return new NetworkRequests.ResultPagesRequest(actions).execute()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(GetResultPagesResponse response) throws Exception {
                        return hasItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response) throws Exception {
                        return buildResultItem(response, ActionType.TARGET_ACTION);
                    }
                });
    }

    private boolean hasTargetAction() {
        return !targetAction.isEmpty();
    }

    /**
     * Removes a random remaining code and requests posts for it. This removal is why the target
     * card's fallback and the feature-room card never ask for the same code. When no codes are
     * left it returns an empty Maybe, and the card is never filled.
     */
    private Maybe<GetResultPagesResponse.ResultListItem> queryFeatureRoomCard() {
        if (featureRoomActions.isEmpty()) {
            return Maybe.empty();
        }
        Collection<String> actions = new ArrayList<>();
        final int index = random.nextInt(featureRoomActions.size());
        // Mutates the shared list; callers must supply a mutable list.
        final String action = featureRoomActions.remove(index);
        actions.add(action);
        Log.d("ResultPageBCActionUnit", "QueryBC FeatureRoomAction=" + action);
        return new NetworkRequests.ResultPagesRequest(actions).execute()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(GetResultPagesResponse response) throws Exception {
                        return hasItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response) throws Exception {
                        return buildResultItem(response, ActionType.FEATURE_ROOM_ACTION);
                    }
                });
    }

    /**
     * Requests the general trending posts using the TD label; it needs no edit data, so it works
     * in both sources.
     */
    private Maybe<GetResultPagesResponse.ResultListItem> queryTrendingCard() {
        final Collection<String> actions = new ArrayList<>();
        actions.add(ActionType.GENERAL_ACTION_TRENDING.getLabel());
        Log.d("ResultPageBCActionUnit", "QueryBC Trending TD");
        return new NetworkRequests.ResultPagesRequest(actions).execute()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(GetResultPagesResponse response) throws Exception {
                        return hasItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response) throws Exception {
                        return buildResultItem(response, ActionType.GENERAL_ACTION_TRENDING);
                    }
                });
    }

    /**
     * Stamps a clicked post's deeplink with ActionHistory.factor in the card type's history file,
     * on a background thread. Since 100 is above the filter threshold of 2, a clicked post is
     * hidden from later pages of that card.
     */
    private void recordAction(final String key, final ActionType type) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ActionHistory.class) {
                    final ActionHistory history = new ActionHistory(type.historyFileName(source));
                    // Overwrites any earlier view count for this deeplink rather than adding to
                    // it.
                    history.put(key, ActionHistory.factor);
                    history.save();
                }
            }
        });
    }

    /**
     * Card kinds. Each label is used as the request action for trending, in history file names and
     * in error logs.
     */
    enum ActionType {
        TARGET_ACTION("TargetAction"),

        FEATURE_ROOM_ACTION("FeatureRoomAction"),

        GENERAL_ACTION_TRENDING("TD");

        private final String name;

        ActionType(final String name) {
            this.name = name;
        }

        /**
         * Builds the history file name as label, a dash, the source's name and ".history". The
         * launcher gets null, which turns every ActionHistory operation into a no-op, so launcher
         * cards neither filter nor record seen posts.
         */
        private String historyFileName(final Source source) {
            if (Source.LAUNCHER == source) {
                return null;
            }

            return name + "-" + source.name + ".history";
        }

        public String getLabel() {
            return name;
        }
    }

    /**
     * Per-file count of how often each deeplink was shown or that it was clicked, loaded from the
     * cache files on construction and written back by save. A null key makes the instance inert.
     */
    private static class ActionHistory {
        /**
         * Value written on click; anything at or above 2 is filtered out, so one click hides a
         * post for good.
         */
        private static final int factor = 100;

        // deeplink
        private final Model.JSONMap<Integer> history;
        /**
         * Cache file name; null together with history.
         */
        private final String key;

        /**
         * Loads the stored map at once. Every use builds a new instance, so each read-modify-save
         * cycle sees the latest file contents.
         */
        ActionHistory(final String key) {
            if (key == null) {
                history = null;
                this.key = null;
            } else {
                // Parses the stored JSON into a map of deeplink to count.
                history = Model.parseJsonMap(Integer.class, CacheFiles.read(false, key));
                this.key = key;
            }
        }

        /**
         * Does nothing when the history is inert, so the launcher source never writes a file.
         */
        public void save() {
            if (history == null) {
                return;
            }
            CacheFiles.write(false, Model.toJson(history).toString(), key);
        }

        /**
         * Removes null posts and posts whose deeplink count is 2 or more. A count of 1 means shown
         * once and is kept, and a post without a deeplink is never filtered by count.
         */
        void filterSeen(final List<GetResultPagesResponse.ArticleItem> items) {
            if (items == null || history == null) {
                return;
            }

            for (Iterator<GetResultPagesResponse.ArticleItem> it = items.iterator(); it.hasNext(); ) {
                final GetResultPagesResponse.ArticleItem item = it.next();
                if (item != null) {
                    final Integer value = item.deeplink == null ? null : history.get(item.deeplink.toString());
                    // For example, a post shown on one earlier page has count 1 and stays; after a
                    // second showing it has 2 and is removed.
                    if (value != null && value >= 2) {
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }

        /**
         * Adds one to the count for each shown post that has a deeplink, starting at 1 for a new
         * deeplink.
         */
        void recordSeen(final List<GetResultPagesResponse.ArticleItem> items) {
            if (items == null || history == null) {
                return;
            }

            for (GetResultPagesResponse.ArticleItem item : items) {
                if (item.deeplink == null) {
                    continue;
                }
                final Integer value = history.get(item.deeplink.toString());
                history.put(item.deeplink.toString(), value == null ? 1 : value + 1);
            }
        }

        /**
         * Returns the previous value, or null both for a new key and when the history is inert.
         */
        public Integer put(final String key, final Integer value) {
            return history == null ? null : history.put(key, value);
        }
    }

    /**
     * Analytics hooks for the three cards. Each card calls its shown hook, its hidden hook, and
     * post-shown and post-clicked hooks; the trending card also calls a hook when its
     * find-inspiration button is tapped.
     */
    interface CardActions {
        void targetShown();

        void targetPostClicked(final GetResultPagesResponse.ArticleItem item);

        void targetHidden();

        void targetPostShown(final GetResultPagesResponse.ArticleItem item);

        void featureShown();

        void featurePostClicked(final GetResultPagesResponse.ArticleItem item);

        void featureHidden();

        void featurePostShown(final GetResultPagesResponse.ArticleItem item);

        void trendingShown();

        void trendingPostClicked(final GetResultPagesResponse.ArticleItem item);

        void trendingHidden();

        void trendingPostShown(final GetResultPagesResponse.ArticleItem item);

        void trendingFindInspiration();
    }

    /**
     * Runs once, when the first card loads its posts, and is then cleared by onLoaded.
     */
    public void setPostTask(final Runnable postTask) {
        this.postTask = postTask;
    }

    /**
     * Null or empty keys are rejected before the lookup.
     */
    private static boolean isKnownThumbnail(final String thumbnailKey) {
        return !TextUtils.isEmpty(thumbnailKey) && TARGET_THUMBNAILS.containsKey(thumbnailKey);
    }

    /**
     * Looks up the mode's code, except for EYE_LASHES, which is split by the applied SKU's sub
     * type. That path reads the EYE_LASHES record directly, relying on collectModes having
     * returned the mode only when an effect is present.
     */
    private String actionCodeFor(final BeautyMode mode) {
        if (mode == BeautyMode.EYE_LASHES) {
            final ItemSubType subType = ItemSubType.of(BeautyMode.EYE_LASHES, editCenter.getRecord(BeautyMode.EYE_LASHES).getSku().getSubType());
            return SUB_TYPE_CODES.get(subType);
        }

        return BEAUTY_MODE_CODES.get(mode);
    }

    /**
     * Creates the cards in a fixed order, then binds each, which starts its network query. The
     * trending card exists only when trendingVisible is true. A second call logs a warning and
     * changes nothing.
     */
    public void initCards(final Activity activity, final View container, final ScrollView scrollView, final boolean trendingVisible) {
        // Guards against duplicate cards and duplicate queries when called again.
        if (!cards.isEmpty()) {
            Log.w("ResultPageBCActionUnit", "cards already initialized.", new NotAnError());
            return;
        }

        // Stored before any card binds, so a launcher card loading later can recheck visibility.
        this.scrollView = scrollView;

        // Each card subclass only forwards its lifecycle events to the matching CardActions hooks.
        cards.add(new TargetCard(activity, container, ActionType.TARGET_ACTION) {
            @Override
            void onShown() {
                actions.targetShown();
            }

            @Override
            void onHidden() {
                actions.targetHidden();
            }

            @Override
            void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                actions.targetPostClicked(item);
            }

            @Override
            void onPostShown(final GetResultPagesResponse.ArticleItem item) {
                actions.targetPostShown(item);
            }
        });

        cards.add(new FeatureRoomCard(activity, container, ActionType.FEATURE_ROOM_ACTION) {
            @Override
            void onShown() {
                actions.featureShown();
            }

            @Override
            void onHidden() {
                actions.featureHidden();
            }

            @Override
            void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                actions.featurePostClicked(item);
            }

            @Override
            void onPostShown(final GetResultPagesResponse.ArticleItem item) {
                actions.featurePostShown(item);
            }
        });

        // Without the trending card only two queries run; updateCardVisibility and resetCards see
        // only the cards in the list.
        if (trendingVisible) {
            cards.add(new TrendingCard(activity, container, ActionType.GENERAL_ACTION_TRENDING) {
                @Override
                void onShown() {
                    actions.trendingShown();
                }

                @Override
                void onHidden() {
                    actions.trendingHidden();
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    actions.trendingPostClicked(item);
                }

                @Override
                void onPostShown(final GetResultPagesResponse.ArticleItem item) {
                    actions.trendingPostShown(item);
                }

                @Override
                void onFindInspiration() {
                    actions.trendingFindInspiration();
                }
            });
        }

        // Binding starts in list order, but results can arrive in any order, so postTask runs for
        // whichever finishes first.
        for (final BaseCard card : cards) {
            card.bind();
        }
    }

    /**
     * Fires the shown and post-shown analytics for every currently visible card, without touching
     * the shown flags used by updateCardVisibility.
     */
    public void showVisibleCards() {
        for (final BaseCard card : cards) {
            if (card.isVisible()) {
                card.onShown();
                card.replayPostShown();
            }
        }
    }

    /**
     * For each visible card, a card partly in the scroll view fires its shown events once, and a
     * fully visible card fires its hidden hook once; the launcher actions use that hook to log an
     * impression. Both flags stay set until resetCards clears them. A null scroll view makes this
     * a no-op.
     */
    public void updateCardVisibility(final ScrollView scrollView) {
        if (scrollView == null) {
            return;
        }

        for (final BaseCard card : cards) {
            if (!card.isVisible()) {
                continue;
            }

            final boolean shown = scrollView.isViewVisible(card.getView());
            // Full visibility implies partial visibility, so the impression can never be logged
            // before the card counts as shown.
            final boolean impressed = shown && scrollView.isViewFullyVisible(card.getView());

            // The flag makes repeated scroll callbacks fire these events only once.
            if (shown && !card.isShown()) {
                card.onShown();
                card.replayPostShown();
                card.setShown(true);
            }

            if (impressed && !card.isImpressionLogged()) {
                card.onHidden();
                card.setImpressionLogged(true);
            }
        }
    }

    /**
     * Clears the shown and impression flags on every card, so the next visibility update fires
     * both events again.
     */
    public void resetCards() {
        for (final BaseCard card : cards) {
            card.reset();
        }
    }

    /**
     * Card bound to the target action query, or to a feature-room query when there is no target
     * action.
     */
    abstract class TargetCard extends BaseCard {
        TargetCard(final Activity activity, final View parent, final ActionType type) {
            super(activity, parent, R.id.bcCardTarget, type);
        }

        @Override
        void bind() {
            // The binder fills the card's views; this override stores the bound posts and runs the
            // load steps.
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onPostsLoaded(final List<GetResultPagesResponse.ArticleItem> items) {
                    // The success handler has just made the view visible, so this holds unless the
                    // view is missing from the layout.
                    if (TargetCard.this.isVisible()) {
                        TargetCard.this.setItems(items);
                        TargetCard.this.onLoaded();
                    }
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    TargetCard.this.onPostClicked(item);
                }
            };

            // The added observeOn keeps binding on the main thread even when the query returned an
            // empty Maybe built off it.
            disposables.addDisposable(queryTargetCard()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.successHandler(), binder.errorHandler()));
        }
    }

    /**
     * Card bound to one feature-room action; it may get nothing if the target card's fallback
     * already used the only code.
     */
    abstract class FeatureRoomCard extends BaseCard {
        FeatureRoomCard(final Activity activity, final View parent, final ActionType type) {
            super(activity, parent, R.id.bcCardFeatureRoom, type);
        }

        @Override
        void bind() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onPostsLoaded(final List<GetResultPagesResponse.ArticleItem> items) {
                    if (FeatureRoomCard.this.isVisible()) {
                        FeatureRoomCard.this.setItems(items);
                        FeatureRoomCard.this.onLoaded();
                    }
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    FeatureRoomCard.this.onPostClicked(item);
                }
            };

            // Each call removes another code from featureRoomActions.
            disposables.addDisposable(queryFeatureRoomCard()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.successHandler(), binder.errorHandler()));
        }
    }

    /**
     * Card bound to trending posts; its button also reports the find-inspiration event through
     * onCardTapped.
     */
    abstract class TrendingCard extends BaseCard {
        TrendingCard(final Activity activity, final View parent, final ActionType type) {
            super(activity, parent, R.id.bcCardTrending, type);
        }

        @Override
        void bind() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onPostsLoaded(final List<GetResultPagesResponse.ArticleItem> items) {
                    if (TrendingCard.this.isVisible()) {
                        TrendingCard.this.setItems(items);
                        TrendingCard.this.onLoaded();
                    }
                }

                @Override
                void onPostClicked(final GetResultPagesResponse.ArticleItem item) {
                    TrendingCard.this.onPostClicked(item);
                }

                // Only this card overrides the tap hook, so only trending sends the
                // find-inspiration event when its button opens the discovery tab.
                @Override
                protected void onCardTapped() {
                    TrendingCard.this.onFindInspiration();
                }
            };
            // Needs no edit data, so this card can fill even when both other queries return
            // nothing.
            disposables.addDisposable(queryTrendingCard()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.successHandler(), binder.errorHandler()));
        }

        abstract void onFindInspiration();
    }

    /**
     * Shared card state: the view found by id in the container, the posts it shows, and the shown
     * and impression flags used for one-time events.
     */
    abstract class BaseCard {
        final Activity activity;

        final View view;

        final ActionType type;

        /**
         * Null until the binder delivers posts; replayPostShown skips while null or empty.
         */
        List<GetResultPagesResponse.ArticleItem> items;

        /**
         * Set by updateCardVisibility once the card has been on screen; cleared by reset.
         */
        boolean shown;

        /**
         * Set once the card has been fully on screen; cleared by reset.
         */
        boolean impressionLogged;

        BaseCard(final Activity activity, final View parent, final int id, final ActionType type) {
            this.activity = activity;
            this.type = type;
            // May be null when the layout lacks this id; isVisible then reports false, so
            // visibility checks skip the card.
            view = parent.findViewById(id);
        }

        public View getView() {
            return view;
        }

        /**
         * Called after posts are bound. It runs the pending postTask once, then fires analytics
         * according to the source.
         */
        void onLoaded() {
            // Nulled right after running, so only the first card to load triggers it.
            if (postTask != null) {
                postTask.run();
                postTask = null;
            }

            // On the result page a loaded card counts as shown at once. On the launcher the scroll
            // position decides, so events wait for the card to scroll into view.
            switch (source) {
                case RESULT_PAGE:
                    onShown();
                    replayPostShown();
                    break;
                case LAUNCHER:
                    updateCardVisibility(scrollView);
                    break;
            }
        }

        abstract void bind();

        abstract void onShown();

        abstract void onHidden();

        abstract void onPostClicked(GetResultPagesResponse.ArticleItem item);

        abstract void onPostShown(GetResultPagesResponse.ArticleItem item);

        /**
         * Reflects the view state set by the binder, which makes the view visible only after a
         * non-empty response.
         */
        boolean isVisible() {
            return view != null && view.getVisibility() == View.VISIBLE;
        }

        void setItems(final List<GetResultPagesResponse.ArticleItem> items) {
            this.items = items;
        }

        /**
         * Fires the post-shown hook for every stored post, so each call to it sends one event per
         * post again.
         */
        void replayPostShown() {
            if (items == null || items.isEmpty()) {
                return;
            }

            for (GetResultPagesResponse.ArticleItem item : items) {
                onPostShown(item);
            }
        }

        void setShown(final boolean shown) {
            this.shown = shown;
        }

        boolean isShown() {
            return shown;
        }

        void setImpressionLogged(final boolean impressionLogged) {
            this.impressionLogged = impressionLogged;
        }

        boolean isImpressionLogged() {
            return impressionLogged;
        }

        /**
         * Lets the one-time shown and impression events fire again on the next visibility update.
         */
        void reset() {
            setShown(false);
            setImpressionLogged(false);
        }
    }

    /**
     * Turns one result list into card views. It sets the title, wires the trending button and
     * fills up to three post slots with click handlers, then hands the bound posts back through
     * onPostsLoaded.
     */
    private static abstract class CardBinder {
        private final Activity activity;

        private final View view;

        private final ActionType type;

        private final ResultPageBCActionUnit unit;

        /**
         * Click wrapper from the activity's dialog lock, applied to every click listener here.
         */
        private final AsyncTaskHelper throttle;

        /**
         * Posts actually placed into slots, passed to onPostsLoaded once binding ends.
         */
        private final List<GetResultPagesResponse.ArticleItem> posts = new LinkedList<>();

        private final Source source;

        CardBinder(final Activity activity, final View view, final ActionType type, final ResultPageBCActionUnit unit) {
            this.activity = activity;
            this.view = view;
            this.type = type;
            this.unit = unit;
            // The activity must supply the dialog lock; any other activity fails fast here.
            if (!(activity instanceof AsyncTaskHelper.Listener)) {
                throw new IllegalArgumentException("activity should implement throttle");
            }
            throttle = ((AsyncTaskHelper.Listener) activity).getDialogLock();
            this.source = unit.getSource();
        }

        private static boolean hasItems(final GetResultPagesResponse.ResultListItem item) {
            return item != null && item.items != null && !item.items.isEmpty();
        }

        /**
         * Success path for a card's query. Empty results and a failed permission check return
         * early and leave the card hidden. Otherwise it shows the card, binds the views and
         * reports the bound posts.
         */
        Consumer<GetResultPagesResponse.ResultListItem> successHandler() {
            return new Consumer<GetResultPagesResponse.ResultListItem>() {

                @Override
                public void accept(final GetResultPagesResponse.ResultListItem item) throws Exception {
                    // Guards again in case a result list with no posts gets this far.
                    if (!hasItems(item)) {
                        return;
                    }
                    // If the activity's permission check fails, the card stays hidden and nothing
                    // is reported.
                    if (!PermissionChecker.check(activity).pass()) {
                        return;
                    }
                    final List<GetResultPagesResponse.ArticleItem> items = item.items;
                    // Made visible before onPostsLoaded, which checks visibility.
                    view.setVisibility(View.VISIBLE);
                    final TextView titleView = (TextView) view.findViewById(R.id.sharePageBCRTitle);
                    if (titleView != null) {
                        // An empty action tip falls back to the generic trending title string.
                        final String actionTip = item.actionTip;
                        titleView.setText(
                                TextUtils.isEmpty(actionTip) ? Globals.getInstance().getString(
                                        R.string.card_bc_trending_title) : actionTip);
                    }

                    // The button is optional in a card layout; cards without it get no handler.
                    final View trendingButton = view.findViewById(R.id.sharePageBCRTrendingBtn);
                    if (trendingButton != null) {
                        trendingButton.setOnClickListener(throttle.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // With no signed-in account the analytics account fields are set
                                // to the string "null", but only on the result page; post clicks
                                // below do this for both sources.
                                if (AccountManager.getAccountToken() == null) {
                                    switch (source) {
                                        case RESULT_PAGE:
                                            AnalyticsSettings.accountType = "null";
                                            AnalyticsSettings.accountId = "null";
                                            break;
                                    }
                                }
                                // Reports the tap before navigating; the base hook does nothing,
                                // so only the trending card sends an event.
                                onCardTapped();
                                Intents.startMainActivity(activity, MainActivity.TabPage.DISCOVERY);
                            }
                        }));
                    }

                    // Fixed three slots, matching the three-post page that buildResultItem
                    // produces.
                    final View[] postViews = new View[]{
                            view.findViewById(R.id.post1),
                            view.findViewById(R.id.post2),
                            view.findViewById(R.id.post3)
                    };

                    for (int i = 0; i < postViews.length; ++i) {
                        final View postView = postViews[i];
                        // A missing slot view ends binding, so later slots are neither filled nor
                        // hidden.
                        if (postView == null) {
                            break;
                        }
                        // Slots beyond the available posts are hidden. For example, two posts fill
                        // the first two slots and hide the third.
                        if (i >= items.size()) {
                            postView.setVisibility(View.GONE);
                            continue;
                        }
                        final GetResultPagesResponse.ArticleItem item_ = items.get(i);
                        // Only posts placed into a slot are reported as loaded.
                        posts.add(item_);
                        ((PfImageView) postView.findViewById(R.id.bcrPostImage)).setImageURI(item_.url);
                        ((TextView) postView.findViewById(R.id.bcrPostTitle)).setText(item_.title);
                        final View author_outter = postView.findViewById(R.id.post_author_outter);
                        final PfImageView author_icon = (PfImageView) postView.findViewById(R.id.post_avatar);
                        final TextView author_name = (TextView) postView.findViewById(R.id.post_author);
                        // The author row is hidden unless both an avatar and a user name are
                        // present.
                        if (item_.avatar == null || TextUtils.isEmpty(item_.userName)) {
                            if (author_outter != null) {
                                author_outter.setVisibility(View.GONE);
                            }
                        } else {
                            if (author_icon != null) {
                                author_icon.setImageURI(item_.avatar);
                            }
                            if (author_name != null) {
                                author_name.setText(item_.userName);
                            }
                        }

                        // Each slot opens its post's deeplink, marks it clicked in the history and
                        // sends the click analytics.
                        postView.setOnClickListener(throttle.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // A post without a deeplink cannot be opened or recorded, so its
                                // click does nothing.
                                if (item_.deeplink == null) {
                                    return;
                                }
                                if (AccountManager.getAccountToken() == null) {
                                    AnalyticsSettings.accountType = "null";
                                    AnalyticsSettings.accountId = "null";
                                }

                                onPostClicked(item_);

                                // The referrer passed to the opened link tells which source led to
                                // it.
                                final String referrer = source == Source.LAUNCHER ? "YMK_Launcher_Card" : "Result_Page";
                                // Stamps the post with the click factor so this card type hides it
                                // from later pages.
                                unit.recordAction(item_.deeplink.toString(), type);
                                Intents.openUri(activity, item_.deeplink, referrer, null);
                            }
                        }));
                    }

                    // Called even when no slot was filled, in which case an empty list is passed.
                    onPostsLoaded(posts);
                }
            };
        }

        /**
         * Errors are only logged with the source and card type; the card stays hidden.
         */
        Consumer<Throwable> errorHandler() {
            return new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws Exception {
                    Log.e("ResultPageBCActionUnit", "get action card failed with source=" + source.name + " type=" + type.name, throwable);
                }
            };
        }

        /**
         * Called when the trending button is tapped; the base version does nothing.
         */
        protected void onCardTapped() {
        }

        abstract void onPostsLoaded(List<GetResultPagesResponse.ArticleItem> items);

        abstract void onPostClicked(GetResultPagesResponse.ArticleItem item);
    }

    /**
     * Builds the analytics callbacks for a source. The result page sends result-page events, and
     * both hidden hooks are empty there. The launcher sends card shown, clicked and impressed
     * events and ignores post-shown events.
     */
    private CardActions createCardActions(final Source source) {
        switch (source) {
            case RESULT_PAGE:
                final YMKResultPageEvent.Operation trendingOp = YMKResultPageEvent.Operation.BC_TRENDING;
                // Without a target action the target card shows a feature-room result, so its
                // events use the first feature-room operation and the second card's use the
                // second.
                final YMKResultPageEvent.Operation firstCardOp = hasTargetAction() ? YMKResultPageEvent.Operation.BC_TARGET_ACTION : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                final YMKResultPageEvent.Operation secondCardOp = hasTargetAction() ? YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1 : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_2;
                return new CardActions() {
                    @Override
                    public void targetShown() {
                        new YMKResultPageEvent(firstCardOp).send();
                    }

                    @Override
                    public void targetPostClicked(GetResultPagesResponse.ArticleItem item) {
                        // A post click sends two events: one for the card itself, then one with
                        // the post's id parsed from its deeplink.
                        new YMKResultPageEvent(firstCardOp, false).send();
                        new YMKResultPageEvent(firstCardOp, YMKResultPageEvent.Operation.POST_CLICK, DeepLinkParser.parse(item.deeplink).id).send();
                    }

                    // The result page has no impression event, so fully visible cards send nothing
                    // here.
                    @Override
                    public void targetHidden() {
                    }

                    @Override
                    public void targetPostShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(firstCardOp, YMKResultPageEvent.Operation.POST_SHOW, DeepLinkParser.parse(item.deeplink).id).send();
                    }

                    @Override
                    public void featureShown() {
                        new YMKResultPageEvent(secondCardOp).send();
                    }

                    @Override
                    public void featurePostClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(secondCardOp, false).send();
                        new YMKResultPageEvent(secondCardOp, YMKResultPageEvent.Operation.POST_CLICK, DeepLinkParser.parse(item.deeplink).id).send();
                    }

                    @Override
                    public void featureHidden() {
                    }

                    @Override
                    public void featurePostShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(secondCardOp, YMKResultPageEvent.Operation.POST_SHOW, DeepLinkParser.parse(item.deeplink).id).send();
                    }

                    @Override
                    public void trendingShown() {
                        new YMKResultPageEvent(trendingOp).send();
                    }

                    @Override
                    public void trendingPostClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(trendingOp, false).send();
                        new YMKResultPageEvent(trendingOp, YMKResultPageEvent.Operation.POST_CLICK, DeepLinkParser.parse(item.deeplink).id).send();
                    }

                    @Override
                    public void trendingHidden() {
                    }

                    @Override
                    public void trendingPostShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(trendingOp, YMKResultPageEvent.Operation.POST_SHOW, DeepLinkParser.parse(item.deeplink).id).send();
                    }

                    @Override
                    public void trendingFindInspiration() {
                        new YMKResultPageEvent(trendingOp, false).send();
                    }
                };

            // Launcher events name the card that was shown, clicked or impressed; they carry no
            // post id.
            case LAUNCHER:
                return new CardActions() {
                    @Override
                    public void targetShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
                    }

                    @Override
                    public void targetPostClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
                    }

                    @Override
                    public void targetHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setImpressedCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
                    }

                    // The launcher does not log individual post impressions.
                    @Override
                    public void targetPostShown(GetResultPagesResponse.ArticleItem item) {}

                    @Override
                    public void featureShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
                    }

                    @Override
                    public void featurePostClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();

                    }

                    @Override
                    public void featureHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setImpressedCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
                    }

                    @Override
                    public void featurePostShown(GetResultPagesResponse.ArticleItem item) {}

                    @Override
                    public void trendingShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }

                    @Override
                    public void trendingPostClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();

                    }

                    @Override
                    public void trendingHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setImpressedCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }

                    @Override
                    public void trendingPostShown(GetResultPagesResponse.ArticleItem item) {}

                    @Override
                    public void trendingFindInspiration() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.FIND_INSPIRATION).setClickedCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }
                };
            // Source's two constants are both handled above, so no current value reaches this
            // branch. It reports the problem and returns callbacks that do nothing.
            default:
                Log.report("ResultPageBCActionUnit", new Throwable("invalid source"));
                return new CardActions() {
                    @Override
                    public void targetShown() {

                    }

                    @Override
                    public void targetPostClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void targetHidden() {

                    }

                    @Override
                    public void targetPostShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void featureShown() {

                    }

                    @Override
                    public void featurePostClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void featureHidden() {

                    }

                    @Override
                    public void featurePostShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void trendingShown() {

                    }

                    @Override
                    public void trendingPostClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void trendingHidden() {

                    }

                    @Override
                    public void trendingPostShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void trendingFindInspiration() {

                    }
                };
        }
    }

    /**
     * Where the cards appear. It decides the history file names and analytics flavour, how load
     * events fire, and the click referrer.
     */
    public enum Source {
        LAUNCHER("launcher"),
        RESULT_PAGE("result_age");

        /**
         * Used in history file names and in the error log line.
         */
        private final String name;

        Source(final String name) {
            this.name = name;
        }
    }
}
