/*
 * Shows a bottom dialog with this month's calendar and a sign-in button. The constructor binds the
 * views, hands the adapter the signed dates and checks whether today is among them: if so the
 * button shows the signed text and can't be clicked, otherwise tapping it calls the listener set
 * with setSignInListener. The dialog itself doesn't change the button after a tap.
 */
package com.drabelix.reader.internal.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APDialog;
import com.drabelix.reader.internal.widget.calendar.CalendarAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SigninListDialog extends APDialog {

	private NoScrollGridview calendarView;
	private List<String> dates;

	private Context context;

	private OnConfirmListener listener;

	private ImageView closeButton;

	private TextView signInState;

	private TextView timeView;

	private CalendarAdapter adapter;

	public SigninListDialog(Context context,List<String>dates) {
		super(
				context,
				ResourceUtil.getLayoutId(context, "sign_details_dialog_layout"),
				ResourceUtil.getStyleId(context,
						"ActionSheetDialogStyle"));

		this.dates = new ArrayList<String>();
		this.context = context;
		setGravity(Gravity.BOTTOM | Gravity.CENTER);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		calendarView = (NoScrollGridview) findViewById(ResourceUtil.getId(context, "calendarView"));
		timeView = (TextView)findViewById(ResourceUtil.getId(context,"time_view"));
		signInState = (TextView)findViewById(ResourceUtil.getId(context,"signin_state"));
		closeButton = (ImageView)findViewById(ResourceUtil.getId(context,"close_btn"));
		// The first pattern titles the month; the second yields today's eight-digit year-month-day
		// string, which a signed entry must match exactly.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月");
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());
		String	str = formatter.format(curDate);
		String date = formatter1.format(curDate);
		timeView.setText(str);
		// The context must be an Activity, or this cast throws ClassCastException.
		adapter = new CalendarAdapter((Activity) context,Calendar.getInstance());
		calendarView.setAdapter(adapter);
		adapter.setSignedDates(dates);
		boolean sign = false;
		// Any single match marks today signed; an empty list leaves it unsigned.
		for (String text : dates){
			if (date.equals(text)){
				sign = true;
			}
		}
		if (sign){
			signInState.setText("今日已签到");
			signInState.setClickable(false);
		}else{
			signInState.setText("签  到");
			signInState.setClickable(true);
		}
		// Close only dismisses; back key and outside touch also cancel, as enabled above.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
		signInState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSignIn();
				}
			}
			
		});

		signInState.setClickable(!sign);
	}

	public void setSignInListener(OnConfirmListener listener) {
		this.listener = listener;
	}
	
	public static interface OnConfirmListener {
		/**
		 * 签到回调
		 */
		public void onSignIn();
	}
}
