/*
 * Sleep-timer screen: picking a minute count from the grid, or turning the switch on for a default
 * of 10 minutes, sets an RTC_WAKEUP alarm that broadcasts the audio-play alarm action at the
 * expiry time. The chosen timing is saved through PreferenceStore, and that saved record is the
 * state every path shares. The grid click, the switch and restoreState write or clear it, and a
 * once-per-second CountdownTask makes the handler re-read it to refresh the remaining time or tear
 * everything down at expiry. onCreate must build the Timer before restoreState, because
 * startCountdown does nothing while timer is null.
 */
package com.drabelix.reader.internal.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.adapter.AudioTimingGridAdapter;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.AudioPlaySelectTiming;
import com.drabelix.reader.internal.util.DateUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayTimingActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, APActionBar.OnActionBarListener {
	private APActionBar actionBar;
	/**
	 * 倒计时文案
	 */
	private TextView countDownText;
	/**
	 * 倒计时Layout
	 */
	private LinearLayout countDownLayout;
	/**
	 * 开关按钮
	 */
	private FrameLayout switchLayout;
	/**
	 * 开关Checkbox
	 */
	private CheckBox checkBox;
	/**
	 * 时间选择
	 */
	private GridView timeGrid;
	/**
	 * GridView的数据适配器
	 */
	private AudioTimingGridAdapter adapter;
	/**
	 * 定时器
	 * */
	private Timer timer;
	/**
	 * 定时器任务
	 * */
	private CountdownTask countdownTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "audio_play_timing_layout"));

		initViews();
		timer = new Timer();
		restoreState();
	}

	/**
	 * 初始化View
	 * */
	public void initViews() {
		initActionBar();
		countDownText = (TextView) findViewById(ResourceUtil.getId(context, "count_down_tv"));
		countDownLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "count_down_layout"));
		switchLayout = (FrameLayout) findViewById(ResourceUtil.getId(context, "switch_click"));
		checkBox = (CheckBox) findViewById(ResourceUtil.getId(context, "checkbox"));
		switchLayout.setOnClickListener(this);
		timeGrid = (GridView) findViewById(ResourceUtil.getId(context, "time_grid"));
		int[] datas = getResources().getIntArray(ResourceUtil.getArraysId(context, "time"));
		adapter = new AudioTimingGridAdapter(context, datas);
		timeGrid.setAdapter(adapter);
		timeGrid.setOnItemClickListener(this);
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setNewBackground(getResources().getColor(ResourceUtil.getColorId(context, "actionbar_blue")));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("睡眠模式");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	public void onActionUp(APActionBar bar) {
		finish();
	}

	@Override
	public void onAction(APActionBar bar, int actionId, View view) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reuses any stored timing record and only creates a new one when nothing is saved.
		AudioPlaySelectTiming timing = PreferenceStore.getAudioPlayTiming(context);
		if (timing == null) {
			timing = new AudioPlaySelectTiming();
		}
		int minute = (Integer) adapter.getItem(position);
		// Computed in int arithmetic before widening to long, so it holds only up to 35791
		// minutes. For example, 30 minutes gives 1000*60*30 = 1,800,000 ms.
		long time = 1000 * 60 * minute;
		long expiredTime = System.currentTimeMillis() + time;
		// The intent and request code never change, so the PendingIntent is the same each time and
		// the new alarm replaces any pending one.
		scheduleAlarm(expiredTime);
		timing.setExpireTime(expiredTime);
		timing.setSelectTime(minute);
		PreferenceStore.saveAudioPlayTiming(context, timing);
		// The grid is refreshed only after the new timing is saved.
		adapter.notifyDataSetChanged();
		if (!checkBox.isChecked()) {
			checkBox.setChecked(true);
		}
		countDownLayout.setVisibility(View.VISIBLE);
		countDownText.setText(DateUtil.formatDuration(time));
		// Restarts the per-second ticks, and startCountdown cancels any earlier task first.
		startCountdown();
	}

	/**
	 * Called from onCreate so a timer set on an earlier visit keeps counting. A saved record whose
	 * expire time is 0 or less leaves the switch checked with no countdown shown.
	 */
	public void restoreState() {
		AudioPlaySelectTiming timing = PreferenceStore.getAudioPlayTiming(context);
		if (timing != null) {
			checkBox.setChecked(true);
			adapter.notifyDataSetChanged();
			if (timing.getExpireTime() > 0) {
				long countDownTime = timing.getExpireTime() - System.currentTimeMillis();
				if (countDownTime > 0) {
					// Re-arms the alarm with the stored expiry, replacing the one already pending
					// for the same PendingIntent.
					scheduleAlarm(timing.getExpireTime());
					countDownLayout.setVisibility(View.VISIBLE);
					countDownText.setText(DateUtil.formatDuration(countDownTime));
					startCountdown();
				} else {
					// The stored expiry has already passed, so the record is dropped and the
					// switch is shown off.
					PreferenceStore.clearAudioPlayTiming(context);
					checkBox.setChecked(false);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// When turning off, the countdown task is cancelled but the Timer is kept so a later start
		// can reuse it.
		if (switchLayout == view) {
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				PreferenceStore.clearAudioPlayTiming(context);
				countDownLayout.setVisibility(View.GONE);
				cancelAlarm();
				adapter.notifyDataSetChanged();
				if (timer != null && countdownTask != null) {
					countdownTask.cancel();
				}
			} else {
				checkBox.setChecked(true);
				AudioPlaySelectTiming timing = new AudioPlaySelectTiming();
				// Default of 10 minutes, which is 600,000 ms.
				long expiredTime = System.currentTimeMillis() + 10 * 60 * 1000;
				scheduleAlarm(expiredTime);
				timing.setSelectTime(10);
				timing.setExpireTime(expiredTime);
				PreferenceStore.saveAudioPlayTiming(context, timing);
				adapter.notifyDataSetChanged();
				countDownLayout.setVisibility(View.VISIBLE);
				countDownText.setText(DateUtil.formatDuration(10 * 60 * 1000));
				startCountdown();
			}
		}
	}

	/**
	 * 倒计时任务
	 * */
	class CountdownTask extends TimerTask {

		/**
		 * TimerTask runs on the Timer's own thread, so it only posts message 0 and leaves every
		 * view change to the handler.
		 */
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}

	}

	@Override
	protected void onDestroy() {
		// Timer.cancel stops all its scheduled tasks. Setting the field to null makes
		// startCountdown and the null checks skip it afterwards.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the activity, so
	 * handleMessage can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each tick recomputes the remaining time from the stored expire time instead of
			// decrementing a counter, so a late tick does not add drift. If the record is gone,
			// the tick does nothing.
			AudioPlaySelectTiming timing = PreferenceStore.getAudioPlayTiming(context);
			if (timing != null) {
				long countdown = timing.getExpireTime() - System.currentTimeMillis();
				if (countdown > 0) {
					countDownText.setVisibility(View.VISIBLE);
					countDownText.setText(DateUtil.formatDuration(countdown));
				} else {
					// At expiry the alarm, the saved record, the switch state and the ticking task
					// are all cleared together.
					cancelAlarm();
					countDownText.setVisibility(View.GONE);
					PreferenceStore.clearAudioPlayTiming(context);
					checkBox.setChecked(false);
					adapter.notifyDataSetChanged();
					if (timer != null && countdownTask != null) {
						countdownTask.cancel();
					}
				}
			}
		};
	};

	/**
	 * 开始倒计时任务
	 * */
	public void startCountdown() {
		// A cancelled TimerTask cannot be scheduled again, so a fresh one is created each time. A
		// delay of 0 makes the first update immediate, then updates repeat every 1000 ms.
		if (timer != null) {
			if (countdownTask != null) {
				countdownTask.cancel();
			}
			countdownTask = new CountdownTask();
			timer.schedule(countdownTask, 0, 1000);
		}
	}
	
	/**
	 * 启动闹钟任务
	 * @param expireTime 失效时间
	 * */
	public void scheduleAlarm(long expireTime) {
		// expireTime is wall-clock milliseconds, matching RTC_WAKEUP, which can wake the device.
		LogUtil.d("myAudioPlay", expireTime + "后定时暂停");
		// 通过Intent唤醒闹钟广播
		Intent intent = new Intent("com.drabelix.action.audio_play_alarm_receiver");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, expireTime, sender);
	}
	
	/**
	 * 取消闹钟任务
	 * */
	public void cancelAlarm() {
		// Builds a PendingIntent equal to the one in scheduleAlarm (same action, request code 0),
		// so cancel matches that alarm.
		Intent intent = new Intent("com.drabelix.action.audio_play_alarm_receiver");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}
}
