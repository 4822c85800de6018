package sa.tordator.scheduling.workers;

import android.content.Context;
import android.os.Bundle;

/**
 * Sends a new FCM token (ServerCom.PARAM_FCM_REGISTRATION_ID in the data) to the server.
 */
public interface RegistrationIdWorker {

    String JOB = "registration_id_job";

    /**
     * @return Whether the server took the token
     */
    boolean doWork(Context context, Bundle data);
}
