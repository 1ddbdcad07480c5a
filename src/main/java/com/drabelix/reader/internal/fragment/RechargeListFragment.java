/*
 * Shows the user's recharge records as a list loaded page by page from a server. onActivityCreated
 * and content reload show the loading state and fetch page 1; pull-to-refresh fetches page 1
 * without it, and load-more fetches the page stored in nextPageNum. Each load runs an AsyncTask
 * that posts the stored uid and page number. The reply is then parsed on the UI thread into
 * RechargeListItem entries kept in the list the adapter shares. The first-page handler replaces
 * that list and the next-page handler appends to it; both update nextPageNum and the has-more flag
 * from the reply.
 */
package com.drabelix.reader.internal.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.RechargeListAdapter;
import com.drabelix.reader.internal.entity.RechargeListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RechargeListFragment extends BaseFragment implements
		ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private ContentWidget contentWidget;
	private PTRListView listView;
	private RechargeListAdapter adapter;
	/**
	 * Shared by reference with the adapter; it is changed in place and then the adapter is
	 * notified.
	 */
	private List<RechargeListItem> items;
	/**
	 * Page to request on the next load-more, taken from the latest reply's nextPageNum, where
	 * values above 1 enable load-more; it stays 0 until a reply carries it.
	 */
	private int nextPageNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "fragment_list_layout"),
				container, false);
		initViews(contentView);
		return contentView;
	}

	private void initViews(View contentView) {
		contentWidget = (ContentWidget) contentView.findViewById(ResourceUtil
				.getId(getActivity(), "content_widget"));
		listView = (PTRListView) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);
		items = new ArrayList<RechargeListItem>();
		adapter = new RechargeListAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadFirstPage();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadFirstPage() {
		// The request runs in doInBackground and the reply is handled in onPostExecute on the UI
		// thread, so views are touched only there.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return requestList(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onListLoaded(result);
			}

			protected String requestList(Void... params) {
				Map<String, String> postParams = new HashMap<String, String>();
				// Posts the stored uid with page 1 and returns the raw reply text, which may be
				// empty, without parsing it.
				postParams.put("uid", PreferenceStore.getUid2(getActivity()));
				postParams.put("pageNum", "1");
				return HttpHunter.postMap(getActivity(), "https://api.novelapp.example/recharge/pageList", postParams);
			}

			protected void onListLoaded(String result) {
				// The fragment may have been detached, or its activity closed, while the request
				// ran; in that case the reply is dropped.
				if (getActivity() == null || getActivity().isFinishing())
					return;
				listView.notifyRefreshComplete();
				// Default toast text, replaced by the server's msg when one is given.
				String text = getString(ResourceUtil.getStringId(getActivity(),
						"net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject resultJson = new JSONObject(result);
						// Success needs ret equal to "1" and non-empty data; a successful reply
						// without data keeps the existing rows and shows the empty view only when
						// there are none.
						if (resultJson.has("ret")
								&& "1"
										.equals(resultJson
												.getString("ret"))) {
							if (resultJson.has("data")
									&& !TextUtils.isEmpty(resultJson
											.getString("data"))) {
								JSONObject jsonData = resultJson
										.getJSONObject("data");
								contentWidget.showContent();
								// The rows are cleared before the new page is parsed, so a refresh
								// replaces them instead of adding to them; the local items below
								// shadows the field, which is why the qualified name is used when
								// adding.
								items.clear();
								List<RechargeListItem> items = new ArrayList<RechargeListItem>();
								if (jsonData.has("list")) {
									Gson gson = new Gson();
									items = gson
											.fromJson(
													jsonData.getString("list"),
													new TypeToken<ArrayList<RechargeListItem>>() {
													}.getType());
									if (items != null)
										RechargeListFragment.this.items
												.addAll(items);
								}
								adapter.notifyDataSetChanged();
								
								// Example: nextPageNum 2 enables load-more, and the next load asks
								// for page 2; nextPageNum 1 or 0 turns it off. Without the key,
								// both the field and the flag stay as they were.
								if (jsonData.has("nextPageNum")) {
									nextPageNum = jsonData.getInt("nextPageNum");
									if (nextPageNum > 1) {
										listView.setHasMore(true);
									} else {
										listView.setHasMore(false);
									}
								}
							} else if (adapter.getCount() <= 0)
								contentWidget.showEmpty();
						} else {
							// On a failed ret, the server's msg replaces the default text when it
							// is non-empty, and the rows already shown are kept.
							if (resultJson.has("msg")) {
								String str = resultJson
										.getString("msg");
								if (!TextUtils.isEmpty(str))
									text = str;
							}
							APUtil.toast(getActivity(), text,
									Toast.LENGTH_SHORT);
							if (adapter.getCount() <= 0)
								contentWidget.showEmpty();
						}
					} catch (Exception e) {
						// A malformed reply is logged and then handled like a network error.
						e.printStackTrace();
						APUtil.toast(getActivity(), text, Toast.LENGTH_SHORT);
						if (adapter.getCount() <= 0)
							contentWidget.showEmpty();
					}
				} else {
					// An empty reply keeps any rows already shown and toasts a network error.
					if (adapter.getCount() <= 0)
						contentWidget.showEmpty();
					APUtil.toast(
							getActivity(),
							getString(ResourceUtil.getStringId(getActivity(),
									"net_error")), Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	/**
	 * Fetches the page named by nextPageNum and appends it; unlike the first-page load, it never
	 * clears the list or shows the empty view.
	 */
	private void loadNextPage() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return requestNextPage(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onNextPageLoaded(result);
			}

			protected String requestNextPage(Void... params) {
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("uid", PreferenceStore.getUid2(getActivity()));
				// nextPageNum is read on the background thread, using the value the last reply
				// stored.
				postParams.put("pageNum", nextPageNum + "");
				return HttpHunter.postMap(getActivity(), "https://api.novelapp.example/recharge/pageList", postParams);
			}

			protected void onNextPageLoaded(String result) {
				if (getActivity() == null || getActivity().isFinishing())
					return;
				// Ends the load-more indicator before the reply is examined.
				listView.notifyMoreComplete();
				String text = getString(ResourceUtil.getStringId(getActivity(),
						"net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject resultJson = new JSONObject(result);
						if (resultJson.has("ret")
								&& "1"
										.equals(resultJson
												.getString("ret"))) {
							if (resultJson.has("data")
									&& !TextUtils.isEmpty(resultJson
											.getString("data"))) {
								JSONObject jsonData = resultJson
										.getJSONObject("data");
								List<RechargeListItem> items = new ArrayList<RechargeListItem>();
								if (jsonData.has("list")) {
									Gson gson = new Gson();
									items = gson
											.fromJson(
													jsonData.getString("list"),
													new TypeToken<ArrayList<RechargeListItem>>() {
													}.getType());
									// Only a non-empty page is appended, but the adapter is
									// notified either way.
									if (items.size() > 0)
										RechargeListFragment.this.items
												.addAll(items);
									adapter.notifyDataSetChanged();
								}
								
								// Same has-more rule as the first page: values above 1 keep
								// load-more on.
								if (jsonData.has("nextPageNum")) {
									nextPageNum = jsonData.getInt("nextPageNum");
									if (nextPageNum > 1) {
										listView.setHasMore(true);
									} else {
										listView.setHasMore(false);
									}
								}
							}
						} else {
							if (resultJson.has("msg")) {
								String str = resultJson
										.getString("msg");
								if (!TextUtils.isEmpty(str))
									text = str;
							}
							APUtil.toast(getActivity(), text,
									Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						// Exceptions are only logged here; no toast is shown and the list stays as
						// it was.
						e.printStackTrace();
					}
				} else {
					// An empty reply leaves the list unchanged and toasts a network error.
					APUtil.toast(
							getActivity(),
							getString(ResourceUtil.getStringId(getActivity(),
									"net_error")), Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity()))
			loadFirstPage();
		else {
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity()))
			loadNextPage();
		else {
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadFirstPage();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

}
