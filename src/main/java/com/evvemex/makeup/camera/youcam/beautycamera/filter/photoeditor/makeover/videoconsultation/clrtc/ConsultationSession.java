/*
 * Models a consultation call as a chain of State objects, where each step returns a future of the
 * next state. INITIAL_STATE fails every transition, and DISPOSED_STATE is terminal, returning
 * itself from goNext and dispose. BaseState gives each concrete state its own worker thread and
 * Handler, a 20-second TimeoutTimer started at construction, and a set of Rx disposables. goNext
 * moves on only when the subclass's checkPrecondition yields true, and both goNext and dispose
 * tear those resources down. StateInfo holds the immutable call data, built and copied through its
 * Builder, and supplies the ids and tokens that updateMedia and leaveCall send to the server.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility.Logger;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.PromisedTask;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

@SuppressWarnings("WeakerAccess")
public final class ConsultationSession {
    private static final String TAG = "PfMeetingStates";
    /**
     * Every operation fails with a RuntimeException and getInfo returns null, so this state must
     * be replaced before any call work is done. Stream-mask and message callbacks are ignored.
     */
    public static final State INITIAL_STATE = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<State> dispose(boolean notifyServer, DoNetworkCall.Products products, String reason) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean hasAudio, boolean hasVideo) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public void onStreamMask(int streamMask) {
        }

        @Override
        public void onMessage(String fromName, String msg) {

        }

        @Override
        public StateInfo getInfo() {
            return null;
        }
    };

    /**
     * Terminal state: goNext and dispose complete at once with this same object, so advancing or
     * disposing again stays here. updateMedia fails because there is no call data.
     */
    static final State DISPOSED_STATE = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.<State>immediateFuture(DISPOSED_STATE);
        }

        @Override
        public ListenableFuture<State> dispose(boolean notifyServer, DoNetworkCall.Products products, String reason) {
            return Futures.<State>immediateFuture(DISPOSED_STATE);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean hasAudio, boolean hasVideo) {
            return Futures.immediateFailedFuture(new RuntimeException("DISPOSED_STATE"));
        }

        @Override
        public void onStreamMask(int streamMask) {

        }

        @Override
        public void onMessage(String fromName, String msg) {

        }

        @Override
        public StateInfo getInfo() {
            return null;
        }
    };

    // Stream mask bits: 1 = audio, 4 = video.
    public static boolean hasAudio(int streamMask) {
        // Example: a mask of 5 (binary 101) has both audio and video. A mask of 4 has video only,
        // so hasAudio returns false.
        return (streamMask & 1) > 0;
    }

    public static boolean hasVideo(int streamMask) {
        return (streamMask & 4) > 0;
    }

    /**
     * Combines the flags into the bit layout that hasAudio and hasVideo read: audio only gives 1,
     * video only gives 4, both give 5 and neither gives 0.
     */
    private static int buildStreamMask(boolean hasAudio, boolean hasVideo) {
        int streamMask = 0;
        if (hasAudio) {
            streamMask |= 1;
        }
        if (hasVideo) {
            streamMask |= 4;
        }
        return streamMask;
    }

    /**
     * One step of the call lifecycle. goNext and dispose complete with the state to use next, and
     * in BaseState, updateMedia completes with the stream mask that was sent.
     */
    public interface State {
        ListenableFuture<State> goNext();

        ListenableFuture<State> dispose(boolean notifyServer, DoNetworkCall.Products uploadProductList, String reason);

        ListenableFuture<Integer> updateMedia(boolean hasAudio, boolean hasVideo);

        void onStreamMask(int streamMask);

        void onMessage(String fromName, String msg);

        StateInfo getInfo();
    }

    public abstract static class BaseState implements State {
        protected final Handler handler;
        private final HandlerThread workerThread;
        /**
         * Set to 20000 ms and marked in the constructor, so isExpired becomes true once more than
         * 20 seconds have passed since the state was created, unless markNow is called again.
         */
        protected final TimeoutTimer timer = new TimeoutTimer(20000L);
        /**
         * Holds work that lives only as long as this state. It is disposed when the state advances
         * or is disposed, and after that RxJava's CompositeDisposable disposes anything added to
         * it immediately.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();
        protected final StateInfo info;

        protected BaseState(StateInfo info) {
            this.info = info;
            // getTag is called here, before a subclass's own fields are assigned, so its result
            // must not depend on them.
            Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "constructor: " + info);
            // Each state starts its own HandlerThread, so messages sent to handler run
            // dispatchMessage on that worker thread rather than the main thread. The thread is
            // stopped only by release, which a successful goNext or dispose reaches.
            workerThread = new HandlerThread("BaseState_worker");
            workerThread.start();
            handler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Logger.debug(TAG, BaseState.this.getTag() + "msg.what: " + msg.what);
                    BaseState.this.dispatchMessage(msg);
                }
            };
            timer.markNow();
        }

        protected final void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        protected final void removeDisposable(Disposable disposable) {
            disposables.remove(disposable);
        }

        @Override
        public final ListenableFuture<State> goNext() {
            Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "actionBeforeGoNext");
            final SettableFuture<State> future = SettableFuture.create();
            // checkPrecondition decides whether the move happens, and its callback runs on the
            // main thread. True clears this state's disposables, stops its worker thread and
            // completes with nextState(). False, null or a failed check completes with an
            // exception and leaves this state's resources in place.
            FutureBinder.addCallback(checkPrecondition(), new FutureCallback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    onActionResult((Boolean)result);
                }

                public void onActionResult(Boolean isActionSuccess) {
                    if (isActionSuccess != null && isActionSuccess) {
                        Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "actionBeforeGoNext success");
                        disposables.dispose();
                        BaseState.this.release();
                        // The resources are torn down before nextState() is called, so the
                        // outgoing state's thread and disposables are already gone when the next
                        // state is built.
                        future.set(nextState());
                    } else {
                        Logger.error(TAG, "[LIFECYCLE]" + getTag() + "actionBeforeGoNext error");
                        future.setException(new RuntimeException("error"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(new RuntimeException(t));
                }
            }, CallingThread.MAIN);
            return future;
        }

        protected abstract ListenableFuture<Boolean> checkPrecondition();
        protected abstract State nextState();
        protected abstract String getTag();

        @Override
        public ListenableFuture<State> dispose(boolean notifyServer, DoNetworkCall.Products uploadProductList, String reason) {
            Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "dispose");
            disposables.dispose();
            release();
            if (notifyServer) {
                leaveCall(uploadProductList, reason);
            }
            return Futures.immediateFuture(DISPOSED_STATE);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean hasAudio, boolean hasVideo) {
            if (info != null) {
                Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "updateMedia");
                final SettableFuture<Integer> future = SettableFuture.create();
                // Example: hasAudio true and hasVideo false give mask 1, which is sent with the
                // call's ids and becomes the future's value when the request succeeds.
                final int streamMask = buildStreamMask(hasAudio, hasVideo);
                DoNetworkCall.updateMedia(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, streamMask)
                        .done(new PromisedTask.SimpleCallback() {
                            @Override
                            protected void onDone(Object result) {
                                onMediaUpdated((Void) result);
                            }

                            protected void onMediaUpdated(Void ignored) {
                                Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "updateMedia success, streamMask: " + streamMask);
                                future.set(streamMask);
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError error) {
                                Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "Update Media fail, task error: " + error);
                                // The server error is wrapped in a TaskException, so callers get a
                                // failed future instead of a value.
                                future.setException(new PromisedTask.TaskException(error));
                            }
                        });
                return future;
            }
            // Without StateInfo there are no ids to send, so no request is made.
            return Futures.immediateFailedFuture(new RuntimeException("info is null"));
        }

        @Override
        public void onStreamMask(int streamMask) {
        }

        @Override
        public StateInfo getInfo() {
            return info;
        }

        @Override
        public void onMessage(String fromName, String msg) {
        }

        private void leaveCall(DoNetworkCall.Products products, String reason) {
            // Without a call id and token there is nothing to leave. A StateInfo built with
            // clearCallInfo(true) has both empty, so disposing such a state sends nothing even
            // when notifyServer is true.
            if (info == null || TextUtils.isEmpty(info.callId) || TextUtils.isEmpty(info.callToken)) {
                return;
            }
            Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "LeaveCall");
            DoNetworkCall.leaveCall(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, products, reason)
                    .done(new PromisedTask.TaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            onLeaveSuccess((DoNetworkCall.LeaveCallSummary) result);
                        }

                        protected void onLeaveSuccess(DoNetworkCall.LeaveCallSummary result) {
                            Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "LeaveCall success: " +
                                    info.callId + ", " + info.participantId + ", " + info.userId);
                        }

                        @Override
                        protected void onError(PromisedTask.TaskError error) {
                            Logger.debug(TAG, "[LIFECYCLE]" + getTag() + "LeaveCall fail: " + error);
                        }
                    });
        }

        /**
         * Queued messages are removed first, then the worker looper quits, so messages posted to
         * handler afterwards are not delivered.
         */
        private void release() {
            handler.removeCallbacksAndMessages(null);
            workerThread.quitSafely();
        }

        /**
         * Called on the worker thread for every message. It does nothing unless a subclass
         * overrides it.
         */
        protected void dispatchMessage(Message msg) {
        }
    }

    /**
     * Immutable call data held by a state. Builder(StateInfo) copies it so the next state can
     * receive a changed version.
     */
    public static final class StateInfo {
        public final String accountToken;
        public final String callId;
        public final String callToken;
        public final int participantId;
        public final String brandId;
        public final int joinType;
        public final String msgDownloadUrl;
        public final DoNetworkCall.MsgOffset msgOffset;
        public final long userId;
        public final String brandIds;
        public final String stunPwd;
        public final String fingerprint;
        public final String joinToken;
        public final String specificCalleeId;
        //determine the flag whether it is a guest call
        public final boolean isGuest;

        private StateInfo(Builder builder) {
            this.accountToken = builder.accountToken;
            this.callId = builder.callId;
            this.callToken = builder.callToken;
            this.participantId = builder.participantId;
            this.brandId = builder.brandId;
            this.joinType = builder.joinType;
            this.msgDownloadUrl = builder.msgDownloadUrl;
            this.msgOffset = builder.msgOffset;
            this.userId = builder.userId;
            this.brandIds = builder.brandIds;
            this.stunPwd = builder.stunPwd;
            this.fingerprint = builder.fingerprint;
            this.joinToken = builder.joinToken;
            this.specificCalleeId = builder.specificCalleeId;
            this.isGuest = builder.isGuest;
        }

        // Keeps credentials out of log output.
        private static String redact(String secret) {
            // Null and empty values pass through unchanged, so the log still shows whether a
            // credential was set. Any other value prints as ***.
            return TextUtils.isEmpty(secret) ? secret : "***";
        }

        @Override
        public String toString() {
            // Only accountToken, callToken, stunPwd and joinToken are masked; callId, fingerprint,
            // msgDownloadUrl and the numeric ids are printed in full.
            return "accountToken:" + redact(accountToken) + ", callId:" + callId + ", callToken:" + redact(callToken) +
                    ", participantId:" + participantId + ", brandId:" + brandId + ", joinType:" + joinType +
                    ", msgDownloadUrl:" + msgDownloadUrl + ", msgOffset:" + msgOffset + ",userId:"+ userId +
                    ",brandIds:" + brandIds + ",stunPwd:" + redact(stunPwd) + ",fingerprint:" + fingerprint +
                    "joinToken:" + redact(joinToken) + "specificCalleeId:" + specificCalleeId + "isGuest:" +
                    isGuest ;
        }

        public static class Builder {
            private String accountToken;
            private String callId;
            private String callToken;
            private int participantId;
            private String brandId;
            private int joinType;
            private String msgDownloadUrl;
            private DoNetworkCall.MsgOffset msgOffset;
            private long userId;
            private String brandIds;
            private String stunPwd;
            private String fingerprint;
            private String joinToken;
            private String specificCalleeId;
            //flag of guest call
            private boolean isGuest;

            public Builder() {
            }

            /**
             * Copies every field of an existing StateInfo, so a few values can be changed and a
             * new instance built without touching the original.
             */
            public Builder(StateInfo info) {
                this.accountToken = info.accountToken;
                this.callId = info.callId;
                this.callToken = info.callToken;
                this.participantId = info.participantId;
                this.brandId = info.brandId;
                this.joinType = info.joinType;
                this.msgDownloadUrl = info.msgDownloadUrl;
                this.msgOffset = info.msgOffset;
                this.userId = info.userId;
                this.brandIds = info.brandIds;
                this.stunPwd = info.stunPwd;
                this.fingerprint = info.fingerprint;
                this.joinToken = info.joinToken;
                this.specificCalleeId = info.specificCalleeId;
                this.isGuest = info.isGuest;
            }

            public Builder accountToken(String accountToken) {
                this.accountToken = accountToken;
                return this;
            }

            public Builder callId(String callId) {
                this.callId = callId;
                return this;
            }

            public Builder callToken(String callToken) {
                this.callToken = callToken;
                return this;
            }

            public Builder participantId(int participantId) {
                this.participantId = participantId;
                return this;
            }

            public Builder brandId(String brandId) {
                this.brandId = brandId;
                return this;
            }

            public Builder joinType(int joinType) {
                this.joinType = joinType;
                return this;
            }

            public Builder msgDownloadUrl(String msgDownloadUrl) {
                this.msgDownloadUrl = msgDownloadUrl;
                return this;
            }

            public Builder msgOffset(DoNetworkCall.MsgOffset msgOffset) {
                this.msgOffset = msgOffset;
                return this;
            }

            public Builder userId(long userId) {
                this.userId = userId;
                return this;
            }

            public Builder brandIds(String brandIds) {
                this.brandIds = brandIds;
                return this;
            }

            public Builder stunPwd(String stunPwd) {
                this.stunPwd = stunPwd;
                return this;
            }

            public Builder fingerprint(String fingerprint) {
                this.fingerprint = fingerprint;
                return this;
            }

            public Builder joinToken(String joinToken) {
                this.joinToken = joinToken;
                return this;
            }

            public Builder specificCalleeId(String specificCalleeId) {
                this.specificCalleeId = specificCalleeId;
                return this;
            }

            /**
             * True resets callId, callToken and brandId to empty strings and participantId to 0,
             * keeping accountToken, joinToken, userId and the other fields. False leaves the
             * builder unchanged. The empty callId and callToken later make leaveCall skip its
             * request.
             */
            public Builder clearCallInfo(boolean clearCallInfo) {
                if (clearCallInfo) {
                    this.callId = "";
                    this.callToken = "";
                    this.brandId = "";
                    this.participantId = 0;
                }
                return this;
            }

            public Builder guest(boolean isGuest) {
                this.isGuest = isGuest;
                return this;
            }

            /**
             * Package-private, so only code in this package can create StateInfo instances.
             */
            StateInfo build() {
                return new StateInfo(this);
            }
        }
    }

    /**
     * Measures wall-clock time since the last markNow, using System.currentTimeMillis.
     */
    static class TimeoutTimer {
        private final long timeoutMillis;
        private long lastTimeMillis;

        private TimeoutTimer(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        void markNow() {
            lastTimeMillis = System.currentTimeMillis();
        }

        boolean isExpired() {
            // A timer that was never marked reports that it has not expired.
            if (lastTimeMillis == 0) {
                return false;
            }
            final long currentTime = System.currentTimeMillis();
            // The comparison is strictly greater: a timer marked at 1000 with a 20000 ms limit is
            // still live at 21000 and expired at 21001.
            return currentTime - lastTimeMillis > timeoutMillis;
        }
    }
}
