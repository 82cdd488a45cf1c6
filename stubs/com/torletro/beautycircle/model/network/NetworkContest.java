package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.Contest;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's contest requests. Sent to the community
 * server through DoNetworkManager.
 */
public final class NetworkContest {
    private NetworkContest() {
    }

    public static PromisedTask<Void, Void, Contest.ContestInfoResult> getContestInfo(long contestId) {
        return DoNetworkManager.get("/community/contest", Contest.ContestInfoResult.class, "contestId", String.valueOf(contestId));
    }
}
