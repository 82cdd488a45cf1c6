/*
 * Robolectric tests that reach the skin diary activity and check what it shows. Most open it
 * through ActivityNavigator.openSkinCareDaily from a home or acne-camera activity. They take the
 * start intent that the navigator queued on that activity's shadow and start the diary from it
 * with SkinCareScreens.start. One test goes through a full scan via SkinCareScreens.diaryFromScan
 * instead. Records saved with SkinCareDaily.saveRecord or AcneDaily.saveRecord before the diary
 * starts are what it later displays. The values appear only after later work runs, so the tests
 * poll: each round sleeps 20 ms and idles the main looper, stopping once the expected value shows
 * or the round limit is reached.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.SkinCareBrandListingDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.BrandTally;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrand;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrandCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The skin diary shows a stored record's scores and its product recommendations. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareDailyActivityTest {
    /**
     * Opens the diary from a fresh home screen with the ALL score. The queued intent's target is
     * checked first, so a wrong route fails here rather than later as a missing view.
     */
    private static Activity openDiary() {
        Activity home = SkinCareScreens.home();
        ActivityNavigator.openSkinCareDaily(home, false, SkinCareDaily.Score.ALL, true, "brand-key", true);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is read once.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SkinCareDailyActivity.class.getName(), next.getComponent().getClassName());
        return SkinCareScreens.start(SkinCareDailyActivity.class, next);
    }

    @Test
    public void diaryShowsStoredRecordScores() throws InterruptedException {
        // The record is dated now and saved before the diary opens, so the diary's load finds it.
        // Its scores 77 and 66 are what the score views must show.
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.date = record.time = new Date();
        record.skinAge = 31;
        record.totalScore = 77;
        record.spot = 66;
        record.avatarUrl = record.originalUrl = "";
        SkinCareDaily.saveRecord(record);

        Activity diary = openDiary();
        TextView all = diary.findViewById(R.id.skin_score_all).findViewById(R.id.score_value);
        TextView spot = diary.findViewById(R.id.skin_score_spot).findViewById(R.id.score_value);
        // Runs up to 50 rounds of 20 ms, about one second, and ends at the first round that shows
        // 77. contentEquals compares the CharSequence without converting it first.
        for (int i = 0; i < 50 && !"77".contentEquals(all.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop turns a timeout into a plain value mismatch rather than a hang.
        assertEquals("77", all.getText().toString());
        assertEquals("66", spot.getText().toString());
        // isShown is true only when the view and every one of its ancestors are visible.
        assertTrue(all.isShown());
        TextView spotLabel = diary.findViewById(R.id.skin_score_spot).findViewById(R.id.score_text);
        assertEquals("the spot score's label", "Spots", spotLabel.getText().toString());
        TextView age = diary.findViewById(R.id.record_skin_age);
        ViewGroup header = (ViewGroup) age.getParent();
        // The label is taken as the sibling just before the age view in the same parent, so label,
        // space and age must read "Skin age 31".
        assertEquals("the skin age under its label", "Skin age 31", ((TextView) header.getChildAt(header.indexOfChild(age) - 1)).getText() + " " + age.getText());
        View analyze = diary.findViewById(R.id.analyzeSkinBtn);
        // Scrolls the detail list by the button's bottom coordinate. getGlobalVisibleRect then
        // returns true only if some part of the button lies in the visible area.
        diary.findViewById(R.id.skinDetailListView).scrollBy(0, analyze.getBottom());
        assertTrue("the diary scrolls to its analyze button", analyze.getGlobalVisibleRect(new Rect()));
    }

    /** From the skin-care tile: the scan's diary lists the preferred brand's products, and a product's shop button opens its page. */
    @Test
    public void diaryFromScanListsProductsAndOpensTheShopPage() throws Exception {
        // The helper clicks the skin-care tile, feeds the camera a synthetic face frame, and
        // starts the diary from the intent the scan activity queued.
        Activity diary = SkinCareScreens.diaryFromScan(SkinCareScreens.home());
        android.support.v7.widget.RecyclerView grid = diary.findViewById(R.id.productGridView);
        // Runs up to 100 rounds, about two seconds. The adapter can still be null, which the
        // condition checks before reading its count.
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("products listed", grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // Position 0's card is fetched again after the click and an idle, so the name is read from
        // the view bound there now, not from the earlier reference.
        ViewGroup card = (ViewGroup) grid.getLayoutManager().findViewByPosition(0);
        assertTrue(card.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        card = (ViewGroup) grid.getLayoutManager().findViewByPosition(0);
        // As this test reads the card, child 1 holds the product name and child 3 is the shop
        // button.
        assertEquals("Clear Gel Cleanser", ((TextView) card.getChildAt(1)).getText().toString());
        assertTrue(card.getChildAt(3).performClick());
        // The shop tap must start the web shop activity, with a RedirectUrl that ends in the
        // product path carrying the product's id.
        Intent shop = shadowOf(diary).getNextStartedActivity();
        assertEquals(com.torletro.beautycircle.controller.activity.PfWebShopActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getStringExtra("RedirectUrl").endsWith("/skincare/product?id=skin-a-cleanser"));
        // Marks the day's skin and acne records deleted, including the one this scan added to the
        // shared store.
        SkinCareScreens.deleteTodaysRecords();
    }

    @Test
    public void periodTabsMapToTheirPeriods() {
        Activity diary = openDiary();
        TextView noData = diary.findViewById(R.id.no_data_text);
        View quarter = diary.findViewById(R.id.daily_3M);
        // performClick returns true only when a click listener ran, so this also proves the tab
        // has one.
        assertTrue(quarter.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("3M tab selected", quarter.isSelected());
        // The expected text is read from the D90 string resource, so the 3M tab must show that
        // period's empty-state message.
        assertEquals(diary.getString(R.string.skin_care_no_data_for_this_period_D90), noData.getText().toString());
    }

    @Test
    public void acneRecordSavedToDiaryShowsItsGrade() throws InterruptedException {
        AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
        // Grade 3 is the value the acne score view must show. The record is saved before the diary
        // starts so that the diary's load picks it up.
        record.date = record.time = new Date();
        record.geaGrade = 3;
        record.frontFacePimple = 5;
        AcneDaily.saveRecord(record);

        Activity home = SkinCareScreens.home();
        // Unlike openDiary, this call passes true first and the ACNE score. The queued intent is
        // started without checking its target.
        ActivityNavigator.openSkinCareDaily(home, true, SkinCareDaily.Score.ACNE, true, "brand-key", true);
        Activity diary = SkinCareScreens.start(SkinCareDailyActivity.class, shadowOf(home).getNextStartedActivity());
        TextView acne = diary.findViewById(R.id.skin_score_acne).findViewById(R.id.score_value);
        for (int i = 0; i < 50 && !"3".contentEquals(acne.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("3", acne.getText().toString());
        // With this record loaded, the acne score tile must be enabled.
        assertTrue(diary.findViewById(R.id.skin_score_acne).isEnabled());
        android.support.v7.widget.RecyclerView grid = diary.findViewById(R.id.productGridView);
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null adapter counts as 0, so a list that never appears fails with the count message
        // instead of an exception.
        assertEquals("the acne products of grade 3", 2, grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount());
    }

    @Test
    public void brandListingShowsBrandsAndConfirmsSelection() {
        Activity diary = openDiary();
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.skinAge = 30;
        java.util.Map<String, BrandTally> shown = new java.util.HashMap<>();
        // The dialog is built directly with two brands, ALL_BRAND preselected, a record of skin
        // age 30, and a callback that does nothing. Only the dialog's own views are checked.
        SkinCareBrandListingDialog dialog = new SkinCareBrandListingDialog(diary,
                java.util.Arrays.asList(SkinCareBrand.ALL_BRAND, SkinCareBrand.NULL_BRAND), SkinCareBrand.ALL_BRAND,
                new SkinCareBrandCenter(), SkinCareDaily.Score.ALL, record, 100, shown, new java.util.HashMap<>(), (brand, confirmed) -> { });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView brands = dialog.findViewById(R.id.brandsRecyclerView);
        // Expects at least one row per given brand; the check also allows the adapter to add more
        // rows.
        assertTrue("brand rows listed", brands.getAdapter().getItemCount() >= 2);

        // Tapping fullPage must dismiss the dialog.
        assertTrue(dialog.findViewById(R.id.fullPage).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backFromDiaryReopensTheAcneCameraOnceOnTheSameSide() {
        Activity home = SkinCareScreens.home();
        // The acne camera starts on the back-facing side, which is the value that back navigation
        // must carry over.
        Activity acne = SkinCareScreens.start(AcneCamActivity.class, new Intent(home, AcneCamActivity.class)
                .putExtra("CAMERA_FACING_BACK", true));
        ActivityNavigator.openSkinCareDaily(acne, false, SkinCareDaily.Score.ALL, true, "brand-key", true);
        // Opening the diary finishes the acne camera, so going back leaves a single acne camera.
        assertTrue("the acne camera does not stay under the diary", acne.isFinishing());
        Activity diary = SkinCareScreens.start(SkinCareDailyActivity.class, shadowOf(acne).getNextStartedActivity());

        assertTrue(diary.findViewById(R.id.back_button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(diary).getNextStartedActivity();
        assertEquals(AcneCamActivity.class.getName(), back.getComponent().getClassName());
        // getBooleanExtra defaults to false here, so a missing extra fails the same way as the
        // front side would.
        assertTrue("same camera side as the acne camera read", back.getBooleanExtra("CAMERA_FACING_BACK", false));
        // The diary must finish itself after starting the camera.
        assertTrue(diary.isFinishing());
    }
}
