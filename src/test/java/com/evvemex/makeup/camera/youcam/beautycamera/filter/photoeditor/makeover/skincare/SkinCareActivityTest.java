/*
 * Covers SkinCareActivity, opened from the home page's skin-care tile. The first test checks that
 * the tile starts the activity, that its camera view shows, and that back starts the launcher and
 * finishes the activity. The two scan tests feed one preview frame of a generated face to the
 * opened front camera. With the score editor off, the analysed record is saved and the diary opens
 * showing its total. With the editor on, the scores are edited in a dialog that refuses an empty
 * field and then stores the edited values.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.SkinScoreInputDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home page's skin-care tile opens SkinCareActivity, whose fragment shows the camera; back leaves to home; a fit face is scanned into a diary record. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {
    /** The setting and the diary's store outlive a test. */
    @After
    public void scoreInputOffAndRecordsDeleted() {
        // The editor setting is switched back off, so a later test's scan saves directly.
        TestConfigHelper.getInstance().setEnableSkinCareScoreInputDialog(false);
        SkinCareScreens.deleteTodaysRecords();
    }

    @Test
    public void skinCareTileOpensCameraAndBackReturnsHome() {
        Activity home = SkinCareScreens.home();
        // performClick returns true only when a click listener ran.
        assertTrue(home.findViewById(R.id.launcherSkinCareTile).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("the tile starts an activity", next);
        assertEquals(SkinCareActivity.class.getName(), next.getComponent().getClassName());

        Activity skin = SkinCareScreens.start(SkinCareActivity.class, next);
        View camera = skin.findViewById(R.id.cameraGLSurfaceView);
        assertTrue("camera view shown", camera != null && camera.isShown());

        // onKeyDown returns true when the back key is handled by the activity instead of being
        // passed on.
        assertTrue(skin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(LauncherActivity.class.getName(), shadowOf(skin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skin.isFinishing());
    }

    /** A centred face with four 10-pixel spots: analysed into a record (all 90, spots 90), saved, and the diary opens on it. */
    @Test
    public void skinCareScanSavesRecordThatDiaryShows() throws Exception {
        Activity home = SkinCareScreens.home();
        assertTrue(home.findViewById(R.id.launcherSkinCareTile).performClick());
        Activity skin = SkinCareScreens.start(SkinCareActivity.class, shadowOf(home).getNextStartedActivity());
        CameraActivityTest.benchmark(skin, false);
        Camera camera = SkinCareScreens.openCamera(skin);
        assertNotNull("the front camera opened", camera);

        // The face box spans 220,140 to 420,340 with 10-pixel spots centred at the box's four
        // inner corners; its centre column is 320.
        shadowOf(camera).invokePreviewCallback(SkinCareScreens.face(camera, 220, 140, 420, 340, 10, 250, 180, 370, 180, 250, 280, 370, 280));
        // One idle runs the analysis and the save, and the save starts the diary.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(skin).getNextStartedActivity();
        assertNotNull("the scan opens the diary", next);
        assertEquals(SkinCareDailyActivity.class.getName(), next.getComponent().getClassName());
        // The last one-day entry is the record this scan just saved.
        SkinCareDaily.SkinRecord saved = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(90, saved.totalScore);
        assertEquals(90, saved.spot);

        Activity diary = SkinCareScreens.start(SkinCareDailyActivity.class, next);
        TextView all = diary.findViewById(R.id.skin_score_all).findViewById(R.id.score_value);
        // The diary fills its score asynchronously, so this polls up to 50 times at 20 ms for the
        // text to read 90.
        for (int i = 0; i < 50 && !"90".contentEquals(all.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("90", all.getText().toString());
    }

    /** With the score input setting on, the scan's scores are edited before saving: an emptied score is refused, the edited ones are stored. */
    @Test
    public void scoreEditorChangesTheScannedRecord() throws Exception {
        Activity home = SkinCareScreens.home();
        // Switched on before the scan, so the result goes to the score editor rather than straight
        // to the diary.
        TestConfigHelper.getInstance().setEnableSkinCareScoreInputDialog(true);
        assertTrue(home.findViewById(R.id.launcherSkinCareTile).performClick());
        Activity skin = SkinCareScreens.start(SkinCareActivity.class, shadowOf(home).getNextStartedActivity());
        CameraActivityTest.benchmark(skin, false);
        Camera camera = SkinCareScreens.openCamera(skin);
        // Only the box and spot size are given, with no spot centres, so the editor's spot field
        // below starts at 100.
        shadowOf(camera).invokePreviewCallback(SkinCareScreens.face(camera, 220, 140, 420, 340, 10));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the score editor opens on the scan", dialog instanceof SkinScoreInputDialog && dialog.isShowing());
        EditText all = dialog.findViewById(R.id.skinAllEditText);
        EditText spot = dialog.findViewById(R.id.skinSpotEditText);
        assertEquals("the scan's score", "100", spot.getText().toString());
        ViewGroup form = (ViewGroup) spot.getParent();
        // The label is the view just before the spot field in its parent.
        assertEquals("the spot field's label", "Spots", ((TextView) form.getChildAt(form.indexOfChild(spot) - 1)).getText().toString());
        // With the total emptied, the save below must refuse and keep the dialog open.
        all.setText("");
        spot.setText("55");
        dialog.findViewById(R.id.saveButton).performClick();
        assertTrue("an empty score keeps the editor", dialog.isShowing());
        // The error set on the emptied field is how the refusal shows.
        assertNotNull(all.getError());

        // With every field filled, the same save closes the dialog and stores both edited values,
        // 61 and 55.
        all.setText("61");
        dialog.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        SkinCareDaily.SkinRecord saved = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(61, saved.totalScore);
        assertEquals(55, saved.spot);
        // Only after the edited record is saved does the activity go on to the diary.
        assertEquals(SkinCareDailyActivity.class.getName(), shadowOf(skin).getNextStartedActivity().getComponent().getClassName());
    }
}
