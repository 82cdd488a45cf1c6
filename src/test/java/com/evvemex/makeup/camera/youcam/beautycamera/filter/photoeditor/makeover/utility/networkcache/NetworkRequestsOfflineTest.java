package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pf.common.database.KeyValueStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

/** J56: with the server unreachable a request fails as a network failure; the cache keeps and serves its ids. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestsOfflineTest {
    @Test
    public void unreachableServerFailsAndCacheStillServesIds() throws Exception {
        String held = "{\"status\":\"OK\",\"result\":[\"sub.month\"]}";
        KeyValueStore.getInstance().putString("KEY_YMK_SUBSCRIPTION_ID", held);

        Throwable error = NetworkRequests.fetchStringList().ignoreElement().blockingGet();
        if (error == null) {
            fail("request succeeded without a server");
        }
        assertTrue(String.valueOf(error), error instanceof IOException);

        assertEquals(held, KeyValueStore.getInstance().getString("KEY_YMK_SUBSCRIPTION_ID"));
        assertEquals(Collections.singletonList("sub.month"), new DataHandlers.SubscriptionIdsStrategy().getFromCache().get());
    }
}
