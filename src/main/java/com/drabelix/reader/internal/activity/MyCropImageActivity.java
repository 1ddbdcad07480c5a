/*
 * Extends CropImageActivity with an action bar that has one text menu item, 使用. Up maps to the
 * inherited handleCancelClicked and the menu item maps to handleSaveClicked.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.view.View;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.cropimage.CropImageActivity;

public class MyCropImageActivity extends CropImageActivity implements
		APActionBar.OnActionBarListener {
	private APActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceUtil.getLayoutId(this, "activity_crop_image"));
		initOnCreate();
		initViews();
	}

	private void initViews() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("选择图片");
		actionBar.setOnActionBarListener(this);

		APMenu menu = new APMenu();
		// The id 1007 given here must match the case in onAction, or the button does nothing.
		menu.add(1007, -1, "使用").showAsText();
		actionBar.setMenu(menu);

	}

	@Override
	public void onActionUp(APActionBar bar) {
		// The up arrow behaves like a cancel in the crop screen.
		handleCancelClicked();
	}

	@Override
	public void onAction(APActionBar bar, int action, View view) {
		switch (action) {
		case 1007:
			handleSaveClicked();
			break;
		default:
			break;
		}
	}
}
