/*
 * Tests SimpleTask: from(context, tag, listener).configAndExecute(request) runs the request's
 * performRequest off the main thread and hands the tag and result to the listener on the main
 * looper. A request that throws is reported with a null result. A task cancelled straight after it
 * is started reports nothing, even though its work still runs.
 */
package com.lanlemex.task;

import android.os.Looper;

import com.drabelix.reader.internal.TestServer;
import com.lanlemex.util.APThreadPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The library's async tasks: work off the main thread, the result back on it, by tag. */
@RunWith(RobolectricTestRunner.class)
public class SimpleTaskTest {

    /**
     * Filled in pairs by the listener, tag then result; two entries mean one finished task.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final APAsyncTask.OnAsyncTaskListener listener = new APAsyncTask.OnAsyncTaskListener() {
        @Override
        public void onAsyncTaskFinish(String tag, Object result) {
            // Fails the test if any result is delivered off the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(tag);
            results.add(result);
        }
    };

    private static class Request extends BaseRequest {
        final BaseResponse response = new BaseResponse() {
        };
        Thread thread;
        boolean fail;

        @Override
        public BaseResponse performRequest() {
            // Records the thread the work ran on, for the off-main-thread check and as the sign
            // that the work ran at all.
            thread = Thread.currentThread();
            if (fail) {
                throw new IllegalStateException("no answer");
            }
            return response;
        }
    }

    @Test
    public void resultComesBackOnTheMainThreadAndAFailureAsNull() {
        Request ok = new Request();
        SimpleTask.from(RuntimeEnvironment.getApplication(), "tag_ok", listener).configAndExecute(ok);
        TestServer.waitFor("the task", () -> results.size() == 2);
        assertEquals("tag_ok", results.get(0));
        assertSame(ok.response, results.get(1));
        // The work must not have run on the main looper's thread.
        assertTrue(ok.thread != Looper.getMainLooper().getThread());

        Request failing = new Request();
        failing.fail = true;
        SimpleTask.from(RuntimeEnvironment.getApplication(), "tag_fail", listener).configAndExecute(failing);
        TestServer.waitFor("the failing task", () -> results.size() == 4);
        assertEquals("tag_fail", results.get(2));
        // The exception thrown in performRequest turns into a null result, not a crash.
        assertNull(results.get(3));
    }

    @Test
    public void aCancelledTaskReportsNothing() {
        Request request = new Request();
        // Cancelled right after starting, before the main looper can deliver any result.
        SimpleTask.from(RuntimeEnvironment.getApplication(), "tag", listener).configAndExecute(request).cancel();
        // The work runs to its end, which posts its result to the main looper; then the looper runs.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) APThreadPool.getTaskInstance().getExecutor();
        // Waits until the work has run and the task pool has neither active nor queued work, so
        // any result is already posted.
        TestServer.waitFor("the work done", () -> request.thread != null && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // An always-true condition: the wait only gives the main looper a chance to run what was
        // posted.
        TestServer.waitFor("the main looper", () -> true);
        assertTrue(results.isEmpty());
    }
}
