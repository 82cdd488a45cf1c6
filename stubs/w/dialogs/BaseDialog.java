package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Stands in for the maker's dialog library: a title-less dialog of an activity that shows the given
 * layout.
 */
public class BaseDialog extends Dialog {
    private final Activity activity;

    public BaseDialog(Activity activity, int layoutRes) {
        this(activity, layoutRes, 0);
    }

    public BaseDialog(Activity activity, int layoutRes, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        // The layout is set here, so that subclasses can look up its views in their constructors.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (layoutRes != 0) {
            setContentView(layoutRes);
        }
    }

    /** Views of the dialog's layout, typed for Kotlin callers as a platform type. */
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    /** The root of the dialog's layout. */
    public View getView() {
        return ((ViewGroup) getWindow().findViewById(android.R.id.content)).getChildAt(0);
    }

    public Activity getActivity() {
        return activity;
    }
}
