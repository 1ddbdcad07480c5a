/*
 * Shows a bottom-anchored, cancelable sheet listing text actions; tapping a row reports that
 * action's id to the listener and then closes the sheet. Builder collects actions and a listener,
 * then build() creates the dialog and sets the listener before the actions. setActions installs
 * the single shared click handler and a new adapter over the same list, so clicked positions map
 * directly to entries in actions.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class NewAPActionDialog extends APDialog {

	private OnActionDialogListener listener;
	private List<Action> actions;
	private ListLayout listView;
	private InnerOnItemClickListener clickListener;

	public NewAPActionDialog(Context context) {
		super(context, ResourceUtil.getLayoutId(context, "new_ap_dialog_action"),
				ResourceUtil.getStyleId(context, "ActionSheetDialogStyle"));
		setGravity(Gravity.BOTTOM | Gravity.LEFT);
		setCancelable(true); // 点击外部或者物理返回键取消对话框
		setCanceledOnTouchOutside(true);
		// The dialog layout must contain a ListLayout with this id, or the cast fails.
		listView = (ListLayout) findViewById(ResourceUtil.getId(context, "list_layout"));
		listView.setDividerResourceId(ResourceUtil.getLayoutId(context, "ap_item_divider_horizontal"));
		clickListener = new InnerOnItemClickListener();
	}

	public void setOnActionListener(OnActionDialogListener l) {
		listener = l;
	}

	public void setActions(List<Action> items) {
		actions = items;
		listView.setOnItemClickListener(clickListener);
		// The adapter and the actions field hold the same list reference; a null list shows no
		// rows.
		listView.setAdapter(new ActionAdapter(getContext(),items));
	}
	
	static class ActionAdapter extends BaseAdapter {
		
		private Context aContext;
		private List<Action> aData;
		private LayoutInflater aInflater;
		
		public ActionAdapter(Context ctx, List<Action> data) {
			aContext = ctx;
			aData = data;
			aInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so no rows are drawn.
			return aData!=null?aData.size():0;
		}

		@Override
		public Object getItem(int index) {
			return aData.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused.
			View view = aInflater.inflate(ResourceUtil.getLayoutId(aContext, "new_ap_item_dialog_action"), null);
			Action le = (Action)getItem(position);
			((TextView)view.findViewById(ResourceUtil.getId(aContext, "text"))).setText(le.text);
			return view;
		}
		
	}

    class InnerOnItemClickListener implements ListLayout.OnItemClickListener {
    	
		@Override
		public void onItemClick(ListLayout listLayout, int position, View view) {
			// The range check skips out-of-range positions; for example, with 3 actions, position
			// 3 reports nothing.
			if ((listener != null) && (position>=0) && (position<actions.size())) {
				listener.onDialogAction(NewAPActionDialog.this, actions.get(position).id);
			}
			// The dialog closes on every tap, even when no listener is set or the position is out
			// of range.
			dismiss();
		}
    }
	
	public static class Action {
		public int id;
		public String text;
		public Action(int id, String text) {this.id = id; this.text = text;}
	}
	
	public static interface OnActionDialogListener {
		void onDialogAction(NewAPActionDialog dialog, int id);
	}
	
	public static class Builder {
		
		private Context bContext;
		private List<Action> bActions;
		private OnActionDialogListener bListener; 
		
		public Builder(Context ctx) {
			bContext = ctx;
			// build() passes this same list to the dialog, not a copy.
			bActions = new ArrayList<Action>();
		}
		
		
		public Builder addAction(int id, String text) {
			bActions.add(new Action(id, text));
			return this;
		}

		public Builder setOnActionDialogListener(OnActionDialogListener l) {
			bListener = l;
			return this;
		}
		
		/**
		 * The listener is set before the actions, so it is already in place once rows become
		 * clickable.
		 */
		public NewAPActionDialog build() {
			NewAPActionDialog dialog = new NewAPActionDialog(bContext);
			dialog.setOnActionListener(bListener);
			dialog.setActions(bActions);
			return dialog;
		}
		
	}
	

}
