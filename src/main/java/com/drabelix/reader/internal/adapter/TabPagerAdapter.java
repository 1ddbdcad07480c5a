/*
 * Supplies a ViewPager with one fragment per TabInfo and takes page titles from the tab names.
 * getItem builds a fragment through the tab's createFragment. instantiateItem writes the fragment
 * the pager actually uses back into that tab.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lanlemex.view.TabInfo;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
	ArrayList<TabInfo> tabs = null;
	Context context = null;
	
	public TabPagerAdapter(Context context, FragmentManager fm, ArrayList<TabInfo> tabs) {
		super(fm);
		this.tabs = tabs;
		this.context = context;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).getName();
	}

	@Override
	public Fragment getItem(int position) {

		Fragment f = null;
		// Returns null for a null list, an out-of-range position or a null tab entry.
		if(tabs != null && position < tabs.size()) {
			TabInfo info = tabs.get(position);
			if(info != null) {
				f = info.createFragment();
			}
		}
		return f;
	}
	
	// Always rebuild pages when the data set changes
	@Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

	@Override
	public int getCount() {
		// A null or empty tab list gives 0 pages.
		if(tabs == null || tabs.size() <= 0) {
			return 0;
		}
		return tabs.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// FragmentPagerAdapter may hand back a fragment the FragmentManager already holds instead
		// of calling getItem. Storing it here keeps the tab pointing at the fragment really on
		// screen.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		tabs.get(position).fragment = fragment;
		return fragment;
	}
}
