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

    /** The call info of the advisor as a link (its parameters: FeePerMin, ...). */
    public static ListenableFuture<com.pf.common.utility.UrlParser> queryCallInfo(DoNetworkUser.BAInfo baInfo, String previousPage) {
        return Futures.immediateFailedFuture(new IOException("consultation server unreachable"));
    }
}
