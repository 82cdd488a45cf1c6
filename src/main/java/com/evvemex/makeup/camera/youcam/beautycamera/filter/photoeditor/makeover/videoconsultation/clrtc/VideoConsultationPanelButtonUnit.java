/*
 * Supplies the video-consultation button strip shown on a live-makeup panel. create returns the
 * shared no-op EMPTY unit unless a meeting is requested with a type other than NONE; in that case
 * MeetingButtonUnit finds its views in the panel's layout and reads meeting data from the activity
 * intent. bindButton chooses which button gets the caller's click listener and, in active meetings
 * whose version is not 2, also shows the teaching-mode switch. Teaching mode lives in an intent
 * extra: a tap opens a confirm dialog, a confirmed choice is sent as a TeachModeMessage, and only
 * the returned ack changes the extra. release must be called to unregister the message listener
 * that the constructor adds.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageChannel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.BaseMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TeachModeMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.concurrent.FutureUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;

import w.dialogs.AlertDialog;

public abstract class VideoConsultationPanelButtonUnit {

    public abstract void show();

    public abstract void hide();

    public abstract boolean isTeachingModeInMeeting();

    public abstract boolean isTeachingModeOutsideMeeting();

    public abstract boolean isTeachingModeEnabled();

    public abstract void setLookDetailsVisible(String looksId);

    public abstract void setAddToCartVisible(String looksId);

    public abstract void setNoButtonVisible(String looksId);

    public abstract void showTeachModeIndicator();

    public abstract boolean isMeetingActive();

    public abstract MeetingInfo getMeetingInfo();

    public abstract void release();

    public abstract void bindButton(Type type, View.OnClickListener onClickListener);

    /**
     * Selects the button for bindButton; NO_BUTTON and NONE leave the current selection unchanged,
     * and create answers NONE with EMPTY.
     */
    public enum Type {
        LOOK_DETAILS,
        ADD_TO_CART,
        NO_BUTTON,
        NONE,
    }

    /**
     * Returned by create when there is no meeting or the type is NONE; each method does nothing,
     * boolean queries return false and getMeetingInfo returns null, so callers can use the result
     * without null checks.
     */
    public static final VideoConsultationPanelButtonUnit EMPTY = new VideoConsultationPanelButtonUnit() {
        @Override
        public void show() {}

        @Override
        public void hide() {}

        @Override
        public boolean isTeachingModeInMeeting() {
            return false;
        }

        @Override
        public boolean isTeachingModeOutsideMeeting() {
            return false;
        }

        @Override
        public boolean isTeachingModeEnabled() {
            return false;
        }

        @Override
        public void showTeachModeIndicator() {}

        @Override
        public boolean isMeetingActive() {
            return false;
        }

        @Override
        public void setLookDetailsVisible(String looksId) {}

        @Override
        public void setAddToCartVisible(String looksId) {}

        @Override
        public void setNoButtonVisible(String looksId) {}

        @Override
        public void release() {}

        @Override
        public void bindButton(Type type, View.OnClickListener onClickListener) {}

        @Override
        public MeetingInfo getMeetingInfo() {
            return null;
        }
    };

    /**
     * Meeting implementation, built only through create, with one instance per panel.
     */
    private static class MeetingButtonUnit extends VideoConsultationPanelButtonUnit {

        private final Activity activity;
        private final MeetingInfo meetingInfo;
        private final ActivityChecker.HangUpFilter permissionGate;
        /**
         * Every click listener this unit installs is passed through wrap; this is the activity's
         * dialog lock when the activity is a BaseFragmentActivity, otherwise a fresh helper.
         */
        private final AsyncTaskHelper clickWrapper;
        private final View panelView;
        private final View lookDetailsButton;
        private final View addToCartButton;
        private final View teachingModeArea;
        private final View teachingModeSwitchButton;
        private final View teachModeIndicator;
        private ObjectAnimator indicatorAnimator;
        private final MessageChannel messageSender;
        private final LiveBaseFragment panel;
        /**
         * Set by bindButton and null until something is selected; the three visibility setters act
         * only on this view.
         */
        private View selectedButton;
        private final ViewGroupFinder buttonGroup;

        /**
         * The panel must already be attached to an activity and have its view inflated, because
         * both are dereferenced here; the listener registered here stays registered until release.
         */
        private MeetingButtonUnit(LiveBaseFragment panel, MessageChannel messageSender) {
            this.panel = panel;
            activity = ActivityIntentSource.from(this.panel.getActivity());
            clickWrapper = activity instanceof BaseFragmentActivity
                ? ((BaseFragmentActivity) activity).getDialogLock()
                : new AsyncTaskHelper();
            permissionGate = PermissionChecker.create(activity);
            this.messageSender = messageSender;
            this.messageSender.addListener(TeachModeMessage.class, messageListener);
            // Read once, so later changes to the intent's MEETING_INFO extra are not seen by
            // isMeetingActive or isNoButtonMeeting.
            this.meetingInfo = activity.getIntent().getParcelableExtra("MEETING_INFO");
            this.panelView = ActivityIntentSource.from(panel.getView()).findViewById(R.id.unit_video_consultation_panel_button);
            this.lookDetailsButton = panelView.findViewById(R.id.look_details_button);
            this.addToCartButton = panelView.findViewById(R.id.add_to_cart_button);
            this.teachingModeArea = panelView.findViewById(R.id.teaching_mode_area);
            this.teachingModeSwitchButton = panelView.findViewById(R.id.teaching_mode_switch_button);
            this.teachModeIndicator = panelView.findViewById(R.id.indicator_teach_mode);
            // The three views that bindButton hides before it re-selects.
            buttonGroup = ViewGroupFinder.of(lookDetailsButton, addToCartButton, teachingModeArea);
        }

        @Override
        public void showTeachModeIndicator() {
            // The intent flag is a one-shot request that is removed only when the indicator
            // actually appears, so a call made while the panel is off screen leaves the flag for a
            // later call.
            if (isMeetingActive()) {
                // isShown also requires every ancestor to be visible and the view to be attached,
                // so a hidden panel does not count as the camera page.
                boolean isCameraPage = panelView.isShown();
                boolean needShowTeachModeIndicator = activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false);
                if (needShowTeachModeIndicator && isCameraPage) {
                    activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");
                    teachModeIndicator.setVisibility(View.VISIBLE);
                    startIndicatorAnimation();
                }
            }
        }

        /**
         * Non-null info for looksId shows the selected button and null hides it with GONE; the
         * three setters differ only in which info they look up.
         */
        @Override
        public void setLookDetailsVisible(String looksId) {
            boolean isVisible = VideoConsultationUtility.getInstance().getLookDetailsInfo(looksId) != null;
            setPanelButtonVisible(isVisible);
        }

        @Override
        public void setAddToCartVisible(String looksId) {
            boolean isVisible = VideoConsultationUtility.getInstance().getAddToCartInfo(looksId) != null;
            setPanelButtonVisible(isVisible);
        }

        @Override
        public void setNoButtonVisible(String looksId) {
            boolean isVisible = VideoConsultationUtility.getInstance().getNoButtonInfo(looksId) != null;
            setPanelButtonVisible(isVisible);
        }

        private void setPanelButtonVisible(boolean isVisible) {
            if (selectedButton != null) {
                selectedButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void bindButton(Type type, View.OnClickListener onClickListener) {
            // Starts from a hidden group and turns on only what this call selects.
            buttonGroup.hide();
            switch (type) {
                case LOOK_DETAILS: {
                    selectedButton = lookDetailsButton;
                    break;
                }
                // Example: in an active meeting whose version is not 2, ADD_TO_CART leaves
                // selectedButton as it was, possibly null, and the teaching switch appears
                // instead; with version 2 or no active meeting, the cart button is selected.
                case ADD_TO_CART: {
                    // In a meeting with the teaching switch the previous button is kept
                    if (isMeetingActive() && !isNoButtonMeeting()) {
                        break;
                    }
                    selectedButton = addToCartButton;
                    break;
                }
            }
            if (isMeetingActive() && !isNoButtonMeeting()) {
                teachingModeArea.setVisibility(View.VISIBLE);
                teachingModeSwitchButton.setOnClickListener(clickWrapper.wrap(new TeachingModeClickListener()));
                // The switch's activated state is refreshed from the intent extra on every bind.
                setTeachingActive(isTeachingModeEnabled());
            }
            // With a null listener, the selected button keeps whatever listener it already had.
            if (selectedButton != null && onClickListener != null) {
                selectedButton.setOnClickListener(clickWrapper.wrap(onClickListener));
            }
        }

        @Override
        public void show() {
            panelView.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the panel's layout space, unlike GONE.
            panelView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean isMeetingActive() {
            MeetingInfo meetingInfo = getMeetingInfo();
            // Null info, as when the intent had no MEETING_INFO extra, counts as inactive.
            return meetingInfo != null && meetingInfo.active;
        }

        @Override
        public void release() {
            messageSender.removeListener(TeachModeMessage.class, messageListener);
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return meetingInfo;
        }

        public boolean isNoButtonMeeting() {
            // Version 2 meetings get no teaching switch.
            return meetingInfo != null && meetingInfo.version == 2;
        }

        @Override
        public boolean isTeachingModeInMeeting() {
            return isTeachingModeEnabled() && isMeetingActive();
        }

        @Override
        public boolean isTeachingModeOutsideMeeting() {
            return isTeachingModeEnabled() && !isMeetingActive();
        }

        @Override
        public boolean isTeachingModeEnabled() {
            // A missing extra reads as false.
            return activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        private void setTeachingActive(boolean active) {
            teachingModeArea.setActivated(active);
        }

        /**
         * Called only from the ack handler, so local state changes only after the other side
         * confirms.
         */
        private void enableTeachingMode() {
            activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingActive(true);
        }

        private void disableTeachingMode() {
            activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingActive(false);
        }

        private void cancelIndicatorAnimation(){
            // Used both as an explicit stop and from onAnimationEnd; clearing the listeners
            // afterwards stops a finished animator from calling back into this unit.
            if (indicatorAnimator != null) {
                indicatorAnimator.cancel();
                indicatorAnimator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {
            ObjectAnimator objectAnimator;
            float translationY = teachModeIndicator.getTranslationY();
            float yDistance = ColorUtils.getDimension(R.dimen.t2dp);
            objectAnimator = ObjectAnimator.ofFloat(teachModeIndicator, View.TRANSLATION_Y,
                    translationY, translationY + yDistance);
            // Six repeats in REVERSE mode give seven 500 ms passes, about 3.5 s of bobbing by
            // yDistance; the seventh pass runs forward, so the indicator ends offset just before
            // the end listener hides it.
            objectAnimator.setRepeatCount(6);
            objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator.setDuration(500);

            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    teachModeIndicator.setVisibility(View.GONE);
                    cancelIndicatorAnimation();
                }
            });
            // Kept so that cancelIndicatorAnimation can stop it.
            indicatorAnimator = objectAnimator;
            objectAnimator.start();
        }

        /**
         * Registered only for TeachModeMessage, so the casts below assume that type; incoming
         * messages are ignored and only acks change state.
         */
        private final MessageHelper.MessageListener<TeachModeMessage> messageListener = new MessageHelper.MessageListener() {
            public void onReceived(TeachModeMessage message) {}

            @Override
            public void onReceive(BaseMessage message) {
                onReceived((TeachModeMessage) message);
            }

            @Override
            public void onAck(BaseMessage message) {
                handleAck((TeachModeMessage) message);
            }

            public void handleAck(TeachModeMessage message) {
                // An ack naming neither action still re-enables the switch.
                if (MessageHelper.Action.ENTER.ack.equals(message.action)) {
                    enableTeachingMode();
                } else if (MessageHelper.Action.LEAVE.ack.equals(message.action)) {
                    disableTeachingMode();
                }
                teachingModeSwitchButton.setEnabled(true);
            }
        };

        /**
         * A tap goes through the permission gate, then the host check, then a confirm dialog, then
         * sendAction; the switch stays disabled until an ack arrives or the send fails.
         */
        private class TeachingModeClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (!permissionGate.pass()) {
                    return;
                }
                // Taps from the meeting host do nothing.
                if (isHostOfMeeting()) {
                    return;
                }
                // An inactive switch offers entering, and an active one offers leaving.
                boolean activated = !v.isActivated();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setDefaultStyle();
                if (activated) {
                    builder.setNegativeButton(R.string.common_Cancel, this::dismissEnterDialog)
                            .setPositiveButton(R.string.teaching_mode_enter, this::onEnterConfirmed)
                            .setMessage(R.string.teaching_mode_dialog_enter);
                } else {
                    builder.setNegativeButton(R.string.common_Cancel, this::dismissLeaveDialog)
                            .setPositiveButton(R.string.leave_app_hint, this::onLeaveConfirmed)
                            .setMessage(R.string.teaching_mode_dialog_exit);
                }
                builder.create().show();
            }

            /**
             * Cancel only dismisses the dialog; no message is sent and the state is unchanged.
             */
            private void dismissEnterDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void onEnterConfirmed(DialogInterface dialog, int which) {
                sendAction(MessageHelper.Action.ENTER);
            }

            private void dismissLeaveDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

            private void onLeaveConfirmed(DialogInterface dialog, int which) {
                sendAction(MessageHelper.Action.LEAVE);
            }

            private boolean isHostOfMeeting() {
                VideoConsultBaseUI videoConsult = messageSender.getVideoConsultBaseUI();
                return videoConsult != null && videoConsult.isHost();
            }

            private void sendAction(MessageHelper.Action action) {
                teachingModeSwitchButton.setEnabled(false);
                String looksId = panel.getLooksId();
                // Empty when the panel is not a CameraBasePanel.
                String skuGuid = panel instanceof CameraBasePanel
                    ? ((CameraBasePanel) panel).getSkuGuid() : "";
                FutureResultListener<Void> listener = new FutureResultListener<Void>(){
                    @Override
                    public void onSuccess(Void unused) {
                    }
                    @Override
                    public void onFailure(Throwable t) {
                        // A failed send re-enables the switch and leaves the teaching state
                        // unchanged.
                        teachingModeSwitchButton.setEnabled(true);
                    }
                };
                FutureUtils.bind(messageSender.sendMessage(MessageHelper.buildTeachModeMessage(action, looksId, skuGuid)), listener);
            }
        }
    }

    public static VideoConsultationPanelButtonUnit create(Type type, boolean isMeeting, LiveBaseFragment panel, MessageChannel messageSender) {
        // Example: create(LOOK_DETAILS, false, ...) returns EMPTY without touching the panel or
        // messageSender; only a meeting with a non-NONE type builds a unit and registers a
        // listener.
        if (type == Type.NONE || !isMeeting) {
            return EMPTY;
        }
        return new MeetingButtonUnit(panel, messageSender);
    }
}
