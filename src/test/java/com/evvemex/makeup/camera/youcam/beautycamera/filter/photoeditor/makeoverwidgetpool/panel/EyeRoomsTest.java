package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfoTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.AccessoryState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The opened photo's Eye and Accessories rooms list their colours and patterns as cells side by side, a tapped one
 * reaches the engine and the room's bar sets its strength.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery photo's face is drawn, so the edit view finds it (the eyebrow room reads its skin colour)
public class EyeRoomsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the room of the open group from the makeup menu; its panel's view. */
    private static View room(EditViewActivity edit, int room) throws Exception {
        LipstickPanelTest.tapMenu(edit, room);
        return edit.getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel).getView();
    }

    /** The room's list once it lists more items than the count, laid out: horizontal, its cells 56 dp wide side by side. */
    private static RecyclerView list(View panel, int id, int count) throws Exception {
        RecyclerView list = panel.findViewById(id);
        EditViewActivityTest.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > count);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 120);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(Math.round(56 * panel.getResources().getDisplayMetrics().density), list.getChildAt(i).getWidth());
            assertEquals(i * list.getChildAt(i).getWidth(), list.getChildAt(i).getLeft());
        }
        return list;
    }

    /** The guid of the listed colour (its palette) or pattern. */
    private static String key(RecyclerView list, int position) {
        return ((CommonAdapter<?, ?>) list.getAdapter()).getItem(position).getKey();
    }

    /** The engine stand-in's record of the feature on the opened photo. */
    private static DataEditCenter.DataEditRecord record(BeautyMode mode) {
        DataEditCenter made = VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
        assertNotNull("the photo was made up", made);
        DataEditCenter.DataEditRecord record = made.getRecord(mode);
        assertNotNull("with " + mode, record);
        return record;
    }

    /** Drags the room's bar (its first) to the value. */
    private static void slide(View panel, int value) throws Exception {
        SeekBar bar = panel.findViewById(R.id.seek_bar_unit_1).findViewById(R.id.unitSeekBar);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        LipstickPanelTest.settle();
    }

    /** Whether the frame (in the coordinates of the view that shows it) lies inside the photo on the screen. */
    static boolean insidePhoto(EditViewActivity edit, View view, RectF frame) {
        View photo = edit.findViewById(R.id.edit_view_host_image);
        int[] at = new int[2];
        int[] photoAt = new int[2];
        view.getLocationOnScreen(at);
        photo.getLocationOnScreen(photoAt);
        RectF onScreen = new RectF(frame);
        onScreen.offset(at[0], at[1]);
        return view.isShown() && !onScreen.isEmpty()
                && new RectF(photoAt[0], photoAt[1], photoAt[0] + photo.getWidth(), photoAt[1] + photo.getHeight()).contains(onScreen);
    }

    /** A finger on the edit view's window drags from the point of the view by (dx, dy), then lifts. */
    static void drag(EditViewActivity edit, View view, float x, float y, float dx, float dy) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = edit.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, at[0] + x + dx, at[1] + y + dy, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy, 0));
        LipstickPanelTest.settle();
    }

    @Test
    public void eyeRoomsApplyTappedItemAtBarStrength() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_mouth); // the first room's group is open: it closes
        LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_eye);
        // Eyebrows: the first bar is the colour's strength.
        View panel = room(edit, R.string.beautifier_eye_brow);
        RecyclerView brows = list(panel, R.id.colorGridView, 2);
        LipstickPanelTest.tapColour(brows, 1);
        LipstickPanelTest.tapColour(brows, 2);
        assertEquals(key(brows, 2), record(BeautyMode.EYE_BROW).getPaletteGuid());
        slide(panel, 30);
        assertEquals(30f, record(BeautyMode.EYE_BROW).getColorIntensity(), 0f);

        // Rooms whose list takes a colour or pattern of a store SKU (eyeliner, eyelashes) or of the app (double eyelid).
        Object[][] rooms = {
            {R.string.beautifier_eye_lines, R.id.colorGridView, BeautyMode.EYE_LINES},
            {R.string.beautifier_eye_lashes, R.id.itemGridView, BeautyMode.EYE_LASHES},
            {R.string.beautifier_eyelid, R.id.theGridView, BeautyMode.DOUBLE_EYELID},
        };
        for (Object[] room : rooms) {
            panel = room(edit, (Integer) room[0]);
            RecyclerView list = list(panel, (Integer) room[1], 2);
            LipstickPanelTest.tapColour(list, 1);
            LipstickPanelTest.tapColour(list, 2);
            assertEquals(room[2] + " of the tapped item", key(list, 2), record((BeautyMode) room[2]).getPatternGuid());
            slide(panel, 30);
            assertEquals(room[2] + " at the bar's strength", 30, record((BeautyMode) room[2]).getIntensity());
        }

        // Eye colour: the lens (pattern) list starts with none; the first bar is the colour's strength.
        panel = room(edit, R.string.beautifier_eye_contact);
        RecyclerView lenses = list(panel, R.id.patternGridView, 1);
        LipstickPanelTest.tapColour(lenses, 0);
        assertEquals("", record(BeautyMode.EYE_CONTACT).getPatternGuid());
        LipstickPanelTest.tapColour(lenses, 1);
        assertEquals(key(lenses, 1), record(BeautyMode.EYE_CONTACT).getPatternGuid());
        RecyclerView eyeColours = panel.findViewById(R.id.colorGridView);
        List<YMKPrimitiveData.DetectedColor> worn = record(BeautyMode.EYE_CONTACT).getColors();
        assertEquals("the lens's colour worn", LipstickPanelTest.colourAt(eyeColours, 0), worn.isEmpty() ? 0 : worn.get(0).getColor());
        slide(panel, 30);
        assertEquals(30f, record(BeautyMode.EYE_CONTACT).getPaletteValue(), 0f);

        // Eye shadow: a palette, then on the pattern tab a pattern, which takes the palette's colours.
        panel = room(edit, R.string.beautifier_eye_shadow);
        RecyclerView palettes = list(panel, R.id.paletteRecyclerView, 1);
        LipstickPanelTest.tapColour(palettes, 1);
        panel.findViewById(R.id.room_tab_pattern).performClick();
        LipstickPanelTest.settle();
        RecyclerView patterns = list(panel, R.id.patternRecyclerView, 0);
        LipstickPanelTest.tapColour(patterns, 0);
        DataEditCenter.DataEditRecord shadow = record(BeautyMode.EYE_SHADOW);
        assertEquals(key(palettes, 1), shadow.getPaletteGuid());
        assertEquals(key(patterns, 0), shadow.getPatternGuid());
        // A palette of some of its SKU item's colours (slots) goes to the record as colour entries, else as its colours.
        SkuUnit.Palette palette = ((BaseColorAdapter.BaseColorItem) ((CommonAdapter<?, ?>) palettes.getAdapter()).getItem(1)).getPalette();
        List<YMKPrimitiveData.DetectedColor> applied = palette.getIndexString().isEmpty() ? shadow.getColors() : shadow.getColorEntries().get(0).getColors();
        assertEquals(palette.getColors().get(0).getColor(), applied.get(0).getColor());
    }

    @Test
    public void accessoryRoomsWearTappedPattern() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_mouth); // the first room's group is open: it closes
        LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_accessories);
        Object[][] rooms = {
            {R.string.accessories_eyewear, BeautyMode.EYE_WEAR},
            {R.string.accessories_hair_band, BeautyMode.HAIR_BAND},
            {R.string.accessories_necklace, BeautyMode.NECKLACE},
            {R.string.accessories_earrings, BeautyMode.EARRINGS},
            {R.string.accessories_hat, BeautyMode.HAT},
        };
        for (Object[] room : rooms) {
            View panel = room(edit, (Integer) room[0]);
            RecyclerView patterns = list(panel, R.id.patternRecyclerView, 2); // none and the app's two patterns
            LipstickPanelTest.tapColour(patterns, 1);
            assertEquals(room[1] + " worn", key(patterns, 1), record((BeautyMode) room[1]).getStyleName());
            assertFalse("a pattern, not none", key(patterns, 1).isEmpty());
        }

        // The worn hat's frame shows over the photo; dragged, it moves the hat the engine wears.
        View frames = edit.findViewById(R.id.edit_view_host_photo_overlay).findViewById(R.id.accessoryView);
        RectF frame = LivePanelTest.await(() -> AccessoryDrawingCtrl.getShownFrames().isEmpty() ? null : new RectF(AccessoryDrawingCtrl.getShownFrames().get(0)));
        assertTrue("the frame over the photo", insidePhoto(edit, frames, frame));
        RectF worn = ((AccessoryState) VenusHelper.getInstance().getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.HAT)).getPlacement();
        drag(edit, frames, frame.centerX(), frame.centerY(), 12, 8);
        RectF moved = LivePanelTest.await(() -> {
            RectF placed = ((AccessoryState) VenusHelper.getInstance().getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.HAT)).getPlacement();
            return placed.equals(worn) ? null : placed;
        });
        assertTrue("moved right and down", moved.left > worn.left && moved.top > worn.top);
        assertEquals("as large", worn.width(), moved.width(), 0.01f);
        assertTrue(insidePhoto(edit, frames, AccessoryDrawingCtrl.getShownFrames().get(0)));
    }

    /**
     * A subscriber's necklace room: More opens the store page of the room's category; its first item's Download (the
     * page's own request to its "ymk" bridge) installs the item, a makeup collection's (listed for a premium user, as
     * the built-in lists list them); back in the room it is listed after the app's two patterns and a tap wears it.
     */
    @Test
    public void moreDownloadsStoreItemIntoRoom() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot(), true);
        IAPInfo.getInstance().setSubscribed(true); // the test's own purchase: billing answers unpaid
        try {
            LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_mouth); // the first room's group is open: it closes
            LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_accessories);
            View panel = room(edit, R.string.accessories_necklace);
            list(panel, R.id.patternRecyclerView, 2);
            panel.findViewById(R.id.moreButtonView).performClick();
            Intent storeIntent = shadowOf(edit).getNextStartedActivity();
            assertEquals(ExtraDownloadActivity.class.getName(), storeIntent.getComponent().getClassName());
            Activity store = CameraActivityTest.start(ExtraDownloadActivity.class, storeIntent);
            WebView web = IAPInfoTest.webView(store.getWindow().getDecorView());
            String page = LivePanelTest.await(() -> web.getUrl() != null && web.getUrl().startsWith("http") ? web.getUrl() : null);
            String html;
            try (InputStream in = new URL(page).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher download = Pattern.compile("id=\"download_([^\"]+)\" data-request='([^']+)'").matcher(html);
            assertTrue(download.find());
            String guid = download.group(1);
            ((IAPWebViewActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("ymk")).downloadItem(download.group(2));
            LivePanelTest.await(() -> PanelDataCenter.isPatternAvailable(guid) ? true : null);
            store.findViewById(R.id.web_viewer_ex_back).performClick();
            assertTrue(store.isFinishing());

            RecyclerView patterns = list(panel, R.id.patternRecyclerView, 3);
            assertEquals("listed after none and the app's two", 3, ((CommonAdapter<?, ?>) patterns.getAdapter()).getPositionByKey(guid));
            LipstickPanelTest.tapColour(patterns, 3);
            assertEquals(guid, record(BeautyMode.NECKLACE).getStyleName());
        } finally {
            IAPInfo.getInstance().setSubscribed(false);
        }
    }
}
