/*
 * Lists audiobooks that have downloads, reusing the store-book row layout through a view holder.
 * Each AudioBookDownloadHistory supplies its nested AudioBookInfo for the cover, name and author.
 * The size of its download list goes into the description. setHistories replaces the list and
 * redraws.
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
import com.drabelix.reader.internal.entity.AudioBookDownloadHistory;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AudioDownloadAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private List<AudioBookDownloadHistory> histories;

    public AudioDownloadAdapter(Context context, List<AudioBookDownloadHistory> histories) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.histories = histories;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioDownloadViewHolder holder;
        if(convertView == null) {
            holder = new AudioDownloadViewHolder();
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
            holder = (AudioDownloadViewHolder) convertView.getTag();
        }
        // Both getAudioBookInfo and getDownloadList are dereferenced directly, so each history
        // needs a non-null book info and a non-null download list.
        AudioBookDownloadHistory info = histories.get(position);
        // The cover is cleared before loading so a recycled row does not show the previous one.
        holder.cover.setImageDrawable(null);
        Picasso.with(this.context).load(info.getAudioBookInfo().getCoverUrl()).into(holder.cover);
        holder.title.setText(info.getAudioBookInfo().getName());
        holder.author.setText(info.getAudioBookInfo().getAuthor());
        // The description is a fixed label followed by the number of entries in the download list.
        // For example, a history with 4 entries shows the label and then 4.
        holder.description.setText("已下载：" + info.getDownloadList().size());
        return convertView;
    }

    /**
     * Replaces the list reference and redraws.
     */
    public void setHistories(List<AudioBookDownloadHistory> histories) {
        this.histories = histories;
        notifyDataSetChanged();
    }

    class AudioDownloadViewHolder {
        ImageView cover;
        TextView title;
        TextView finishFlag;
        TextView author;
        TextView wordCount;
        TextView description;
        TextView adTag;
    }
}
