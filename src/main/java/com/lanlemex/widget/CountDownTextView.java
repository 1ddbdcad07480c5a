/*
 * start() remembers the original text only on the first run, so a restart during a countdown does
 * not save the countdown text. The timer field doubles as the busy flag that setEnabled checks,
 * which is why onFinish and onDetachedFromWindow clear it before enabling.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A "send code" button that, once started, stays disabled for a minute and shows the seconds left,
 * then shows its own text again and can be tapped.
 */
public class CountDownTextView extends TextView {

	private static final long COUNT_DOWN_MILLIS = 60 * 1000;

	private CharSequence originalText;
	private CountDownTimer timer;

	public CountDownTextView(Context context) {
		super(context);
	}

	public CountDownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		if (timer != null) {
			timer.cancel();
		} else {
			originalText = getText();
		}
		setEnabled(false);
		timer = new CountDownTimer(COUNT_DOWN_MILLIS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up: 59400 ms left shows 60 and 400 ms shows 1.
				setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
			}

			@Override
			public void onFinish() {
				timer = null;
				setText(originalText);
				setEnabled(true);
			}
		};
		timer.start();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// While counting down the button stays disabled whatever the caller asks.
		super.setEnabled(enabled && timer == null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			timer = null;
			setText(originalText);
			setEnabled(true);
		}
	}
}
