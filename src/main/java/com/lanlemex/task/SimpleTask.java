/*
 * Runs a BaseRequest's performRequest in the background and reports the response, together with
 * the task's tag, to an OnAsyncTaskListener. configAndExecute stores the request before starting
 * execution, so doInBackground sees it.
 */
package com.lanlemex.task;

import android.content.Context;

/**
 * 一个通用的异步任务实现
 * （提供继承BaseTask,BaseRequest，BaseResponse实现异步任务调用的类设计模式。
 * 通过定义OnAsyncTaskListener在异步任务完成后回调UI线程）
 * 
 */
public class SimpleTask extends BaseTask
{

	private BaseRequest request;
	
	/**
	 * 创建一个简单异步任务
	 * 
	 * @param context context
	 * @param tag 标识符号，通常用来区分不同类型的任务
	 * @param listener 任务完成后的UI回调接口
	 */
	public static SimpleTask from(Context context, String tag, OnAsyncTaskListener listener)
	{
		return new SimpleTask(context, tag, listener);
	}

	private SimpleTask(Context context, String tag, OnAsyncTaskListener listener) 
	{
		super(context, tag, listener);
	}
	
	/**
	 * 根据参数配置异步任务，并开始执行
	 */
	public SimpleTask configAndExecute(BaseRequest request) 
	{
		this.request = request;
		execute(); 
		return this;
	}

	@Override
	protected Object doInBackground()
	{
		BaseResponse result = null;
		
		try 
		{
			// A null request or any exception from performRequest yields a null result, which the
			// listener receives unchanged.
			if(request!=null)
			{
				result = request.performRequest();
			}
		}catch (Exception e) 
		{
			result = null;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Object result ) 
	{
		
		if(listener!=null)
		{
			listener.onAsyncTaskFinish(tag, result);
		}
	}     

}
