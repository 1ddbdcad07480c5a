/*
 * Pages a fixed list of ready-made views. instantiateItem adds the view at a position to the
 * container and returns that view as the page key, which isViewFromObject matches by identity.
 * destroyItem removes the view again.
 */
package com.drabelix.reader.internal.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter{
	
	private List<View> views;
	
	public ViewPagerAdapter(List<View> views) {
		
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		if(position >= 0 && position < views.size()){
			
			container.removeView(views.get(position));
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		Object item = null;
		
		// An out-of-range position adds nothing and returns null, and destroyItem ignores such a
		// position the same way.
		if(position >= 0 && position < views.size()){
			
			container.addView( views.get(position), 0);
			
			item = views.get(position);
		}
		
		return item;
	}

	@Override
	public int getCount() {
		
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
		return view == object;
	}

}
