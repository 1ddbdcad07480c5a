/*
 * Inflates one banner page and starts an asynchronous Picasso load of the ad's header image into
 * its background ImageView.
 */
package com.drabelix.reader.internal.widget.cycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.ADInfo;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class BannerViewFactory {
    public static View createBannerView(final Context context, final ADInfo info, final BannerCycleView cycleView) {
        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "view_banner"), null);
        ImageView bannerImage = (ImageView) view.findViewById(ResourceUtil.getId(context, "background"));
        // NO_CACHE skips Picasso's disk cache and fetches from the network each time. With no
        // placeholder the image stays empty until it loads.
        Picasso.with(context)
                .load(info.getHeaderUrl())
                .noPlaceholder()
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(bannerImage);
        return view;
    }
}
