/*
 * Completion handler for the Firebase Remote Config fetch started in fetchRemoteConfig: on success
 * it activates the fetched values and posts RemoteSettingsUpdatedEvent so subscribers can reread
 * settings; on failure it only logs.
 */
package net.zalneza.commonlib;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.zalneza.commonlib.events.RemoteSettingsUpdatedEvent;

final class RemoteConfigFetchListener implements OnCompleteListener<Void> {
    /**
     * Holds no state, so one shared instance serves every fetch.
     */
    public static final RemoteConfigFetchListener INSTANCE = new RemoteConfigFetchListener();

    @Override
    public final void onComplete(Task<Void> task) {
        try {
            if (task.isSuccessful()) {
                // Activation comes before the event so subscribers read the new values.
                CommonApplication.Companion.getRemoteConfig().activateFetched();
                DebugLog.logAppVerbose("RC: fetch successful");
                CommonApplication.Companion.getEventBus().post(new RemoteSettingsUpdatedEvent());
            } else {
                Exception e = task.getException();
                if (e != null) e.printStackTrace();
                DebugLog.logAppVerbose("RC: fetch failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }
}
