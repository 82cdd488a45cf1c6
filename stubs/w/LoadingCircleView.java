package w;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Stands in for the maker's widget library: a centred spinning loading circle. */
public class LoadingCircleView extends FrameLayout {
    private final ProgressBar bar;

    public LoadingCircleView(Context context) {
        this(context, null);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        bar.setVisibility(INVISIBLE);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** A loading circle that fills the given container; the caller adds it. */
    public static LoadingCircleView create(Activity activity, ViewGroup container) {
        LoadingCircleView view = new LoadingCircleView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** Shows the circle spinning. */
    public void start() {
        setVisibility(VISIBLE);
        bar.setVisibility(VISIBLE);
    }
}
