/*
 * Runs a request–ack message protocol over a socket for a video consultation. Outgoing messages
 * are serialized to JSON and tagged with their Type. Each send with a real Action starts a
 * 15-second timer, kept per Action, and the returned future succeeds only when that timer is
 * disposed: by the matching ack, by a newer send of the same Action, or by release. Incoming
 * non-ack messages wait in a FIFO queue, and only the head goes to listeners. The head leaves when
 * onSendAck answers it or when it is dropped, and then the next one is dispatched. Incoming acks
 * cancel the matching timer and reach the listeners' onAck.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg;

import android.util.Pair;

import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.MeetingStates.StateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultationUIControl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.BaseMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TeachModeMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TryLookMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TrySkinCareMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TrySkuMessage;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ycl.socket.SocketClient;
import ycl.socket.msg.JsonUtils;
import ycl.socket.msg.model.SocketMessage;
import ycl.socket.msg.model.SocketPacket;

public class MessageHelper {

    /**
     * Owns the socket; the handler registered in the constructor feeds the data of incoming
     * MessagePackets into onReceiveMessage.
     */
    private final SocketSender socketSender;
    /**
     * Listeners per exact message class, held in a HashSet, so adding the same listener twice
     * keeps one entry.
     */
    private final Map<Class<? extends BaseMessage>, HashSet<MessageListener<? extends BaseMessage>>> messageListeners = new HashMap<>();
    /**
     * Holds at most one live timer per Action, so only the latest unacknowledged send of each
     * Action is tracked; a non-empty map is what hasPendingActions reports.
     */
    private final Map<Action, Disposable> actionTimeouts = new EnumMap<>(Action.class);
    /**
     * Received requests not yet answered; the head is the one listeners were given, and onSendAck
     * always answers the head.
     */
    private final Queue<Pair<Type, BaseMessage>> pendingMessages = new LinkedList<>();
    private final VideoConsultationUIControl uiControl;

    public MessageHelper(VideoConsultationUIControl uiControl) {
        this.uiControl = uiControl;
        socketSender = new SocketSender();
        socketSender.addHandler(SocketPacket.MessagePacket.class, new SocketClient.MessageHandler<SocketPacket.MessagePacket>() {
            @Override
            public void onMessage(SocketClient sender, SocketPacket.MessagePacket message) {
                onReceiveMessage(message.data);
            }
        });
    }

    public void sendEvent(StateInfo eventInfo) {
        socketSender.sendEvent(eventInfo);
    }

    public void sendMsgOffset(DoNetworkCall.MsgOffset msgOffset) {
        socketSender.sendMsgOffset(msgOffset);
    }

    public void addListener(Class<? extends BaseMessage> messageClass,
                            MessageHelper.MessageListener<? extends BaseMessage> listener) {
        if (!messageListeners.containsKey(messageClass)) {
            messageListeners.put(messageClass, new HashSet<>(Collections.singletonList(listener)));
        } else {
            Objects.requireNonNull(messageListeners.get(messageClass)).add(listener);
        }
    }

    public void removeListener(Class<? extends BaseMessage> messageClass,
                               MessageHelper.MessageListener<? extends BaseMessage> listener) {
        if (messageListeners.containsKey(messageClass)) {
            Objects.requireNonNull(messageListeners.get(messageClass)).remove(listener);
        }
    }

    public boolean hasPendingActions() {
        return !actionTimeouts.isEmpty();
    }

    /**
     * The future fails on a socket error, on the 15-second timeout or on an action of NONE, and
     * succeeds once the timer is disposed. Example: a CONTROL send shows the sending___ note, and
     * a later control_ack in dispatchAck disposes the timer, so the future completes with null.
     */
    public ListenableFuture<Void> sendMessage(BaseMessage message) {
        final SettableFuture<Void> future = SettableFuture.create();

        final Action action = Action.fromValue(message.action);
        if (action != Action.NONE) {
            // A successful socket write leaves the future pending; only disposal of the timer
            // completes it.
            FutureBinder.bind(doSend(message), new FutureResultListener<Void>() {
                @Override
                public void onSuccess(Void param) {

                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(t);
                }
            });

            if (action.sendingNote != -1) {
                uiControl.showNote(action.sendingNote);
            }

            // Fails the send when no ack arrives within 15 seconds.
            Disposable timeout = Completable.complete()
                    .delay(15, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(new io.reactivex.functions.Action() {
                        // Disposal is the success signal, not the timer's completion; dispatchAck,
                        // release and a replacing send all dispose the timer.
                        @Override
                        public void run() throws Exception {
                            future.set(null);
                        }
                    })
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            future.setException(new TimeoutException("Timeout!! Send message over 15 sec."));
                            // Removing the entry keeps hasPendingActions from reporting an action
                            // that has already timed out.
                            Disposable timeout = actionTimeouts.get(action);
                            if (timeout != null) {
                                timeout.dispose();
                                actionTimeouts.remove(action);
                            }
                            uiControl.hideNote();
                        }
                    });

            // A second send of the same Action before its ack replaces the entry, and disposing
            // the earlier timer completes the earlier future successfully through doOnDispose.
            Disposable previous = actionTimeouts.put(action, timeout);
            if (previous != null) {
                previous.dispose();
            }
        } else {
            // Unknown action strings also map to NONE, so such messages fail at once without
            // touching the socket.
            future.setException(new IllegalArgumentException("message action is NONE:\n" + message));
            ToastUtils.show("message action is NONE:\n" + message);
        }

        // Logs each failure to DoNetworkManager, whatever caused it; success is not logged.
        FutureBinder.bind(future, new FutureResultListener<Void>() {
            @Override
            public void onSuccess(Void param) {

            }

            @Override
            public void onFailure(Throwable t) {
                DoNetworkManager.getInstance().e("MessageHelper", "send message failed: " + t);
            }
        });

        return future;
    }

    /**
     * Answers the oldest received request, then dispatches the next queued one. The ack code is 1
     * for any positive errorCode and 0 for NONE. For example, LOOK_NOT_FOUND (2) gives 1 and, when
     * the ack maps back to CONTROL, the apply_unsuccessful note.
     */
    public ListenableFuture<Void> onSendAck(Error error) {
        VideoConsultationUtility.Logger.debug("MessageHelper", "onSendAck");

        if (pendingMessages.isEmpty()) {
            VideoConsultationUtility.Logger.warn("MessageHelper", "onSendAck mPendingMessagesQueue is empty");
            // With nothing to answer, nothing is sent and the queue stays unchanged.
            return Futures.immediateFailedFuture(new IllegalStateException("onSendAck mPendingMessagesQueue is empty"));
        }
        Pair<Type, BaseMessage> p = pendingMessages.poll();
        VideoConsultationUtility.Logger.info("MessageHelper", "sendAck error: " + error.reason);
        BaseMessage ack = p.second.toAck(error.errorCode > 0 ? 1 : 0);
        if (Action.fromAck(ack.action) == Action.CONTROL) {
            uiControl.showNote(error.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
        }
        ListenableFuture<Void> future = doSend(ack);
        // Must come after the poll, so the new head is dispatched rather than the one just
        // answered; the send future is returned without waiting for it.
        dispatchNextPending();

        return future;
    }

    private ListenableFuture<Void> doSend(BaseMessage message) {
        SocketMessage socketMessage = toSocketMessage(message);
        VideoConsultationUtility.Logger.info("MessageHelper", "[send] " + socketMessage);

        return socketSender.send(socketMessage);
    }

    private void onReceiveMessage(SocketMessage socketMessage) {
        VideoConsultationUtility.Logger.info("MessageHelper", "[receiveMessage]" + socketMessage);

        // A type string that matches no Type gives NONE and the message is only logged; otherwise
        // the data is parsed into that Type's model class.
        Type type = Type.fromValue(socketMessage.type);
        switch (type) {
            case NONE:
                Log.e("MessageHelper", "unsupported type, message = " + socketMessage);
                break;
            default:
                BaseMessage message = JsonUtils.GSON.fromJson(socketMessage.data, type.clazz);
                Pair<Type, BaseMessage> p = new Pair<>(type, message);
                // A message is an ack when its action equals some Action's value plus _ack, for
                // example control_ack.
                if (!Action.isAck(message.action)) {
                    // Only the head of the queue is dispatched; the rest waits for its ack.
                    pendingMessages.offer(p);
                    if (pendingMessages.size() == 1) {
                        dispatchReceived(p);
                    }
                } else {
                    dispatchAck(p);
                }
                break;
        }
    }

    /**
     * Returns a copy, so listeners can add or remove themselves during dispatch without disturbing
     * the loop.
     */
    private Iterable<MessageListener<? extends BaseMessage>> getListeners(Type type) {
        Set<MessageListener<? extends BaseMessage>> listeners = messageListeners.get(type.clazz);
        if (CollectionUtils2.isEmpty(listeners)) {
            VideoConsultationUtility.Logger.debug("MessageHelper", "type list is empty, class name=" + type.clazz.getName());
            return Collections.emptyList();
        }
        return new HashSet<>(listeners);
    }

    private void dispatchNextPending() {
        if (!pendingMessages.isEmpty()) {
            dispatchReceived(pendingMessages.peek());
        }
    }

    /**
     * Hands the head to listeners and leaves it queued until onSendAck answers it. A CONTROL
     * request outside teach mode, or a type with no listeners, is dropped instead and the next one
     * is tried, recursing once per dropped message.
     */
    private void dispatchReceived(Pair<Type, BaseMessage> p) {
        Action action = Action.fromValue(p.second.action);

        if (action == Action.CONTROL && !uiControl.isTeachMode()) {
            VideoConsultationUtility.Logger.debug("MessageHelper", "dispatchOnMessageReceive, not in teach mode drop message:" + p.second);
            pendingMessages.poll();
            dispatchNextPending();
            return;
        }
        VideoConsultationUtility.Logger.debug("MessageHelper", "dispatchOnMessageReceive message:" + p.second);
        Iterable<MessageListener<? extends BaseMessage>> listeners = getListeners(p.first);
        if (!listeners.iterator().hasNext()) {
            pendingMessages.poll();
            dispatchNextPending();
            return;
        }
        for (MessageListener<?> listener : listeners) {
            // Only CONTROL's receivedNote is applying_makeup___, so this note appears for control
            // requests, once per listener.
            if(action.receivedNote == R.string.applying_makeup___) {
                uiControl.showNote(R.string.applying_makeup___);
            }
            ((MessageListener) listener).onReceive(p.second);
        }
    }

    /**
     * The Action comes from the ack string; control_ack gives CONTROL. The note changes only if a
     * timer is still present: CONTROL, whose sendingNote is sending___, shows applied or
     * apply_unsuccessful according to the ack's errorCode, while ENTER and LEAVE just hide their
     * note. An ack arriving after the timeout still reaches the listeners.
     */
    private void dispatchAck(Pair<Type, BaseMessage> p) {
        Action action = Action.fromAck(p.second.action);
        // The timeout is cancelled once, before any listener is called.
        Disposable timeout = actionTimeouts.get(action);
        if (timeout != null) {
            timeout.dispose();
            actionTimeouts.remove(action);
            if(action.sendingNote != R.string.sending___) {
                uiControl.hideNote();
            } else {
                uiControl.showNote(p.second.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
            }
        }
        for (MessageListener<?> listener : getListeners(p.first)) {
            ((MessageListener) listener).onAck(p.second);
        }
    }

    /**
     * Each builder sets only the action string and its model's fields; the wire Type is taken from
     * the model class at send time.
     */
    public static BaseMessage buildTryLookMessage(Action action, String guid) {
        TryLookMessage message = new TryLookMessage();
        message.action = action.value;
        message.guid = guid;
        return message;
    }

    public static BaseMessage buildTrySkuMessage(Action action, String currentType, List<TrySkuMessage.ControlMessageBody> makeups) {
        TrySkuMessage message = new TrySkuMessage();
        message.action = action.value;
        message.info = new TrySkuMessage.Info();
        message.info.currentType = currentType;
        message.info.makeups = makeups;

        return message;
    }

    public static BaseMessage buildTrySkinCareMessage(Action action, String prodId) {
        TrySkinCareMessage message = new TrySkinCareMessage();
        message.action = action.value;
        message.prodId = prodId;
        return message;
    }

    public static BaseMessage buildTeachModeMessage(Action action, String type, String skuGuid) {
        TeachModeMessage message = new TeachModeMessage();
        message.action = action.value;
        message.type = type;
        message.skuGuid = skuGuid;
        return message;
    }

    /**
     * Disposing each timer runs its doOnDispose, so outstanding send futures complete successfully
     * rather than fail; the queue of received requests and the listeners are kept.
     */
    public void release() {
        for (Disposable timeout : actionTimeouts.values()) {
            timeout.dispose();
        }
        actionTimeouts.clear();
        socketSender.release();
    }

    /**
     * Type.fromClass matches the exact class, so a subclass of a model class is tagged as NONE.
     */
    private static SocketMessage toSocketMessage(BaseMessage message) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.type = Type.fromClass(message.getClass()).value;
        socketMessage.data = JsonUtils.GSON.toJson(message);
        return socketMessage;
    }

    /**
     * errorCode 0 (NONE) means success; onSendAck treats any positive code as failure.
     */
    public enum Error {
        NONE(0, "None"),
        DOWNLOAD_SKU_FAIL(1, "Download sku fail"),
        LOOK_NOT_FOUND(2, "Look not found"),
        LOOK_ITEM_OR_METADATA_IS_EMPTY(3, "Look item or metadata is empty"),
        STATUS_CODE_NOT_FOUND(4, "Status code not found"),
        DOWNLOAD_LOOK_FAIL(5, "Download look fail"),
        TRY_SKU_MAKEUP_LIST_IS_EMPTY(6, "Try sku makeup list is empty"),
        GET_APPLY_CONFIGURATION_FAIL(7, "Get apply configuration fail"),
        TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8, "Try skin care product is empty"),
        QUERY_SKIN_CARE_PRODUCT_FAIL(9, "Query skin care product fail");
        public final int errorCode;
        public final String reason;

        Error(int error, String reason) {
            this.errorCode = error;
            this.reason = reason;
        }
    }

    /**
     * Links the wire type string to its model class, which is used both to parse incoming data and
     * to tag outgoing messages; a string or class that matches nothing gives NONE.
     */
    public enum Type {
        TRY_LOOK("try_look", TryLookMessage.class),
        TRY_SKU("try_sku", TrySkuMessage.class),
        TEACH_MODE("teach_mode", TeachModeMessage.class),
        TRY_SKIN_CARE("try_skin_care", TrySkinCareMessage.class),
        NONE("", BaseMessage.class);

        public final String value;
        final Class<? extends BaseMessage> clazz;

        Type(String value, Class<? extends BaseMessage> clazz) {
            this.value = value;
            this.clazz = clazz;
        }

        static Type fromClass(Class<?> clazz) {
            for (Type t : values()) {
                if (t.clazz == clazz) {
                    return t;
                }
            }
            return NONE;
        }

        static Type fromValue(String value) {
            for (Type t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return NONE;
        }
    }

    public enum Action {
        /**
         * ack is built as value plus _ack, so CONTROL's is control_ack. sendMessage skips the
         * sending note when it is -1, and dispatchReceived only compares receivedNote with
         * applying_makeup___.
         */
        CONTROL("control", R.string.sending___, R.string.applying_makeup___), ENTER("enter", R.string.enabling_teaching_mode___, -2), LEAVE("leave", R.string.disabling_teaching_mode___, -2), NONE("none", -1, -2);

        public final String value;
        public final int sendingNote;
        public final int receivedNote;
        public final String ack;

        Action(String value, int sendingNote, int receivedNote) {
            this.value = value;
            this.sendingNote = sendingNote;
            this.receivedNote = receivedNote;
            ack = value + "_ack";
        }

        /**
         * Both lookups compare exact strings, case included, and fall back to NONE.
         */
        public static Action fromValue(String value) {
            for (Action a : values()) {
                if (a.value.equals(value)) {
                    return a;
                }
            }
            return NONE;
        }

        public static Action fromAck(String value) {
            for (Action a : values()) {
                if (a.ack.equals(value)) {
                    return a;
                }
            }
            return NONE;
        }

        static boolean isAck(String value) {
            for (Action a : values()) {
                if (a.ack.equals(value)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * onReceive gets requests while they are the head of the queue; onAck gets acks of the message
     * class the listener was added under.
     */
    public interface MessageListener<T extends BaseMessage> {
        void onReceive(T message);

        void onAck(T message);
    }
}
