/*
 * Holds one JSON frame from the socket: Gson fills the timestamp and the message packets, a syntax
 * error becomes InvalidObjectException, and getMessages exposes the packets for iteration.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.ViewListUtils;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import ycl.socket.msg.JsonUtils;
import ycl.socket.msg.model.SocketPacket;

@JsonModel
public final class MessagePack {
    // Not a compile-time constant, so readers see the value set from JSON.
    @SerializedName("timestamp")
    public final long timeMs = Long.valueOf(Long.MIN_VALUE);
    /**
     * Stays an empty list when the JSON has no message field, because Gson keeps the initialized
     * value for absent keys.
     */
    private final List<SocketPacket.MessagePacket> message = Collections.emptyList();

    /**
     * Gson builds instances through this constructor; callers go through parse.
     */
    private MessagePack() {
    }

    public static MessagePack parse(String rawMessage) throws InvalidObjectException {
        try {
            return JsonUtils.GSON.fromJson(rawMessage, MessagePack.class);
        } catch (JsonSyntaxException ignore) {
            throw new InvalidObjectException("invalid JSON");
        }
    }

    Iterable<? extends SocketPacket<?>> getMessages() {
        return ViewListUtils.unmodifiable(ViewListUtils.concat(message));
    }

    @Override
    public String toString() {
        return "\"MessagePack\":" + JsonUtils.GSON.toJson(this);
    }
}
