/*
 * Message screen with two pages, 公告 and 系统消息, in a pager whose swiping is turned off. Two
 * TextViews switch between them, and each view's Boolean tag records which one is selected. A tap
 * on the unselected view swaps tags and styles and moves the pager. The offscreen limit equals the
 * number of tabs, so both fragments stay alive while the user toggles.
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
import com.drabelix.reader.internal.fragment.AnnouncementFragment;
import com.drabelix.reader.internal.fragment.NoticeListFragment;
import com.drabelix.reader.internal.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class MyMessageActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, APActionBar.OnActionBarListener{
	private APActionBar actionBar;
	private TextView announcement;
	private TextView systemInformation;
	private NoScrollViewPager pager;// 分类取得内容的标签 
	/**
	 * Filled by addTabs before the adapter is created. Index 0 is 公告 and index 1 is 系统消息, matching
	 * the setCurrentItem calls in onClick.
	 */
	private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private TabPagerAdapter adapter = null; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getLayoutId(this,"activity_my_message"));
		initViews();
	}
	
	private void initViews(){
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this,"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setOnActionBarListener(this);
		
		announcement = (TextView) findViewById(ResourceUtil.getId(this,"announcement"));
		systemInformation = (TextView) findViewById(ResourceUtil.getId(this,"system_information"));
		
		announcement.setOnClickListener(this);
		systemInformation.setOnClickListener(this);
		
		// The tags must be set before the first click, because onClick unboxes them. announcement
		// starts selected to match page 0.
		announcement.setTag(true);
		systemInformation.setTag(false);
		
		pager = (NoScrollViewPager) findViewById(ResourceUtil.getId(this,"my_type_pager"));
		// Page changes come only from onClick, which keeps the highlighted toggle and the visible
		// page in step.
		pager.setNoScroll(true);
		addTabs(tabs);
		adapter = new TabPagerAdapter(this,
				getSupportFragmentManager(), tabs);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		// tabs.size() is 2 here, so both pages stay in memory and switching does not rebuild
		// either fragment.
		pager.setOffscreenPageLimit(tabs.size());
		pager.setCurrentItem(0);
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
			// Only acts when announcement is not already selected. For example, after
			// systemInformation was chosen, a tap restores the white oval background and sends the
			// pager to 0.
			if (!(Boolean) v.getTag()) {
				announcement.setTag(true);
				announcement.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "white_oval_bg")));
				// The selected text uses bg_actionbar; the other screen uses actionbar_blue here.
				announcement.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")));
				systemInformation.setTag(false);
				systemInformation.setBackgroundDrawable(null);
				systemInformation.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "white")));
				pager.setCurrentItem(0);
			}
		} else if (systemInformation == v) {
			// Mirror of the branch above: selects systemInformation, clears announcement and moves
			// to page 1.
			if (!(Boolean) v.getTag()) {
				systemInformation.setTag(true);
				systemInformation.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "white_oval_bg")));
				systemInformation.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")));
				announcement.setTag(false);
				announcement.setBackgroundDrawable(null);
				announcement.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "white")));
				pager.setCurrentItem(1);
			}
		}
	}
	
	//添加标签
	public void addTabs(List<TabInfo> listTab) {
		listTab.add(new TabInfo(0, "公告", AnnouncementFragment.class));
		listTab.add(new TabInfo(1, "系统消息", NoticeListFragment.class));
	}

	@Override
	public void onActionUp(APActionBar bar) {
		// Up closes the activity; onAction has no menu items to handle.
		finish();
	}

	@Override
	public void onAction(APActionBar bar, int action, View view) {
		
	}
}
