package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: a community contest.
 */
public class Contest {
    public String descriptionForPost;

    /** The server's answer to a contest query. */
    public static class ContestInfoResult {
        public Contest result;
    }
}
