package com.lanlemex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * 短时闹钟控制服务，用在短时间的触发控制（如动画播放延时，超时检测等需要短时闹钟触发的事件）
 * 
 * 使用AlarmManager来控制触发设置，定时时间到后以广播通知调用方
 * 
 */
public class AlarmTimerService extends Service
{
	
	/**
	 * todo 消息
	 */
	public static final String EXTRA_TODO = "todo";
	public static final String EXTRA_ENTITY = "entity";
	public static final String EXTRA_ENTITY_URI = "entity_uri";
	public static final String EXTRA_ACTION = "action";
	
	public static final String TODO_START_TIMER = "todo_start_timer";
	public static final String TODO_STOP_TIMER = "todo_stop_timer";
	public static final String TODO_TIMER_EXPIRED = "todo_timer_expired";

	/**
	 * action 消息
	 */
	public static final String ACTION_FILTER = "com.todo.action.alarmtimerservice";
	public static final String ACTION_TIME_EXPIRED = "action_time_expired_for_alarmtimerservice";

	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{		
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{			
		super.onDestroy();
	}	

	/*
	 * 启动service，处理event信息
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Any exception, including one from a null intent, is swallowed and the command is
		// ignored.
		try {
			String todo = intent.getStringExtra(EXTRA_TODO);
			if(TODO_START_TIMER.equals(todo)) 
			{
				startTimer(intent);
			} 
			else if(TODO_STOP_TIMER.equals(todo)) 
			{
				stopTimer(intent);
			} 
			else if(TODO_TIMER_EXPIRED.equals(todo)) 
			{
				handleTimerExpired(intent);
			}
			
		} catch (Exception e) {
			
		}
		
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/*
	 * - 根据传入的参数信息启动计时器
	 * - 使用AlarmManager来管理Service
	 * - 每个定时时间都有一个唯一的timerAction标识来识别，如 alarm_timer_spec_id2_ts2343_td10_action
	 */
	protected void startTimer(Intent intent) {
		//获取定时器实体
		AlarmTimerEntity entity = intent.getParcelableExtra(EXTRA_ENTITY);
		if (entity != null) 
		{
			
			Intent futureIntent = new Intent(this, AlarmTimerService.class);
			futureIntent.setPackage(getPackageName());
			// The action, together with entity.id as the request code, identifies the
			// PendingIntent, so stopTimer can rebuild the same one.
			futureIntent.setAction(entity.timerAction);
			futureIntent.putExtra(AlarmTimerService.EXTRA_TODO, AlarmTimerService.TODO_TIMER_EXPIRED);
			futureIntent.putExtra(AlarmTimerService.EXTRA_ENTITY_URI, entity.toUri());
			
			//根据当前系统时间和参数指定的定时时间来设置AlarmManager闹钟
			PendingIntent pendingIntent = PendingIntent.getService(this, entity.id, futureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Wall-clock time plus the duration: a 10 ms timer fires about 10 ms from now and
			// wakes the device if it is asleep.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + entity.timeMillis, pendingIntent);
		}
	}
	
	/*
	 * - 根据传入的参数信息停止定时
	 * - 与startTimer中的futureIntent具有相同的intent
	 */
	protected void stopTimer(Intent intent) {
		//获取定时器实体
		AlarmTimerEntity entity = intent.getParcelableExtra(EXTRA_ENTITY);
		if (entity != null) 
		{			
			Intent futureIntent = new Intent(this, AlarmTimerService.class);
			futureIntent.setPackage(getPackageName());
			futureIntent.setAction(entity.timerAction);
			
			// Extras are left out because intent matching ignores them; component, package, action
			// and request code are enough for cancel to find the alarm set by startTimer.
			PendingIntent pendingIntent = PendingIntent.getService(this, entity.id, futureIntent, 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
	}	
	
	/*
	 * AlarmManager管理的定时器时间到后回调该方法
	 */
	protected void handleTimerExpired(Intent intent) 
	{
		Log.i("tag", "lih handleTimerExpired");
		AlarmTimerEntity entity = null;
		
		String uri = intent.getStringExtra(EXTRA_ENTITY_URI);
		if(uri!=null)
		{
			try 
			{
				entity = AlarmTimerEntity.fromUri(Uri.parse(uri));
			} catch (Exception e) {
			}
		}
		
		if(entity!=null)
		{
			Intent myIntent = new Intent(ACTION_TIME_EXPIRED);
			myIntent.setPackage(getPackageName());
			myIntent.putExtra(EXTRA_ENTITY, entity);
			// The entity travels in its Parcelable form, so receivers get id, duration and action
			// but no listener.
			sendBroadcast(myIntent);
		}
	}
	
	
}
