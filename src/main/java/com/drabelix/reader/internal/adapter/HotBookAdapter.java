/*
 * Adapts store books to a grid, one cell per book with a cover image and a name. Each new cell is
 * inflated once and its two views are cached in a holder kept in the cell's tag; recycled cells
 * reuse that holder. setBooks replaces the list and redraws the grid.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.igexin.sdk.GTServiceManager;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HotBookAdapter extends BaseAdapter {
    private List<StoreBookInfo> books = new ArrayList<StoreBookInfo>();
    private LayoutInflater inflater;
    private Context context;
    public HotBookAdapter(GridView gridView,Context mContext, List<StoreBookInfo> infos) {

        super();
        this.context=mContext;
        this.books=infos;

        inflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return books.size();
    }

    public Object getItem(int arg0) {
        return books.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    class HotBookViewHolder {
        ImageView coverView;
        TextView nameView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        HotBookViewHolder holder=null;
        if(convertView == null)
        {
            holder = new HotBookViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "hot_book_gridview_item"), null);
            holder.coverView=(ImageView)convertView.findViewById(ResourceUtil.getId(context, "hotbook_image"));
            holder.nameView=(TextView)convertView.findViewById(ResourceUtil.getId(context, "hotbook_name"));
            convertView.setTag(holder);
        }
        else
        {
            holder = (HotBookViewHolder)convertView.getTag();
        }

        StoreBookInfo info = books.get(position);
        // Clearing the bitmap first stops a recycled cell from showing the previous book's cover
        // until Picasso finishes.
        holder.coverView.setImageBitmap(null);
        Picasso.with(GTServiceManager.context).load(info.getCoverUrl()).into(holder.coverView);
        holder.nameView.setText(info.getName());
        // The name view carries a reference to its whole cell in its tag.
        holder.nameView.setTag(convertView);
        return convertView;
    }

    /**
     * Keeps the caller's list reference, and getCount reads its size on each redraw, so later
     * changes to that list show after the next notify.
     */
    public void setBooks(List<StoreBookInfo> books){
        this.books=books;
        notifyDataSetChanged();
    }
}
