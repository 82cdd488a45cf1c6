package com.torletro.beautycircle.utility.doserver;

/**
 * Stands in for outside code: the one-on-one server library's log writer.
 */
public interface LogWriter {
    void debug(String tag, String message);

    void e(String tag, String message);

    void write(String tag, String line);
}
