/*
 * Feeds a list of ad entries to a list view, one row per entry with an image and one of two status
 * icons. getView inflates each new row once and sizes it to a fifth of the screen height left
 * after 110dp. It caches the row's three image views in a holder stored in the row's tag, and
 * recycled rows reuse that holder. Each bind reports an exposure for the row's ad and loads its
 * image with Picasso. setAdWallInfos swaps the list, and countClicked tallies entries by their
 * click value.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.AdWallInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdWallAdapter extends BaseAdapter {
    private List<AdWallInfo> adWallInfos;
    private LayoutInflater inflater;
    private Context context;
    public AdWallAdapter(Context mContext, List<AdWallInfo> infos) {

        super();
        this.context=mContext;

        inflater = LayoutInflater.from(mContext);
        this.adWallInfos=infos;
    }

    public int getCount() {
        return adWallInfos.size();
    }

    public Object getItem(int position) {
        return adWallInfos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    class AdWallViewHolder {
        ImageView imageView;
        ImageView clickView;
        ImageView finishView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AdWallViewHolder holder=null;

        if(convertView == null)
        {
            holder = new AdWallViewHolder();
            // Inflated with no parent, so the row's layout params come only from the
            // setLayoutParams call below.
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "ad_wall_item_layout"), null);
            holder.imageView=(ImageView)convertView.findViewById(ResourceUtil.getId(context, "ad_image"));
            holder.clickView=(ImageView)convertView.findViewById(ResourceUtil.getId(context, "click_view"));
            holder.finishView=(ImageView)convertView.findViewById(ResourceUtil.getId(context, "finish_view"));

            //得到屏幕信息以适配各种屏幕
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            // Example: with heightPixels 1920 and 110dp converting to 330px, height is (1920 -
            // 330) / 5 = 318px by integer division. This runs only for newly inflated rows, so a
            // recycled row keeps the height computed when it was made.
            int height = dm.heightPixels-PixelUtil.dpToPx(context,110);
            height = height/5;
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height);
            convertView.setLayoutParams(lp);

            convertView.setTag(holder);
        }
        else
        {
            holder = (AdWallViewHolder)convertView.getTag();
        }

        final AdWallInfo info = adWallInfos.get(position);
        // Runs on every bind, so a row scrolled back into view reports its exposure again.
        info.getNativeADDataRef().onExposured(convertView);
        Picasso.with(context).load(info.getNativeADDataRef().getImgUrl()).into(holder.imageView);
        // Only the exact string "0" shows clickView; any other value, including null, shows
        // finishView.
        if("0".equals(info.getClick())){
            holder.clickView.setVisibility(View.VISIBLE);
            holder.finishView.setVisibility(View.GONE);
        }else{
            holder.clickView.setVisibility(View.GONE);
            holder.finishView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void setAdWallInfos(List<AdWallInfo> adWallInfos){
        this.adWallInfos=adWallInfos;
        notifyDataSetChanged();
    }

    public List<AdWallInfo> getAdWallInfos(){
        return this.adWallInfos;
    }

    /**
     * Counts only entries whose click value equals "1". An entry with some other value that is not
     * "0" still shows finishView in getView but is not counted here.
     */
    public int countClicked(){
        int sum=0;
        for(AdWallInfo info:adWallInfos){
            if("1".equals(info.getClick())){
                sum++;
            }
        }
        return sum;
    }

}
