package com.torletro.beautycircle.model.network;

import com.google.gson.Gson;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for outside code: the community server's start-up requests and what they answered.
 * Start-up asks the community server (DoNetworkManager's address) for "/community/init" and keeps
 * its answer and its miscellaneous settings; when the server can't be reached it fails as a
 * network failure does and the answers stay null.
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

    /** The start-up answer as the server sends it: the init answer with its settings. */
    private static class InitAnswer extends InitResponse {
        Misc misc;
    }

    private NetworkTaskRunner() {
    }

    /** Starts the community start-up; its answer is kept in initResponse and misc. */
    public static PromisedTask<Void, Void, InitResponse> initTask() {
        return new PromisedTask<Void, Void, InitResponse>() {
            @Override
            protected InitResponse doInBackground(Void input) throws Exception {
                InitAnswer answer = new Gson().fromJson(new String(DoNetworkManager.send("/community/init", null, null),
                        StandardCharsets.UTF_8), InitAnswer.class);
                misc = answer.misc;
                initResponse = answer;
                return answer;
            }
        }.execute(null);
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
