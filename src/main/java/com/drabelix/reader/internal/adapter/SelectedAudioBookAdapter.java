/*
 * Binds a list of AudioBookInfo items to the selected-book row layout, filling cover, name,
 * author, anchor and intro through a cached view holder. The line view is hidden on the last row
 * only. getBooks hands back the same list the adapter reads, so changes to it need
 * notifyDataSetChanged before they show.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.igexin.sdk.GTServiceManager;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectedAudioBookAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<AudioBookInfo> books;

    public SelectedAudioBookAdapter(Context context, List<AudioBookInfo> books) {
        this.books = new ArrayList<>();
        this.context = context;
        this.books = books;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectedAudioBookViewHolder holder;

        // A row is inflated and its seven views looked up only on first use. A recycled row gets
        // its holder back from the tag.
        if(convertView == null) {
            holder = new SelectedAudioBookViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(this.context, "ktreader_selected_book_item"), null);
            holder.cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "book_image"));
            holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_name"));
            holder.end = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_end"));
            holder.author = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_author"));
            holder.category = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_categoryname"));
            holder.info = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_info"));
            holder.line = convertView.findViewById(ResourceUtil.getId(context, "line_view"));
            convertView.setTag(holder);
        } else {
            holder = (SelectedAudioBookViewHolder) convertView.getTag();
        }
        AudioBookInfo bookInfo = this.books.get(position);
        // Clearing the bitmap first keeps a recycled row from showing the previous cover while the
        // new one loads.
        holder.cover.setImageBitmap(null);
        // Picasso is given the static GTServiceManager.context here, not the adapter's context
        // field.
        Picasso.with(GTServiceManager.context).load(bookInfo.getCoverUrl()).into(holder.cover);
        holder.name.setText(bookInfo.getName());
        holder.author.setText(bookInfo.getAuthor());
        // The category view shows the anchor value.
        holder.category.setText(bookInfo.getAnchor());
        holder.info.setText(bookInfo.getIntro());

        // Only the last row hides its line view. With 4 books, position 3 hides it and positions 0
        // to 2 show it. Both branches run, so recycled rows are always reset.
        if (position == books.size() - 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public List<AudioBookInfo> getBooks() {
        return books;
    }

    class SelectedAudioBookViewHolder {
        ImageView cover;
        TextView name;
        TextView end;
        TextView author;
        TextView category;
        TextView info;
        View line;
    }
}
