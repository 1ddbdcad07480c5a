/*
 * Shows a single joke using the same list layout and JokeAdapter as the joke list. The extra
 * "json" is parsed with Gson into a JokeRoot and placed in a one-element list. The up arrow closes
 * the screen, and other action-bar taps are ignored.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.google.gson.Gson;
import com.drabelix.reader.internal.adapter.JokeAdapter;
import com.drabelix.reader.internal.entity.JokeRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * 笑话详情: the joke handed over as JSON under "json", shown whole as in the joke list.
 */
public class JokeDetailsActivity extends BaseActivity implements APActionBar.OnActionBarListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_joke_details"));
		APActionBar actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("详情");
		actionBar.setOnActionBarListener(this);
		List<JokeRoot> jokes = new ArrayList<JokeRoot>();
		// A missing or empty extra makes Gson return null, which leaves the list empty and the
		// screen blank; text that is not valid JSON throws here instead.
		JokeRoot joke = new Gson().fromJson(getIntent().getStringExtra("json"), JokeRoot.class);
		if (joke != null) {
			jokes.add(joke);
		}
		ListView listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));
		listView.setAdapter(new JokeAdapter(this, jokes));
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		// Closing is the only action handled, so the up arrow returns to the screen that opened
		// this one.
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}
}
