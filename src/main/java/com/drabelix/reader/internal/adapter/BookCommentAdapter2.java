/*
 * Shows a list of comment replies with avatar, user name, content and formatted update time. Rows
 * use a view holder stored in the view tag. Avatars load asynchronously through Picasso over a
 * default portrait that is set first on every bind. getLastReplyId exposes the id of the final
 * reply in the backing list.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.BookCommentReply;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.widget.TextViewFixTouchConsume;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookCommentAdapter2 extends BaseAdapter {

    protected Context context;
    private LayoutInflater inflater;
    private List<BookCommentReply> replies;

    public BookCommentAdapter2(Context context, List<BookCommentReply> replies) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.replies = replies;
    }

    @Override
    public int getCount() {
        // The reply list must not be null; this adapter has no empty-list guard.
        return replies.size();
    }

    @Override
    public Object getItem(int position) {
        return replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookCommentViewHolder holder;
        // First use inflates the row and caches its views in a holder; recycled rows get it back
        // from the tag.
        if (convertView == null) {
            holder = new BookCommentViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_comment"), null);
            holder.portrait = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image_portrait"));
            holder.name = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_name")));
            holder.time = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_time")));
            holder.floor = ((TextView) convertView.findViewById(ResourceUtil.getId(context, "text_floor")));
            holder.content = ((TextViewFixTouchConsume) convertView.findViewById(ResourceUtil.getId(context, "text_content")));
            convertView.setTag(holder);
        } else {
            holder = (BookCommentViewHolder) convertView.getTag();
        }
        BookCommentReply reply = replies.get(position);

        // Reset to the default portrait before the async load, so a recycled row does not show the
        // previous reply's avatar while the new one loads.
        holder.portrait.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man")));

        // 异步加载头像
        Picasso picasso = Picasso.with(context);
        // An empty avatar string is passed as null rather than as "". NO_CACHE makes Picasso skip
        // its disk cache and fetch from the network.
        picasso.load(TextUtils.isEmpty(reply.getAvatar()) ? null : reply.getAvatar()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(holder.portrait);

        holder.name.setText(reply.getUserName());
        holder.content.setText(reply.getContent());
        // The update time goes through Long.valueOf before formatting, so a non-numeric value
        // throws while the row is being bound.
        holder.time.setText(ReaderHelper.formatTimestamp(Long.valueOf(reply.getUpdateTime())));

        return convertView;
    }

    /**
     * Reads the last element of the live list; with no replies, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public String getLastReplyId(){
        BookCommentReply reply = replies.get(replies.size() - 1);
        return reply.getId();
    }

    class BookCommentViewHolder {
        ImageView portrait;
        TextView name;
        TextViewFixTouchConsume content;
        TextView time;
        TextView floor;
    }

}
