/*
 * Walks the look store, reached from home's launcherExtra tile, against the local server. It goes
 * first through the beauty-tip category list down to a film and its video page, then through the
 * store list's premium row and its server look categories. Server data arrives later, so each step
 * polls by sleeping and idling the main looper, or through the await helper, before it asserts.
 * The MoreMakeupActivity started at the top stays open and is reused for the store clicks after
 * the category and video pages were started from its intents.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.BeautyCategoryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import server.LocalServer;

/**
 * The home's LOOKS tile opens the look store: the premium collections and the makeup tree's categories, each
 * opening its store page, then the server's beauty-tip categories; a tapped one lists its films, and a tapped film
 * plays in the app's video page.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreMakeupActivityTest {
    @Test
    public void serverCategoriesShownAndOpen() throws Exception {
        // The local server runs before home starts, since the categories, films and store rows
        // below come from it.
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = CameraActivityTest.home();
        home.findViewById(R.id.launcherExtra).performClick();
        MoreMakeupActivity more = CameraActivityTest.start(MoreMakeupActivity.class, shadowOf(home).getNextStartedActivity());
        ViewGroup list = more.findViewById(R.id.more_makeup_list);
        // Stops once there are exactly three rows and the first row's category id is 30001, after
        // at most 100 passes (about 5 s of real sleep); a timeout then fails at the count
        // assertion.
        for (int i = 0; i < 100 && !(list.getChildCount() == 3 && ((BeautyCategoryItem) list.getChildAt(0)).getCategoryItemId() == 30001L); i++) {
            Thread.sleep(50); // the categories come from the server on the app's background thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("the server's three categories", 3, list.getChildCount());
        // The third row must start BeautyTipCategoryActivity with its own id, 30003, in the
        // CategoryId extra.
        list.getChildAt(2).performClick();
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(BeautyTipCategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(30003L, open.getLongExtra("CategoryId", -1L));

        BeautyTipCategoryActivity category = CameraActivityTest.start(BeautyTipCategoryActivity.class, open);
        ListView films = category.findViewById(R.id.beauty_tip_category_films);
        // Waits for at least two films, again for at most about 5 s.
        for (int i = 0; i < 100 && films.getCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("the category's two films", 2, films.getCount());
        // The second film's row is built straight from the adapter and clicked, so the ListView
        // never has to be laid out.
        films.getAdapter().getView(1, null, films).performClick();
        Intent play = shadowOf(category).getNextStartedActivity();
        assertEquals("a tapped film plays in the app", VideoPlaybackActivity.class.getName(), play.getComponent().getClassName());
        WebView page = EditViewActivityTest.find(CameraActivityTest.start(VideoPlaybackActivity.class, play).getWindow().getDecorView(), WebView.class);
        assertEquals("from its link", "https://www.videoshare.example/watch?v=40005", shadowOf(page).getLastLoadedUrl());

        RecyclerView store = more.findViewById(R.id.more_makeup_store);
        // From the assertions below, the rows run: a title at 0, the premium row at 1, a title at
        // 2, then the two categories at 3 and 4.
        EditViewActivityTest.await(() -> store.getChildCount() == 5); // two titles, the premium row, the server's two look categories
        assertEquals("Premium collections", ((TextView) store.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Free looks", ((TextView) store.getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertEquals("COSTUME_LOOKS", ((TextView) store.getChildAt(4).findViewById(R.id.categoryName)).getText().toString());
        store.getChildAt(4).performClick();
        Intent looks = shadowOf(more).getNextStartedActivity();
        assertEquals(ExtraDownloadCategoryActivity.class.getName(), looks.getComponent().getClassName());
        assertEquals("the category's server id", 20002L, looks.getLongExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", -1L));
        assertEquals(CategoryType.COSTUME_LOOKS, looks.getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE"));
        // The store page sets its URL later, so the test waits until it holds
        // category=COSTUME_LOOKS.
        WebView storePage = IAPInfoTest.webView(CameraActivityTest.start(ExtraDownloadCategoryActivity.class, looks).getWindow().getDecorView());
        EditViewActivityTest.await(() -> storePage.getUrl() != null && storePage.getUrl().contains("category=COSTUME_LOOKS"));
        // Child 1 is the premium row; its intent carries a RedirectUrl instead of a category id
        // and type.
        store.getChildAt(1).performClick();
        assertTrue("the premium collections' store page", shadowOf(more).getNextStartedActivity().getStringExtra("RedirectUrl").contains("/type/MakeupCollection"));
    }
}
