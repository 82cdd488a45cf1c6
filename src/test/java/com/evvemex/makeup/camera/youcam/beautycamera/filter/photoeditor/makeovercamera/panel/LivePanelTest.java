package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LiveCameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LowMemoryRestriction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LivePreviewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfoTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging.BasePagingSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging.PremiumLookEffectPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto.SharePhotoDialogTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import server.LocalServer;

/** In the live makeup camera, tapping a category tab shows that category's panel; the hair panel's intensity bar reaches the engine; a locked premium look asks for purchase, and the store's try of it previews its looks live. */
@RunWith(RobolectricTestRunner.class)
public class LivePanelTest {
    /** The effects tab, while the front camera previews, shows its effects side by side with their names; a tapped one is selected. */
    @Test
    public void effectsTabShowsEffectsPanel() throws Exception {
        SharePhotoDialogTest.frontCamera();
        FragmentActivity camera = openLiveCamera();
        assertFalse("live camera open", camera.isFinishing());
        assertTrue("opens on the looks panel", panel(camera) instanceof CameraPanelFragment);
        CameraActivityTest.benchmark(camera, false);
        SurfaceView surface = camera.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            if (callback != surface) { // the window makes the preview's surface (the GL view's own renderer thread: none here)
                callback.surfaceCreated(surface.getHolder());
            }
        }

        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        TextView effects = tabs.getChildAt(0).findViewById(R.id.category);
        assertEquals("EFFECTS", effects.getText().toString());
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = panel(camera);
        assertTrue("the effects panel is shown", shown instanceof EffectsPanel && shown.isVisible());
        RecyclerView row = (RecyclerView) shown.getView();
        View third = await(() -> row.findViewHolderForAdapterPosition(2)).itemView;
        assertTrue("several effects side by side, named", third.getRight() <= row.getWidth() && third.findViewById(R.id.effectThumbName).isShown());
        third.performClick();
        assertEquals(2, ((ColorEffectAdapter) row.getAdapter()).getSelectedPosition());
    }

    /** On a fresh install the looks panel lists the app's default looks (its assets' template, newest first); a tapped one reaches the engine. */
    @Test
    public void looksTabListsDefaultLooks() throws Exception {
        FragmentActivity camera = openLiveCamera();
        RecyclerView looks = (RecyclerView) panel(camera).getView();
        HairDyeAdapter listed = await(() -> looks.getAdapter().getItemCount() > 0 ? (HairDyeAdapter) looks.getAdapter() : null);
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < listed.getItemCount(); i++) {
            guids.add(((LookEffectItem.BaseLookItem) listed.getItem(i)).getGuid());
        }
        int coral = guids.indexOf("default_look_coral"); // after any look that another test of this class downloaded
        assertEquals(Arrays.asList("default_look_pink", "default_look_coral", "default_look_rose"), guids.subList(coral - 1, guids.size()));

        await(() -> looks.findViewHolderForAdapterPosition(coral)).itemView.performClick();
        await(() -> CameraSessionManager.getInstance().getSource(BeautyMode.UNDEFINED) instanceof YMKPrimitiveData.Look
                && "default_look_coral".equals(((YMKPrimitiveData.Look) CameraSessionManager.getInstance().getSource(BeautyMode.UNDEFINED)).getGuid()) ? true : null);
    }

    @Test
    public void favouritesTabShowsFavouritesPanel() throws Exception {
        openLiveCamera(); // the splash sets up the look store
        PanelDataCenter.saveTemplate("fav1", "My look", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                PanelDataCenter.SupportMode.LIVE, new ArrayList<>(), false).get();
        PanelDataCenter.addFavoriteLook("fav1").blockingGet();
        FragmentActivity camera = openLiveCamera();

        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(2).performClick(); // EFFECTS, HAIR, favourites, ...
        Fragment shown = await(() -> panel(camera) instanceof FavoriteLookEffectPanel ? panel(camera) : null);
        assertTrue("the favourites panel is shown", shown.isVisible());
        RecyclerView looks = (RecyclerView) shown.getView();
        HairDyeAdapter listed = await(() -> looks.getAdapter().getItemCount() > 0 ? (HairDyeAdapter) looks.getAdapter() : null);
        assertEquals("fav1", ((LookEffectItem.BaseLookItem) listed.getItem(0)).getGuid());
    }

    /**
     * On a fresh install the live camera's premium tab fetches and lists the server's collections with their looks;
     * billing unpaid, a tap asks for purchase (the store page) and selects nothing; the store page's try of the two-look
     * collection opens the live preview under its page, which counts the two looks and applies the tried one, and a fling
     * on the preview applies the other.
     */
    @Test
    public void premiumTabShowsServerCollection() throws Exception {
        LocalServer.start();
        SharePhotoDialogTest.frontCamera();
        FragmentActivity camera = openLiveCamera();
        CameraActivityTest.benchmark(camera, false); // its first open

        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(5).performClick(); // ..., MAKEUP, PREMIUM
        Fragment shown = await(() -> panel(camera) instanceof PremiumLookEffectPanel ? panel(camera) : null);
        assertTrue("the premium panel is shown", shown.isVisible());
        RecyclerView looks = shown.getView().findViewById(R.id.pagingLookList);
        BasePagingSource<?> source = await(() -> looks.getAdapter().getItemCount() > 2 ? (BasePagingSource<?>) looks.getAdapter() : null);
        var collection = source.getLookItem(1); // after the original look
        assertEquals("col_gala", collection.getId());
        List<String> collectionLooks = new ArrayList<>();
        for (var look : ((com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging.LookEffectItem.CollectionItem) collection).getSubItems()) {
            collectionLooks.add(look.getId());
        }
        assertEquals(Arrays.asList("look_evening", "look_day", "look_office", "look_party", "look_soft"), collectionLooks);

        // Billing unpaid: the Driver Collection asks for purchase (the store page with its purchase bridge) and stays unselected.
        assertEquals("col_driver", source.getLookItem(2).getId());
        View cell = await(() -> looks.findViewHolderForAdapterPosition(2)).itemView;
        cell.performClick();
        Intent storeIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(IAPWebViewActivity.class.getName(), storeIntent.getComponent().getClassName());
        assertNotEquals("not applied", 2, source.getSelectedPosition());

        // The store page's Try of the collection opens the live preview of its first look.
        Activity store = CameraActivityTest.start(IAPWebViewActivity.class, storeIntent);
        WebView web = IAPInfoTest.webView(store.getWindow().getDecorView());
        String page = await(() -> web.getUrl() != null && web.getUrl().startsWith("http") ? web.getUrl() : null);
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher tryIt = Pattern.compile("id=\"try_col_driver\" data-request='([^']+)'").matcher(html);
        assertTrue(tryIt.find());
        ((IAPWebViewActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("ymk")).freeTry(tryIt.group(1));
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(LivePreviewActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity preview = CameraActivityTest.start(LivePreviewActivity.class, next);
        SurfaceView surface = preview.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != surface) { // the window makes the preview's surface (the GL view's own renderer thread: none here)
                callback.surfaceCreated(surface.getHolder());
            }
        }

        // Its store page over the preview counts the collection's looks, with nothing over the count; the tried look
        // reaches the engine, and a leftward fling on the preview the collection's next look.
        TextView count = panel(preview).getView().findViewById(R.id.collectionText);
        assertEquals("Driver Collection: 2 looks", count.getText().toString());
        assertEquals("", EditViewActivityTest.over(preview.findViewById(R.id.cameraPanelLink), count));
        await(() -> "look_party".equals(appliedLook()) ? true : null);
        drag(preview.findViewById(R.id.focusAreaView), 0.8f, 0.2f);
        await(() -> "look_soft".equals(appliedLook()) ? true : null);
        assertTrue("the collection's name shows under its picture", cell.findViewById(R.id.effectThumbName).getHeight() > 0);
    }

    /** The guid of the look that the engine holds, null when none. */
    private static String appliedLook() {
        Object look = CameraSessionManager.getInstance().getSource(BeautyMode.UNDEFINED);
        return look instanceof YMKPrimitiveData.Look ? ((YMKPrimitiveData.Look) look).getGuid() : null;
    }

    /** The hair panel lists its colours; a tapped colour and its intensity bar reach the engine; its vendor's "Two colors" series shows the server's two-colour sets, and a tapped set dyes with both colours. */
    @Test
    public void hairTabShowsHairPanelWithColours() throws Exception {
        showLiveCamTile();
        CameraActivityTest.home().onWindowFocusChanged(true); // the home shown, it downloads its SKUs and SKU sets
        await(() -> PanelDataCenter.isPaletteValid("hair_dye_blonde_1") ? true : null);
        FragmentActivity camera = openLiveCamera();
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(1).performClick(); // EFFECTS, HAIR, ...
        Fragment shown = await(() -> panel(camera) instanceof CameraHairCategoryPanel && panel(camera).isVisible() ? panel(camera) : null);
        RecyclerView colours = shown.getView().findViewById(R.id.liveColorGridView);
        assertTrue("its colour list holds the palette", await(() -> colours.isShown() && colours.getAdapter() != null
                && colours.getAdapter().getItemCount() > 0 ? colours : null).getAdapter() instanceof CameraPaletteAdapter);

        // "None", then a colour (the one selected on opening): the engine records it; then the colour-intensity bar,
        // dragged by touch: the engine records its value.
        int last = colours.getAdapter().getItemCount() - 1;
        String guid = ((ColorAdapter.ColorItem) ((ColorAdapter<?, ?>) colours.getAdapter()).getItem(last)).getPalette().getId();
        await(() -> colours.findViewHolderForAdapterPosition(0)).itemView.performClick();
        await(() -> colours.findViewHolderForAdapterPosition(last)).itemView.performClick();
        await(() -> guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)) ? true : null);
        SeekBar bar = shown.getView().findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar);
        assertTrue("the intensity bar is on screen", bar.isShown() && bar.getWidth() > 0 && bar.getHeight() > 0);
        int before = bar.getProgress();
        drag(bar, 0.2f, 0.8f);
        assertNotEquals(before, bar.getProgress());
        await(() -> {
            YMKPrimitiveData.DetectedColor applied = CameraSessionManager.getInstance().getSelectedColor(BeautyMode.HAIR_DYE);
            return applied != null && applied.getIntensity() == bar.getProgress()
                    && guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)) ? true : null;
        });

        RecyclerView vendors = shown.getView().findViewById(R.id.skuVendorMenu);
        await(() -> vendors.getChildAt(0)).performClick(); // Plain Cosmetics
        RecyclerView series = shown.getView().findViewById(R.id.skuSeriesGridView);
        View twoColours = await(() -> series.findViewHolderForAdapterPosition(0)).itemView; // a vendor's sets come first
        assertEquals("Two colors", ((TextView) twoColours.findViewById(R.id.sku_series_text)).getText().toString());
        twoColours.performClick();
        RecyclerView sets = shown.getView().findViewById(R.id.multiColorGridView);
        View set = await(() -> sets.isShown() ? sets.findViewHolderForAdapterPosition(1) : null).itemView; // after "none"
        assertTrue(set.getWidth() > 0 && set.getHeight() > 0);
        set.performClick();
        List<YMKPrimitiveData.DetectedColor> dyed = await(() -> CameraSessionManager.getInstance().getCachedColors(BeautyMode.HAIR_DYE).size() == 2
                ? CameraSessionManager.getInstance().getCachedColors(BeautyMode.HAIR_DYE) : null);
        assertEquals("auburn, then blonde", 0xFF8D3A2B, dyed.get(0).getColor());
        assertEquals(0xFFE6C27A, dyed.get(1).getColor());
    }

    /** A finger put down at one fraction of the bar's width and lifted at another. */
    public static void drag(View bar, float from, float to) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    /**
     * Launcher intent, splash, home, then a tap on the live-camera tile, which shows on a device of 2 GB or more:
     * the device reports 4 GB, and LowMemoryRestriction's reading, kept once per process, is taken again.
     */
    public static FragmentActivity openLiveCamera() throws Exception {
        showLiveCamTile();
        Activity home = CameraActivityTest.home();
        home.findViewById(R.id.launcherLiveCamBtn).performClick();
        Intent next = await(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(LiveCameraActivity.class.getName(), next.getComponent().getClassName());
        return CameraActivityTest.start(LiveCameraActivity.class, next);
    }

    /** A phone of 4 GB with storage, on which the home shows the live-camera tile. */
    public static void showLiveCamTile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Field reading = LowMemoryRestriction.class.getDeclaredField("totalMemory");
        reading.setAccessible(true);
        reading.set(null, null);
    }

    /** Idles the main looper until the background work (io thread) has produced a value, up to 20 s. */
    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The panel's brand tool, on screen, opens the series row of the vendor's SKUs (count of them), the panel's SKU
     * checked; the SKU of the name, tapped, closes it and lists its colours (its palettes named after the SKU's guid): that list.
     */
    public static ColorAdapter<?, ?> switchSku(Fragment shown, RecyclerView colours, String skuGuid, String name, int count) throws Exception {
        View tool = shown.getView().findViewById(R.id.toolView);
        assertTrue("the brand tool is on screen", tool.isShown() && tool.getHeight() > 0);
        tool.performClick();
        RecyclerView series = shown.getView().findViewById(R.id.skuSeriesGridView);
        assertEquals(count, await(() -> series.isShown() && series.getChildCount() == count && series.getChildAt(count - 1).getWidth() > 0
                ? series.getAdapter() : null).getItemCount());
        assertEquals("the panel's SKU is checked", 1, IntStream.range(0, count)
                .filter(i -> series.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkmarkIcon).isShown()).count());
        for (int i = 0; i < count; i++) {
            View item = series.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.sku_series_text)).getText().toString().equals(name)) {
                item.performClick();
            }
        }
        return await(() -> !series.isShown() && colours.getAdapter().getItemCount() > 1
                && ((ColorAdapter.ColorItem) ((ColorAdapter<?, ?>) colours.getAdapter()).getItem(1)).getPalette().getId().startsWith(skuGuid)
                ? (ColorAdapter<?, ?>) colours.getAdapter() : null);
    }

    public static Fragment panel(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }
}
