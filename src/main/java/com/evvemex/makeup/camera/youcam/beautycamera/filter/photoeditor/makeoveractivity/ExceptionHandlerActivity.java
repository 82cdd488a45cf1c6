/*
 * Lets a subclass register an action that runs if the thread that created the helper dies from an
 * uncaught exception, after which the exception goes on to the handler that was there before. A
 * finish, a destroy or a finishing pause disarms the helper, so a normal exit does not run the
 * action. Disarming only swaps the action for a no-op; the handler stays installed on the thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.utility.Log;

public abstract class ExceptionHandlerActivity extends BaseFragmentActivity {
    /**
     * Null until setTerminationRunnable is first called.
     */
    private UnexpectedTerminationHelper terminationHelper;

    protected final void setTerminationRunnable(Runnable terminationRunnable) {
        // The old helper is disarmed first so its action can't also run; its handler stays chained
        // under the new one.
        clearTerminationRunnable();
        terminationHelper = new UnexpectedTerminationHelper(terminationRunnable);
    }

    protected final void clearTerminationRunnable() {
        if (terminationHelper != null) {
            terminationHelper.disarm();
        }
    }

    @Override
    protected void onPause() {
        // A pause that keeps the activity alive leaves the action armed.
        if (isFinishing()) {
            clearTerminationRunnable();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearTerminationRunnable();
        super.onDestroy();
    }

    @Override
    public void finish() {
        clearTerminationRunnable();
        super.finish();
    }

    public static class UnexpectedTerminationHelper {
        private Runnable terminationAction = Runnables.doNothing();

        public UnexpectedTerminationHelper(Runnable terminationRunnable) {
            // A null runnable becomes a no-op, so run is never called on null.
            terminationAction = terminationRunnable == null ? Runnables.doNothing() : terminationRunnable;
            final Thread t = Thread.currentThread();
            final Thread.UncaughtExceptionHandler previousHandler = t.getUncaughtExceptionHandler();
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread th, Throwable ex) {
                    Log.e("UnexpectedTerminationHelper", "thread=" + th, ex);
                    // Read before disarm so this crash still runs the action, while any later call
                    // runs nothing.
                    Runnable tmp = terminationAction;
                    disarm();
                    // The action's failures are swallowed so the previous handler still gets the
                    // original exception.
                    try {
                        tmp.run();
                    } catch (Exception ee) {
                        // ignore
                    }
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(th, ex);
                    }
                }
            });
        }

        public void disarm() {
            terminationAction = Runnables.doNothing();
        }
    }
}
