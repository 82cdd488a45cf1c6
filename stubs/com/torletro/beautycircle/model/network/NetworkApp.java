package com.torletro.beautycircle.model.network;

import android.content.Context;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's app registration. The server can't be
 * reached here, so registration fails as a network failure does and the init chain stops.
 */
public final class NetworkApp {
    static String srNumber;
    static String productName = "Beauty Circle";

    private NetworkApp() {
    }

    /** The server's answer to the app registration. */
    public static class InitResponse {
        public String domain;
    }

    /** Registers the app with the community server, then runs onInit. */
    public static void init(Context context, Runnable onInit) {
        new AppRegistrationTask(context, onInit).execute();
    }

    static String getLocale() {
        return AccountManager.getLocale();
    }

    static PromisedTask<Void, Void, InitResponse> initApp(String locale, String accountToken, String product,
                                                         String version, String platform, String extra) {
        return DoNetworkManager.unreachable();
    }
}
