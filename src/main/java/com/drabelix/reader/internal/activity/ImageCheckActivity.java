/*
 * Shows the single image named by the url extra in a pager with a position counter, and closes
 * when the pager is clicked.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.adapter.PhotoPagerAdapter;
import com.drabelix.reader.internal.widget.ImageCheckViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImageCheckActivity extends BaseActivity {
	String url;
	List<String> images = new ArrayList<String>();
	TextView numView;
	ImageCheckViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "imagecheck_layout"));
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		// The counter stays visible unless the caller passes numVisible as false.
		boolean numVisible = intent.getBooleanExtra("numVisible", true);
		numView = (TextView) findViewById(ResourceUtil.getId(this, "num"));
		viewPager = (ImageCheckViewPager) findViewById(ResourceUtil.getId(
				this, "viewpager"));
		// After these two lines the list holds only the intent's url, so the adapter has one page
		// and the counter starts at 1/1.
		images.clear();
		images.add(url);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(this, images);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		numView.setText("1" + "/" + images.size());
		if (!numVisible) {
			numView.setVisibility(View.GONE);
		}
		viewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						// Positions start at zero, so position 0 reads as 1/1; the total comes
						// from the same list the adapter was given.
						numView.setText((position + 1) + "" + "/" + images.size());
					}
				});
		// A click anywhere on the pager closes the viewer.
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
