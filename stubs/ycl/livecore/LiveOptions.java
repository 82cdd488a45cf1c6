package ycl.livecore;

/** Stands in for the maker's live video library: the options of the player's status view; only the default exists. */
public final class LiveOptions {
    private static final LiveOptions DEFAULT = new LiveOptions();

    private LiveOptions() {
    }

    public static LiveOptions getDefault() {
        return DEFAULT;
    }
}
