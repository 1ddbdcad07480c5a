/*
 * Contract with two calls, one showing and one hiding a loading state.
 */
package com.drabelix.reader.internal.entity;

 public interface BookCommentItemInterface {
	 /**
	  * 显示加载样式
	  */
	 public void showLoading();
	 /**
	  * 关闭加载样式
	  */
    public void dismissLoading();
 }
