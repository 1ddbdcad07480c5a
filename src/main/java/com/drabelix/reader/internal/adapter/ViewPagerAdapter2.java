/*
 * Serves a fixed list of prebuilt views as ViewPager pages, adding each one at index 0 of the
 * container when it is instantiated and removing it when it is destroyed. The view itself is the
 * page key, so isViewFromObject is an identity check; a null list gives zero pages.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter2 extends PagerAdapter {

	Context context;
	List<View> views;

	public ViewPagerAdapter2 (Context context, List<View> views) {
		this.context = context;
		this.views = views;
	}

	@Override
	public void destroyItem (ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount () {
		return views != null ? views.size () : 0 ;
	}

	@Override
	public Object instantiateItem (ViewGroup container, int position) {
		container.addView (views.get (position),0);
		return views.get (position);
	}

	@Override
	public boolean isViewFromObject (View view, Object object) {
		return view == object;
	}
}
