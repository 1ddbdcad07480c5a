/*
 * Hosts a GeneralDiscussFragment in the layout's container view, filling the whole screen, and
 * adds no behaviour of its own.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.fragment.GeneralDiscussFragment;

public class ForumActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_forum"));
		GeneralDiscussFragment videoForumFragment = new GeneralDiscussFragment();
		getSupportFragmentManager().beginTransaction().replace(ResourceUtil.getId(context, "container"), videoForumFragment).commit(); 
	}
	
	/**
	 * Both BaseActivity listener hooks are left empty for this screen.
	 */
	@Override
	protected void registerListener() {
		
	}
	
	@Override
	protected void unregisterListener() {
		
	}
	
}
