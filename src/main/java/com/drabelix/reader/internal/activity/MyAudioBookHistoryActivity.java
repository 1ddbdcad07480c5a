/*
 * Shows two history pages (播放历史 and 下载历史) in a pager whose swiping is turned off, so the page
 * changes only through two TextViews that act as a two-way toggle. Each TextView's tag holds a
 * Boolean that marks whether it is the selected one. onClick changes the page only when the tapped
 * view is not already selected. It then swaps the two views' tags and styles and moves the pager
 * to that page. The action bar's up button closes the screen.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.TabInfo;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.adapter.TabPagerAdapter;
import com.drabelix.reader.internal.fragment.AudioBookDownloadFragment;
import com.drabelix.reader.internal.fragment.AudioBookHistoryFragment;
import com.drabelix.reader.internal.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

// 我的有声书历史
public class MyAudioBookHistoryActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, APActionBar.OnActionBarListener {
	private APActionBar actionBar;
	private TextView announcement;
	private TextView systemInformation;
	private NoScrollViewPager pager;// 分类取得内容的标签
	/**
	 * Filled by addTabs before the adapter is built. Entry order sets the page indices, and
	 * onClick uses 0 and 1 for those pages.
	 */
	private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private TabPagerAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getLayoutId(this, "activity_my_audio_history"));
		initViews();
	}
	
	private void initViews(){
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setNewBackground(getResources().getColor(
				ResourceUtil.getColorId(context, "actionbar_blue")));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setOnActionBarListener(this);
		
		announcement = (TextView) findViewById(ResourceUtil.getId(this, "announcement"));
		systemInformation = (TextView) findViewById(ResourceUtil.getId(this, "system_information"));
		announcement.setOnClickListener(this);
		systemInformation.setOnClickListener(this);
		// onClick casts these tags to Boolean, so they must be set before any click. true on
		// announcement matches the setCurrentItem(0) below.
		announcement.setTag(true);
		systemInformation.setTag(false);
		pager = (NoScrollViewPager) findViewById(ResourceUtil.getId(this, "my_type_pager"));
		// With swiping off, onClick is the only path between pages, which keeps the toggle styling
		// and the visible page in step.
		pager.setNoScroll(true);
		addTabs(tabs);
		adapter = new TabPagerAdapter(this,
				getSupportFragmentManager(), tabs);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		// ViewPager treats limits below 1 as 1, so one neighbouring page is still kept alive.
		pager.setOffscreenPageLimit(0);
		pager.setCurrentItem(0);
	}

	// 添加标签
	public void addTabs(List<TabInfo> listTab) {
		// The first TabInfo argument equals the page position, so 0 is the page for announcement
		// and 1 is the page for systemInformation.
		listTab.add(new TabInfo(0, "播放历史", AudioBookHistoryFragment.class));
		listTab.add(new TabInfo(1, "下载历史", AudioBookDownloadFragment.class));
	}
	
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	public void onPageSelected(int arg0) {

	}

	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onClick(View v) {
		if (announcement == v) {
			// A tap on the view that is already selected (tag true) does nothing. For example,
			// tapping announcement on page 0 leaves both the styles and the page unchanged.
			if (!(Boolean) v.getTag()) {
				announcement.setTag(true);
				announcement.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "white_oval_bg")));
				announcement.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "actionbar_blue")));
				systemInformation.setTag(false);
				systemInformation.setBackgroundDrawable(null);
				systemInformation.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "white")));
				// Page 0 is AudioBookHistoryFragment, as added by addTabs.
				pager.setCurrentItem(0);
			}
		} else if (systemInformation == v) {
			if (!(Boolean) v.getTag()) {
				systemInformation.setTag(true);
				systemInformation.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "white_oval_bg")));
				systemInformation.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "actionbar_blue")));
				announcement.setTag(false);
				announcement.setBackgroundDrawable(null);
				announcement.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "white")));
				// Page 1 is AudioBookDownloadFragment.
				pager.setCurrentItem(1);
			}
		}
	}

	@Override
	public void onActionUp(APActionBar bar) {
		// The up button closes this screen; onAction has no menu actions to handle.
		finish();
	}

	@Override
	public void onAction(APActionBar bar, int action, View view) {
		
	}
}
