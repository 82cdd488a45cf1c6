package android.support.v4.app;

import android.util.Log;

/**
 * Stands in for the maker's safe JobIntentService (outside code, not served): a JobIntentService
 * whose work queue treats a SecurityException from the job scheduler, which some Android 8
 * devices throw when the job was already finished, as an empty queue instead of a crash.
 */
public abstract class PfSafeJobIntentService extends JobIntentService {
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            Log.w("PfSafeJobIntentService", "dequeueWork", e);
            return null;
        }
    }
}
