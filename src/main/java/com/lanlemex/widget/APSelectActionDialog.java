/*
 * Shows a cancelable dialog with a title and a vertical list of text actions, and reports the id
 * of the action the user taps. Builder collects the title, the listener and the actions in
 * insertion order. build() creates the dialog and passes these in through setOnActionListener,
 * setTitle and setActions. setActions puts an ActionAdapter on the ListLayout and registers the
 * inner click listener, which forwards the tapped action's id and then dismisses the dialog.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择框
 */
public class APSelectActionDialog extends APDialog {

	/**
	 * id is the value the listener receives; text is the label shown in the row.
	 */
	public static class Action {
		public int id;
		public String text;

		public Action(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	public static class Builder {

		private Context bContext;
		private String bTitle;
		private OnActionDialogListener bListener;
		private List<Action> bActions;

		public Builder(Context context) {
			this.bContext = context;
			this.bActions = new ArrayList<Action>();
		}

		public Builder setTitle(String title) {
			this.bTitle = title;
			return this;
		}

		/**
		 * Rows appear in the order they are added; duplicate ids are kept, and the listener cannot
		 * tell those rows apart.
		 */
		public Builder addAction(int id, String text) {
			this.bActions.add(new Action(id, text));
			return this;
		}

		public Builder setOnActionDialogListener(OnActionDialogListener listener) {
			this.bListener = listener;
			return this;
		}

		public APSelectActionDialog build() {
			APSelectActionDialog dialog = new APSelectActionDialog(bContext);
			dialog.setOnActionListener(bListener);
			dialog.setTitle(bTitle);
			// The builder's own list is passed by reference, so the dialog and its adapter read
			// that same list.
			dialog.setActions(bActions);
			return dialog;
		}

	}

	public static interface OnActionDialogListener {
		void onDialogAction(APSelectActionDialog dialog, int id);
	}

	private TextView titleTextView;
	private ListLayout listView;

	private OnActionDialogListener listener;
	private List<Action> actions;

	/**
	 * Unlike the prompt dialog, this one closes on the back key and on taps outside it.
	 */
	public APSelectActionDialog(Context context) {
		super(context, ResourceUtil.getLayoutId(context, "ap_dialog_action"));
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		titleTextView = (TextView) findViewById(ResourceUtil.getId(context, "text_title"));
		listView = (ListLayout) findViewById(ResourceUtil.getId(context, "list_layout"));
		listView.setDividerResourceId(ResourceUtil.getLayoutId(context, "ap_item_divider_horizontal"));
		// The click listener is created here, but it is attached to the list only when setActions
		// runs.
		clickListener = new InnerOnItemClickListener();
	}

	public void setOnActionListener(OnActionDialogListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * A tap can reach the listener only after this call, because this is where clickListener is
	 * attached; build() always calls it.
	 */
	public void setActions(List<Action> actions) {
		this.actions = actions;
		listView.setOnItemClickListener(clickListener);
		listView.setAdapter(new ActionAdapter(getContext(), actions));
	}

	private InnerOnItemClickListener clickListener;

	class InnerOnItemClickListener implements ListLayout.OnItemClickListener {

		@Override
		public void onItemClick(ListLayout listLayout, int position, View view) {
			// A missing listener or an out-of-range position skips the callback, but the dialog is
			// dismissed in every case.
			if (listener != null && position >= 0 && position < actions.size()) {
				listener.onDialogAction(APSelectActionDialog.this, actions.get(position).id);
			}
			dismiss();
		}

	}

	static class ActionAdapter extends BaseAdapter {

		private List<Action> aData;
		private LayoutInflater aInflater;
		private Context aContext;

		public ActionAdapter(Context context, List<Action> actions) {
			this.aContext = context;
			this.aData = actions;
			this.aInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list gives zero rows instead of failing.
			return aData != null ? aData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return aData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is never reused; with a null
			// parent, the root layout params in the row XML are not applied.
			View itemView = aInflater.inflate(ResourceUtil.getLayoutId(aContext, "ap_item_dialog_action"), null);
			Action action = (Action) getItem(position);
			TextView textView = (TextView) itemView.findViewById(ResourceUtil.getId(aContext, "text"));
			textView.setText(action.text);

			return itemView;
		}

	}

}
