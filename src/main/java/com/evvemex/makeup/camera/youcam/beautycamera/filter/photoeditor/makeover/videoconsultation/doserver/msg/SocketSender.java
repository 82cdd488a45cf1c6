/*
 * Builds socket messages from call events and message offsets and passes them to send, which
 * answers every message at once with an already-failed future whose IOException carries the
 * message text. release only changes that failure text from "not connected" to "released", and
 * sending after it still gives a failed future.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.MeetingStates;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;

import java.io.IOException;

import ycl.socket.SocketClient;
import ycl.socket.msg.JsonUtils;
import ycl.socket.msg.model.SocketMessage;

/**
 * Sends the call's messages, state events and message offsets over the consultation socket. The
 * socket library here reaches no server, so every send fails as not connected.
 */
public class SocketSender extends SocketClient {

    /**
     * Set by release and never cleared; read only to word the failure.
     */
    private boolean released;

    /**
     * Never blocks or queues: the failure is in the future when it is returned.
     */
    public ListenableFuture<Void> send(SocketMessage message) {
        return Futures.immediateFailedFuture(new IOException(
                (released ? "released" : "not connected") + ", message dropped: " + message));
    }

    public ListenableFuture<Void> sendEvent(MeetingStates.StateInfo eventInfo) {
        return send(toMessage("event", eventInfo));
    }

    public ListenableFuture<Void> sendMsgOffset(DoNetworkCall.MsgOffset msgOffset) {
        return send(toMessage("msg_offset", msgOffset));
    }

    /**
     * data is a string field holding Gson's JSON text of the payload, not a nested object; a
     * StateInfo becomes text with its state and timestamp fields.
     */
    private static SocketMessage toMessage(String type, Object data) {
        SocketMessage message = new SocketMessage();
        message.type = type;
        message.data = JsonUtils.GSON.toJson(data);
        return message;
    }

    public void release() {
        released = true;
    }
}
