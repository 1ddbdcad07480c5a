/*
 * Shows games in a RecyclerView as items one third of a usable screen width wide, each with a
 * cover image and an HTML-formatted description. The constructor measures the screen through the
 * BaseActivity it must be given, and each view holder sizes its item view from that width. The
 * adapter itself is the click listener of every item view. It maps a click back to a position
 * through the view's tag, set in bindGameHolder, and passes that position to the registered
 * OnItemClickListener.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.BaseActivity;
import com.drabelix.reader.internal.entity.GameInfo;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private List<GameInfo> games = new ArrayList<>();
    private Context context;
    /**
     * Null until setOnItemClickListener is called; clicks are dropped while it is null.
     */
    private OnItemClickListener itemClickListener = null;
    private int itemWidth;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGameHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGameHolder((GameViewHolder)holder, position);
    }

    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public GameListAdapter(Context context, List<GameInfo> games) {
        this.context = context;
        this.games = games;
        // Throws ClassCastException if the context is not a BaseActivity.
        int width = ((BaseActivity) context).getWindowManager().getDefaultDisplay().getWidth();
        // Example: a 1080px-wide screen with 10dp converting to 30px gives itemWidth 1050, so each
        // item is 1050 / 3 = 350px wide.
        itemWidth = width - APUtil.dp2px(context, 10);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public GameViewHolder createGameHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResourceUtil.getLayoutId(context, "game_list_item"), parent, false);
        GameViewHolder holder = new GameViewHolder(view);
        // Only newly created views get the listener; rebinding keeps it, and the position is read
        // from the tag at click time.
        view.setOnClickListener(this);
        return holder;
    }

    public void bindGameHolder(GameViewHolder holder, int position) {
        GameInfo game = games.get(position);
        // Setting the default cover first stops a recycled holder from showing the previous game's
        // image, and noPlaceholder keeps that default visible while Picasso loads.
        holder.coverView.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getMipMapId(context, "game_default")));
        Picasso.with(context).load(game.getUrl()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(holder.coverView);
        holder.nameView.setText(Html.fromHtml(game.getDescription()));
        // Set on every bind so onClick reports the position this view currently shows.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v, (Integer)v.getTag());
        }
    }


    class GameViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView nameView;

        public GameViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(ResourceUtil.getId(context, "game_name"));
            coverView = (ImageView) itemView.findViewById(ResourceUtil.getId(context, "game_image"));
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Layout params are created only if the inflated view has none, then width and height
            // are forced either way.
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(itemWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.width = itemWidth / 3;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setLayoutParams(layoutParams);
        }

    }
}
