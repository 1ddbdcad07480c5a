/*
 * Wraps the caller's adapter so that each row is a MenuRow: the adapter's view at full width, with
 * a strip of buttons laid out past its right edge and brought into view by scrolling the row. On
 * each down, down records the point and the row under it. startsSwipe turns a sideways drag into a
 * swipe, and from then on onTouchEvent scrolls that row with the finger and snaps it open or shut
 * on release. openRow holds the single open row, and a press anywhere else closes it.
 */
package com.drabelix.reader.internal.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A list whose rows slide left under the finger to show the row's menu (made by the
 * {@link SwipeMenuCreator}); a tap on a menu button reports the row's position and the button's
 * index, and the row closes again unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * Set once a move passes the slop and cleared on up, cancel or the next down; while it is set,
	 * moves are intercepted and handled here.
	 */
	private boolean swiping;
	/**
	 * The row under the last down, or null when there is no row or its menu has no buttons, in
	 * which case no swipe can start.
	 */
	private MenuRow touchedRow;
	private MenuRow openRow;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Recorded here as well, since a child that takes the down keeps it from onTouchEvent;
		// running down twice for one event leaves the same state.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			down(ev);
		}
		// Once swiping, returning true makes the list take over: the child gets a cancel and later
		// moves go to onTouchEvent.
		return startsSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			down(ev);
		}
		if (!startsSwipe(ev)) {
			return super.onTouchEvent(ev);
		}
		int menuWidth = touchedRow.menu.getWidth();
		int from = touchedRow == openRow ? menuWidth : 0;
		// Example: on a closed row with a 300-pixel menu, a finger moved from x 500 to 380 scrolls
		// 0 + 500 - 380 = 120, while on the open row a drag 100 to the right gives 200. The value
		// is kept between 0 and the menu width.
		int x = (int) Math.max(0, Math.min(menuWidth, from + downX - ev.getX()));
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			// Snap on release: with a 300-pixel menu, 151 opens it fully and 150 shuts it.
			x = x > menuWidth / 2 ? menuWidth : 0;
			openRow = x > 0 ? touchedRow : null;
		}
		// A positive scroll moves the content left and shows the menu laid out just past the row's
		// right edge.
		touchedRow.scrollTo(x, 0);
		return true;
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		touchedRow = null;
		int position = pointToPosition((int) downX, (int) downY);
		// pointToPosition gives an adapter position, while getChildAt wants an index among the
		// visible children.
		View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		if (child instanceof MenuRow && ((MenuRow) child).menu.getChildCount() > 0) {
			touchedRow = (MenuRow) child;
		}
		// A down on another row or on empty space closes the open row; a down on the open row
		// keeps it open so it can be dragged shut.
		if (openRow != null && openRow != touchedRow) {
			openRow.scrollTo(0, 0);
			openRow = null;
		}
	}

	/** A sideways move past the touch slop on a row with a menu is a swipe; the list's own press ends. */
	private boolean startsSwipe(MotionEvent ev) {
		if (!swiping && touchedRow != null && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				// A copy marked as a cancel goes to the list's own handling and ends its press,
				// long press and scroll, so the row is not also clicked.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
		}
		return swiping;
	}

	/** A row: the adapter's view at full width, its menu laid out to the right, shown by scrolling. */
	private class MenuRow extends ViewGroup {
		final View content;
		final LinearLayout menu;
		/**
		 * Set on every bind, so a click on a recycled row reports its current position.
		 */
		int position;

		MenuRow(View content, int viewType) {
			super(content.getContext());
			this.content = content;
			final SwipeMenu swipeMenu = new SwipeMenu();
			// With no creator the menu stays empty and the row can never be swiped.
			if (menuCreator != null) {
				menuCreator.create(swipeMenu, viewType);
			}
			menu = new LinearLayout(content.getContext());
			for (int i = 0; i < swipeMenu.getMenuItems().size(); i++) {
				SwipeMenuItem item = swipeMenu.getMenuItems().get(i);
				TextView button = new TextView(content.getContext());
				button.setGravity(Gravity.CENTER);
				button.setText(item.getTitle());
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				button.setTextColor(item.getTitleColor());
				button.setBackgroundDrawable(item.getBackground());
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onMenuItemClickListener == null
								|| !onMenuItemClickListener.onMenuItemClick(position, swipeMenu, index)) {
							close();
						}
					}
				});
				menu.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
			addView(content);
			addView(menu);
		}

		void close() {
			scrollTo(0, 0);
			if (openRow == this) {
				openRow = null;
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			LayoutParams lp = content.getLayoutParams();
			// The content gets exactly the list's width, and its layout height when that is a
			// fixed positive size; otherwise its height is left open so it takes its own.
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = content.getMeasuredHeight();
			menu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			content.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			// Laid out from the row's right edge, so it stays hidden until the row is scrolled by
			// up to the menu's width.
			menu.layout(getMeasuredWidth(), 0, getMeasuredWidth() + menu.getMeasuredWidth(), getMeasuredHeight());
		}
	}

	/** Hands the rows of the caller's adapter out inside menu rows. */
	private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content, parent);
			// The inner adapter was offered the old content; if it returns that same view the row
			// is reused, otherwise a new row with a new menu is built.
			if (row == null || content != row.content) {
				row = new MenuRow(content, adapter.getItemViewType(position));
			}
			// A recycled row may have been left open; this closes it and clears openRow if it was
			// the open one.
			row.close();
			row.position = position;
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
