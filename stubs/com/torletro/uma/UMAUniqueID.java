package com.torletro.uma;

import android.content.Context;

import java.util.UUID;

/**
 * Stands in for outside code: the analytics library's device id. The id is a random UUID made
 * once and kept in the library's preferences and, when set, in the account manager store.
 */
public final class UMAUniqueID {
    private static volatile AccountManagerStore accountManagerStore;
    private static volatile String id;

    /** Keeps the id with the device account so that it outlives the app's data. */
    public interface AccountManagerStore {
        String getUmaId();

        void setUmaId(String umaId);
    }

    private UMAUniqueID() {
    }

    public static void setAccountManagerStore(AccountManagerStore store) {
        accountManagerStore = store;
    }

    public static synchronized String getId(Context context) {
        if (id != null) {
            return id;
        }
        AccountManagerStore store = accountManagerStore;
        String stored = store != null ? store.getUmaId() : null;
        if (stored == null || stored.isEmpty()) {
            stored = context.getSharedPreferences("UMAUniqueID", Context.MODE_PRIVATE).getString("id", null);
        }
        if (stored == null || stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
        }
        context.getSharedPreferences("UMAUniqueID", Context.MODE_PRIVATE).edit().putString("id", stored).apply();
        if (store != null) {
            store.setUmaId(stored);
        }
        id = stored;
        return id;
    }
}
