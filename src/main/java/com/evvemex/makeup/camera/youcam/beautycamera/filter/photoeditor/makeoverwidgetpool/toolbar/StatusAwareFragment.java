/*
 * Base for edit-screen fragments that inflate a layout chosen by the subclass, follow makeup-mode
 * changes from StatusManager, and fade their view in or out. The mode listener is added once the
 * activity exists and removed when the view is destroyed, so onMakeupModeChanged is only called
 * between those two points. Show and hide set StatusManager inactive and raise the animating flag
 * for a 300 ms fade. When the fade ends they call the caller's listener, clear the flag, post the
 * registered callbacks to the main thread and then set StatusManager active again. Static helpers
 * decide whether a pending template should be applied to the current makeup and beauty mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public abstract class StatusAwareFragment extends EditViewActivity.BaseEditFragment {
    public interface Callback {
        void onCallback();
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here is paired with removal in onDestroyView, so each registration is undone
        // once.
        this.registerStatusListener();

    }

    @Override
    public void onDestroyView() {
        // The listener is removed before super so no mode change reaches a fragment whose view is
        // being torn down.
        this.unregisterStatusListener();
        super.onDestroyView();
    }

    /**
     * Keeps the exact lambda object given to addModeListener, because a fresh
     * this::onMakeupModeChanged would be a different object and removal needs the same one.
     */
    private StatusManager.StatusListener2 statusListener;

    private void registerStatusListener() {
        statusListener = this::onMakeupModeChanged;
        StatusManager.getInstance().addModeListener(statusListener);
    }

    private void unregisterStatusListener() {
        StatusManager.getInstance().removeModeListener(statusListener);
        statusListener = null;
    }

    protected void setHidden(boolean hidden) {
        View view = getView();
        if (view != null) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fades only when a view exists and is not VISIBLE, and waits for the next layout change
     * before starting. In the other case alpha is forced to 1, StatusManager and the callbacks are
     * left alone, and the listener gets onAnimationEnd with a null animator, so listeners must
     * accept null.
     */
    void showWithAnimation(final Animator.AnimatorListener animationListener) {
        View view = getView();
        if (view != null && view.getVisibility() != View.VISIBLE){
            animating = true;
            StatusManager.getInstance().setActive(false);
            final Animator.AnimatorListener l = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Order at the end: the caller's listener first, then the flag is cleared,
                    // callbacks are posted, and interaction is allowed again last.
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(animation);
                    }
                    animating = false;
                    postCallbacks();
                    StatusManager.getInstance().setActive(true);
                }
            };
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The layout listener removes itself first so later layout passes do not start
                    // the fade again.
                    view.removeOnLayoutChangeListener(this);
                    view.animate().alpha(1f).setDuration(300).setListener(l).start();
                }
            });
        } else {
            if (view != null) {
                view.setAlpha(1f);
            }
            if (animationListener != null) {
                animationListener.onAnimationEnd(null);
            }
        }
    }

    /**
     * Sets animating and blocks interaction before checking for a view; without a view both are
     * undone at once. Fading to alpha 0 leaves the visibility as it is. ViewPropertyAnimator starts
     * on its own without start().
     */
    void hideWithAnimation(Animator.AnimatorListener animationListener) {
        animating = true;
        StatusManager.getInstance().setActive(false);
        View view = getView();
        if (view != null) {
            Animator.AnimatorListener l = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animationListener != null) {
                        animationListener.onAnimationEnd(animation);
                    }
                    animating = false;
                    postCallbacks();
                    StatusManager.getInstance().setActive(true);
                }
            };
            view.animate().alpha(0f).setDuration(300).setListener(l);
        } else {
            animating = false;
            StatusManager.getInstance().setActive(true);
        }
    }
    /**
     * True from the start of a show or hide fade until its end listener runs. Reported by
     * isAnimating.
     */
    private boolean animating;

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void onPause() {
        View view =getView();
        if (view!=null) {
            // Stops any running fade on this view when the fragment pauses.
            getView().animate().cancel();
        }
        super.onPause();
    }

//region Status Listener
    abstract protected void onMakeupModeChanged(MakeupMode make);
