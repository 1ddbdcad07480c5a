/*
 * Schedules a one-shot timeout for an Activity and calls a listener when it elapses. startTimer
 * builds an AlarmTimerEntity with a fresh action string and asks AlarmTimerService to set an
 * AlarmManager alarm. The service later broadcasts ACTION_TIME_EXPIRED, which timerReceiver
 * matches against the current entity. After openShortTimer, a delayed Handler message races the
 * alarm, and handleTimeExpired clears timerEntity on the first arrival so the listener runs once
 * per start. destroy cancels the timer and unregisters the receiver that the constructor
 * registered.
 */
package com.lanlemex.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 短时闹钟的设置和调度，本类负责启动服务，注册广播监听由闹钟服务发出的响应闹钟事件
 * 
 * （由短时闹钟调度服务使用系统AlarmManager提供的闹钟触发；调用openShortTimer后，
 * 同时使用Handle的延时定时器来触发此闹钟回调事件）
 */
public class AlarmTimer 
{
	private BroadcastReceiver timerReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			if (AlarmTimerService.ACTION_TIME_EXPIRED.equals(intent.getAction())) 
			{
				AlarmTimerEntity entity = intent.getParcelableExtra(AlarmTimerService.EXTRA_ENTITY);
				// Matching is by timerAction only, because the broadcast entity was rebuilt from a
				// URI and has no listener; a broadcast left over from an earlier startTimer
				// carries an older action and is ignored.
				if(timerEntity!=null && timerEntity.entityEquals(entity))
				{
					handleTimeExpired();
				}
			}
		}
	};
	
	private static final int MSG_TIME_EXPIRED = 10001;;	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MSG_TIME_EXPIRED:
				handleTimeExpired();
				break;		
			}
		}
	};		
	
	/**
	 * 定时时间到的回调监听接口
	 */
	public interface OnTimeExpiredListener 
	{
		/**
		 * 定时时间到后出发的回调方法
		 */
		void onTimeExpired();
	}
	
	/**
	 * Static, so ids are unique across all AlarmTimer instances; the service uses the id as the
	 * PendingIntent request code.
	 */
	private static TimerFactory timerFactory = new TimerFactory();
	private static final String TIMER_ACTION_FORMAT = "alarm_timer_spec_id%d_ts%s_td%s_action";
	boolean openShortTimer;
	
	Activity activity;
	AlarmTimerEntity timerEntity;	
	int timerFacotyId;
	
	/**
	 * 短时闹钟定时器
	 */
	public AlarmTimer(Activity activity) 
	{
		this.activity = activity;
		timerFacotyId = timerFactory.getTimerIdAndIncrement();
		timerEntity = null;
		activity.registerReceiver(timerReceiver, new IntentFilter(AlarmTimerService.ACTION_TIME_EXPIRED));	
		
		this.openShortTimer = false;
	}
	
	public void openShortTimer()
	{
		this.openShortTimer = true;
	}	
	
	/**
	 * 开启定时器，（到listener传入的时刻后会响应listener的相应回调方法）
	 * 
	 * @param timeMillis 定时长度, 单位毫秒
	 * @param listener 定时时间到的监听事件
	 */
	public void startTimer(long timeMillis, OnTimeExpiredListener listener) 
	{
		// Each start gets a new action, so the alarm's PendingIntent and the expiry broadcast
		// match only this start.
		String timerAction = genTimerAction(timeMillis);
		timerEntity = new AlarmTimerEntity(timerFacotyId, timeMillis, timerAction, listener);
		
		Intent intent = new Intent(activity, AlarmTimerService.class);
		intent.setPackage(activity.getPackageName());
		intent.putExtra(AlarmTimerService.EXTRA_TODO, AlarmTimerService.TODO_START_TIMER);
		intent.putExtra(AlarmTimerService.EXTRA_ENTITY, timerEntity);
		activity.startService(intent);
				
		//删除所有的时间到的handle消息，避免重复的handle消息回调
		handler.removeMessages(MSG_TIME_EXPIRED);
		
		if(openShortTimer)
		{
			handler.sendEmptyMessageDelayed(MSG_TIME_EXPIRED, timeMillis);
		}
	}
	
	
	public void cancel() 
	{
		if(timerEntity!=null) {
			Intent intent = new Intent(activity, AlarmTimerService.class);			  
			intent.setPackage(activity.getPackageName());			  			  
			intent.putExtra(AlarmTimerService.EXTRA_TODO, AlarmTimerService.TODO_STOP_TIMER);
			intent.putExtra(AlarmTimerService.EXTRA_ENTITY, timerEntity);
			activity.startService(intent);
			
			//关闭定时器的时候，删除handle定时器的消息，避免关闭后仍然触发一次延时的handle消息
			handler.removeMessages(MSG_TIME_EXPIRED);
			timerEntity = null;
		}
	
	}	
	
	/*
	 * 当前定时期定时时间到的回调方法
	 */
	private synchronized void handleTimeExpired() 
	{
		// A finishing activity drops the entity without a callback; in either branch the null
		// entity makes the later of the alarm or Handler arrivals a no-op.
		if(activity.isFinishing()) {
			timerEntity = null;
		} else if (timerEntity != null) {
			if(timerEntity.listener!=null) {
				timerEntity.listener.onTimeExpired();
			}
			timerEntity = null;
		}
	}
	
	public void destroy() 
	{
		cancel();
		if(timerReceiver!=null) {
			activity.unregisterReceiver(timerReceiver);
			timerReceiver = null;
		}
	}
	
	/*
	 * - 根据time和当前的系统时间生成定时周期标识, (输入的时间仅用来区分不同类型和不同长度的定时)
	 */
	@SuppressLint("DefaultLocale")
	private String genTimerAction(long timeMillis) 
	{		
		long curSysTimeMill = System.currentTimeMillis();	
		// For id 555002, clock 1234 and duration 10 this gives
		// alarm_timer_spec_id555002_ts1234_td10_action; the clock part keeps repeated starts of
		// equal length distinct.
		String timerAction = String.format(TIMER_ACTION_FORMAT, timerFacotyId, Long.toString(curSysTimeMill), Long.toString(timeMillis));
		return timerAction;
	}
	

	/**
	 * 计算生成定时器id
	 */
	public static class TimerFactory 
	{
		public static final int TIMER_FACTORY_ID_OFFSET = 555000;
		AtomicInteger ai = new AtomicInteger();
		
		public int getTimerIdAndIncrement() 
		{
			// The first call returns 555000, the next 555001, and so on.
			return TIMER_FACTORY_ID_OFFSET + Math.abs(ai.getAndIncrement());
		}
	}
}
