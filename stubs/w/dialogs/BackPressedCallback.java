package w.dialogs;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Stands in for outside code (the maker's dialog library): a window callback that hands the back
 * key (on release) to onBackPressed and lets every other event through unhandled.
 */
public abstract class BackPressedCallback implements android.view.Window.Callback, BackPressListener {
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressed();
    }

    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) { return false; }
    @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
    @Override public boolean dispatchTrackballEvent(MotionEvent event) { return false; }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }
    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return false; }
    @Override public View onCreatePanelView(int featureId) { return null; }
    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) { return false; }
    @Override public boolean onPreparePanel(int featureId, View view, Menu menu) { return false; }
    @Override public boolean onMenuOpened(int featureId, Menu menu) { return false; }
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) { return false; }
    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) { }
    @Override public void onContentChanged() { }
    @Override public void onWindowFocusChanged(boolean hasFocus) { }
    @Override public void onAttachedToWindow() { }
    @Override public void onDetachedFromWindow() { }
    @Override public void onPanelClosed(int featureId, Menu menu) { }
    @Override public boolean onSearchRequested() { return false; }
    @Override public boolean onSearchRequested(SearchEvent searchEvent) { return false; }
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return null; }
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return null; }
    @Override public void onActionModeStarted(ActionMode mode) { }
    @Override public void onActionModeFinished(ActionMode mode) { }
}
