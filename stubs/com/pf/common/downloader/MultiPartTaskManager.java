package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the maker's multi-part download records: the timeouts met by each part of a task. */
public final class MultiPartTaskManager {
    private MultiPartTaskManager() {
    }

    /** One part: the connect and read timeouts (ms) it ran into. */
    public static final class PartInfo {
        public final List<Integer> connectionTimeouts = new ArrayList<>();
        public final List<Integer> readTimeouts = new ArrayList<>();
    }

    /** One task: its parts. */
    public static final class TaskInfo {
        public final List<PartInfo> parts = new ArrayList<>();
    }
}
