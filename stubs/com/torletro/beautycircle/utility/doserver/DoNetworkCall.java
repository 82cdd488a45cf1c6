package com.torletro.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for outside code: the consultation server's call requests. Sent through
 * DoNetworkManager to the server it names; a new call is asked for the signed-in account, or
 * for a guest when there is none.
 */
public final class DoNetworkCall {
    private DoNetworkCall() {
    }

    /** A new call's id, and the guest id and token when the caller is a guest. */
    public static class GetCallIdResponse {
        private String callId;
        private long guestId = -1L;
        private String guestToken;

        public String getCallId() {
            return callId;
        }

        public long getGuestId() {
            return guestId;
        }

        public String getGuestToken() {
            return guestToken;
        }
    }

    /** One past call. */
    public static class CallHistory {
        private long callTime;
        private LookInfo lookInfo;

        public long getCallTime() {
            return callTime;
        }

        public LookInfo getLookInfo() {
            return lookInfo;
        }
    }

    /** The looks tried during a call. */
    public static class LookInfo {
        private List<String> lookGuids = Collections.emptyList();

        public List<String> getLookGuids() {
            return lookGuids;
        }
    }

    /** A page of past calls and the offset of the next page. */
    public static class CallHistoryResponse {
        private List<CallHistory> histories = Collections.emptyList();
        private Long next;

        public static CallHistoryResponse of(CallHistory history) {
            CallHistoryResponse response = new CallHistoryResponse();
            response.histories = history != null ? Collections.singletonList(history) : Collections.<CallHistory>emptyList();
            return response;
        }

        public List<CallHistory> getHistories() {
            return histories;
        }

        public Long getNext() {
            return next;
        }
    }

    /** What the server answers when a call is left. */
    public static class LeaveCallSummary {
        public long duration;
    }

    /** Where the message stream of a call stands. */
    public static class MsgOffset {
        public long offset;
    }

    /** The products shown during a call. */
    public static class Products extends ArrayList<String> {
    }

    public static PromisedTask<Void, Void, GetCallIdResponse> getCallId() {
        return DoNetworkManager.post("/consult/callId", GetCallIdResponse.class, "token", AccountManager.getAccountToken(),
                "userId", String.valueOf(AccountManager.getUserId()));
    }

    /** A page of past calls between the source (in the role) and the target (-1: anyone) from the cursor on. */
    public static PromisedTask<Void, Void, CallHistoryResponse> listCallHistory(long sourceId, DoNetworkManager.UserRole role, long targetId, Long cursor) {
        return DoNetworkManager.get("/consult/callHistory", CallHistoryResponse.class, "sourceId", String.valueOf(sourceId), "role", role.name(),
                "targetId", String.valueOf(targetId), "next", cursor == null ? null : String.valueOf(cursor));
    }

    public static PromisedTask<Void, Void, Void> updateMedia(boolean isGuest, String callId, String callToken,
                                                            int participantId, long userId, int streamMask) {
        return DoNetworkManager.post("/consult/updateMedia", Void.class, "callId", callId, "userId", String.valueOf(userId),
                "streamMask", String.valueOf(streamMask));
    }

    public static PromisedTask<Void, Void, LeaveCallSummary> leaveCall(boolean isGuest, String callId, String callToken,
                                                                      int participantId, long userId, Products products, String reason) {
        return DoNetworkManager.post("/consult/leaveCall", LeaveCallSummary.class, "callId", callId, "userId", String.valueOf(userId),
                "products", products == null ? null : String.join(",", products), "reason", reason);
    }
}
