package ycl.socket.msg.model;

/** Stands in for the maker's socket library: a packet of the socket protocol, carrying data of one kind. */
public class SocketPacket<T> {
    public T data;

    /** A packet that carries a message. */
    public static class MessagePacket extends SocketPacket<SocketMessage> {
    }
}
