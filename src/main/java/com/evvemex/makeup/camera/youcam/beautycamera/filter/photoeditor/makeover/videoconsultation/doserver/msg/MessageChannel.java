/*
 * Defines what a video-consultation call offers the makeup features: sending messages and acks as
 * futures, listeners keyed by message class, and queries about the call's state and the local
 * role. NOP is a null object for code running outside a call. getMessageView turns the call UI's
 * toast into a MessageView, and returns null when there is no UI, as with NOP.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultBaseUI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.BaseMessage;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

public interface MessageChannel {
    /**
     * Null object. Both sends fail at once with IllegalStateException, the boolean queries answer
     * false, the getters return null, and the listener and pending-effect calls do nothing.
     */
    MessageChannel NOP = new MessageChannel() {
        @Override
        public ListenableFuture<Void> sendAck(MessageHelper.Error error) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public ListenableFuture<Void> sendMessage(BaseMessage message) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public boolean isCallActive() {
            return false;
        }

        @Override
        public boolean isRemoteControlled() {
            return false;
        }

        @Override
        public boolean isBeautyAdvisor() {
            return false;
        }

        @Override
        public SkuActionListener getSkuActionListener() {
            return null;
        }

        @Override
        public VideoConsultBaseUI getVideoConsultBaseUI() {
            return null;
        }

        @Override
        public void setPendingEffect(ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> pendingEffect) {

        }

        @Override
        public void addListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        }

        @Override
        public void removeListener(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        }
    };

    /**
     * NOP reports failure through the returned future rather than by throwing, so callers that may
     * hold NOP must check the future.
     */
    ListenableFuture<Void> sendAck(MessageHelper.Error ack);

    ListenableFuture<Void> sendMessage(BaseMessage message);

    boolean isReady();

    SkuActionListener getSkuActionListener();

    /**
     * Listeners are keyed by message class, so a listener that handles several classes must be
     * added under each one.
     */
    void addListener(Class<? extends BaseMessage> clazz,
                     MessageHelper.MessageListener<? extends BaseMessage> listener);

    void removeListener(Class<? extends BaseMessage> clazz,
                        MessageHelper.MessageListener<? extends BaseMessage> listener);

    boolean isCallActive();

    boolean isRemoteControlled();

    /** The local side is the beauty advisor (not the customer) of the call. */
    boolean isBeautyAdvisor();

    void setPendingEffect(ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> pendingEffect);

    VideoConsultBaseUI getVideoConsultBaseUI();

    /** Shows the call's short messages. */
    interface MessageView {
        void showMessage(int messageId);
    }

    /** The call screen's toast; null without a call screen (NOP). */
    default MessageView getMessageView() {
        VideoConsultBaseUI ui = getVideoConsultBaseUI();
        // The method reference is bound to this ui, so the view keeps showing toasts on the screen
        // that was found when this method ran.
        return ui == null ? null : ui::showToast;
    }
}
