/*
 * Runs AsyncTasks either on the shared thread pool, where several can run at once, or on the
 * serial executor, where they run one at a time in the order they were submitted.
 */
package com.rensatix.android.first_etz;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks: in parallel on the thread pool, or one after another on the serial executor.
 */
public class AsyncTaskHelper {

    public static void execute(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void executeCompat(AsyncTask<Void, ?, ?> task, Void... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void executeSerially(AsyncTask<Void, ?, ?> task, Void... params) {
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }
}
