/*
 * Supplies a six-week grid of dates for a month calendar, drawing days outside the month in a
 * second color and showing a sign-in icon on days listed in signedDates. The constructor posts to
 * a Handler, which starts an AsyncTask. Its background step moves the given calendar to the grid's
 * first cell and collects 42 consecutive dates. The result is published on the main thread and
 * triggers a redraw. Until then getCount reports zero, so no views are requested.
 */
package com.drabelix.reader.internal.widget.calendar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Null until the background load finishes, and only ever replaced as a whole.
     */
    ArrayList<Date> dates;

    Resources resources;
    /**
     * Replaced by the constructor argument, which alignToWeekStart and buildDays then move, so the
     * caller's Calendar object ends 42 days past the grid start.
     */
    private Calendar calendar = Calendar.getInstance();
    private Calendar today = Calendar.getInstance();
    private Activity activity;
    /**
     * Zero-based Calendar month of the displayed month; getView compares each cell's month against
     * it.
     */
    private int currentMonth = 0;

    private List<String> signedDates = new ArrayList<>();

    public CalendarAdapter(Activity activity, Calendar calendar) {
        this.calendar = calendar;
        this.activity = activity;
        resources = this.activity.getResources();

        // The Handler binds to the constructing thread's looper, so the AsyncTask starts on a
        // later pass of that loop, after the constructor returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, ArrayList<Date>>() {

                    @Override
                    protected ArrayList<Date> doInBackground(Void... voids) {
                        return loadDays(voids);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Date> days) {
                        onDaysLoaded(days);
                    }

                    protected ArrayList<Date> loadDays(Void... params) {
                        return buildDays();
                    }

                    protected void onDaysLoaded(ArrayList<Date> days) {
                        dates = days;
                        CalendarAdapter.this.notifyDataSetChanged();
                    }
                }.execute();
            }
        });
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7, so subtracting 2 counts days since Monday. If
     * the 1st is a Wednesday (4), firstDay is 2: step back to Monday, then to Sunday. If the 1st
     * is a Sunday, firstDay becomes 6, so a full week of the previous month leads.
     */
    private void alignToWeekStart() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        currentMonth = calendar.get(Calendar.MONTH);
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 2; // weeks start on Monday; Sunday maps to 6
        if (firstDay < 0) {
            firstDay = 6;
        }
        calendar.add(Calendar.DAY_OF_WEEK, -firstDay);
        calendar.add(Calendar.DAY_OF_MONTH, -1); // the grid starts one day before that Monday
    }

    /**
     * 42 cells fill six rows of seven. Each getTime call returns a new Date, so the later add
     * calls leave stored cells unchanged.
     */
    private ArrayList<Date> buildDays() {
        alignToWeekStart();
        ArrayList<Date> cells = new ArrayList<Date>();

        // display total of 6 rows
        for (int i = 1; i <= 42; i++) {
            cells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cells;
    }

    @Override
    public int getCount() {
        // Returning zero while loading also keeps getItem from being called on a null list.
        return dates == null ? 0 : dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "calendar_item_layout"), null);
            mHolder = new ViewHolder();
            mHolder.dayText = (TextView) convertView.findViewById(ResourceUtil.getId(activity,"day_text"));
            mHolder.signIn = (ImageView) convertView.findViewById(ResourceUtil.getId(activity,"sign_in"));
            // The holder is kept under a keyed tag, with the sign_in id as key, and read back with
            // the same key below.
            convertView.setTag(ResourceUtil.getId(activity, "sign_in"), mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag(ResourceUtil.getId(activity, "sign_in"));
        }

        Date date = (Date) getItem(position);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // A 42-day window holds a given month number only once, so comparing month alone, without
        // year, separates in-month days from neighbours.
        int thisMonth = calendar.get(Calendar.MONTH);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        if (thisMonth == currentMonth) {
            mHolder.dayText.setTextColor(resources.getColor(ResourceUtil.getColorId(activity,"calendar_text_color")));
        } else {

            mHolder.dayText.setTextColor(resources.getColor(ResourceUtil.getColorId(activity,"calendar_text_color_01")));
        }

        if (isSigned(date)) {
            mHolder.signIn.setVisibility(View.VISIBLE);
        } else {
            mHolder.signIn.setVisibility(View.GONE);
        }

        int monthDay = date.getDate();
        mHolder.dayText.setText(String.valueOf(monthDay));
        return convertView;
    }

    class ViewHolder {
        private TextView dayText;
        private ImageView signIn;
    }

    /**
     * Linear scan that formats the cell date in the default time zone, so entries must be
     * eight-digit year-month-day strings. A null or empty list marks nothing.
     */
    private Boolean isSigned(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formattedDate = sdf.format(date);
        if (signedDates != null && signedDates.size() > 0) {
            for (String day : signedDates) {
                if (formattedDate.equals(day)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the list by reference and redraws the visible cells so the icons update.
     */
    public void setSignedDates(List<String> signedDates) {
        this.signedDates = signedDates;
        notifyDataSetChanged();
    }
}
