package sa.tordator.scheduling;

import android.os.Bundle;

import sa.tordator.scheduling.workers.RegistrationIdWorker;

/**
 * Runs a worker with its data off the main thread.
 */
public interface AppSchedulingManager {

    /**
     * @param workerClass     The worker to run
     * @param jobName         Name of the job, for the log
     * @param requireNetwork  Whether the work waits for a network connection
     * @param delaySeconds    Seconds to wait before the work runs
     * @param data            Data handed to the worker
     */
    void enqueueWork(Class<? extends RegistrationIdWorker> workerClass, String jobName, boolean requireNetwork, long delaySeconds, Bundle data);
}
