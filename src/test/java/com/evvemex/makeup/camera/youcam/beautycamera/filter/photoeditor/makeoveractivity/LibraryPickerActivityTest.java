package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage.AlbumView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoItemView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoView;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home page's natural-makeup tile opens the photo picker, whose albums end with the app's sample album and whose grid shows the photos' thumbnails under a top bar that shows its title whole and whose picked photo opens the edit view. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the thumbnails and the edit view's photo decoded
    public void sampleAlbumHandsASamplePhotoToEditView() throws Exception {
        LibraryPickerActivity picker = EditViewActivityTest.openPicker(tmp.getRoot(), true, false);
        // The albums: the gallery's one, then the sample album (listed last); a tap on the sample opens its photos.
        RecyclerView albums = EditViewActivityTest.find(picker.getWindow().getDecorView(), AlbumView.class);
        EditViewActivityTest.await(() -> albums.getAdapter().getItemCount() == 2);
        albums.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 720, 1200);
        EditViewActivityTest.tapTarget(albums.findViewHolderForAdapterPosition(1).itemView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivityTest.tapFirst(picker, PhotoView.class);
        EditViewActivity edit = CameraActivityTest.start(EditViewActivity.class, shadowOf(picker).getNextStartedActivity());
        // The edit view holds one of the app's sample photos (assets/sample), byte for byte.
        File photo = new File(edit.getDataSource());
        try (InputStream sample = picker.getAssets().open("sample/" + photo.getName())) {
            assertArrayEquals(IOUtils.toByteArray(sample), Files.readAllBytes(photo.toPath()));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the thumbnails' pixels
    public void photoGridShowsEachPhotosThumbnail() throws Exception {
        LibraryPickerActivity picker = EditViewActivityTest.openPicker(tmp.getRoot(), true, false);
        EditViewActivityTest.tapFirst(picker, AlbumView.class);
        // The album's top bar shows its DELETE button beside the title, not over it.
        View title = picker.findViewById(R.id.moduleTitle);
        View delete = picker.findViewById(R.id.topToolBarDeleteBtn);
        Rect titleRect = new Rect();
        Rect deleteRect = new Rect();
        assertTrue("the title and the delete button shown", title.getGlobalVisibleRect(titleRect) && delete.getGlobalVisibleRect(deleteRect));
        assertFalse("the title " + titleRect + " clear of the delete button " + deleteRect, Rect.intersects(titleRect, deleteRect));
        PhotoView grid = EditViewActivityTest.find(picker.getWindow().getDecorView(), PhotoView.class);
        // Each cell shows its photo: the corner's green is the photo's own (60 or 100, give or take the JPEG's error), not a placeholder's.
        Set<Integer> shown = new HashSet<>();
        EditViewActivityTest.await(() -> {
            shown.clear();
            grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 720, 1200);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                if (cell instanceof PhotoItemView && ((PhotoItemView) cell).getImageView().getDrawable() instanceof BitmapDrawable) {
                    int green = Color.green(((BitmapDrawable) ((PhotoItemView) cell).getImageView().getDrawable()).getBitmap().getPixel(1, 1));
                    shown.add(Math.abs(green - 60) < 10 ? 60 : Math.abs(green - 100) < 10 ? 100 : green);
                }
            }
            return shown.size() == 2 && shown.containsAll(Arrays.asList(60, 100));
        });

        // The top bar's back, shown beside the title, returns to the albums, whose rows hold the album alone (no dead button);
        // the device's back from the grid does the same.
        View back = picker.findViewById(R.id.topToolBarBackBtnContainer);
        assertTrue("the back button shown", back.getGlobalVisibleRect(new Rect()));
        back.performClick();
        AlbumView albums = EditViewActivityTest.find(picker.getWindow().getDecorView(), AlbumView.class);
        assertTrue("the albums shown again", albums != null && EditViewActivityTest.find(picker.getWindow().getDecorView(), PhotoView.class) == null);
        EditViewActivityTest.tapFirst(picker, AlbumView.class);
        assertNull("an album row holds the album alone", EditViewActivityTest.find(albums, Button.class));
        picker.onBackPressed();
        assertTrue("back in the albums", !picker.isFinishing() && EditViewActivityTest.find(picker.getWindow().getDecorView(), PhotoView.class) == null);
    }
}
