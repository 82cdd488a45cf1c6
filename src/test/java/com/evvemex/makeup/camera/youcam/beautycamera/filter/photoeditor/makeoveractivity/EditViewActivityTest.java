package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.MakeupMenuBottomToolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** J20: the edit view opened with a photo shows the photo, its top toolbar and the makeup menu. */
@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    public static EditViewActivity openWithPhoto(File dir) throws Exception {
        CameraActivityTest.home();
        File photo = new File(dir, "face.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class).putExtra("PhotoPath", photo.getPath());
        return (EditViewActivity) CameraActivityTest.start(EditViewActivity.class, intent);
    }

    @Test
    public void photoOpensWithToolbars() throws Exception {
        EditViewActivity edit = openWithPhoto(tmp.getRoot());
        assertNotNull("photo shown", ((ImageView) edit.findViewById(R.id.edit_view_host_image)).getDrawable());
        assertNotNull("top toolbar", edit.getSupportFragmentManager().findFragmentById(R.id.topToolBar));
        boolean menu = false;
        for (android.support.v4.app.Fragment f : edit.getSupportFragmentManager().getFragments()) {
            menu |= f instanceof MakeupMenuBottomToolbar && f.isVisible();
        }
        assertTrue("makeup menu shown", menu);
    }
}
