package w.dialogs;

/** Stands in for the maker's dialog library: told when the back key is pressed on a dialog. */
public interface DialogCallback {
    /** Returns true when the press was handled and the dialog stays. */
    boolean onBackPressed();
}
