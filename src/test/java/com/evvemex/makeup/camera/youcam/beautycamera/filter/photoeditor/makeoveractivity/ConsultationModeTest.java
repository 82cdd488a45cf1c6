package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LowMemoryRestriction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.VideoConsultationActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationShareImageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.WebPageDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.HintInputTextDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto.SharePhotoDialogTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LooksWithFavoritePanel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.LipstickPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandLipstickPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.OneBrandHairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.HairDyeConsultationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandMascaraPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveEyeContactPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveHairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.common.AppContext;
import com.torletro.uma.countly.EventQueue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.LocalServer;

/**
 * A brand is activated by its QR link or id field (settings stored, content cached, consultation home), and
 * changed on the secret page; its photo is e-mailed; an expired brand blocks the app. Its live camera's brand panels,
 * whose series row switches the brand's SKU, and whose SKU buy button opens the QR purchase page.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultationModeTest {
    @Before
    public void startServer() throws ReflectiveOperationException {
        LocalServer.start();
        newProcess();
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        newProcess();
    }

    /** A new process: the launcher's flag of a finished content download starts unset, and no brand setting or memory reading is held. */
    static void newProcess() throws ReflectiveOperationException {
        Field splashFlag = LauncherActivity.class.getDeclaredField("splashFlag");
        splashFlag.setAccessible(true);
        splashFlag.setBoolean(null, false);
        Method clearBrandSettings = ConsultationModeUnit.class.getDeclaredMethod("clearBrandSettings");
        clearBrandSettings.setAccessible(true);
        clearBrandSettings.invoke(null);
        Field ready = ConsultationModeUnit.class.getDeclaredField("sDeepLinkReady"); // a link's brand is activated once per process
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        Field memory = LowMemoryRestriction.class.getDeclaredField("totalMemory"); // the device's memory, read once per process
        memory.setAccessible(true);
        memory.set(null, null);
    }

    /** Idles the main looper, its clock going along, until the condition holds (the requests run on other threads). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits for a dialog showing the message (of the app's strings). */
    static Dialog awaitDialog(int message) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(message);
        await("dialog: " + text, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return shown != null && text.contentEquals(shown.getText());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The next started activity of the type (any others started before it are passed over), or null. */
    static Intent nextStarted(Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    static String utcDay(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    /** Opens the link as the system does, then the launcher that it leads to. */
    static Activity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        return CameraActivityTest.start(LauncherActivity.class, nextStarted(LauncherActivity.class));
    }

    /** Confirms the close-app dialog of an activation and follows the restart to the consultation home. */
    static Activity restartIntoConsultation(Dialog closeApp) throws Exception {
        ((AlertDialog) closeApp).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        newProcess();
        CameraActivityTest.start(SplashActivity.class, nextStarted(SplashActivity.class));
        CameraActivityTest.start(LauncherActivity.class, nextStarted(LauncherActivity.class));
        return awaitConsultationHome();
    }

    /**
     * The app as used before the activation, on a phone with a front camera granted; the brand activated by its
     * link, its consultation home's live-camera tile opens the live camera.
     */
    private static FragmentActivity openBrandLiveCamera(String brand) throws Exception {
        LivePanelTest.showLiveCamTile();
        CameraActivityTest.home();
        Activity home = activateByLink(brand);
        SharePhotoDialogTest.frontCamera();
        home.findViewById(R.id.launcherLiveCamBtn).performClick();
        FragmentActivity camera = CameraActivityTest.start(LiveCameraActivity.class, LivePanelTest.await(() -> nextStarted(LiveCameraActivity.class)));
        CameraActivityTest.benchmark(camera, false);
        return camera;
    }

    /** Waits for the brand's content download to end in the consultation home (onConsultationReady), and opens it. */
    static Activity awaitConsultationHome() throws InterruptedException {
        Intent[] home = new Intent[1];
        await("content ready, the launcher starts the consultation home", () -> home[0] != null || (home[0] = nextStarted(LauncherActivity.class)) != null);
        Activity consultationHome = CameraActivityTest.start(LauncherActivity.class, home[0]);
        View main = consultationHome.findViewById(R.id.launcher_main_area);
        assertTrue("consultation home shown", main != null && main.isShown());
        return consultationHome;
    }

    /** Activates the brand by its QR link and follows it to the consultation home. */
    static Activity activateByLink(String brandId) throws Exception {
        openLink("ymk://consultation?BrandId=" + brandId + "&Server=production&Activate=true");
        return restartIntoConsultation(awaitDialog(R.string.brand_id_close_app));
    }

    /**
     * The activated brand's home opens the live camera with its consultation tabs, its looks first; the brand's
     * language has lipstick SKUs (downloaded with its content), so the lipstick tab shows the brand lipstick panel,
     * and a tapped colour reaches the engine; its series row switches to the other lipstick, whose colours show side by side
     * in the row, and whose tapped colour reaches it too.
     */
    @Test
    public void brandLiveCameraShowsConsultationPanels() throws Exception {
        FragmentActivity camera = openBrandLiveCamera("brand-c");
        assertTrue("the brand's looks first", LivePanelTest.await(() -> LivePanelTest.panel(camera)) instanceof LooksWithFavoritePanel);
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        View lipstick = tabs.getChildAt(5);
        assertEquals(camera.getString(R.string.beautifier_lip_stick).toUpperCase(Locale.US), ((TextView) lipstick.findViewById(R.id.category)).getText().toString());
        lipstick.performClick();
        Fragment panel = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof LipstickPanel2 && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);

        RecyclerView colours = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        ColorAdapter<?, ?> palettes = LivePanelTest.await(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 1 ? (ColorAdapter<?, ?>) colours.getAdapter() : null);
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(1)).itemView.performClick();
        String guid = ((ColorAdapter.ColorItem) palettes.getItem(1)).getPalette().getId();
        assertTrue("a brand lipstick colour", guid.startsWith("lipstick_"));
        LivePanelTest.await(() -> guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)) ? guid : null);

        // The brand tool's series row lists the brand's two lipsticks; the other one, tapped, lists its colours, and its
        // tapped second colour reaches the engine as that SKU's item (skus.json: Rose 2 E91E63, Coral 2 F4511E).
        String other = guid.startsWith("lipstick_rose") ? "lipstick_coral" : "lipstick_rose";
        LivePanelTest.switchSku(panel, colours, other, other.endsWith("rose") ? "Rose Lipstick" : "Coral Lipstick", 2);
        View second = LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(2)).itemView;
        assertTrue("the row shows several colours at once", second.getWidth() > 0 && second.getRight() <= colours.getWidth());
        second.performClick();
        int colour = other.endsWith("rose") ? 0xFFE91E63 : 0xFFF4511E;
        LivePanelTest.await(() -> (other + "_2").equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK))
                && CameraSessionManager.getInstance().getSelectedColor(BeautyMode.LIP_STICK).getColor() == colour ? true : null);
    }

    /**
     * Each tab of brand-c's live camera, a one-brand panel (its one vendor's eyelashes, mascara, eye shadows, liners,
     * lipsticks, foundations, blushes and eye colours, skus.json), lists its colours on screen, and its last colour,
     * tapped, reaches the engine, and its product info names that colour's product.
     */
    @Test
    public void brandTabsListAndApplyTheirColours() throws Exception {
        walkTabs(openBrandLiveCamera("brand-c"), panel -> true);
    }

    /** brand-a has no SKUs: its live camera's eye colour tab opens the live eye colour panel, which finds the session's lens among its own by guid. */
    @Test
    public void brandWithoutSkusOpensItsEyeColourPanel() throws Exception {
        FragmentActivity camera = openBrandLiveCamera("brand-a");
        RecyclerView tabs = LivePanelTest.await(() -> LivePanelTest.panel(camera) != null ? (RecyclerView) camera.findViewById(R.id.categoryRecyclerView) : null);
        String name = camera.getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        for (int i = 0; i < tabs.getAdapter().getItemCount(); i++) {
            int tab = i;
            tabs.scrollToPosition(tab);
            View cell = LivePanelTest.await(() -> tabs.findViewHolderForAdapterPosition(tab)).itemView;
            if (name.contentEquals(((TextView) cell.findViewById(R.id.category)).getText())) {
                cell.performClick();
            }
        }
        LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof LiveEyeContactPanel && LivePanelTest.panel(camera).isVisible() ? true : null);
    }

    /** brand-a has no SKUs: its hair link opens the live hair dye panel, opened on its two-colour tab, and a tap selects the one-colour tab. */
    @Test
    public void brandWithoutSkusOpensTheLiveHairPanel() throws Exception {
        CameraActivityTest.home();
        activateByLink("brand-a");
        FragmentActivity camera = CameraActivityTest.start(HairCameraActivity.class, DeepLinkRouteTest.follow("ymk://action/haircam"));
        Fragment panel = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof LiveHairDyePanel && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
        View single = panel.getView().findViewById(R.id.room_tab_single_color);
        assertTrue("opened on the two-colour tab", panel.getView().findViewById(R.id.room_tab_two_colors).isSelected() && !single.isSelected());
        single.performClick();
        assertTrue("the one-colour tab is selected", single.isSelected());
    }

    /**
     * Taps each of the camera's tabs in turn; each panel but the looks lists its colours and applies its last one (the
     * panels that the test names show that colour's product).
     */
    private static void walkTabs(FragmentActivity camera, Predicate<Fragment> namesProduct) throws Exception {
        RecyclerView tabs = LivePanelTest.await(() -> LivePanelTest.panel(camera) != null ? (RecyclerView) camera.findViewById(R.id.categoryRecyclerView) : null);
        for (int i = 0; i < tabs.getAdapter().getItemCount(); i++) {
            int tab = i;
            Fragment before = LivePanelTest.panel(camera);
            tabs.scrollToPosition(tab);
            LivePanelTest.await(() -> tabs.findViewHolderForAdapterPosition(tab)).itemView.performClick();
            Fragment panel = LivePanelTest.await(() -> LivePanelTest.panel(camera) != before && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
            if (!(panel instanceof LooksWithFavoritePanel)) {
                appliesLastColour(panel, R.id.livePanelMainMenuRecyclerView, namesProduct.test(panel));
            }
        }
    }

    /**
     * The panel's row shows its items; its last colour, tapped, reaches the engine, and the product info names its
     * product if asked (a lens, tapped, reaches it with its colours, which the row below lists).
     */
    private static void appliesLastColour(Fragment panel, int row, boolean namesProduct) throws Exception {
        RecyclerView colours = panel.getView().findViewById(row);
        await(panel + " lists its colours", () -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 1);
        ListAdapter<?, ?> listed = (ListAdapter<?, ?>) colours.getAdapter();
        int last = listed.getItemCount() - 1;
        await(panel + " loads its last item's colours", () -> !(listed.getItem(last) instanceof ColorAdapter.ColorItem)
                || !((ColorAdapter.ColorItem) listed.getItem(last)).getColors().isEmpty());
        colours.scrollToPosition(last);
        View cell = LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(last)).itemView;
        assertTrue(panel + " shows its colours", cell.isShown() && cell.getWidth() > 0 && cell.getHeight() > 0);
        cell.performClick();
        BeautyMode mode = ((LiveBaseFragment) panel).getBeautyMode();
        if (listed.getItem(last) instanceof BaseFragmentListAdapter.PatternItem) { // the multi-brand eye colour's lenses
            String lens = ((BaseFragmentListAdapter.PatternItem) listed.getItem(last)).getPattern().getId();
            appliesLastColour(panel, R.id.livePanelSubMenuRecyclerView, namesProduct);
            assertEquals(panel + " applies its lens", lens, CameraSessionManager.getInstance().getPatternGuid(mode));
            return;
        }
        int colour = ((ColorAdapter.ColorItem) listed.getItem(last)).getColors().get(0).getColor();
        await(panel + " applies " + Integer.toHexString(colour), () -> CameraSessionManager.getInstance().getSelectedColor(mode) != null
                && CameraSessionManager.getInstance().getSelectedColor(mode).getColor() == colour);
        if (namesProduct) { // the product info names the tapped shade's product, on screen, nothing over it
            String product = ((ColorAdapter.ColorItem) listed.getItem(last)).getSkuItem().getSkuMetadata().getName();
            TextView name = panel.getView().findViewById(R.id.product_name);
            View closeMenu = panel.getView().findViewById(R.id.skuCloseBtnContainer);
            if (closeMenu.isShown()) {
                closeMenu.performClick(); // the SKU menu, open at first over the panel, closed as a user does
            }
            await(panel + " names " + product, () -> name.isShown() && product.contentEquals(name.getText()) && uncovered(name, panel.getView()));
        }
    }

    /** The view is drawn whole, and none of the panel's SKU rows, SKU tool or colour row shown over or beside it overlaps it. */
    private static boolean uncovered(View view, View panel) {
        Rect drawn = new Rect();
        if (!view.getGlobalVisibleRect(drawn) || drawn.height() < view.getHeight()) {
            return false;
        }
        for (int id : new int[]{R.id.skuVendorMenu, R.id.skuSeriesGridView, R.id.toolView, R.id.livePanelMainMenuRecyclerView}) {
            View other = panel.findViewById(id);
            Rect shown = new Rect();
            if (other != null && other.isShown() && other.getGlobalVisibleRect(shown) && Rect.intersects(shown, drawn)) {
                return false;
            }
        }
        return true;
    }

    /** A brand SKU's buy button opens the QR purchase page, whose code is the brand's purchase link for that SKU. */
    @Test
    public void brandSkuBuyButtonOpensTheQrPurchasePage() throws Exception {
        RecyclerView colours = lipstickColours("brand-c", LipstickPanel2.class);
        ColorAdapter<?, ?> palettes = (ColorAdapter<?, ?>) colours.getAdapter();
        String item = ((ColorAdapter.ColorItem) palettes.getItem(1)).getPalette().getId();
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(1)).itemView.findViewById(R.id.item_shopping_cart_button).performClick();

        Intent page = LivePanelTest.await(() -> nextStarted(QRCodeWebViewActivity.class));
        Uri code = Uri.parse(page.getStringExtra("QR_CODE_URL"));
        assertTrue(code.getPath().endsWith("/brand-c/purchase.html"));
        assertEquals("brand-c", code.getQueryParameter("BrandId"));
        assertEquals(item, code.getQueryParameter("itemGUID"));
        assertTrue("the brand's QR page", page.getStringExtra("RedirectUrl").startsWith("file://"));
        assertFalse("the page shown", CameraActivityTest.start(QRCodeWebViewActivity.class, page).isFinishing());
    }

    /** A brand lipstick colour, tapped and applied, sends the panel's try-out event (YMK_Tryout) with that colour. */
    @Test
    public void brandColourTappedSendsATryoutEvent() throws Exception {
        sendsTryoutEvent("brand-c", LipstickPanel2.class);
    }

    /** The same in the multi-brand lipstick panel of a brand that always shows the brand wall. */
    @Test
    public void brandWallColourTappedSendsATryoutEvent() throws Exception {
        sendsTryoutEvent("brand-wall", MultiBrandLipstickPanel.class);
    }

    /** The brand's live camera, its lipstick tab tapped: the lipstick panel's colour list, once it lists a colour after its "none". */
    private static RecyclerView lipstickColours(String brand, Class<? extends Fragment> type) throws Exception {
        FragmentActivity camera = openBrandLiveCamera(brand);
        LivePanelTest.await(() -> LivePanelTest.panel(camera));
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(5).performClick(); // LIP STICK
        Fragment panel = LivePanelTest.await(() -> type.isInstance(LivePanelTest.panel(camera)) && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
        RecyclerView colours = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        LivePanelTest.await(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 1 ? colours.getAdapter() : null);
        return colours;
    }

    private static void sendsTryoutEvent(String brand, Class<? extends Fragment> type) throws Exception {
        RecyclerView colours = lipstickColours(brand, type);
        ColorAdapter<?, ?> palettes = (ColorAdapter<?, ?>) colours.getAdapter();
        String guid = ((ColorAdapter.ColorItem) palettes.getItem(1)).getPalette().getId();
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(1)).itemView.performClick();
        boolean[] sent = new boolean[1];
        await("a try-out event with " + guid, () -> {
            for (String event; (event = EventQueue.poll()) != null; ) {
                sent[0] |= event.contains("YMK_Tryout {") && event.contains("palette_guid=" + guid);
            }
            return sent[0];
        });
    }

    /**
     * A brand that always shows the brand wall (alwaysShowBrandWall) gets the multi-brand panels, each of which lists
     * its colours and applies its last one (the eye colour's last lens, tapped, lists its colours, and its colour brings the
     * lens to the engine; each multi-brand panel's product info, its SKU menu closed, names the tapped shade's product,
     * but the mascara's, whose row ends with the eyelashes' applied shade, the two sharing one EYE_LASHES session); its
     * lipstick panel's "none", then a tapped colour reaches the engine; its hair link opens its multi-brand hair panel,
     * which lists and applies its colours too and names the tapped one's product.
     */
    @Test
    public void brandWallLiveCameraShowsMultiBrandLipstickPanel() throws Exception {
        FragmentActivity camera = openBrandLiveCamera("brand-wall");
        walkTabs(camera, panel -> panel instanceof MultiBrandBasePanel && !(panel instanceof MultiBrandMascaraPanel));
        RecyclerView tabs = camera.findViewById(R.id.categoryRecyclerView);
        tabs.getChildAt(5).performClick();
        Fragment panel = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof MultiBrandLipstickPanel && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);

        RecyclerView colours = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        ColorAdapter<?, ?> palettes = LivePanelTest.await(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 1 ? (ColorAdapter<?, ?>) colours.getAdapter() : null);
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(0)).itemView.performClick(); // "none" first
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(1)).itemView.performClick();
        String guid = ((ColorAdapter.ColorItem) palettes.getItem(1)).getPalette().getId();
        LivePanelTest.await(() -> guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)) ? guid : null);

        FragmentActivity hair = CameraActivityTest.start(HairCameraActivity.class, DeepLinkRouteTest.follow("ymk://action/haircam"));
        appliesLastColour(LivePanelTest.await(() -> LivePanelTest.panel(hair) instanceof HairDyeConsultationPanel && LivePanelTest.panel(hair).isVisible() ? LivePanelTest.panel(hair) : null),
                R.id.livePanelMainMenuRecyclerView, true);
    }

    /**
     * In consultation mode: an activated brand's hair deep link opens the hair camera, whose brand hair panel shows
     * the brand's hair colours, and a tapped colour reaches the engine, its product named in the product info.
     */
    @Test
    public void brandHairCamLinkShowsTheHairPanel() throws Exception {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp"); // a phone screen
        CameraActivityTest.home();
        activateByLink("brand-c");
        Intent next = DeepLinkRouteTest.follow("ymk://action/haircam");
        assertEquals(HairCameraActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity camera = CameraActivityTest.start(HairCameraActivity.class, next);
        Fragment panel = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof OneBrandHairDyePanel && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
        assertTrue("the brand hair panel is shown", panel.getView().isShown());
        RecyclerView colours = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
        ColorAdapter<?, ?> palettes = LivePanelTest.await(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 1 ? (ColorAdapter<?, ?>) colours.getAdapter() : null);
        int position = palettes.getItemCount() - 1;
        String guid = ((ColorAdapter.ColorItem) palettes.getItem(position)).getPalette().getId();
        assertTrue("a brand hair colour", guid.startsWith("hair_dye_"));
        assertNotEquals("not applied before the tap", guid, CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE));
        colours.scrollToPosition(position); // the SKU's last colour may lie past the panel's edge
        LivePanelTest.await(() -> colours.findViewHolderForAdapterPosition(position)).itemView.performClick();
        LivePanelTest.await(() -> guid.equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.HAIR_DYE)) ? guid : null);
        String product = ((ColorAdapter.ColorItem) palettes.getItem(position)).getSkuItem().getSkuMetadata().getName();
        TextView name = panel.getView().findViewById(R.id.product_name);
        await("the product info names " + product, () -> name.isShown() && product.contentEquals(name.getText()) && uncovered(name, panel.getView()));
    }

    /** With an AI recommendation of one brand hair colour stored, the brand hair panel lists that colour after its "none". */
    @Test
    public void recommendedHairColourIsListedInTheBrandHairPanel() throws Exception {
        listsRecommendedHairColour("brand-c", OneBrandHairDyePanel.class);
    }

    /** The same in the multi-brand hair panel of a brand that always shows the brand wall. */
    @Test
    public void recommendedHairColourIsListedInTheBrandWallHairPanel() throws Exception {
        listsRecommendedHairColour("brand-wall", HairDyeConsultationPanel.class);
    }

    private static void listsRecommendedHairColour(String brand, Class<? extends Fragment> type) throws Exception {
        CameraActivityTest.home();
        activateByLink(brand);
        ConsultationModeUnit.AiRecommendHelper.saveRecommendation(
                "{\"recommendId\":\"r1\",\"products\":[{\"skuType\":\"hair_dye\",\"skuGuid\":\"hair_dye_auburn\",\"skuItemGuid\":\"hair_dye_auburn_2\"}]}");
        try {
            FragmentActivity camera = CameraActivityTest.start(HairCameraActivity.class, DeepLinkRouteTest.follow("ymk://action/haircam"));
            Fragment panel = LivePanelTest.await(() -> type.isInstance(LivePanelTest.panel(camera)) && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
            RecyclerView colours = panel.getView().findViewById(R.id.livePanelMainMenuRecyclerView);
            ColorAdapter<?, ?> palettes = LivePanelTest.await(() -> colours.getAdapter() != null && colours.getAdapter().getItemCount() > 0 ? (ColorAdapter<?, ?>) colours.getAdapter() : null);
            assertEquals("none and the recommended colour", 2, palettes.getItemCount());
            assertEquals("hair_dye_auburn_2", ((ColorAdapter.ColorItem) palettes.getItem(1)).getPalette().getId());
        } finally { // the recommendation's white lists live in the process, as the brand settings do
            SkuUnit.clearSkuWhiteList();
            SkuUnit.clearPaletteWhiteList();
            SkuUnit.clearPatternWhiteList();
        }
    }

    @Test
    public void qrLinkActivatesBrand() throws Exception {
        activateByLink("brand-a");
        assertEquals("brand-a", ConsultationModeUnit.getBrandId());
        assertEquals("Brand A", ConsultationModeUnit.getBrandSetting().getBrandName());
        assertEquals("expiry from the brand's data", "2099/12/31", utcDay(LaunchFlags.getExpiredTime()));
    }

    /** The brand's share dialog e-mails the photo: the address typed in is queued with the uploaded photo, and the send-mail page sends it through the brand server. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsEmailedThroughTheSendMailPage() throws Exception {
        FragmentActivity camera = openBrandLiveCamera("brand-a");
        SharePhotoDialogTest.shoot(camera).findViewById(R.id.shareButton).performClick();
        await("saved (its view shown for a second), the share dialog", () -> camera.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
        camera.getSupportFragmentManager().findFragmentByTag("ShareDialog").getView().findViewById(R.id.shareEmailButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View input = camera.getSupportFragmentManager().findFragmentByTag("HintInputTextDialog").getView();
        String address = "ann." + System.nanoTime() + "@example.com";
        ((EditText) input.findViewById(R.id.inputEditText)).setText(address);
        input.findViewById(R.id.dialogButtonText1).performClick();

        Activity sender = CameraActivityTest.start(SendMailProgressActivity.class, LivePanelTest.await(() -> nextStarted(SendMailProgressActivity.class)));
        File sent = LocalServer.store("brand/emails.jsonl");
        JsonObject mail = LivePanelTest.await(() -> !sent.isFile() ? null : Files.readAllLines(sent.toPath()).stream().map(line -> JsonParser.parseString(line).getAsJsonObject())
                .filter(line -> address.equals(line.get("email").getAsString())).findFirst().orElse(null));
        assertEquals("brand-a", mail.get("brandId").getAsString());
        try (InputStream photo = new URL(mail.get("photoURL").getAsString()).openStream()) {
            assertEquals("the uploaded photo", 0xFFD8, (photo.read() << 8) | photo.read());
        }
        TextView info = sender.findViewById(R.id.send_mail_information);
        LivePanelTest.await(() -> info.isShown() ? info : null);
        assertEquals(sender.getString(R.string.send_mail_information), info.getText().toString());
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("consultation_share_image", Context.MODE_PRIVATE)
                .getString("UNSENT_EMAILS", ""));
    }

    /** Two photos e-mailed one after the other open two send-mail pages, the second sending the queue while the first still does: each e-mail goes out once. */
    @Test
    public void overlappingSendMailPagesSendEachEmailOnce() throws Exception {
        Activity home = activateByLink("brand-a");
        File photo = new File(home.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        String[] addresses = {"ann." + System.nanoTime() + "@example.com", "bea." + System.nanoTime() + "@example.com"};
        for (String address : addresses) {
            ConsultationShareImageUnit.getInstance().emailImage(home, photo, address).subscribe();
        }
        Intent first = LivePanelTest.await(() -> nextStarted(SendMailProgressActivity.class));
        Intent second = LivePanelTest.await(() -> nextStarted(SendMailProgressActivity.class));
        for (Activity page : new Activity[] {CameraActivityTest.start(SendMailProgressActivity.class, first), CameraActivityTest.start(SendMailProgressActivity.class, second)}) {
            LivePanelTest.await(() -> page.findViewById(R.id.send_mail_information).isShown() ? page : null);
        }
        List<String> sent = Files.readAllLines(LocalServer.store("brand/emails.jsonl").toPath());
        for (String address : addresses) {
            assertEquals(address + " sent once", 1, sent.stream().filter(line -> address.equals(JsonParser.parseString(line).getAsJsonObject().get("email").getAsString())).count());
        }
    }

    /** A brand with collages (collageEnabled) gets the preview's Frame button, which opens the collage page with the brand's downloaded template. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewFrameButtonOpensTheBrandsCollagePage() throws Exception {
        FragmentActivity camera = openBrandLiveCamera("brand-a");
        await("the brand's collage stored", () -> !CollageTemplateSource.getInstance().getTemplatesByIds(Collections.singletonList("collage_brand_a")).isEmpty());
        View frame = SharePhotoDialogTest.shoot(camera).findViewById(R.id.frameButton);
        assertTrue("the Frame button shown", frame.isShown());
        frame.performClick();
        await("the collage page", () -> camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog") != null);
        ViewPager pager = camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog").getView().findViewById(R.id.collageViewPager);
        await("its template", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        assertEquals("collage_brand_a", ((CollagePagerAdapter) pager.getAdapter()).getItem(0).guid);
        assertTrue("the collage spans the page", pager.getWidth() > camera.getWindow().getDecorView().getWidth() / 2);
    }

    /** A linked brand is activated on the app's start; expired by its data, it blocks the app with a dialog naming its expiry day. */
    @Test
    public void expiredBrandBlocksTheAppWithItsDate() throws Exception {
        openLink("ymk://consultation?BrandId=brand-old&Server=production");
        ((AlertDialog) awaitDialog(R.string.brand_id_close_app)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        newProcess();
        CameraActivityTest.start(SplashActivity.class, nextStarted(SplashActivity.class));
        CameraActivityTest.start(LauncherActivity.class, nextStarted(LauncherActivity.class));

        String day = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Instant.parse("2020-01-31T23:59:59Z").toEpochMilli());
        String message = RuntimeEnvironment.getApplication().getString(R.string.consultation_expired, day);
        await("the expiry dialog: " + message, () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && dialog.findViewById(android.R.id.message) != null && message.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())
                && !shadowOf(dialog).isCancelable()));
    }

    @Test
    public void meetingLinkStillOpensTheCall() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://consultation?MeetingId=m-1"), RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        assertNotNull(nextStarted(VideoConsultationActivity.class));
    }

    @Test
    public void unknownBrandLinkShowsNotFound() throws Exception {
        openLink("ymk://consultation?BrandId=no-such-brand&Activate=true");
        awaitDialog(R.string.consultation_error_not_found);
        assertEquals("", ConsultationModeUnit.getBrandId());
    }

    @Test
    public void brandIdFieldActivatesBrandAndCachesItsContent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppContext.init(new BusinessLauncherTest.BusinessBuild(RuntimeEnvironment.getApplication()), null);
        try {
            Activity business = BusinessLauncherTest.businessLauncher();
            EditText id = business.findViewById(R.id.input_edit_text);
            id.setText(" brand-a ");
            id.onEditorAction(EditorInfo.IME_ACTION_DONE);
            awaitConsultationHome();
        } finally {
            AppContext.init(RuntimeEnvironment.getApplication(), null);
        }
        assertEquals("brand-a", ConsultationModeUnit.getBrandId());
        for (File file : new File[]{new File(LaunchFlags.getBrandWatermarkPath()), new File(LaunchFlags.getCoBrandingLogoPath()),
                WebPageDownloader.getQrCodeFile(), WebPageDownloader.getSharePageFile(), WebPageDownloader.getExpiredBrandPageFile()}) {
            assertTrue("cached: " + file, file != null && file.isFile());
        }
        assertEquals(1, CollageTemplateSource.getInstance().getTemplatesByIds(Collections.singletonList("collage_brand_a")).size());
    }

    /** An id entered while the server is unreachable fails; the error dialog's Retry, once it is back, activates the brand. */
    @Test
    public void brandIdFieldRetryActivatesAfterAFailure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppContext.init(new BusinessLauncherTest.BusinessBuild(RuntimeEnvironment.getApplication()), null);
        try {
            Activity business = BusinessLauncherTest.businessLauncher();
            System.setProperty("ymk.server.url", LocalServer.baseUrl() + "/offline"); // the activation fails
            EditText id = business.findViewById(R.id.input_edit_text);
            id.setText("brand-a");
            id.onEditorAction(EditorInfo.IME_ACTION_DONE);
            String retry = RuntimeEnvironment.getApplication().getString(R.string.more_retry);
            await("the error dialog with Retry", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && retry.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
            System.setProperty("ymk.server.url", LocalServer.baseUrl());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitConsultationHome();
        } finally {
            System.setProperty("ymk.server.url", LocalServer.baseUrl());
            AppContext.init(RuntimeEnvironment.getApplication(), null);
        }
        assertEquals("brand-a", ConsultationModeUnit.getBrandId());
    }

    @Test
    public void settingsTileLeadsToSecretPageWhereEventsAreFlushedAndTheBrandIdIsChanged() throws Exception {
        Activity home = activateByLink("brand-a");
        home.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = CameraActivityTest.start(ConsultationSettingActivity.class, nextStarted(ConsultationSettingActivity.class));
        settings.findViewById(R.id.btn_setting_back).performLongClick();
        ConsultationSecretPageActivity secret = CameraActivityTest.start(ConsultationSecretPageActivity.class, nextStarted(ConsultationSecretPageActivity.class));
        assertEquals("brand-a", ((TextView) secret.findViewById(R.id.consultationBrandID)).getText().toString());

        // The pending analytics events are flushed: confirm, progress (FlushEventsProgressDialog), done.
        secret.findViewById(R.id.flushAllEventsBtn).performClick();
        ((AlertDialog) awaitDialog(R.string.flush_events_prompt)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) awaitDialog(R.string.flush_events_complete_prompt)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        secret.findViewById(R.id.changeBrandIdButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View input = ((HintInputTextDialog) secret.getSupportFragmentManager().findFragmentByTag("HintInputTextDialog")).getView();
        ((EditText) input.findViewById(R.id.inputEditText)).setText(" brand-b ");
        input.findViewById(R.id.dialogButtonText1).performClick();
        restartIntoConsultation(awaitDialog(R.string.brand_id_close_app));
        assertEquals("brand-b", ConsultationModeUnit.getBrandId());
    }

    /** The next start of a brand with languages (brand-c), and of one without (brand-a), nothing changed on the server, keeps its downloaded content: its QR page is not fetched again. */
    @Test
    public void nextStartKeepsTheBrandsDownloadedContent() throws Exception {
        for (String brand : new String[] {"brand-c", "brand-a"}) {
            activateByLink(brand);
            long fetched = 1_000_000_000_000L;
            assertTrue(WebPageDownloader.getQrCodeFile().setLastModified(fetched));
            CameraActivityTest.home();
            awaitConsultationHome();
            assertEquals(brand + "'s QR page kept", fetched, WebPageDownloader.getQrCodeFile().lastModified());
        }
    }

    /** The secret page's store change first removes the brand's downloaded content: its collage and its web pages go. */
    @Test
    public void storeChangeRemovesTheBrandsDownloadedContent() throws Exception {
        Activity home = activateByLink("brand-a");
        await("the brand's collage stored", () -> !CollageTemplateSource.getInstance().getTemplatesByIds(Collections.singletonList("collage_brand_a")).isEmpty());
        home.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = CameraActivityTest.start(ConsultationSettingActivity.class, nextStarted(ConsultationSettingActivity.class));
        settings.findViewById(R.id.btn_setting_back).performLongClick();
        ConsultationSecretPageActivity secret = CameraActivityTest.start(ConsultationSecretPageActivity.class, nextStarted(ConsultationSecretPageActivity.class));
        secret.findViewById(R.id.changeStoreButton).performClick();
        await("the app restarts for the new store", secret::isFinishing);
        assertNull("the QR page removed", WebPageDownloader.getQrCodeFile());
        assertTrue("the collage removed", CollageTemplateSource.getInstance().getTemplatesByIds(Collections.singletonList("collage_brand_a")).isEmpty());
    }
}
