/*
 * Keeps a registry of submitted download tasks and a list of listeners, and passes task progress
 * and completion on to those listeners. A task is registered once and then handed to an executor.
 * When its run ends, the task calls notifyFinished, which tells every listener, then detaches the
 * task and drops it from the registry. Every method synchronizes on the hub, so registration,
 * lookup and notification never interleave across threads.
 */
package com.drabelix.reader.internal.task;

import android.text.TextUtils;

import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class BookEventHub {

    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    private List<BookEventListener> listeners = new ArrayList<BookEventListener>();

    /**
     * A task the list already contains, judged by equals, is ignored and not run a second time.
     */
    public synchronized void submit(DownloadTask task) {
        if (!tasks.contains(task)) {
            tasks.add(task);
            APThreadPool.getTaskInstance().execute(task);
        }
    }

    public synchronized void submit(DownloadTask task, Executor executor) {
        if (!tasks.contains(task)) {
            tasks.add(task);

            try {
                executor.execute(task);
            } catch (Exception e) {
                LogUtil.x(e);
            }
        }
    }

    public synchronized void remove(DownloadTask task) {
        task.detach();
        tasks.remove(task);
    }

    public synchronized List<DownloadTask> getTasksByType(String type) {
        // An empty or null type gives null rather than an empty list, so callers must check for
        // null.
        if (TextUtils.isEmpty(type)) return null;
        else {
            List<DownloadTask> result = new ArrayList<DownloadTask>();

            for (int i = 0; i < tasks.size(); i++) {
                if (type.equals(tasks.get(i).getType())) {
                    result.add(tasks.get(i));
                }
            }

            return result;
        }
    }

    public synchronized void addListener(BookEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(BookEventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void notifyFinished(DownloadTask task) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTaskFinished(task);
        }

        // Removal comes after the callbacks, so listeners still find the task registered while
        // they handle it.
        remove(task);
    }

    public synchronized void notifyUpdate(DownloadTask task, Object detail) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onTaskUpdate(task, detail);
        }
    }

    public interface BookEventListener {
        void onTaskFinished(DownloadTask task);

        void onTaskUpdate(DownloadTask task, Object detail);
    }
}
