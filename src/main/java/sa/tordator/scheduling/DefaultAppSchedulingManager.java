package sa.tordator.scheduling;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sa.tordator.scheduling.workers.RegistrationIdWorker;
import sa.tordator.utils.Utils;

/**
 * Runs the work on a background thread of its own after the delay; work that needs the network
 * looks again every NETWORK_RETRY_SECONDS until a connection is there.
 */
public class DefaultAppSchedulingManager implements AppSchedulingManager {

    private static final String TAG = "AppSchedulingManager";
    private static final long NETWORK_RETRY_SECONDS = 30;
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // The service passes itself before it is attached, so the context is used only once work runs
    private final Context mContext;

    public DefaultAppSchedulingManager(Context context) {
        this.mContext = context;
    }

    @Override
    public void enqueueWork(final Class<? extends RegistrationIdWorker> workerClass, final String jobName,
                            final boolean requireNetwork, long delaySeconds, final Bundle data) {
        final Context context = mContext.getApplicationContext();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if (requireNetwork && !Utils.isNetworkConnected(context)) {
                    executor.schedule(this, NETWORK_RETRY_SECONDS, TimeUnit.SECONDS);
                    return;
                }
                try {
                    workerClass.newInstance().doWork(context, data);
                } catch (Exception e) {
                    Log.e(TAG, "Work failed: " + jobName, e);
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }
}
