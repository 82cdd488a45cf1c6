package ycl.socket;

import ycl.socket.msg.model.SocketPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's socket library: the client of the consultation socket. No socket
 * server is reached here; received packets are handed to the handlers of their class.
 */
public class SocketClient {
    private final Map<Class<?>, List<MessageHandler<?>>> handlers = new HashMap<>();

    /** Told of each received packet of one class. */
    public interface MessageHandler<T> {
        void onMessage(SocketClient sender, T message);
    }

    public synchronized <T extends SocketPacket<?>> void addHandler(Class<T> type, MessageHandler<T> handler) {
        handlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    /** Hands a received packet to the handlers of its class. */
    @SuppressWarnings("unchecked")
    protected void onPacket(SocketPacket<?> packet) {
        List<MessageHandler<?>> list;
        synchronized (this) {
            list = new ArrayList<>(handlers.getOrDefault(packet.getClass(), new ArrayList<>()));
        }
        for (MessageHandler<?> h : list) {
            ((MessageHandler<SocketPacket<?>>) h).onMessage(this, packet);
        }
    }
}
