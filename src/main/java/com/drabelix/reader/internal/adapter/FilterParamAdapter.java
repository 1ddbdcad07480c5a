/*
 * Adapts filter parameters to a list, each row a title whose color marks the single selected
 * position. setSelectedPosition stores the index and redraws. The matching row's title takes the
 * fix_orange color resource and every other row's title is black.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.FilterParam;

import java.util.List;

public class FilterParamAdapter extends ArrayAdapter<FilterParam>
{
    Context context;
    LayoutInflater inflater;
    int selectedPosition;

    public FilterParamAdapter(Context context, List<FilterParam> list)
    {
        super(context, 0, list);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Starts at -1 so no row is highlighted until a position is set.
        selectedPosition = -1;
    }

    public void setSelectedPosition(int position)
    {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        if (convertView == null)
        {
            int resid = ResourceUtil.getLayoutId(context, "item_list_filter_param_second");
            view = inflater.inflate(resid, parent, false);
        }
        else
        {
            view = convertView;
        }

        FilterParam param = getItem(position);
        int resid = ResourceUtil.getId(context, "text_view_title");
        TextView textView = (TextView) view.findViewById(resid);
        textView.setText(param.getName());

        // The color is set in both branches because a recycled view keeps the color of the row it
        // last showed.
        if (position == selectedPosition)
        {
            // The orange is looked up by resource name on each bind of the selected row rather
            // than cached.
            resid = ResourceUtil.getColorId(context, "fix_orange");
            int color = context.getResources().getColor(resid);
            textView.setTextColor(color);
        }
        else
        {
            textView.setTextColor(Color.BLACK);
        }

        return view;
    }
}
