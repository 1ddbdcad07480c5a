/*
 * Adapts filter items to a list, drawing each as a text label with an arrow icon and a divider.
 * setSelectedPosition marks one position at a time and redraws the list. The selected row gets
 * icon_arrow_1 and every other row icon_arrow_0. The divider is hidden on the last row only.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.FilterItem;

import java.util.List;

public class FilterItemAdapter extends ArrayAdapter<FilterItem>
{
    Context context;
    LayoutInflater inflater;
    int selectedPosition;

    public FilterItemAdapter(Context context, List<FilterItem> list)
    {
        // Resource 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter's default one.
        super(context, 0, list);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // -1 matches no position, so no row starts selected.
        selectedPosition = -1;
    }

    public void setSelectedPosition(int position)
    {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        if (convertView == null)
        {
            int resid = ResourceUtil.getLayoutId(context, "item_list_filter_param_section");
            view = inflater.inflate(resid, parent, false);
        }
        else
        {
            view = convertView;
        }

        FilterItem item = getItem(position);
        int id = ResourceUtil.getId(context, "text_view_section");
        TextView textView = (TextView) view.findViewById(id);
        textView.setText(item.getName());

        id = ResourceUtil.getId(context, "image_view_arrow");
        ImageView imageView = (ImageView) view.findViewById(id);
        // Both branches set the icon, because a recycled view still shows the arrow from the row
        // it last displayed.
        if (position == selectedPosition)
        {
            int arrow = ResourceUtil.getDrawableId(context, "icon_arrow_1");
            imageView.setImageResource(arrow);
        }
        else
        {
            int arrow = ResourceUtil.getDrawableId(context, "icon_arrow_0");
            imageView.setImageResource(arrow);
        }

        id = ResourceUtil.getId(context, "view_divider");
        View divider = view.findViewById(id);
        // Compared against the current count on every bind, because a recycled view may have been
        // the last row before.
        if (position != getCount() - 1)
        {
            divider.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row is laid out
            // like the others.
            divider.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
