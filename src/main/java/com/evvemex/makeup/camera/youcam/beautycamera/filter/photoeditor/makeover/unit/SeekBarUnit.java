/*
 * Wraps one slider panel: it finds the SeekBar and its optional title, progress and zero texts
 * under a unit view, and turns bar changes into calls to onProgressDispatched for subclasses. User
 * drags are queued as a ProgressEvent and run later through a PendingUpdate posted on the SeekBar.
 * A queued event is held back while BeautifierManager reports a pending apply. A buffer listener
 * registered at drag start calls refreshState on every curView buffer change; that retries the
 * held event or, once idle with nothing queued, sends onRevert and unregisters. The static helpers
 * rebuild the bar's progress drawable into a two-way bar with a centre mark and a dot.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ResourceColorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ValueConverter;
import com.pf.common.utility.BatchCreator;
import com.pf.common.utility.ColorUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import w.HalfColorDrawable;
import w.ReverseClipDrawable;

public class SeekBarUnit {
    protected final View view;
    private final SeekBar seekBar;
    private final TextView progressText;
    private final TextView titleText;
    private final TextView zeroText;
    private boolean hasProgressText;

    // event
    private ProgressEvent pendingEvent;
    /**
     * Last value of the current drag; reset to null at drag start, so a touch that never moves the
     * thumb ends without an apply.
     */
    private ProgressEvent trackingEvent;
    private final Set<Flag> flags = new HashSet<>();
    /**
     * Last visibility requested through setUnitVisibility, or read at construction; it is
     * reapplied whenever no hiding flag is set.
     */
    private int visibility;
    @Deprecated
    private ActivityAction listener = UnitFactory.noOp;
    private State state = State.IDLE;
    private final PendingUpdate updater = new PendingUpdate();
    private final WeakStatusListener statusListener = new WeakStatusListener(this);

    protected SeekBarUnit(View parentView, int unitID) {
        this.view = parentView.findViewById(unitID);
        visibility = view.getVisibility();
        seekBar = (SeekBar) view.findViewById(R.id.unitSeekBar);
        titleText = (TextView) view.findViewById(R.id.seekbarTitleText);
        // The progress text is looked up under the parent, not the unit view, and may be absent;
        // hasProgressText guards every use of it.
        progressText = (TextView) parentView.findViewById(R.id.seekbarProgressText);
        zeroText = (TextView) view.findViewById(R.id.bidirectionalZeroText);
        hasProgressText = progressText != null;
        seekBar.setProgressDrawable(Globals.getInstance().getResources().getDrawable(R.drawable.layer_list_slider_vertical));
        ((BatchCreator.WidgetHostProvider) seekBar.getContext()).getWidgetHost().addSeekBarListener(seekBar, new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showProgressText(progress);
                // Changes not made by the user, such as setProgress, bypass the queue and are
                // dispatched at once; the assert records that they are not expected during a drag.
                if (!fromUser) {
                    assert state != State.TRACKING;
                    dispatchProgress(progress, false);
                    return;
                }

                // Each user move overwrites the queued value, and schedule posts at most one run,
                // so a burst of moves collapses into the latest value.
                trackingEvent = pendingEvent = new ProgressEvent(progress, true);
                updater.schedule();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showProgressText(seekBar.getProgress());
                setProgressTextVisibility(View.VISIBLE);
                state = State.TRACKING;
                trackingEvent = null;
                // From here on, curView buffer changes drive refreshState until the unit settles
                // or stop unregisters the listener.
                statusListener.register();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.INTENSITY).send();
                setProgressTextVisibility(View.INVISIBLE);

                // No move happened during this drag, so there is nothing to apply and the listener
                // is not told.
                if (trackingEvent == null) {
                    state = State.IDLE;
                    return;
                }

                // This state lets applyPendingEvent hand the last drag value over as a
                // non-tracking dispatch; if the UI is locked, the hand-over waits for a later
                // refreshState.
                state = State.PENDING_STOP_TRACKING_EVENT;
                listener.onApply();
                applyPendingEvent();
            }
        });
    }

    public final void addFlag(Flag flag) {
        flags.add(flag);
        // Visibility is recomputed from the flags and the stored visibility, so removing the last
        // hiding flag restores what was last requested.
        applyVisibility();
    }

    public final void removeFlag(Flag flag) {
        flags.remove(flag);
        applyVisibility();
    }

    @Deprecated
    public final void setListener(ActivityAction listener) {
        this.listener = listener == null ? UnitFactory.noOp : listener;
    }

    /**
     * Runs on each curView buffer change. For example, with a value queued while an apply is
     * pending, applying fails, so it reposts; after the value goes out, a later change with
     * nothing queued reverts and unregisters.
     */
    private void refreshState() {
        if (applyPendingEvent()) {
            return;
        }

        if (pendingEvent != null) {
            updater.schedule();
        } else if (state == State.IDLE) {
            listener.onRevert();
            statusListener.unregister();
        }
    }

    /**
     * Returns true only when a value was dispatched; returns false when the UI is locked or
     * nothing is queued, leaving any queued value in place.
     */
    private boolean applyPendingEvent() {
        if (isUiLocked()) {
            return false;
        }

        if (state == State.PENDING_STOP_TRACKING_EVENT) {
            state = State.IDLE; // to make isTracking() false
            // The final drag value becomes the queued value, so it is dispatched after the state
            // has left TRACKING.
            pendingEvent = trackingEvent;
            trackingEvent = null;
        }

        if (pendingEvent == null) {
            return false;
        }

        dispatchProgress(pendingEvent.progress, pendingEvent.fromUser);
        pendingEvent = null;
        return true;
    }

    private void dispatchProgress(int progress, boolean fromUser) {
        // isTracking is read at dispatch time, so values sent during a drag report true and the
        // value sent at drag end reports false.
        onProgressDispatched(progress, fromUser, isTracking());
    }

    protected void onProgressDispatched(int currentProgress, boolean fromUser, boolean isTracking) {
        // for child class to override
    }

    /**
     * Subclasses may override this to hold events back on other conditions.
     */
    protected boolean isUiLocked() {
        return BeautifierManager.getInstance().hasPendingApply();
    }

    public final void setProgress(int progress) {
        // SeekBar only reports a change when the value differs, so the text is also set here for
        // the case of an unchanged value.
        seekBar.setProgress(progress);
        showProgressText(progress);
    }

    public final int getProgress() {
        return seekBar.getProgress();
    }

    public final void setTitle(int strResId) {
        if (titleText != null) {
            titleText.setText(strResId);
        }
    }

    public final boolean isTracking() {
        return state == State.TRACKING;
    }

    public final boolean isEnabled() {
        return seekBar.isEnabled();
    }

    public final void setEnabled(boolean isEnabled) {
        seekBar.setEnabled(isEnabled);
        // Disabling also ends any drag or queued change through switchOff; enabling does nothing
        // more.
        if (!isEnabled) {
            switchOff();
        }
    }

    /** The unit is switched off (disabled): what it is doing ends, the queued value applied (LooksSeekBarUnit drops it). */
    public void switchOff() {
        stop(true, false);
    }

    /** Ends a drag or a queued change: with apply the queued value is dispatched, else dropped; with notify the listener hears onRevert. */
    protected final void stop(boolean apply, boolean notify) {
        if (apply) {
            applyPendingEvent();
        }
        // This reset must follow applyPendingEvent, which relies on the
        // PENDING_STOP_TRACKING_EVENT state to move the drag value into the queue.
        state = State.IDLE;
        pendingEvent = null;
        trackingEvent = null;
        statusListener.unregister();
        if (notify) {
            listener.onRevert();
        }
    }

    public final void setUnitVisibility(int visibility) {
        this.visibility = visibility;
        // Either flag hides the unit while still keeping its space (INVISIBLE); the requested
        // value is stored and applied once both flags are gone.
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(visibility);
        }
    }

    private void applyVisibility() {
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(visibility);
        }
    }

    protected void showProgressText(int progress) {
        if (hasProgressText) {
            progressText.setText(String.valueOf(progress));
        }
    }

    private void setProgressTextVisibility(int progressTextVisibility) {
        if (hasProgressText) {
            progressText.setVisibility(progressTextVisibility);
        }
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    /** Tints the bar's progress and thumb with the theme's colour. */
    public final void setTheme(SeekBarTheme theme) {
        seekBar.setProgressTintList(ColorStateList.valueOf(theme.color));
        seekBar.setThumbTintList(ColorStateList.valueOf(theme.color));
    }

    public void setZeroTextColor(int colorResId) {
        if (zeroText != null) {
            zeroText.setTextColor(colorResId);
        }
    }

    public void setBidirectionalZero(int color) {
        zeroText.setVisibility(View.VISIBLE);
        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the bar to the progress that ValueConverter maps to zero, then queues it as
                // a user change that goes through the same delayed apply path as a drag.
                final int convertedProgress = ValueConverter.toProgress(0);
                setProgress(convertedProgress);
                statusListener.register();
                listener.onApply();
                trackingEvent = pendingEvent = new ProgressEvent(convertedProgress, true);
                updater.schedule();
            }
        });

        setBidirectionalBar(seekBar, color);
    }

    /**
     * Casts the current progress drawable to LayerDrawable, so it expects the layer list that the
     * constructor sets; the progress layer becomes the half bar plus a centred dot, and the
     * background becomes the centre mark.
     */
    public static void setBidirectionalBar(final SeekBar seekBar, final int color) {
        int dotSize = ColorUtils.getDimensionPx(R.dimen.t5dp);
        final Drawable dot = createDot(dotSize, dotSize, color);
        LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[]{createHalfBar(), dot});
        LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        layerDrawable.setDrawableByLayerId(android.R.id.progress, backgroundDrawable);
        layerDrawable.setDrawableByLayerId(android.R.id.background, createCenterMark(color));
        seekBar.setProgressDrawable(layerDrawable);
        // Raising the max and restoring it leaves the range as it was, but makes the bar recompute
        // its progress so the new layers receive the current level.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    private static Drawable createCenterMark(final int color) {
        final int width = ColorUtils.getDimensionPx(R.dimen.t2dp);
        ShapeDrawable centerMark = new ShapeDrawable(new RectShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                // This is twice the centre, so halving it centres the mark vertically: bounds top
                // 10 and bottom 30 with height 4 give a sum of 40, so the mark runs from 18 to 22.
                int centerY = top + bottom;
                int newTop = (centerY - getIntrinsicHeight()) / 2;
                int newBottom = (centerY + getIntrinsicHeight()) / 2;
                super.setBounds(left, newTop, right, newBottom);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                // The mark's height is fixed at the t2dp size, whatever bounds it is given.
                return width;
            }
        };
        centerMark.getPaint().setColor(color);
        return centerMark;
    }

    private static LevelListDrawable createHalfBar() {
        final int width = ColorUtils.getDimensionPx(R.dimen.t2dp);
        LevelListDrawable halfBar = new LevelListDrawable() {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int centerY = top + bottom;
                int newTop = (centerY - getIntrinsicHeight()) / 2;
                int newBottom = (centerY + getIntrinsicHeight()) / 2;
                super.setBounds(left, newTop, right, newBottom);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return width;
            }
        };
        // Drawable levels run from 0 to 10000, so the 0 to 5000 entry covers progress up to the
        // middle of the range; for example, progress 30 of max 100 gives level 3000 and uses this
        // entry.
        halfBar.addLevel(0, 5000, new ReverseClipDrawable(
                new HalfColorDrawable(ResourceColorHelper.getColorCompat(R.color.seek_bar_progress), HalfColorDrawable.Align.LEFT),
                ReverseClipDrawable.Orientation.HORIZONTAL));
        // Above the middle, ClipDrawable with LEFT gravity shows a left share of its drawable
        // proportional to the level; for example, level 7500 shows the left 75 percent.
        halfBar.addLevel(5001, 10000,
                new ClipDrawable(new HalfColorDrawable(ResourceColorHelper.getColorCompat(R.color.seek_bar_progress), HalfColorDrawable.Align.RIGHT),
                        Gravity.LEFT, ClipDrawable.HORIZONTAL));
        return halfBar;
    }

    private static Drawable createDot(final int width, final int height, int color) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                // Centres a fixed-size oval in the given bounds: a width of 40 from 0 and a dot 10
                // wide give left 15 and right 25.
                int newLeft = left + (right - left - getIntrinsicWidth()) / 2;
                int newTop = top + (bottom - top - getIntrinsicHeight()) / 2;
                int newRight = getIntrinsicWidth() + newLeft;
                int newBottom = getIntrinsicHeight() + newTop;
                super.setBounds(newLeft, newTop, newRight, newBottom);
            }

            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };
        dot.getPaint().setColor(color);
        return dot;
    }

    public enum Flag {
        MODE_COLOR_PICKER, MODE_FORCE_HIDE
    }

    private enum State {
        IDLE, TRACKING, PENDING_STOP_TRACKING_EVENT
    }

    /**
     * Immutable snapshot of one progress value and whether the user made it.
     */
    private static class ProgressEvent {
        private final int progress;
        private final boolean fromUser;

        private ProgressEvent(int progress, boolean fromUser) {
            this.progress = progress;
            this.fromUser = fromUser;
        }
    }

    /**
     * seekbar unit for looks
     */
    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit {
        public LooksSeekBarUnit(final View parentView) {
            super(parentView, R.id.seek_bar_unit_looks);
        }
    }

    public static class SecondSeekBarUnit extends SeekBarUnit {
        public SecondSeekBarUnit(final View parentView) {
            super(parentView, R.id.seek_bar_unit_2);
        }
    }

    public static class FirstSeekBarUnit extends SeekBarUnit {
        public FirstSeekBarUnit(final View parentView) {
            super(parentView, R.id.seek_bar_unit_1);
        }
    }

    public static class DualTitleSeekBarUnit extends SeekBarUnit {
        private final TextView firstTitle;
        private final TextView secondTitle;

        public DualTitleSeekBarUnit(final View parentView, int resId, int color) {
            super(parentView, resId);
            firstTitle = (TextView) view.findViewById(R.id.firstTitle);
            secondTitle = (TextView) view.findViewById(R.id.secondTitle);
            firstTitle.setTextColor(color);
            secondTitle.setTextColor(color);
        }

        public void setTitles(String firstTitle, String secondTitle) {
            this.firstTitle.setText(firstTitle);
            this.secondTitle.setText(secondTitle);
        }

        public final void setContentDescriptions(String firstDes, String SecondDes) {
            firstTitle.setContentDescription(firstDes);
            secondTitle.setContentDescription(SecondDes);
        }
    }

    /**
     * Refers to its unit only weakly, so being registered does not by itself keep the unit
     * reachable; once the unit is collected, the next callback removes the listener.
     */
    private static class WeakStatusListener implements StatusManager.BufferListener {
        private final WeakReference<SeekBarUnit> unitRef;

        private WeakStatusListener(SeekBarUnit unit) {
            this.unitRef = new WeakReference<>(unit);
        }

        @Override
        public void onBufferChanged(ImageLoader.BufferName name) {
            SeekBarUnit unit = unitRef.get();
            if (unit == null) {
                unregister();
                return;
            }

            // Only changes to the curView buffer drive the unit's state; other buffers are
            // ignored.
            if (name == ImageLoader.BufferName.curView) {
                unit.refreshState();
            }
        }

        /**
         * register listener when a progress change starts
         */
        void register() {
            StatusManager.getInstance().addBufferListener(this);
        }

        /**
         * unregister when the unit is gone or idle
         */
        void unregister() {
            StatusManager.getInstance().removeBufferListener(this);
        }
    }

    /**
     * Coalesces schedule calls: while a run is posted, further calls do nothing.
     */
    private class PendingUpdate implements Runnable {
        private boolean scheduled;

        private void schedule() {
            if (!scheduled) {
                seekBar.post(this);
                scheduled = true;
            }
        }

        @Override
        public void run() {
            // If the UI is locked, nothing is dispatched here and the queued value waits for
            // refreshState; the flag is cleared regardless, so the next schedule can post again.
            applyPendingEvent();
            scheduled = false;
        }
    }
}
