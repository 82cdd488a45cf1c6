/*
 * Drives AcneCamActivity through the shared SkinCareScreens helpers. The first test opens it with
 * the finish-on-back extra and walks its tutorial and back button. The second records RxJava
 * timed-sample tasks and checks that destroying the activity disposes them. The third runs a full
 * three-angle capture started from the diary and checks the graded record it saves. Captures go
 * through shot, which feeds one preview frame, moves the main looper's clock forward and drains
 * the capture executor. awaitDialog polls for each new dialog in the flow. Today's records are
 * deleted after every test, so one test's record never becomes the last entry read by another.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.AcneCamTutorialDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.pf.makeupcam.camera.MakeupCamKernel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import w.dialogs.AlertDialog;

/** The acne camera opens with its camera view and first-use tutorial; back (started from the diary) finishes it. */
@RunWith(RobolectricTestRunner.class)
public class AcneCamActivityTest {
    @After
    public void recordsDeleted() {
        // Runs after each test, failed ones too, so the diary's store starts empty of today's
        // records.
        SkinCareScreens.deleteTodaysRecords();
    }

    @Test
    public void acneCameraShowsTutorialOnceAndBackFinishes() {
        Activity home = SkinCareScreens.home();
        // The extra's key comes from a string resource, and with it set true the back button is
        // expected to finish the camera.
        Intent intent = new Intent(home, AcneCamActivity.class)
                .putExtra(home.getString(R.string.BACK_TARGET_FINISH), true);
        Activity acne = SkinCareScreens.start(AcneCamActivity.class, intent);
        View camera = acne.findViewById(R.id.cameraGLSurfaceView);
        assertTrue("camera view shown", camera != null && camera.isShown());

        // The tutorial is taken to be the most recent dialog shown while the activity started.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue("tutorial shown", tutorial instanceof AcneCamTutorialDialog && tutorial.isShowing());
        assertTrue(tutorial.findViewById(R.id.acneGetStartBtn).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tutorial.isShowing());
        // Dismissing the tutorial also stores its shown flag in preferences.
        assertTrue("tutorial shown flag stored", PreferenceHelper.isAcneTutorialShown());

        assertTrue(acne.findViewById(R.id.cameraBackButton).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back from the diary's acne camera finishes it", acne.isFinishing());
    }

    /** The camera's frame-rate sampling (a 500 ms timer that holds the controller) ends when the acne camera is destroyed. */
    @Test
    public void frameRateSamplingEndsWithTheCamera() {
        Activity home = SkinCareScreens.home();
        List<Disposable> samplers = new CopyOnWriteArrayList<>();
        // The schedule handler sees each Runnable that RxJava schedules; it records those whose
        // class name contains SampleTimed and returns every one unchanged, so scheduling itself is
        // not altered.
        RxJavaPlugins.setScheduleHandler(run -> {
            if (run instanceof Disposable && run.getClass().getName().contains("SampleTimed")) {
                samplers.add((Disposable) run);
            }
            return run;
        });
        try {
            ActivityController<AcneCamActivity> acne = Robolectric.buildActivity(AcneCamActivity.class, new Intent(home, AcneCamActivity.class)).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // A non-empty list proves the sampler was scheduled; without this check the disposal
            // loop below would pass with nothing in it.
            assertFalse("the camera samples its frame rate", samplers.isEmpty());
            // Running the lifecycle through to destroy is what must dispose every sampler recorded
            // above.
            acne.pause().stop().destroy();
            for (Disposable sampler : samplers) {
                assertTrue("the sampling ended with the camera", sampler.isDisposed());
            }
        } finally {
            // The handler is global RxJava state, so it is cleared even when an assertion fails.
            RxJavaPlugins.setScheduleHandler(null);
        }
    }

    /** From the diary's detect-acne button: front, right and left shots with 4, 6 and 1 spots give grade round((2 + 3 + 1) / 3) = 2, saved to the diary. */
    @Test
    public void acneCameraCapturesThreeAnglesAndSavesGradedRecord() throws Exception {
        Activity home = SkinCareScreens.home();
        Activity diary = SkinCareScreens.diaryFromScan(home);
        assertTrue(diary.findViewById(R.id.detectAcneBtn).performClick());
        Activity acne = SkinCareScreens.start(AcneCamActivity.class, shadowOf(diary).getNextStartedActivity());
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.findViewById(R.id.acneGetStartBtn).performClick());
        Camera camera = SkinCareScreens.openCamera(acne);
        assertNotNull("the camera opened", camera);
        View save = acne.findViewById(R.id.saveTodiary);
        assertFalse("nothing to save before the analysis", save.isShown());
        assertFalse("no result arrows or score label before the analysis",
                acne.findViewById(R.id.switchNext).isShown() || acne.findViewById(R.id.gradeTextSample).isShown());

        // After the camera come a face box (220,140 to 420,340), a spot size of 8, then spot
        // centres: four pairs here, which the record counts as the front's 4 marks.
        byte[] front = SkinCareScreens.face(camera, 220, 140, 420, 340, 8, 240, 200, 280, 200, 340, 200, 380, 200);
        shot(camera, front);  // the first frame starts the skin checks a second later
        // The same frame is sent twice: the first only starts the checks, so the front capture
        // comes from a later frame.
        shot(camera, front);
        // Waits for a dialog other than the tutorial; its positive button lets the turned-face
        // shots go on.
        Dialog sound = awaitDialog(tutorial);
        assertTrue(((AlertDialog) sound).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // the preview shows the frame's middle half (columns 160-480): the turned faces lie at its sides,
        // the first turn (the back camera's) to the left
        shot(camera, SkinCareScreens.face(camera, 160, 90, 260, 390, 8, 170, 150, 190, 150, 210, 150, 230, 150, 170, 250, 190, 250));
        // A single spot in a box at columns 380-480, the right edge, is stored as the left face's
        // 1 mark.
        shot(camera, SkinCareScreens.face(camera, 380, 90, 480, 390, 8, 420, 200));
        Dialog survey = awaitDialog(sound);
        // The next dialog is declined with its negative button, and the analysis then runs until
        // the save button appears.
        assertTrue(((AlertDialog) survey).getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        // Polls up to 100 times at 20 ms, about two seconds, for the analysis to show the save
        // button.
        for (int i = 0; i < 100 && !save.isShown(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View grade = acne.findViewById(R.id.skin_care_gea);
        assertEquals("2", ((TextView) grade).getText().toString());
        // The label is the first child of the grade view's parent.
        assertEquals("the grade's label", acne.getString(R.string.gea_grade),
                ((TextView) ((ViewGroup) grade.getParent()).getChildAt(0)).getText().toString());
        // The save button's click starts the diary page; the loop below polls about two seconds
        // for that start.
        assertTrue("the analysis shows its page", save.performClick());
        for (int i = 0; i < 100 && shadowOf(acne).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(SkinCareDailyActivity.class.getName(), shadowOf(acne).getNextStartedActivity().getComponent().getClassName());
        // The last one-day entry is this test's record, because today's records are deleted after
        // each test.
        AcneDaily.AcneRecord record = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(2, record.geaGrade);
        assertEquals(4, record.frontFacePigmentedMark);
        assertEquals(6, record.rightFacePigmentedMark);
        assertEquals(1, record.leftFacePigmentedMark);
    }

    /** A preview frame, the countdown's time, and the capture (two steps on the capture thread). */
    private static void shot(Camera camera, byte[] frame) throws Exception {
        // Delivers the frame, then a three-second idle runs the main-thread timers, the countdown
        // among them.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each empty task is awaited with get(), so it returns only after the work queued before
        // it has run; the second wait covers the step queued by the first.
        MakeupCamKernel.CAPTURE_EXECUTOR.submit(() -> { }).get();
        MakeupCamKernel.CAPTURE_EXECUTOR.submit(() -> { }).get();
        // Runs whatever the capture posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // Polls up to 100 times at 20 ms until the latest dialog is a new one and showing; the
        // same dialog, or a new one not yet shown, keeps the loop going.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == previous || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout this assertion fails with a message instead of returning the old dialog.
        assertTrue("a dialog shows", ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
