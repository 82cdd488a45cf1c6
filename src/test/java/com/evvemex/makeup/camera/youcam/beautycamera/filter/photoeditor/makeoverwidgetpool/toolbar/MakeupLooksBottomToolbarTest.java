package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfoTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadCategoryActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.ymk.model.BeautyMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In the opened photo's Looks room the premium tab lists the server's collection; its look,
 * tapped, downloads and applies to the photo as a try (the editor lets an unpaid user try a premium
 * look) and its name shows beside the photo; billing unpaid, the tried look tapped again opens the store page at its try-look cart and
 * stays unbought.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeupLooksBottomToolbarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Lays the looks list out and taps (touch down and up) the row of the guid, a collection or a look. */
    public static void tapLook(RecyclerView looks, String guid) throws Exception {
        int position = ((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf(guid);
        layOut(looks);
        View row = looks.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        LipstickPanelTest.settle();
    }

    /** Lays the looks list out wide enough for every row, as a frame on the screen does. */
    public static void layOut(RecyclerView looks) {
        looks.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 2000, 200);
    }

    /** Taps the edit view's Looks menu: its looks toolbar (the bottom bar), once its tabs are enabled as the first tab's looks are listed. */
    public static View openLooks(EditViewActivity edit) throws Exception {
        LipstickPanelTest.tapMenu(edit, R.string.makeup_mode_looks);
        View bar = edit.findViewById(R.id.edit_view_host_bottom_bar);
        EditViewActivityTest.await(bar.findViewById(R.id.lookTypeSwitcherPremiumButton)::isEnabled);
        return bar;
    }

    /** Opens the looks store from the looks toolbar, taps the look's Download on its page (the page's "ymk" bridge) and waits until it is installed. */
    public static void downloadFromStore(EditViewActivity edit, View bar, String guid) throws Exception {
        ((ViewGroup) bar.findViewById(R.id.makeupLooksMoreItemContainer)).getChildAt(0).performClick();
        Intent storeIntent = shadowOf(edit).getNextStartedActivity();
        assertEquals(ExtraDownloadCategoryActivity.class.getName(), storeIntent.getComponent().getClassName());
        Activity store = CameraActivityTest.start(ExtraDownloadCategoryActivity.class, storeIntent);
        WebView web = IAPInfoTest.webView(store.getWindow().getDecorView());
        String page = LivePanelTest.await(() -> web.getUrl() != null && web.getUrl().startsWith("http") ? web.getUrl() : null);
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher download = Pattern.compile("id=\"download_" + guid + "\" data-request='([^']+)'").matcher(html);
        assertTrue(download.find());
        ((IAPWebViewActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("ymk")).downloadItem(download.group(1));
        LivePanelTest.await(() -> PanelDataCenter.isLookAvailable(guid) ? true : null);
        store.finish();
    }

    private static DataEditCenter madeUp() {
        return VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
    }

    @Test
    public void serverLookAppliesAndPremiumOpensStore() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        View bar = openLooks(edit);
        bar.findViewById(R.id.lookTypeSwitcherPremiumButton).performClick();
        RecyclerView looks = bar.findViewById(R.id.makeupLooksGridView);
        EditViewActivityTest.await(() -> looks.getAdapter() instanceof LooksImageAdapter
                && ((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf("col_gala") == 1);
        assertTrue("the collection's row shows its thumbnail", ((LooksImageAdapter<?>) looks.getAdapter()).getCollections().get(0)
                .getLookData().getThumbnailPath().endsWith("look/look_evening/thumbnail.png"));

        tapLook(looks, "col_gala"); // opens onto its looks
        tapLook(looks, "look_evening");
        // Downloaded, the look asks before it replaces the photo's edits: continue.
        String ask = edit.getString(R.string.confirm_reset_look_description);
        AlertDialog reset = LivePanelTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ask.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())) ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The engine stand-in holds the look for the photo, and the photo's history has it as its last step.
        EditViewActivityTest.await(() -> madeUp() != null && "look_evening".equals(madeUp().getLookGuid())
                && "look_evening".equals(StatusManager.getInstance().getCurrentProvider().getSessionState().getEditCenterData().getLookGuid()));
        DataEditCenter.DataEditRecord lipstick = madeUp().getRecord(BeautyMode.LIP_STICK);
        assertNotNull("the look's lipstick", lipstick);
        assertEquals("ffb01040", Integer.toHexString(lipstick.getColors().get(0).getColor()));
        assertEquals(70, lipstick.getIntensity());
        TextView name = edit.findViewById(R.id.lookNameTextView);
        EditViewActivityTest.await(() -> name.isShown() && "Evening".contentEquals(name.getText()));
        assertEquals("the look's name, beside the photo", "", EditViewActivityTest.over(name, edit.findViewById(R.id.edit_view_host_image)));

        // Billing unpaid: the tried premium look, tapped again, asks for the purchase from its cart.
        tapLook(looks, "look_evening");
        Intent store = LivePanelTest.await(() -> shadowOf(edit).getNextStartedActivity());
        assertEquals(IAPWebViewActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getStringExtra("RedirectUrl"), store.getStringExtra("RedirectUrl").contains("utm_source=photoedit_try_look_cart_btn"));
        assertFalse(IAPInfo.getInstance().isPurchased());
    }

    /**
     * A free look downloaded from the looks store (its Download, a one-look makeup collection)
     * is listed in the premium tab, as the store opens a collection's look there, and applies.
     */
    @Test
    public void storeDownloadedLookListsInPremiumAndApplies() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        View bar = openLooks(edit);
        View premium = bar.findViewById(R.id.lookTypeSwitcherPremiumButton);
        downloadFromStore(edit, bar, "look_brunch");

        premium.performClick();
        RecyclerView looks = bar.findViewById(R.id.makeupLooksGridView);
        EditViewActivityTest.await(() -> looks.getAdapter() instanceof LooksImageAdapter
                && ((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf("look_brunch") > 0);
        tapLook(looks, "look_brunch");
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        EditViewActivityTest.await(() -> madeUp() != null && "look_brunch".equals(madeUp().getLookGuid()));
        assertNull("no store page for a free look", shadowOf(edit).getNextStartedActivity());
    }

    /** A press on a look that the list takes over (the touch cancelled, as a scroll does) opens no look menu. */
    @Test
    public void cancelledPressOpensNoLookMenu() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        View bar = openLooks(edit);
        downloadFromStore(edit, bar, "look_carnival");
        bar.findViewById(R.id.lookTypeSwitcherCostumeButton).performClick();
        RecyclerView looks = bar.findViewById(R.id.makeupLooksGridView);
        EditViewActivityTest.await(() -> looks.getAdapter() instanceof LooksImageAdapter
                && ((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf("look_carnival") > 0);
        layOut(looks);
        View row = looks.findViewHolderForAdapterPosition(((LooksImageAdapter<?>) looks.getAdapter()).getPositionOf("look_carnival")).itemView;
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        LipstickPanelTest.settle();
        assertNull("no look menu", ShadowPopupMenu.getLatestPopupMenu());
    }
}
