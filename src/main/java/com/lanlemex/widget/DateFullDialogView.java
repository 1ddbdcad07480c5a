/*
 * The constructor fixes the date the picker opens on; show() builds a DatePickerDialog on that
 * date each time and, when a day is set, turns it into milliseconds for the listener.
 */
package com.lanlemex.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picking dialog: shows the given date and reports the chosen day, at midnight local time,
 * in milliseconds.
 */
public class DateFullDialogView {

	public interface OnSelectedListener {
		void onSelectedListener(long mills);
	}

	private Activity activity;
	private OnSelectedListener listener;
	private Calendar selectedDate;

	/**
	 * format "YMD" and type "date" pick a day; startDate is where the picker opens when no
	 * selectedDate is given.
	 */
	public DateFullDialogView(Activity activity, OnSelectedListener listener, String format, String type,
			Calendar startDate, int textColor, Calendar selectedDate) {
		this.activity = activity;
		this.listener = listener;
		// Opening date: selectedDate if given, else startDate, else the current moment.
		this.selectedDate = selectedDate != null ? selectedDate : startDate != null ? startDate : Calendar.getInstance();
	}

	public void show(View parent) {
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar day = Calendar.getInstance();
				// clear() zeroes every field, time of day included, so the result is midnight
				// local time rather than the current hour on the chosen day; the picker's month is
				// zero-based, as Calendar expects.
				day.clear();
				day.set(year, month, dayOfMonth);
				if (listener != null) {
					listener.onSelectedListener(day.getTimeInMillis());
				}
			}
		}, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
				selectedDate.get(Calendar.DAY_OF_MONTH)).show();
	}
}
