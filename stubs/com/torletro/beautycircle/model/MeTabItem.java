package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: an item of the community's Me tab.
 */
public final class MeTabItem {
    private MeTabItem() {
    }

    /** Which list the Me tab shows. */
    public enum MeListMode {
        Unknown, Post, Like, Following, Follower
    }
}
