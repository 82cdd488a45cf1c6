package ycl.socket.msg.model;

/** Stands in for the maker's socket library: one message: its type and its JSON body. */
public class SocketMessage {
    public String type;
    public String data;

    @Override
    public String toString() {
        return "SocketMessage{type=" + type + ", data=" + data + "}";
    }
}
