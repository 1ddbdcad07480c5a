/*
 * init builds one equal-width TextView per TabInfo and wires each to pager.setCurrentItem. Nothing
 * here listens to the pager, so the bar only moves when onScrolled or onSwitched is called, both
 * of which store scrollX and redraw. onDraw turns scrollX into the bar's left edge by dividing it
 * by the tab count.
 */
package com.lanlemex.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.APUtil;

import java.util.List;

/**
 * The row of tab titles above a ViewPager: a tap on a title opens its page, the selected title is
 * highlighted, and a bar under the titles follows the pager's scrolling.
 */
public class TitleIndicator extends LinearLayout {

	private static final int COLOR_SELECTED = Color.parseColor("#F26B3A");
	private static final int COLOR_NORMAL = Color.parseColor("#666666");

	private final Paint barPaint = new Paint();
	private int scrollX;

	public TitleIndicator(Context context) {
		this(context, null);
	}

	public TitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw by default; without this the bar would never be painted.
		setWillNotDraw(false);
		barPaint.setColor(COLOR_SELECTED);
	}

	public void init(int current, List<TabInfo> tabs, final ViewPager pager) {
		removeAllViews();
		// The first matching state set wins, so selected maps to the highlight and the empty set
		// catches everything else; swapping them would leave every title grey.
		ColorStateList colors = new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { COLOR_SELECTED, COLOR_NORMAL });
		for (int i = 0; i < tabs.size(); i++) {
			final int position = i;
			TextView title = new TextView(getContext());
			title.setText(tabs.get(i).getName());
			title.setGravity(Gravity.CENTER);
			title.setTextColor(colors);
			title.setTextSize(16);
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Brings selection and bar in line with the current page after the titles are rebuilt.
		onSwitched(current);
	}

	/** scrollX runs over all pages in this view's width; the bar is one tab wide. */
	public void onScrolled(int scrollX) {
		this.scrollX = scrollX;
		invalidate();
	}

	public void onSwitched(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		if (getChildCount() > 0) {
			// Spreads the page index over all pages: with 3 tabs in 900 px, position 2 gives 1800,
			// which onDraw turns into a bar from 600 to 900.
			scrollX = position * getWidth();
		}
		invalidate();
	}

	public void updateTitle(int position, String title) {
		// Positions outside the title list are ignored.
		if (position >= 0 && position < getChildCount()) {
			((TextView) getChildAt(position)).setText(title);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getChildCount();
		if (count > 0) {
			float left = scrollX / (float) count;
			float barHeight = APUtil.dp2px(getContext(), 2);
			canvas.drawRect(left, getHeight() - barHeight, left + getWidth() / (float) count, getHeight(), barPaint);
		}
	}
}
