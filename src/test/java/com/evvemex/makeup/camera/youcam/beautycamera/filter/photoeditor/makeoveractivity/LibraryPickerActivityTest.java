package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: the home page's natural-makeup tile opens the photo picker, whose picked photo opens the edit view. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityTest {
    @Test
    public void naturalTileOpensPickerThatHandsPhotoToEditView() {
        Activity home = CameraActivityTest.home();
        home.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), next.getComponent().getClassName());

        LibraryPickerActivity picker = (LibraryPickerActivity) CameraActivityTest.start(LibraryPickerActivity.class, next);
        assertFalse(picker.isFinishing());
        assertEquals("editView", picker.getState().getTarget());
        picker.openEditView(42L);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(42L, edit.getLongExtra("PhotoId", -1L));
    }
}
