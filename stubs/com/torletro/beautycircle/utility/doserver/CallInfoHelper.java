package com.torletro.beautycircle.utility.doserver;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

/**
 * Stands in for outside code: asks the consultation server whether a beauty advisor can take a
 * call. The server can't be reached here, so the query fails as a network failure does.
 */
public final class CallInfoHelper {
    private CallInfoHelper() {
    }

    public static ListenableFuture<DoNetworkUser.BAInfo> queryCallInfo(DoNetworkUser.BAInfo baInfo, String previousPage) {
        return Futures.immediateFailedFuture(new IOException("consultation server unreachable"));
    }
}
