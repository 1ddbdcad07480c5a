/*
 * Pages through a list of image URLs in a ViewPager, one zoomable PhotoView per page.
 * instantiateItem inflates a page, starts a Picasso load, adds the page to the container and
 * returns the page view itself as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes the view. A tap on any photo finishes the hosting activity.
 */
package com.drabelix.reader.internal.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.photoview.OnViewTapListener;
import com.lanlemex.widget.photoview.PhotoView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter implements View.OnClickListener {

    List<String> urls;
    Context context;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPageView(container, position);
    }

    public PhotoPagerAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because createPageView returns the same view it adds to the container.
        return view == object;
    }

    public View createPageView(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);

        int id = ResourceUtil.getLayoutId(context, "imagecheck_pager_layout");
        // Inflated without a parent; container.addView below attaches it.
        View view = inflater.inflate(id, null);

        id = ResourceUtil.getId(context, "photo_view");
        PhotoView photoView = (PhotoView) view.findViewById(id);
        String url = urls.get(position);

        int resid = ResourceUtil.getDrawableId(context, "img_default");
        // Shows img_default if the load fails; NO_CACHE tells Picasso to skip its disk cache
        // lookup for this request.
        Picasso.with(context).load(url).error(resid).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(photoView);


        // The cast requires context to be an Activity; a tap on the photo closes that activity.
        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ((Activity) context).finish();
            }
        });

        // 长按图片时不做任何处理
        photoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Add the page view to the ViewPager and return it
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
    }
}
