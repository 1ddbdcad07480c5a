package com.lanlemex.task;

/**
 * 异步task的结果返回基类，各个具体的返回结果请继承该类
 * 
 */
public abstract class BaseResponse {


}
