package com.pf.common.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the maker's push client. No push service runs here: register keeps the
 * listener and gives it this install's token (made once and kept in preferences), and
 * {@link #deliver} hands it each message that does arrive, while push is enabled.
 */
public final class PfPush {
    private static volatile Listener listener;

    private PfPush() {
    }

    /** Receives push messages. */
    public interface Listener {
        void onPushReceived(Context context, PushHandler.PushInfo info);

        /** The push service gave this install a token. */
        default void onTokenRefreshed(Context context, String token) {
        }

        /** Hands each message to every listener of a list. */
        class Composite implements Listener {
            private final List<Listener> listeners;

            public Composite(List<? extends Listener> listeners) {
                this.listeners = new ArrayList<>(listeners);
            }

            @Override
            public void onPushReceived(Context context, PushHandler.PushInfo info) {
                for (Listener l : listeners) {
                    l.onPushReceived(context, info);
                }
            }

            @Override
            public void onTokenRefreshed(Context context, String token) {
                for (Listener l : listeners) {
                    l.onTokenRefreshed(context, token);
                }
            }
        }
    }

    public static void register(Context context, Listener l) {
        listener = l;
        SharedPreferences prefs = context.getSharedPreferences("pf_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        l.onTokenRefreshed(context, token);
    }

    /** Passes an arrived message to the registered listener, unless push is turned off. */
    public static void deliver(Context context, PushHandler.PushInfo info) {
        Listener l = listener;
        if (l != null && PushManager.isEnabled()) {
            l.onPushReceived(context, info);
        }
    }
}
