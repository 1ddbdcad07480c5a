/*
 * Base activity that sets the context fields, logs lifecycle calls and starts or ends page
 * statistics through the overridable registerListener and unregisterListener hooks. It also
 * measures time spent in the background. onPause records a timestamp once the app is no longer in
 * the foreground, and onResume, seeing the stored foreground flag false, computes the elapsed time
 * and opens SplashOtherActivity after 20 minutes or more.
 */
package com.drabelix.reader.internal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlemex.util.LogUtil;
import com.lanlemex.widget.APActivity;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.util.PageStatTracker;
import com.drabelix.reader.internal.util.PhoneValidator;

public class BaseActivity extends APActivity {
	/**
	 * 上下文对象
	 * */
	protected Context context;
	/**
	 * Both fields point at the activity itself and are only set in onCreate.
	 */
	protected Context mContext;
	/**
	 * App退回到后台的开始时间
	 * */
	private long lastPauseTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = mContext = this;
		LogUtil.i("LifeCycle", getClass().getSimpleName() + " onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.i("LifeCycle", getClass().getSimpleName() + " onResume");
		registerListener();
		// The foreground flag is shared through PreferenceStore, but lastPauseTime belongs to each
		// instance. Only the activity that recorded the pause runs this check.
		if(!PreferenceStore.isForeground(this) && lastPauseTime > 0) {
			LogUtil.i("LifeCycle", "App切换从后台切回前台");
			PreferenceStore.setForeground(this, true);
			// The field is reused to hold the elapsed time. For example, resuming 1,500,000 ms (25
			// minutes) after the pause meets the 1,200,000 ms threshold.
			lastPauseTime = System.currentTimeMillis() - lastPauseTime;
			LogUtil.i("LifeCycle", "App停留后台时间" + lastPauseTime + "毫秒");
			if (lastPauseTime >= 20 * 60 * 1000) {
				LogUtil.i("LifeCycle", "App切换至后台20分钟");
				Intent intent = new Intent(this, SplashOtherActivity.class);
				startActivity(intent);
			}
			// Reset so a later resume does not count the same absence again.
			lastPauseTime = 0;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.i("LifeCycle", getClass().getSimpleName() + " onPause");
		unregisterListener();
		boolean isForeground = PhoneValidator.isAppInForeground(this);
		if (!isForeground) {
			// App切换至后台
			LogUtil.i("LifeCycle", "App切换至后台");
			PreferenceStore.setForeground(this, isForeground);
			lastPauseTime = 0;
			lastPauseTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Subclasses can override this with an empty body to skip page statistics.
	 */
	protected void registerListener() {
		// 开始页面统计
		PageStatTracker.getInstance().onPageStart(this, this);
	}

	protected void unregisterListener() {
		// 结束页面统计
		PageStatTracker.getInstance().onPageEnd(this, this);
	}

	/** 子类初始化视图 */
	protected void onInitViews() {
	}

	/** 子类初始化数据 */
	protected void onInitData() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.i("LifeCycle", getClass().getSimpleName() + " onDestroy");
	}

	@Override
	public void finish() {
		super.finish();
		LogUtil.i("LifeCycle", getClass().getSimpleName() + " finish");
	}
}
