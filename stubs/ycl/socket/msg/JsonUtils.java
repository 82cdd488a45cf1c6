package ycl.socket.msg;

import com.google.gson.Gson;

/** Stands in for the maker's socket library: the Gson instance that reads and writes socket messages. */
public final class JsonUtils {
    public static final Gson GSON = new Gson();

    private JsonUtils() {
    }
}
