/*
 * Loads a ranking list from the server on a background AsyncTask and shows it through a
 * ContentWidget that switches between loading, content and empty states. onCreate connects the
 * adapter to the shared rankings list and then calls onContentReload; the widget calls the same
 * method when the user retries. A successful result replaces the list contents in place and
 * notifies the adapter, while any failure shows the empty state and a toast.
 */
package com.drabelix.reader.internal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.adapter.RankingAdapter;
import com.drabelix.reader.internal.entity.RankingList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 达人榜 (from the forum tab): the users ranked by their activity, from user/starList.
 */
public class StarListActivity extends BaseActivity implements APActionBar.OnActionBarListener,
		ContentWidget.OnContentListener {

	private ContentWidget contentWidget;
	/**
	 * The adapter holds this same list object, so its contents are cleared and refilled rather
	 * than the field being replaced.
	 */
	private List<RankingList> rankings = new ArrayList<RankingList>();
	private RankingAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_star_list"));
		APActionBar actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("达人榜");
		actionBar.setOnActionBarListener(this);
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
		contentWidget.setOnContentListener(this);
		adapter = new RankingAdapter(this, rankings);
		((ListView) findViewById(ResourceUtil.getId(context, "list_view"))).setAdapter(adapter);
		onContentReload();
	}

	@Override
	public void onContentReload() {
		// With no connection, no request is made; the empty state and toast let the user retry
		// later through the widget.
		if (!APUtil.isNetConnected(context)) {
			contentWidget.showEmpty();
			APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			return;
		}
		contentWidget.showLoading();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Posts with no parameters off the main thread; the returned string is parsed on
				// the main thread in onPostExecute.
				return HttpHunter.postMap(context, "https://api.reader.example/user/starList", null);
			}

			@Override
			protected void onPostExecute(String result) {
				// A result that arrives after the screen has started closing is dropped, so no
				// views of a finishing activity are touched.
				if (isFinishing()) {
					return;
				}
				// The default message is the network-error text; a non-empty "msg" from the server
				// replaces it below.
				String msg = getString(ResourceUtil.getStringId(context, "net_error"));
				try {
					JSONObject json = new JSONObject(result);
					// A "ret" of "1" means success; any other value falls through to the empty
					// state.
					if ("1".equals(json.optString("ret"))) {
						// A null result or a missing "data" or "list" throws here; the catch below
						// then leads to the empty state with the default message.
						List<RankingList> list = new Gson().fromJson(json.getJSONObject("data").getString("list"),
								new TypeToken<ArrayList<RankingList>>() {
								}.getType());
						rankings.clear();
						rankings.addAll(list);
						adapter.notifyDataSetChanged();
						contentWidget.showContent();
						return;
					}
					if (!TextUtils.isEmpty(json.optString("msg"))) {
						msg = json.getString("msg");
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				contentWidget.showEmpty();
				APUtil.toast(context, msg, Toast.LENGTH_SHORT);
			}
		}.execute();
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}
}
