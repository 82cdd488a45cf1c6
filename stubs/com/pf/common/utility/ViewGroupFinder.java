package com.pf.common.utility;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stands in for the maker's view group helper: a fixed set of views, given directly or by id
 * under a root view or activity, on which visibility and other changes act together. Ids that
 * find no view are skipped.
 */
public final class ViewGroupFinder implements Iterable<View> {
    /** Acts on each view of the group. */
    public interface ViewAction {
        void apply(View view);
    }

    /** Sets something on each view of the group. */
    public interface Setter {
        void set(View view);
    }

    private final List<View> views;

    private ViewGroupFinder(List<View> views) {
        this.views = Collections.unmodifiableList(views);
    }

    private static ViewGroupFinder resolve(View root, Activity activity, Object... items) {
        List<View> list = new ArrayList<>();
        for (Object item : items) {
            View v = null;
            if (item instanceof View) {
                v = (View) item;
            } else if (item instanceof Integer) {
                int id = (Integer) item;
                v = root != null ? root.findViewById(id) : activity != null ? activity.findViewById(id) : null;
            } else if (item instanceof Iterable) {
                for (Object o : (Iterable<?>) item) {
                    list.addAll(resolve(root, activity, o).views);
                }
            }
            if (v != null) {
                list.add(v);
            }
        }
        return new ViewGroupFinder(list);
    }

    /** The given views. */
    public static ViewGroupFinder of(View... views) { return resolve(null, null, (Object[]) views); }

    /** Ids among the items are looked up under the root; views are taken as they are. */
    public static ViewGroupFinder of(View root, Object... items) { return resolve(root, null, items); }
    public static ViewGroupFinder find(View root, Object... items) { return resolve(root, null, items); }
    public static ViewGroupFinder create(View root, Object... items) { return resolve(root, null, items); }
    public static ViewGroupFinder fromView(View root, Object... items) { return resolve(root, null, items); }
    public static ViewGroupFinder fromIds(View root, Object... ids) { return resolve(root, null, ids); }
    public static ViewGroupFinder findViews(View root, Object... ids) { return resolve(root, null, ids); }
    public static ViewGroupFinder fromActivity(Activity activity, Object... items) { return resolve(null, activity, items); }
    public static ViewGroupFinder fromViews(View... views) { return resolve(null, null, (Object[]) views); }

    public static ViewGroupFinder fromViews(Iterable<? extends View> views) {
        return resolve(null, null, views);
    }

    /** The activity's view with this id, or null. */
    public static View findView(Activity activity, Object id) {
        return id instanceof Integer ? activity.findViewById((Integer) id) : null;
    }

    public ViewGroupFinder setVisibility(int visibility) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
        return this;
    }

    public ViewGroupFinder setVisible(boolean visible) { return setVisibility(visible ? View.VISIBLE : View.GONE); }
    public ViewGroupFinder show() { return setVisibility(View.VISIBLE); }
    public ViewGroupFinder hide() { return setVisibility(View.GONE); }

    public ViewGroupFinder setEnabled(boolean enabled) {
        for (View v : views) {
            v.setEnabled(enabled);
        }
        return this;
    }

    public ViewGroupFinder forEach(ViewAction... actions) {
        for (View v : views) {
            for (ViewAction a : actions) {
                a.apply(v);
            }
        }
        return this;
    }

    public ViewGroupFinder apply(Setter... setters) {
        for (View v : views) {
            for (Setter s : setters) {
                s.set(v);
            }
        }
        return this;
    }

    @Override
    public Iterator<View> iterator() {
        return views.iterator();
    }
}
