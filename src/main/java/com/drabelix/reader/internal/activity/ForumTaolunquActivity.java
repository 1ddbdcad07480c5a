/*
 * Shows a ForumFragment inside the shared fragment layout, under an action bar whose Up button
 * closes the screen.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.fragment.ForumFragment;

public class ForumTaolunquActivity extends BaseActivity implements APActionBar.OnActionBarListener{
	
	private APActionBar actionBar ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_fragment_main_layout"));
		showFragment() ;
	}
	
	/**
	 * Called after setContentView so that the action bar lookup inside initActionBar finds its
	 * view. The replace then puts a new fragment into fragment_layout.
	 */
	private void showFragment(){
		initActionBar() ;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ForumFragment discussFragment = new ForumFragment() ;
		ft.replace(ResourceUtil.getId(context , "fragment_layout"), discussFragment);
		ft.commit(); 
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("综合讨论区");
		actionBar.setOnActionBarListener(this);
	}
	
	/**
	 * Up only finishes the activity and sets no result.
	 */
	@Override
	public void onActionUp(APActionBar actionBar) {
		this.finish();
	}

	/**
	 * The action bar has no extra actions here, so the callback does nothing.
	 */
	@Override
	public void onAction(APActionBar actionBar, int actionId, View actionView) {
		
	}
}
