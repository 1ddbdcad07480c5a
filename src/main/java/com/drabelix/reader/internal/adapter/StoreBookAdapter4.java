/*
 * Shows a list of audio books with cover, name, author and intro, using a view holder stored in
 * the view tag. Covers load asynchronously through Picasso after the old image is cleared. The
 * backing list can be replaced with setBooks or extended with addBooks, and both redraw the list;
 * getBooks returns that same list object.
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

public class StoreBookAdapter4 extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<AudioBookInfo> books;

    public StoreBookAdapter4(Context context, List<AudioBookInfo> books) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.books = books;
    }

    @Override
    public int getCount() {
        // The book list must not be null.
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
        StoreBookViewHolder holder;
        // On first use the row is inflated and all seven views are cached in the holder; recycled
        // rows read it back from the tag.
        if (convertView == null) {
            holder = new StoreBookViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_store_book"), null);
            holder.cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
            holder.title = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_title"));
            holder.finishFlag = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_finish_flag"));
            holder.author = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_author"));
            holder.wordCount = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_word_count"));
            holder.description = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_description"));
            holder.adTag = (TextView) convertView.findViewById(ResourceUtil.getId(context, "ad_tag"));
            convertView.setTag(holder);
        } else {
            holder = (StoreBookViewHolder) convertView.getTag();
        }
        AudioBookInfo info = books.get(position);

        // 异步加载封面
        holder.cover.setImageDrawable(null);
        // The cover is cleared just before this load so a recycled row does not show another
        // book's cover while the new one is fetched. This load keeps Picasso's default cache
        // policy.
        Picasso picasso = Picasso.with(context);
        picasso.load(info.getCoverUrl()).into(holder.cover);

        holder.title.setText(info.getName());
        holder.author.setText(info.getAuthor());
        holder.description.setText(info.getIntro());

        return convertView;
    }

    /**
     * Keeps the given list itself; later changes to it by the caller show up here after the next
     * redraw.
     */
    public void setBooks(List<AudioBookInfo> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    /**
     * Appends into the current list in place, so that list must support addAll. A null argument
     * throws NullPointerException.
     */
    public void addBooks(List<AudioBookInfo> books) {
        this.books.addAll(books);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<AudioBookInfo> getBooks() {
        return books;
    }

    class StoreBookViewHolder {
        ImageView cover;
        TextView title;
        TextView finishFlag;
        TextView author;
        TextView wordCount;
        TextView description;
        TextView adTag;
    }
}
