/*
 * An Activity that finishes inside onCreate before drawing anything, so starting it returns the
 * user straight to the screen underneath.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * The splash shown when the app comes back after 20 minutes in the background (BaseActivity). It
 * has no ad to show, so it closes at once and the user is back where they were.
 */
public class SplashOtherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
