/*
 * Feeds a grid with at most three audiobooks, showing each one's cover, name and episode count.
 * getCount caps the count at maxCount, while getItem still indexes the full list. setBooks swaps
 * the list and redraws.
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
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AudioMainGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<AudioBookInfo> books;

    public AudioMainGridAdapter(Context context, List<AudioBookInfo> books) {
        this.context = context;
        this.books = books;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * This is the upper bound on shown cells. Instance initializers run before the constructor
     * body, so it is set before any call.
     */
    private int maxCount = 3;

    @Override
    public int getCount() {
        // With 5 books this returns 3, with 2 books it returns 2, and an empty list gives 0.
        return books.size() > maxCount ? maxCount : books.size();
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
        AudioMainGridViewHolder holder;

        if(convertView == null) {
            holder = new AudioMainGridViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(this.context, "audio_main_grid_item"), null);
            holder.cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "book_image"));
            holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_name"));
            holder.chapter = (TextView) convertView.findViewById(ResourceUtil.getId(context, "book_chapter"));
            convertView.setTag(holder);
        } else {
            holder = (AudioMainGridViewHolder) convertView.getTag();
        }
        AudioBookInfo bookInfo = this.books.get(position);
        // The cover is cleared before Picasso loads so a recycled cell does not keep the old
        // picture.
        holder.cover.setImageDrawable(null);
        Picasso.with(this.context).load(bookInfo.getCoverUrl()).into(holder.cover);
        holder.name.setText(bookInfo.getName());
        // A positive chapter count is shown with a suffix, so 12 becomes "12集". Zero or less
        // clears the text so that a recycled cell drops the old value.
        if (bookInfo.getChapter() > 0) {
            holder.chapter.setText(bookInfo.getChapter() + "集");
        } else {
            holder.chapter.setText("");
        }

        return convertView;
    }

    public void setBooks(List<AudioBookInfo> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    public List<AudioBookInfo> getBooks() {
        return books;
    }

    class AudioMainGridViewHolder {
        ImageView cover;
        TextView name;
        TextView chapter;
    }
}
