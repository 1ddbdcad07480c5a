/*
 * getInstanceByTag keeps one pool per tag in a static map, made on first request under the class
 * lock, so a tag always gets the same pool for the life of the process. Each pool runs at most
 * three tasks at once on daemon threads, and further tasks wait in its queue.
 */
package com.lanlemex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Named thread pools: one shared pool for the library's async tasks, and one more per tag
 * (such as "tag_pool_download"), created on first use.
 */
public class APThreadPool {

    private static final String TAG_TASK = "tag_pool_task";
    private static final int POOL_SIZE = 3;
    private static final Map<String, APThreadPool> pools = new HashMap<String, APThreadPool>();

    private final ExecutorService executor;

    private APThreadPool(final String tag) {
        executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            // A per-pool counter, guarded by the synchronized newThread, that names threads tag-1,
            // tag-2 and so on.
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread thread = new Thread(r, tag + "-" + (++count));
                // Daemon threads do not keep the process's JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static APThreadPool getTaskInstance() {
        return getInstanceByTag(TAG_TASK);
    }

    public static synchronized APThreadPool getInstanceByTag(String tag) {
        APThreadPool pool = pools.get(tag);
        if (pool == null) {
            pool = new APThreadPool(tag);
            pools.put(tag, pool);
        }
        return pool;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
