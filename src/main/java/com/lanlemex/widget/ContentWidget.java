/*
 * Wraps content views with a loading panel and an empty panel and shows one of the three states at
 * a time. init inflates the shared panels into this frame. showLoading, showContent and showEmpty
 * switch visibility and record the new status, and do nothing when the widget is already in the
 * requested state. A tap on the empty panel, when reload is enabled, switches to loading and calls
 * onContentReload so the owner can fetch the data again.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

public class ContentWidget extends FrameLayout implements View.OnClickListener {

	public static interface OnContentListener {
		void onContentReload();
	}

	private static final int STATUS_LOADING = 1;
	private static final int STATUS_CONTENT = 2;
	private static final int STATUS_EMPTY = 3;

	private RelativeLayout loadingLayout;
	private RelativeLayout emptyLayout;
	private TextView emptyTextView;
	/**
	 * It starts at 0, which matches no state, so the first show call always runs.
	 */
	private int status;

	private OnContentListener listener;
	private boolean enableReload;

	public ContentWidget(Context context) {
		super(context);
		init(context, null);
	}

	public ContentWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// In the layout editor nothing is inflated and the panel fields stay null.
		if (!isInEditMode()) {
			LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ap_include_content"), this);
			loadingLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "content_loading"));
			emptyLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "content_empty"));
			emptyTextView = (TextView) findViewById(ResourceUtil.getId(context, "empty_text"));
			emptyLayout.setOnClickListener(this);
		}
	}

	public void setOnContentListener(OnContentListener l) {
		listener = l;
	}

	public void showLoading() {
		if (STATUS_LOADING != status) {
			emptyLayout.setVisibility(View.GONE);
			// Children from index 2 (the value of STATUS_CONTENT) onward count as content. Indexes
			// 0 and 1 are expected to be the inflated panels, which come first because init runs
			// in the constructor, before children from XML are added.
			for (int i = STATUS_CONTENT; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
			loadingLayout.setVisibility(View.VISIBLE);
			status = STATUS_LOADING;
		}
	}

	public void showContent() {
		if (STATUS_CONTENT != status) {
			loadingLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			for (int i = STATUS_CONTENT; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.VISIBLE);
			}
			status = STATUS_CONTENT;
		}
	}

	public void showEmpty() {
		// Uses the default_content_empty string and allows reload.
		showEmpty(getContext().getResources().getString(ResourceUtil.getStringId(getContext(), "default_content_empty")), true);
	}

	public void showEmpty(String message, boolean enableReload) {
		// Because of the status guard, a second call while already empty keeps the old message and
		// reload flag.
		if (STATUS_EMPTY != status) {
			loadingLayout.setVisibility(View.GONE);
			for (int i = STATUS_CONTENT; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
			this.enableReload = enableReload;
			emptyTextView.setText(message);
			emptyLayout.setVisibility(View.VISIBLE);
			status = STATUS_EMPTY;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the empty panel registers this listener. showLoading runs first and moves the
		// status off STATUS_EMPTY, so a later showEmpty takes effect again.
		if (listener != null && enableReload) {
			showLoading();
			listener.onContentReload();
		}
	}

}
