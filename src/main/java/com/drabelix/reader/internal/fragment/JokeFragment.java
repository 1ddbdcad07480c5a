/*
 * Shows a pull-to-refresh list of jokes for one category, given by the "type" argument, fetched as
 * JSON over HTTP in an AsyncTask. loadFirstPage replaces the list and loadNextPage appends to it,
 * using a page counter derived from the server's "page" field. The "latest" category loads in
 * onActivityCreated, and the other categories load the first time they are shown, through
 * LazyFragment. Pulls and reloads call the same two methods. A tapped joke is serialized to JSON
 * and passed to the details screen.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.activity.JokeDetailsActivity;
import com.drabelix.reader.internal.adapter.JokeAdapter;
import com.drabelix.reader.internal.entity.JokeRoot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JokeFragment extends LazyFragment implements AdapterView.OnItemClickListener,
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private ContentWidget contentWidget;
	private PTRListView listView;

	private JokeAdapter adapter;

	/**
	 * Backing list of the adapter, changed in place by both load callbacks.
	 */
	private List<JokeRoot> jokes;

	/**
	 * Built in onCreateView from type and pageSize, and ends with "page=" so each request appends
	 * its page number.
	 */
	private String baseUrl;

	/**
	 * Next page to request. After each successful response it becomes the server's page value plus
	 * one.
	 */
	private int page = 1;
	private String type;
	/**
	 * Page size as a string for the URL. The first-page check compares the result against a
	 * literal 20, so changing this value alone leaves that check at 20.
	 */
	private String pageSize = "20";

	/**
	 * Stores the category in the arguments; onCreateView reads it back with getArguments, so
	 * instances need to come from here.
	 */
	public static JokeFragment newInstance(String type) {
		JokeFragment fragment = new JokeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),
				"fragment_joke_layout"), container, false);
		initViews(view);
		type = getArguments().getString("type");
		baseUrl = "http://m2.qiushibaike.com/article/list/" + type + "?count="
				+ pageSize + "&page=";
		return view;
	}

	private void initViews(View view) {
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(
				getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);

		jokes = new ArrayList<JokeRoot>();
		adapter = new JokeAdapter(getActivity(), jokes);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(true);
	}

	/**
	 * isFromCache only decides whether a progress dialog is shown. Every call in this class passes
	 * false.
	 */
	public void loadFirstPage(boolean isFromCache) {
		if (isFromCache) {
			showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
					"net_loading")));
		}

		// The fetch runs in doInBackground; parsing and all view updates run in onPostExecute on
		// the main thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return requestFirstPage(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleFirstPage(result);
			}

			protected String requestFirstPage(Void... params) {
				// Always requests page 1, whatever the page counter holds.
				return HttpHunter.get(baseUrl + "1");
			}

			protected void handleFirstPage(String result) {
				// The result arrives asynchronously, so it is dropped if the fragment is detached
				// or its activity is finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					dismissProgressDialog();

					listView.notifyRefreshComplete();

					try {
						// An empty body or the literal text "403: Forbidden" is treated as a
						// failure.
						if (!TextUtils.isEmpty(result)
								&& !"403: Forbidden".equals(result)) {
							JSONObject jsonObject = new JSONObject(result);
							// Success needs an "err" field equal to "0"; otherwise the empty state
							// and net_error toast are shown.
							if (jsonObject.has("err")
									&& "0".equals(jsonObject.getString("err"))) {

								contentWidget.showContent();

								jokes.clear();
								List<JokeRoot> jokeList = new ArrayList<JokeRoot>();
								if (jsonObject.has("items")) {
									Gson gson = new Gson();
									// Gson parses the "items" array into JokeRoot objects. A
									// missing "items" field leaves the list empty.
									jokeList = gson
											.fromJson(
													jsonObject
															.getString("items"),
													new TypeToken<ArrayList<JokeRoot>>() {
													}.getType());
								}

								if (jokeList != null) {
									jokes.addAll(jokeList);
								}
								adapter.notifyDataSetChanged();

								if (jsonObject.has("page")) {
									// For example, a response with page 3 sets page to 4 for the
									// next request. Without a "page" field, page keeps its
									// previous value.
									page = jsonObject.getInt("page") + 1;
								}
								// Load-more stays enabled up to page 1000 and is turned off beyond
								// it.
								if (page > 1000) {
									listView.setHasMore(false);
								} else {
									listView.setHasMore(true);
								}
								// Fewer than 20 jokes on the first page turns load-more off,
								// overriding the page check above.
								if (jokes.size() < 20) {
									listView.setHasMore(false);
								}
							} else {
								contentWidget.showEmpty();
								APUtil.toast(
										getActivity(),
										getString(ResourceUtil.getStringId(
												getActivity(), "net_error")),
										Toast.LENGTH_SHORT);
							}
						} else {
							contentWidget.showEmpty();
							APUtil.toast(
									getActivity(),
									getString(ResourceUtil.getStringId(
											getActivity(), "net_error")),
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						// Exceptions from JSON parsing are only printed; the refresh indicator has
						// already been closed above.
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	public void loadNextPage() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				handleNextPage(result);
			}

			@Override
			protected String doInBackground(Void... params) {
				return requestNextPage(params);
			}

			protected String requestNextPage(Void... params) {
				// Uses the page counter set by the last successful response, for example
				// "...page=4" after the server returned page 3.
				return HttpHunter.get(baseUrl + page);
			}

			protected void handleNextPage(String result) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					// Closes the load-more indicator before parsing, whatever the outcome.
					// Failures toast the error and keep the existing rows.
					listView.notifyMoreComplete();

					try {
						if (!TextUtils.isEmpty(result)
								&& !"403: Forbidden".equals(result)) {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.has("err")
									&& "0".equals(jsonObject.getString("err"))) {
								List<JokeRoot> jokeList = new ArrayList<JokeRoot>();
								if (jsonObject.has("items")) {
									Gson gson = new Gson();
									jokeList = gson
											.fromJson(
													jsonObject
															.getString("items"),
													new TypeToken<ArrayList<JokeRoot>>() {
													}.getType());
								}
								if (jokeList != null) {
									jokes.addAll(jokeList);
								}
								adapter.notifyDataSetChanged();

								if (jsonObject.has("page")) {
									page = jsonObject.getInt("page") + 1;
								}
								if (page > 1000) {
									listView.setHasMore(false);
								} else {
									listView.setHasMore(true);
								}

								// An empty page turns load-more off even when the page counter is
								// still under 1000.
								if (jokeList.size() == 0) {
									listView.setHasMore(false);
								}
							} else {
								APUtil.toast(
										getActivity(),
										getString(ResourceUtil.getStringId(
												getActivity(), "net_error")),
										Toast.LENGTH_SHORT);
							}
						} else {
							APUtil.toast(
									getActivity(),
									getString(ResourceUtil.getStringId(
											getActivity(), "net_error")),
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadFirstPage(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(
					getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity())) {
			loadFirstPage(false);
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(
					getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity())) {
			loadNextPage();
		} else {
			listView.notifyMoreComplete();
			APUtil.toast(
					getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Indexes jokes directly by list position and passes the whole item to the details screen
		// as JSON under the "json" extra.
		JokeRoot root = jokes.get(position);
		Intent intent = new Intent(getActivity(), JokeDetailsActivity.class);
		intent.putExtra("json", new Gson().toJson(root));
		startActivity(intent);
	}

	@Override
	protected void loadOnFirstShow() {
		// Skips an empty type and "latest", because "latest" loads in onActivityCreated instead.
		if (!TextUtils.isEmpty(type) && !"latest".equals(type)) {
			if (APUtil.isNetConnected(getActivity())) {
				contentWidget.showLoading();
				loadFirstPage(false);
			} else {
				contentWidget.showEmpty();
				APUtil.toast(
						getActivity(),
						getString(ResourceUtil.getStringId(getActivity(),
								"net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The "latest" category loads as soon as its activity is created, whether or not the
		// fragment is visible.
		if ("latest".equals(type)) {
			if (APUtil.isNetConnected(getActivity())) {
				contentWidget.showLoading();
				loadFirstPage(false);
			} else {
				contentWidget.showEmpty();
				APUtil.toast(
						getActivity(),
						getString(ResourceUtil.getStringId(getActivity(),
								"net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
}
