/*
 * An activity whose only behavior is showing one layout when it is created.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lanlemex.util.ResourceUtil;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout id is obtained at runtime from the name string, not from a compile-time
		// resource constant.
		setContentView(ResourceUtil.getLayoutId(this, "text_layout"));
	}
	
	
}