//endregion

    abstract protected int getLayoutResId();

    /**
     * Plain display flags. The bottom bar is shown by default and the other three flags start
     * false. toString joins the pairs with no separator between them.
     */
    public static class ViewOptions
    {
        public boolean showEditViewBottomBar = true;

        public boolean removePanel;
        public boolean showBasicEditMenu;
        public boolean showBasicBeautifierMenu;

        @Override
        public String toString() {
            return  "bShowEditViewBottomBar = " + showEditViewBottomBar +
                    "bRemovePanel = " + removePanel +
                    "bShowBasicEditMenu = " + showBasicEditMenu +
                    "bShowBasicBeautifierMenu = " + showBasicBeautifierMenu;
        }
    }

//region Event and Listener
    private final List<Callback> listeners = new ArrayList<>();
    public void addCallback(Callback callback) {
        synchronized (this) {
            // A callback that equals one already held is not added a second time.
            if (!listeners.contains(callback)) {
                listeners.add(callback);
            }
        }
    }
    public void removeCallback(Callback callback) {
        synchronized (this) {
            listeners.remove(callback);
        }
    }
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void postCallbacks() {
        // Posting defers the callbacks until the current animation-end handling has returned.
        handler.post(this::runCallbacks);
    }

    private void runCallbacks() {
        // Loops over a copy so a callback may add or remove callbacks while the loop runs.
        ArrayList<Callback> copy = new ArrayList<>(listeners);
        for (Callback listener : copy) {
            listener.onCallback();
        }
    }

//endregion

//region Template Use Tool
    public static boolean shouldApplyTemplate(final Activity activity) {
        // Returns true only when a template is pending, the current modes are compatible, and the
        // template differs from the current state in its makeup mode or its beauty mode. For
        // example, with current LOOKS and UNDEFINED and a template of LOOKS and UNDEFINED, nothing
        // differs, so the result is false.
        final MakeupMode currentMakeup = StatusManager.getInstance().getMakeupMode();
        final BeautyMode currentBeauty = StatusManager.getInstance().getBeautyMode();

        final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(activity);

        // An accessory template with no beauty mode takes the beauty mode of its pattern. This
        // writes into the UseTemplate object returned above. When the pattern is not found, the
        // beauty mode stays UNDEFINED.
        if (useTemplate != null && useTemplate.makeupMode == MakeupMode.ACCESSORY
                && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
            YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(useTemplate.patternGuid);
            if (patternData != null) {
                useTemplate.beautyMode = patternData.getBeautyMode();
            }
        }

        return useTemplate != null &&
                isModeCompatible(currentMakeup, currentBeauty) &&
                (useTemplate.makeupMode != currentMakeup || useTemplate.beautyMode != currentBeauty);
    }

    /**
     * Example: (LOOKS, UNDEFINED) gives true through the second clause, while (ACCESSORY,
     * UNDEFINED) gives false.
     */
    public static boolean isModeCompatible(MakeupMode makeup, BeautyMode beautyMode)
    {
        return (makeup != MakeupMode.UNDEFINED && beautyMode != BeautyMode.UNDEFINED)
                || makeup == MakeupMode.LOOKS;
    }
//endregion

    protected final TopToolBar getTopToolBar() {
        // Returns null when there is no fragment manager or the topToolBar slot holds no
        // TopToolBar, so callers must check for null.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.topToolBar);
            if (fragment instanceof TopToolBar) {
                return ((TopToolBar) fragment);
            }
        }

        return null;
    }

    /** Whether the edit view is busy with a task, so nothing new (a template) may start now. */
    public static boolean isBlocked(android.support.v4.app.FragmentActivity activity) {
        // Any activity that is not an EditViewActivity, null included, gives false.
        return activity instanceof EditViewActivity && ((EditViewActivity) activity).getTaskHelper().isBlocked();
    }

    /** Runs the toolbar's look requests in order, on the main thread. */
    protected final java.util.concurrent.Executor getExecutor() {
        // Each command is passed to runOnMainThread of the activity looked up when that command is
        // run.
        return command -> getEditViewActivity().runOnMainThread(command);
    }

    /** Covers the screen but the target; touches outside it go to the listener (delete mode). */
    protected final void showBarrier(View target, w.BarrierView.OnBarrierTouchListener listener) {
        getEditViewActivity().showBarrier(target, listener);
    }

    /** Leaves delete mode: the barrier goes away. */
    public void exitDeleteMode() {
        getEditViewActivity().hideBarrier();
    }
}
