/*
 * A dialog that shows a title and a list of text actions, and reports the chosen action's id to an
 * OnActionDialogListener. The Builder collects the title, actions and listener, and build()
 * creates the dialog and applies them. setActions wires both the click listener and the adapter to
 * the ListLayout over one list. Any row tap dismisses the dialog, after notifying the listener
 * when one is set.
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

public class APActionDialog extends APDialog {

    private TextView titleTextView;
    private ListLayout listView;
    private OnActionDialogListener listener;
    private List<Action> actions;
    private InnerOnItemClickListener clickListener;

    /**
     * Back press and touches outside both cancel the dialog without reporting an action.
     */
    public APActionDialog(Context context) {
        super(context, ResourceUtil.getLayoutId(context, "ap_dialog_action"));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleTextView = (TextView) findViewById(ResourceUtil.getId(context, "text_title"));
        listView = (ListLayout) findViewById(ResourceUtil.getId(context, "list_layout"));
        listView.setDividerResourceId(ResourceUtil.getLayoutId(context, "ap_item_divider_horizontal"));
        clickListener = new InnerOnItemClickListener();
    }

    public void setOnActionListener(OnActionDialogListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    /**
     * The stored list is also the adapter's data, so a row position maps straight to the action at
     * that index.
     */
    public void setActions(List<Action> actions) {
        this.actions = actions;
        listView.setOnItemClickListener(clickListener);
        listView.setAdapter(new ActionAdapter(getContext(), actions));
    }

    /**
     * Inflates a new row for every call, without reusing convertView, and shows only the action's
     * text.
     */
    static class ActionAdapter extends BaseAdapter {

        private List<Action> aData;
        private LayoutInflater aInflater;
        private Context aContext;

        public ActionAdapter(Context context, List<Action> data) {
            aContext = context;
            aData = data;
            aInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list gives zero rows instead of failing.
            return aData !=null ? aData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return aData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the row position; the action's own id is read from the list on
            // click.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convert = aInflater.inflate(ResourceUtil.getLayoutId(aContext, "ap_item_dialog_action"), null);

            Action action = (Action) getItem(position);

            TextView textView = (TextView) convert.findViewById(ResourceUtil.getId(aContext, "text"));
            textView.setText(action.text);
            return convert;
        }
    }

    /**
     * An inner, non-static class, so it reads the dialog's listener and actions at the time of the
     * click.
     */
    class InnerOnItemClickListener implements ListLayout.OnItemClickListener {

        @Override
        public void onItemClick(ListLayout parent, int position, View view) {
            // The range check ignores positions outside the list; for two actions, position 2
            // reports nothing but still dismisses.
            if (listener != null && position >=0 && position < actions.size()) {
                listener.onDialogAction(APActionDialog.this, actions.get(position).id);
            }
            APActionDialog.this.dismiss();
        }
    }

    /**
     * A pair of the id passed back to the listener and the text shown in the row.
     */
    public static class Action {
        public int id;
        public String text;

        public Action(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public interface OnActionDialogListener {
        void onDialogAction(APActionDialog dialog, int actionId);
    }

    /**
     * Gathers settings with chained calls; each build() makes a new dialog over the same action
     * list.
     */
    public static class Builder {

        private Context bContext;
        private String bTitle;
        private List<Action> bActions;
        private OnActionDialogListener bListener;

        public Builder(Context context) {
            bContext = context;
            bActions = new ArrayList<Action>();
        }

        public APActionDialog.Builder setTitle(String title) {
            bTitle = title;
            return this;
        }

        public APActionDialog.Builder addAction(int id, String action) {
            bActions.add(new Action(id, action));
            return this;
        }

        public APActionDialog.Builder setOnActionDialogListener(OnActionDialogListener listener) {
            bListener = listener;
            return this;
        }

        public APActionDialog build() {
            // Title may still be null here if setTitle was never called on the builder.
            APActionDialog dialog = new APActionDialog(bContext);
            dialog.setOnActionListener(bListener);
            dialog.setTitle(bTitle);
            dialog.setActions(bActions);
            return dialog;
        }
    }

}
