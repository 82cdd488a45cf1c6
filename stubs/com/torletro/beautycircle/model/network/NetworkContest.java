package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.Contest;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's contest requests. The server can't be
 * reached here, so each request fails as a network failure does.
 */
public final class NetworkContest {
    private NetworkContest() {
    }

    public static PromisedTask<Void, Void, Contest.ContestInfoResult> getContestInfo(long contestId) {
        return DoNetworkManager.unreachable();
    }
}
