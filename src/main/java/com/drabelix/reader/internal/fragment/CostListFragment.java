/*
 * Lists the user's cost records page by page from a JSON API, with pull to refresh and pull for
 * more. loadOnFirstShow, the content widget's reload and a pull to refresh all call loadFirstPage,
 * which posts page 1 for the stored uid and replaces costItems. A pull for more calls
 * loadNextPage, which posts the page number the server last returned and appends the new rows.
 * Both send the request from an AsyncTask's background step and handle the reply in onPostExecute
 * on the UI thread. They share costItems with the adapter and carry nextPageNum from one call to
 * the next.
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
import com.drabelix.reader.internal.adapter.CostListAdapter;
import com.drabelix.reader.internal.entity.CostListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CostListFragment extends LazyFragment implements ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private ContentWidget contentWidget;
	
	private PTRListView listView;
	private CostListAdapter adapter;
	/**
	 * Backing list handed to the adapter. The reply handlers change it and then call
	 * notifyDataSetChanged.
	 */
	private List<CostListItem> costItems;

	/**
	 * Page number the server sent for the next request. It is 0 until a first-page reply with
	 * nextPageNum arrives, and it keeps its value when a reply leaves the field out.
	 */
	private int nextPageNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_list_layout"), container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		
		contentWidget.setOnContentListener(this);

		costItems = new ArrayList<CostListItem>();
		adapter = new CostListAdapter(getActivity(), costItems);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
	}

	@Override
	protected void loadOnFirstShow() {
		// Offline, the empty view and a toast replace the loading state, and nothing is requested.
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadFirstPage();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadFirstPage() {
		AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return requestPage(arg0);
			}

			@Override
			protected void onPostExecute(String result) {
				handleFirstPageResult(result);
			}

			protected String requestPage(Void... arg0) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", PreferenceStore.getUid2(getActivity()));
				params.put("pageNum", "1");
				return HttpHunter.postMap(getActivity(), "https://api.bookapp.example/cost/pageList", params);
			}
			
			protected void handleFirstPageResult(String result) {
				// The reply may arrive after the screen is gone; in that case no view is touched.
				if(getActivity() == null || getActivity().isFinishing()){
					return;
				}
				listView.notifyRefreshComplete();
				String netErr = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject resultJson = new JSONObject(result);
						// ret is read with getString, so both the number 1 and the string "1" mean
						// success. Any other value is handled as an error reply.
						if(resultJson.has("ret") && "1".equals(resultJson.getString("ret"))){
							// The data field must be present and non-empty before it is read as an
							// object. A string that is not a JSON object throws and is handled
							// below.
							if(resultJson.has("data") && !TextUtils.isEmpty(resultJson.getString("data"))){
								JSONObject data = resultJson.getJSONObject("data");
								contentWidget.showContent();
								
								// Old rows are dropped only once a usable data object is in hand,
								// so a reply without data leaves the list as it was.
								costItems.clear();
								List<CostListItem> baggageList = new ArrayList<CostListItem>();
								if(data.has("list")){
									Gson gson = new Gson();
									baggageList = gson.fromJson(data.getString("list"), new TypeToken<ArrayList<CostListItem>>() {
									}.getType());
									
									// Gson returns null when list is JSON null, so the value is
									// checked before adding.
									if(baggageList != null){
										costItems.addAll(baggageList);
									}
								}
								adapter.notifyDataSetChanged();
								// A nextPageNum of 2 enables loading more, and the next pull asks
								// for page 2. A value of 0 or 1 disables it. Without the field,
								// the previous setting stays.
								if(data.has("nextPageNum")){
									nextPageNum = data.getInt("nextPageNum");
									if(nextPageNum > 1){
										listView.setHasMore(true);
									}else{
										listView.setHasMore(false);
									}
								}
							}else if(adapter.getCount() <= 0){
								contentWidget.showEmpty();
							}
						}else{
							String msg;
							// The server's msg is shown when present and non-empty; otherwise the
							// generic network error text is used.
							if(!resultJson.has("msg") || TextUtils.isEmpty(msg = resultJson.getString("msg"))){
								msg = netErr;
							}
							APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
							if(adapter.getCount() <= 0){
								contentWidget.showEmpty();
							}
						}
					} catch (Exception e) {
						// Invalid JSON or a field of the wrong type ends up here and is reported
						// like a network error.
						e.printStackTrace();
						APUtil.toast(getActivity(), netErr, Toast.LENGTH_SHORT);
						if(adapter.getCount() <= 0){
							contentWidget.showEmpty();
						}
					}
				} else {
					if(adapter.getCount() <= 0){
						contentWidget.showEmpty();
					}
					APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
				}
			}
			
		};
		async.execute();
	}
	
	private void loadNextPage() {
		AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return requestNextPage(arg0);
			}

			@Override
			protected void onPostExecute(String result) {
				handleNextPageResult(result);
			}

			protected String requestNextPage(Void... arg0) {
				HashMap<String, String> params = new HashMap<String, String>();
				// The uid is read again for every page instead of being kept from the first
				// request.
				params.put("uid", PreferenceStore.getUid2(getActivity()));
				params.put("pageNum", "" + nextPageNum);
				return HttpHunter.postMap(getActivity(), "https://api.bookapp.example/cost/pageList", params);
			}
			
			protected void handleNextPageResult(String result) {
				if(getActivity() == null || getActivity().isFinishing()){
					return;
				}
				// Only the more indicator is closed; rows already shown are never cleared by this
				// handler.
				listView.notifyMoreComplete();
				String netErr = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject resultJson = new JSONObject(result);
						if(resultJson.has("ret") && "1".equals(resultJson.getString("ret"))){
							// As on the first page, data must exist and be non-empty. Otherwise
							// the reply is dropped without any message.
							if(resultJson.has("data") && !TextUtils.isEmpty(resultJson.getString("data"))){
								JSONObject data = resultJson.getJSONObject("data");
								
								List<CostListItem> baggageList = new ArrayList<CostListItem>();
								if(data.has("list")){
									Gson gson = new Gson();
									baggageList = gson.fromJson(data.getString("list"), new TypeToken<ArrayList<CostListItem>>() {
									}.getType());
									
									if(baggageList != null){
										costItems.addAll(baggageList);
									}
									adapter.notifyDataSetChanged();
								}
								// nextPageNum is assigned only after the rows are added. A reply
								// that fails earlier therefore leaves it unchanged.
								if(data.has("nextPageNum")){
									nextPageNum = data.getInt("nextPageNum");
									if(nextPageNum > 1){
										listView.setHasMore(true);
									}else{
										listView.setHasMore(false);
									}
								}
							}
						}else{
							String msg;
							if(!resultJson.has("msg") || TextUtils.isEmpty(msg = resultJson.getString("msg"))){
								msg = netErr;
							}
							APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						// A parse failure on a later page is only logged. Because nextPageNum is
						// unchanged, the next pull asks for the same page again.
						e.printStackTrace();
					}
				} else {
					APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
				}
			}
			
		};
		async.execute();
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadFirstPage();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity())) {
			loadFirstPage();
		} else {
			// Offline, no handler runs to close the refresh indicator, so it is closed here.
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity())) {
			loadNextPage();
		} else {
			// Closed here for the same reason; nextPageNum stays as it was.
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

}
