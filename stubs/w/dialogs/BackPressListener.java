package w.dialogs;

/** Stands in for outside code (the maker's dialog library): told of the back key; true when it handled it. */
public interface BackPressListener {
    boolean onBackPressed();
}
