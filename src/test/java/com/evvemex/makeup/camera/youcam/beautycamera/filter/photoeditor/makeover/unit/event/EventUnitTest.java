package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A free-gift camera intent gets its event built locally, and the camera's enter step runs once. */
@RunWith(RobolectricTestRunner.class)
public class EventUnitTest {
    @Test
    public void freeGiftEventPutIntoIntentAndCallbackRunsOnce() throws Exception {
        Intent camera = new Intent().putExtra("EventId", "42").putExtra("EventType", "FreeGift");
        AtomicInteger entered = new AtomicInteger();
        EventUnit.queryEventThen(camera, entered::incrementAndGet);
        for (int i = 0; i < 20; i++) { // a stray network query would finish on an io thread
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        EventUnit.Event event = EventUnit.getEventFromIntent(camera);
        assertEquals(EventUnit.Event.Type.FREE_GIFT, event.getType());
        assertEquals("42", event.getEventId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.create_my_look), event.getDefaultPostTitle());
        assertEquals("enter step runs once", 1, entered.get());
    }

    @Test
    public void freeGiftEventCrossesTwoActivityStarts() throws Exception {
        Intent camera = new Intent().putExtra("EventId", "42").putExtra("EventType", "FreeGift");
        EventUnit.queryEventThen(camera, null);
        // Each start parcels the intent; the second screen forwards its own intent's extras, as the editor and share pages do.
        Intent delivered = parcelled(camera);
        EventUnit.getEventFromIntent(delivered);
        Intent forwarded = parcelled(new Intent().putExtras(delivered));
        assertEquals("42", EventUnit.getEventFromIntent(forwarded).getEventId());
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
