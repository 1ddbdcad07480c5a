/*
 * Runs doInBackground on an executor thread and hands its result to onPostExecute on the Looper
 * thread of sHandler. The worker's normal return and a failure caught in done() both post an
 * AsyncTaskResult message. cancel only sets a flag that the handler checks at delivery, so the
 * background work still runs to completion.
 */
package com.lanlemex.task;

import android.os.Handler;
import android.os.Message;

import com.lanlemex.util.APThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * 异步任务操作的抽象基类，具体异步任务的实现需要继承与该任务的类
 * 
 * 
 */
public abstract class APAsyncTask
{
	private boolean cancel;

	private Callable<Object> mWorker = new Callable<Object>() 
	{
		public Object call() 
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			return postResult(doInBackground());
		}
	};

	/**
	 * There is a single FutureTask per instance, so executing the same task again after it has run
	 * does nothing.
	 */
	private FutureTask<Object> mFuture = new FutureTask<Object>(mWorker) 
	{
		@Override
		protected void done() 
		{
			try
			{
				get();
			}
			catch (Exception e)
			{
				// doInBackground threw, so call() posted nothing: the failure is delivered as a
				// null result.
				postResult(null);
			}
		}
	};

	
	protected abstract Object doInBackground();	
	protected abstract void onPostExecute(Object result);	

	
	//异步task执行后的回调监听接口
	public interface OnAsyncTaskListener 
	{
		public void onAsyncTaskFinish(String tag, Object result);
	};

	
	/**
	 * 通过提供的线程池执行异步任务
	 * 
	 */
	public void executeOnExecutor(Executor executor) 
	{
		executor.execute(mFuture);
	}

	
	/**
	 * 执行异步任务，异步任务执行的线程池为APThreadPool.getTaskInstance().getExecutor()
	 */
	public void execute() 
	{
		executeOnExecutor(APThreadPool.getTaskInstance().getExecutor());
	}

	public void cancel() 
	{
		this.cancel = true;
	}

	private Object postResult(Object result) 
	{
		// sHandler is built with the no-argument Handler constructor, so it is bound to the Looper
		// of the thread that first initializes this class, and onPostExecute runs there.
		sHandler.obtainMessage(0, new AsyncTaskResult(this, result)).sendToTarget();
		return result;
	}

	private static class InternalHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			AsyncTaskResult result = (AsyncTaskResult) msg.obj;
			// The flag is checked on delivery, so cancel still suppresses the callback after
			// doInBackground has finished.
			if(!result.mTask.cancel) 
			{
				result.mTask.onPostExecute(result.mData);
			}
		}
	}

	// 通过sHandler将其回调到UI线程中执行
	private static final InternalHandler sHandler = new InternalHandler();

	private static class AsyncTaskResult {

		final APAsyncTask mTask;
		final Object mData;

		AsyncTaskResult(APAsyncTask task, Object data) 
		{
			mTask = task;
			mData = data;
		}
	}
}
