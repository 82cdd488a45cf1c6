/*
 * Checks that a look item built from metadata whose "locked" field is true reports itself as not
 * unlocked. Once HairDyeAdapter binds it in a real RecyclerView, its download-icon slot must show
 * the lock drawable. The test builds the item and places it second, after a default look. It then
 * attaches the adapter to a list inside a Robolectric activity, forces a layout and inspects the
 * bound cell.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A look the server marks locked (premium, not bought) shows the lock on its cell instead of a download. */
@RunWith(RobolectricTestRunner.class)
public class LookEffectItemTest {
    @Test
    public void lockedLookShowsLockIcon() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The locked flag set to true is what both the isUnlocked assert and the icon check rest
        // on.
        MakeupItemMetadata locked = new MakeupItemMetadata(new JSONObject().put("guid", "look.premium").put("name", "Premium").put("locked", true)
                .put("thumbnail", "https://cdn.example/look.png"));
        LookEffectItem.ThumbnailLookItem item = new LookEffectItem.ThumbnailLookItem(locked);
        assertFalse(item.isUnlocked());

        ArrayList<eu.davidea.flexibleadapter.items.IFlexible> items = new ArrayList<>();
        // The default look takes adapter position 0, so the locked look under test sits at
        // position 1.
        items.add(new LookEffectItem.DefaultLookItem());
        items.add(item);
        HairDyeAdapter adapter = new HairDyeAdapter(items, () -> false, () -> false);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        // Idling the main looper runs the work posted by setAdapter and setContentView before the
        // explicit layout below.
        shadowOf(Looper.getMainLooper()).idle();
        // An explicit 1080x4000 measure and layout gives both rows view holders, so
        // findViewHolderForAdapterPosition can return the bound cell.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        RecyclerView.ViewHolder cell = list.findViewHolderForAdapterPosition(1);
        assertNotNull("locked look is listed", cell);
        View icon = cell.itemView.findViewById(R.id.effectDownloadIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The shadow records which resource the background drawable was created from, so the lock
        // icon is matched by resource id rather than by pixels.
        assertEquals(R.drawable.lock_icon, shadowOf(icon.getBackground()).getCreatedFromResId());
    }
}
