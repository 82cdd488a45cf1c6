package com.torletro.beautycircle.utility.doserver;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

/**
 * Stands in for outside code: the consultation server's beauty advisor (BA) requests. Sent
 * through DoNetworkManager to the server it names.
 */
public final class DoNetworkBA {
    private DoNetworkBA() {
    }

    /** A server answer holding one result. */
    public static class Result<T> {
        private T result;

        public T getResult() {
            return result;
        }
    }

    /** The answer to "is this user a BA": the BA's record and id. */
    public static class IsBAResult extends DoNetworkUser.BAInfo {
        private long baId;

        public long getBaId() {
            return baId;
        }
    }

    public static PromisedTask<Void, Void, Result<IsBAResult>> isBA(long userId) {
        return isBA(userId, false);
    }

    /** Asks whether the user is a BA; useCache allows a cached answer. */
    public static PromisedTask<Void, Void, Result<IsBAResult>> isBA(long userId, boolean useCache) {
        return DoNetworkManager.get("/consult/isBA", new TypeToken<Result<IsBAResult>>() { }.getType(), "userId", String.valueOf(userId));
    }
}
