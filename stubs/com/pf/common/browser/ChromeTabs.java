package com.pf.common.browser;

import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;

/** Stands in for the maker's Custom Tabs helpers: a session callback base with a lost-service hook. */
public final class ChromeTabs {
    private ChromeTabs() {
    }

    /** A Custom Tabs callback; {@link #onServiceLost} is called when the browser service goes away. */
    public abstract static class BaseCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
        }

        protected void onServiceLost() {
        }

        private static final java.util.Set<BaseCallback> REGISTERED = new java.util.LinkedHashSet<>();

        /** Keeps the callback to hear {@link #notifyServiceLost} while its tab is shown. */
        protected static synchronized void register(BaseCallback callback) {
            REGISTERED.add(callback);
        }

        protected static synchronized void unregister(BaseCallback callback) {
            REGISTERED.remove(callback);
        }
    }
}
