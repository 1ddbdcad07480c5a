package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.fragment.BaseFragment;
import com.drabelix.reader.internal.fragment.ModifyUserInfoFragment;
import com.drabelix.reader.internal.fragment.SignFragment;
import com.drabelix.reader.internal.fragment.SignUpFragment;

public class SignActivity extends BaseActivity {

	/**
	 * Remembers which fragment tag showFragment last accepted, and handleBackPressed reads it.
	 */
	private String currentTag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_sign"));
		
		String todo = getIntent().getStringExtra("todo");
		if("todo_modify_user_info".equals(todo)){
			showFragment("tag_modify_user_info");
		} else {
			showFragment("tag_sign_in");
		}
	}
	
	/**
	 * Replaces the container's content with a new fragment for one of three known tags. For any
	 * other tag, fragment stays null and currentTag keeps its earlier value.
	 */
	public void showFragment(String tag){
		BaseFragment fragment = null;
		if("tag_sign_in".equals(tag)){
			currentTag = tag;
			fragment = new SignFragment();
		} else if("tag_sign_up".equals(tag)){
			currentTag = tag;
			fragment = new SignUpFragment();
		} else if("tag_modify_user_info".equals(tag)){
			currentTag = tag;
			fragment = new ModifyUserInfoFragment();
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(ResourceUtil.getId(context, "container"), fragment);
		transaction.commit();
	}
	
	@Override
	protected void registerListener() {
		
	}

	@Override
	protected void unregisterListener() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handleBackPressed always returns true, so the back key is always consumed here and never
		// reaches the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK && handleBackPressed()){
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * From sign-up it goes back to sign-in. From any other fragment it returns RESULT_CANCELED to
	 * the caller and closes.
	 */
	private boolean handleBackPressed(){
		if("tag_sign_up".equals(currentTag)){
			showFragment("tag_sign_in");
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result only to the fragment in the container, and only when that fragment
		// is an APFragment.
		FragmentManager fm = getSupportFragmentManager();
		Fragment currentFragment = fm.findFragmentById(ResourceUtil.getId(context, "container"));
		if(currentFragment != null && currentFragment instanceof APFragment){
			((APFragment)currentFragment).handleActivityResult(requestCode, resultCode, data);
		}
	}
	
}
