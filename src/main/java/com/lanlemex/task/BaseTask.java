package com.lanlemex.task;

import android.content.Context;

/**
 * 异步任务的实现基类
 * 
 *
 */
public abstract class BaseTask extends APAsyncTask 
{
	/**
	 * The task holds this context until it finishes.
	 */
	protected Context context;
	protected OnAsyncTaskListener listener;
	protected String tag;
	
	/**
	 * 创建一个异步任务实例
	 * 
	 * @param context context
	 * @param tag 标识符号，通常用来区分不同类型的任务
	 * @param listener 任务完成后的UI回调接口
	 */
	public BaseTask(Context context, String tag, OnAsyncTaskListener listener) 
	{
		this.context = context;
		this.tag = tag;
		this.listener = listener;
	}

}
