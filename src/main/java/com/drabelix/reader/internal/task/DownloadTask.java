/*
 * Base for the work items the task hub runs: a subclass supplies doWork and a type string. run
 * wraps doWork so any exception goes to LogUtil.x, then marks the task finished. It reports
 * completion to the hub unless the task was kept alive or detached. Cancelling only sets a flag
 * that doWork implementations poll.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.ReaderSession;

public abstract class DownloadTask implements Runnable {

    protected BookEventHub taskManager;
    protected Context context;
    private boolean finished;
    private boolean cancelled;
    private boolean kept;

    public DownloadTask(Context context) {
        // Holds the application context, so a queued task does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.taskManager = ReaderSession.getInstance(context).getReaderModel();
        finished = false;
        cancelled = false;
        kept = false;
    }

    public synchronized void detach() {
        taskManager = null;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public final void run() {
        try {
            doWork();
        } catch (Exception e) {
            LogUtil.x(e);
        }

        finished = true;

        if (taskManager != null && !isKeptAlive()) taskManager.notifyFinished
                (this);
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void keepAlive() {
        kept = true;
    }

    public synchronized boolean isKeptAlive() {
        return kept;
    }

    public abstract String getType();

    public abstract void doWork();
}
