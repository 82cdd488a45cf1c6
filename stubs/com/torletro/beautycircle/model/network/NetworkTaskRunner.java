package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's start-up requests and what they answered.
 * The server can't be reached here, so start-up fails as a network failure does and its answers
 * stay null.
 */
public final class NetworkTaskRunner {
    /** The server's start-up answer; null until start-up succeeds. */
    public static volatile InitResponse initResponse;
    /** The server's miscellaneous settings; null until start-up succeeds. */
    public static volatile Misc misc;

    /** The server's start-up answer. */
    public static class InitResponse {
        public Post post;
        public String shopUrl;
    }

    /** The post pages' addresses. */
    public static class Post {
        public String listPostByLookAct;
    }

    /** The server's miscellaneous settings. */
    public static class Misc {
        public String qrCode;
    }

    private NetworkTaskRunner() {
    }

    /** Starts the community start-up. */
    public static PromisedTask<Void, Void, InitResponse> initTask() {
        return DoNetworkManager.unreachable();
    }

    /** The runner once start-up is done. */
    public static PromisedTask<Void, Void, NetworkTaskRunner> getInstanceAsync() {
        return DoNetworkManager.unreachable();
    }

    /** The shop's address from the start-up answer, or null before it. */
    public static String getShopUrl() {
        InitResponse response = initResponse;
        return response != null ? response.shopUrl : null;
    }
}
