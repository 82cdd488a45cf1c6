package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.albumpage.AlbumView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photopage.PhotoView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import server.LocalServer;

/** A photo picked from the gallery (home, natural-makeup tile, album, photo) opens in the edit view with its edit state, the photo uncovered; a tapped shade's product shows uncovered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so the bars and panels take their real heights
public class EditViewActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Puts two JPEGs of a face-coloured oval in the gallery and opens the first one through the program's start; returns the edit view. */
    public static EditViewActivity openWithPhoto(File dir) throws Exception {
        return openWithPhoto(dir, false);
    }

    /** The same; with skus the home is shown first (its window gets the focus), which downloads the store's SKUs. */
    public static EditViewActivity openWithPhoto(File dir, boolean skus) throws Exception {
        EditViewActivity activity = pick(dir, true, skus);
        await(() -> BeautifierSession.getImageState() != null && activity.getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel) != null);
        return activity;
    }

    /** The same start with two gallery photos that are JPEGs when readable, else whose files are gone. */
    static EditViewActivity pick(File dir, boolean readable, boolean skus) throws Exception {
        LibraryPickerActivity picker = openPicker(dir, readable, skus);
        tapFirst(picker, AlbumView.class);
        tapFirst(picker, PhotoView.class);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertNotNull("a tapped photo opens the edit view", edit);
        return CameraActivityTest.start(EditViewActivity.class, edit);
    }

    /** Puts the two photos in the gallery and opens the picker from the home's natural-makeup tile. */
    public static LibraryPickerActivity openPicker(File dir, boolean readable, boolean skus) throws Exception {
        LocalServer.start();
        Activity home = CameraActivityTest.home();
        if (skus) {
            home.onWindowFocusChanged(true);
            await(() -> PanelDataCenter.isPaletteValid("lipstick_rose_1"));
        }
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        File album = new File(dir, "Camera");
        album.mkdirs();
        for (int i = 0; i < 2; i++) {
            Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(40, 60 + i * 40, 90));
            android.graphics.Paint face = new android.graphics.Paint();
            face.setColor(Color.rgb(224, 172, 140));
            new Canvas(photo).drawOval(30, 30, 90, 120, face);
            File file = new File(album, "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getPath());
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            row.put(MediaStore.Images.Media.WIDTH, 120);
            row.put(MediaStore.Images.Media.HEIGHT, 160);
            row.put(MediaStore.Images.Media.DATE_MODIFIED, 1000 + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            if (!readable) {
                file.delete();
            }
        }
        home.findViewById(R.id.launcherNaturalMakeupBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return CameraActivityTest.start(LibraryPickerActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** Taps the list's first item (a photo item in a photo grid). */
    public static void tapFirst(Activity activity, Class<? extends RecyclerView> type) throws Exception {
        RecyclerView list = find(activity.getWindow().getDecorView(), type);
        await(() -> list.getAdapter().getItemCount() > (type == PhotoView.class ? 1 : 0));
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && (type != PhotoView.class || holder.getItemViewType() != 0)) {
                tapTarget(holder.itemView).performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view that takes the tap: the first one with a click listener. */
    public static View tapTarget(View view) {
        if (view.hasOnClickListeners() || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View target = tapTarget(((ViewGroup) view).getChildAt(i));
            if (target.hasOnClickListeners()) {
                return target;
            }
        }
        return view;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background work included), up to 20 s (a busy machine). */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The shown views, outside the photo's own frame, whose drawn place on the screen overlaps the photo's (empty when none). */
    public static String over(View view, View photo) {
        if (view == photo || view.getId() == R.id.panZoomViewer || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return "";
        }
        if (view instanceof ViewGroup) {
            StringBuilder found = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.append(over(((ViewGroup) view).getChildAt(i), photo));
            }
            return found.toString();
        }
        Rect at = new Rect(); // the drawn part: what its lists and frames clip off covers nothing
        Rect photoAt = new Rect();
        return view.getGlobalVisibleRect(at) && photo.getGlobalVisibleRect(photoAt) && Rect.intersects(at, photoAt) ? view + " " : "";
    }

    @Test
    public void pickedPhotoOpensWithItsEditState() throws Exception {
        EditViewActivity edit = openWithPhoto(tmp.getRoot(), true);
        ImageView photo = edit.findViewById(R.id.edit_view_host_image);
        assertNotNull("photo shown", photo.getDrawable());
        LipstickPanelTest.settle(); // the first room's panel laid out
        assertTrue("in a place of its own", photo.getWidth() > 0 && photo.getHeight() > 0);
        assertEquals("under none of the bars, labels and the first room's panel", "", over(edit.getWindow().getDecorView(), photo));
        assertEquals(edit.getDataSource(), BeautifierSession.getImageState().getImagePath());
        assertTrue(edit.getDataSource().endsWith("photo1.jpg"));
        assertNotNull(StatusManager.getInstance().getCurrentProvider().getSessionState());

        // The Lipstick and Foundation rooms: a tapped colour's brand and product name show whole in a row under the swatches; the photo stays in full view.
        for (int[] room : new int[][] {{R.string.makeup_mode_mouth, R.string.makeup_mode_mouth, R.string.beautifier_lip_stick}, {R.string.makeup_mode_face, R.string.beautifier_skin_whiten}}) {
            for (int name : room) {
                LipstickPanelTest.tapMenu(edit, name);
            }
            RecyclerView colours = edit.findViewById(R.id.edit_view_host_panel).findViewById(R.id.colorGridView);
            await(() -> colours.findViewHolderForAdapterPosition(1) != null);
            tapTarget(colours.findViewHolderForAdapterPosition(1).itemView).performClick();
            LipstickPanelTest.settle();
            Rect strip = new Rect();
            Rect shown = new Rect();
            colours.getGlobalVisibleRect(strip);
            for (int id : new int[] {R.id.product_brand_name, R.id.product_name}) {
                TextView text = edit.findViewById(R.id.edit_view_host_panel).findViewById(id);
                assertTrue(text.getText() + " whole", text.getText().length() > 0 && text.getGlobalVisibleRect(shown) && shown.width() == text.getWidth() && shown.height() == text.getHeight());
                assertTrue(text.getText() + " over no swatch, under nothing", !Rect.intersects(shown, strip) && over(edit.getWindow().getDecorView(), text).isEmpty());
            }
            assertTrue("the photo in full view", photo.getHeight() > 0 && over(edit.getWindow().getDecorView(), photo).isEmpty());
        }

        // The second top bar's Back, tapped on its text button (the view under the finger takes the tap), closes the room's panel.
        assertNotNull("the first room's panel open", edit.getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel));
        View back = edit.findViewById(R.id.topToolBarBackTextBtn);
        int[] at = new int[2];
        back.getLocationInWindow(at);
        float x = at[0] + back.getWidth() / 2f;
        float y = at[1] + back.getHeight() / 2f;
        edit.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0));
        edit.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("Back closed the panel", edit.getSupportFragmentManager().findFragmentById(R.id.edit_view_host_panel));
    }

    /** Opened for another app's request, the editor hands the photo back on leaving as a content URI that the app may read, not as a file path. */
    @Test
    public void editorForAnotherAppReturnsAReadableContentUri() throws Exception {
        LibraryPickerActivity home = openPicker(tmp.getRoot(), true, false);
        LibraryPickerActivity picker = CameraActivityTest.start(LibraryPickerActivityForIntent.class, new Intent(home.getIntent()).setClass(home, LibraryPickerActivityForIntent.class));
        tapFirst(picker, AlbumView.class);
        tapFirst(picker, PhotoView.class);
        EditViewActivity edit = CameraActivityTest.start(EditViewActivityForIntent.class, shadowOf(picker).getNextStartedActivity());
        edit.finish();
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("content", result.getData().getScheme());
        assertTrue("the app is let read it", (result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream photo = edit.getContentResolver().openInputStream(result.getData())) {
            assertEquals("the photo", 0xFFD8, (photo.read() << 8) | photo.read());
        }
    }

    @Test
    public void unreadablePhotoShowsFileNotFound() throws Exception {
        EditViewActivity edit = pick(tmp.getRoot(), false, false);
        String message = edit.getString(R.string.Message_Dialog_File_Not_Found);
        android.app.AlertDialog dialog = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.AlertDialog && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getMessage()))) {
                dialog = (android.app.AlertDialog) shown;
            }
        }
        assertTrue("the user is told", dialog != null && dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("OK closes the edit view", edit.isFinishing());
    }
}
