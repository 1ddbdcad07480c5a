package com.lanlemex.task;

/**
 * task的请求数据基类，各个具体的请求请继承该类
 * 
 */
public abstract class BaseRequest 
{
	
	/**
	 * 执行请求
	 */
	public abstract BaseResponse performRequest();

}
