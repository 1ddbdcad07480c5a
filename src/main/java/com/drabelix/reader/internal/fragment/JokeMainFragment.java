/*
 * Hosts three joke categories as JokeFragment tabs in a pager with swiping turned off, plus a
 * title indicator kept in step with the pager. setupPager runs in onActivityCreated: it builds the
 * tab list, the adapter and the indicator, then selects the first tab. The page callbacks move the
 * indicator and track the selected and settled indexes.
 */
package com.drabelix.reader.internal.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.TabInfo;
import com.lanlemex.view.TitleIndicator;
import com.drabelix.reader.internal.adapter.TabPagerAdapter;
import com.drabelix.reader.internal.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class JokeMainFragment extends LazyFragment implements
		ViewPager.OnPageChangeListener {
	private NoScrollViewPager pager;
	private TitleIndicator indicator;

	/**
	 * Tab ids passed to TabInfo; addTabs returns newestTab as the tab to select at start.
	 */
	private int newestTab = 0;
	private int hotTab = 1;
	private int truthTab = 2;

	int selectedIndex = 0;
	/**
	 * Stays -1 until setupPager runs. After that it takes the selected index whenever scrolling
	 * becomes idle.
	 */
	private int settledIndex = -1;

	private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	private TabPagerAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),
				"fragment_joke_main_layout"), container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		pager = (NoScrollViewPager) view.findViewById(ResourceUtil.getId(
				getActivity(), "my_type_pager"));
		indicator = (TitleIndicator) view.findViewById(ResourceUtil.getId(
				getActivity(), "my_type_title"));
		pager.setNoScroll(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tabs are built with getChildFragmentManager, so the joke fragments are children of
		// this one.
		setupPager();
	}

	@Override
	protected void loadOnFirstShow() {

	}

	private void setupPager() {
		selectedIndex = addTabs(tabs);

		adapter = new TabPagerAdapter(getActivity(), getChildFragmentManager(),
				tabs);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		// An offscreen limit equal to the tab count keeps every tab fragment alive, so each keeps
		// its loaded list when tabs are switched.
		pager.setOffscreenPageLimit(tabs.size());

		indicator.init(selectedIndex, tabs, pager);

		pager.setCurrentItem(selectedIndex);
		settledIndex = selectedIndex;
	}

	/**
	 * Appends to the given list the "latest", "suggest" and "imgrank" categories, in that order,
	 * with their titles.
	 */
	public int addTabs(List<TabInfo> tabs) {
		tabs.add(new TabInfo(newestTab, getString(ResourceUtil.getStringId(
				getActivity(), "joke_newest")), JokeFragment
				.newInstance("latest")));
		tabs.add(new TabInfo(hotTab, getString(ResourceUtil.getStringId(
				getActivity(), "joke_hot")), JokeFragment
				.newInstance("suggest")));
		tabs.add(new TabInfo(truthTab, getString(ResourceUtil.getStringId(
				getActivity(), "joke_truth")), JokeFragment
				.newInstance("imgrank")));

		return newestTab;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Scales the pager's scroll position to the indicator's width. For example, with a 1080 px
		// pager, margin 0 and a 360 px indicator, position 1 with 540 px offset gives 1620 × 1/3 =
		// 540.
		float tabWidth = pager.getWidth();
		float widthRatio = indicator.getWidth() / tabWidth;
		float translationOffset = (pager.getWidth() + pager.getPageMargin())
				* position + positionOffsetPixels;
		indicator.onScrolled((int) (widthRatio * translationOffset));
	}

	@Override
	public void onPageSelected(int position) {
		indicator.onSwitched(position);
		selectedIndex = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// selectedIndex is copied into settledIndex only once a scroll has come to rest.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			settledIndex = selectedIndex;
		}
	}
}
