/*
 * Lists audiobooks the user has listened to, reusing the store-book row layout through a view
 * holder. Each AudioBookUserHistory provides its nested AudioBookInfo for the cover, name and
 * author, and its last read chapter name for the description. The list passed to the constructor
 * is held as is and there is no setter. Changes must therefore be made to that list before calling
 * notifyDataSetChanged.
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
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AudioUserHistoryAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private List<AudioBookUserHistory> histories;

    public AudioUserHistoryAdapter(Context context, List<AudioBookUserHistory> histories) {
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
        AudioUserHistoryViewHolder holder;
        if(convertView == null) {
            holder = new AudioUserHistoryViewHolder();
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
            holder = (AudioUserHistoryViewHolder) convertView.getTag();
        }
        // getAudioBookInfo is dereferenced three times, so every history entry needs a non-null
        // book info.
        AudioBookUserHistory info = histories.get(position);
        // Clearing the cover first stops a recycled row from showing the prior one while Picasso
        // loads.
        holder.cover.setImageDrawable(null);
        Picasso.with(this.context).load(info.getAudioBookInfo().getCoverUrl()).into(holder.cover);
        holder.title.setText(info.getAudioBookInfo().getName());
        holder.author.setText(info.getAudioBookInfo().getAuthor());
        // A fixed label is put in front of the chapter name. String concatenation turns a null
        // name into the text "null".
        holder.description.setText("最近在听：" + info.getLastReadChapterName());

        return convertView;
    }

    class AudioUserHistoryViewHolder {
        ImageView cover;
        TextView title;
        TextView finishFlag;
        TextView author;
        TextView wordCount;
        TextView description;
        TextView adTag;
    }
}
