/*
 * Shows the user's collected audiobooks in the shared store-book row layout, with a view holder
 * caching each row's child views. Each row gets its cover loaded by Picasso from the item's image
 * URL, the audio name as title, the author, and the announcer in the description slot.
 * setCollections swaps in a new list and redraws.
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
import com.drabelix.reader.internal.entity.AudioBookCollectionInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AudioCollectionAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private List<AudioBookCollectionInfo> collections;

    public AudioCollectionAdapter(Context context, List<AudioBookCollectionInfo> collections) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.collections = collections;
    }

    @Override
    public int getCount() {
        return collections.size();
    }

    @Override
    public Object getItem(int position) {
        return collections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioCollectionViewHolder holder;
        // A row is inflated and its views looked up only when no recycled view is passed in.
        if(convertView == null) {
            holder = new AudioCollectionViewHolder();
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
            holder = (AudioCollectionViewHolder) convertView.getTag();
        }
        AudioBookCollectionInfo info = collections.get(position);
        // Clearing the cover first keeps a recycled row from showing the previous item's picture
        // while Picasso loads the new one.
        holder.cover.setImageDrawable(null);
        Picasso.with(this.context).load(info.getImage()).into(holder.cover);
        holder.title.setText(info.getAudioName());
        holder.author.setText(info.getAuthor());
        // In this list the description view holds the announcer.
        holder.description.setText(info.getAnnouncer());

        return convertView;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show after the next
     * notifyDataSetChanged.
     */
    public void setCollections(List<AudioBookCollectionInfo> collections) {
        this.collections = collections;
        notifyDataSetChanged();
    }

    class AudioCollectionViewHolder {
        ImageView cover;
        TextView title;
        TextView finishFlag;
        TextView author;
        TextView wordCount;
        TextView description;
        TextView adTag;
    }
}
