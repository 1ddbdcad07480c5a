/*
 * Shows a list of notices fetched from the server on first display and again whenever the
 * ContentWidget asks for a reload. Both entry points check connectivity, show the loading state
 * and call loadNotices. Its AsyncTask posts an empty parameter map off the main thread and parses
 * the JSON reply in onPostExecute. A reply with ret "1" and an object in data stores the server
 * timestamp in PreferenceStore and refills the notices list in place. Any other outcome shows the
 * empty state, in most cases with a toast.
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
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.NoticeAdapter;
import com.drabelix.reader.internal.entity.Notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NoticeListFragment extends LazyFragment implements
		OnContentListener {
	private ContentWidget contentWidget;
	private PTRListView listView;
	private NoticeAdapter adapter;
	private List<Notice> notices;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(ResourceUtil.getLayoutId(
				getActivity(), "fragment_list_layout"), container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View view) {
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(
				getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);
		// The adapter holds this same list instance. Later code must therefore mutate it and call
		// notifyDataSetChanged, not replace it.
		notices = new ArrayList<Notice>();
		adapter = new NoticeAdapter(getActivity(), notices);
		listView.setAdapter(adapter);
	}

	@Override
	protected void loadOnFirstShow() {
		// With no connection no request is sent; the empty state and the net_error toast are shown
		// instead.
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadNotices(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadNotices(final boolean isRefresh) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HashMap<String, String> map = new HashMap<String, String>();
				String returnStr = HttpHunter.postMap(getActivity(),
						"https://api.reader.example/message/list", map);
				return returnStr;
			}

			@Override
			protected void onPostExecute(String result) {
				// The reply can arrive after the fragment is detached or the activity is
				// finishing. The method returns before getString or any view update, since both
				// need a live activity.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				final String defaultError = getString(ResourceUtil
						.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject object = new JSONObject(result);
						// getString turns a numeric value into text, so both {"ret":"1"} and
						// {"ret":1} count as success.
						if (object.has("ret")
								&& "1".equals(object.getString("ret"))) {
							if (object.has("data")
									&& !TextUtils.isEmpty(object
											.getString("data"))) {
								JSONObject dataObj = object
										.getJSONObject("data");
								// The timestamp is saved before the list is parsed, so it is kept
								// even if list parsing then throws.
								if (dataObj.has("timestamp")) {
									long timestamp = dataObj
											.getLong("timestamp");
									PreferenceStore.setNoticeTimestamp(
											getActivity(), timestamp);
								}
								contentWidget.showContent();
								// The list is cleared before parsing, so a reply with data but no
								// "list" key leaves the screen empty.
								notices.clear();
								List<Notice> tempNotices = new ArrayList<Notice>();
								if (dataObj.has("list")) {
									tempNotices = new Gson()
											.fromJson(
													dataObj.getString("list"),
													new TypeToken<ArrayList<Notice>>() {
													}.getType());
									// Gson returns null for a JSON null list, so the list is left
									// empty in that case.
									if (tempNotices != null) {
										notices.addAll(tempNotices);
									}
								}
								adapter.notifyDataSetChanged();
							} else {
								contentWidget.showEmpty();
							}
						} else {
							// The failure toast uses the server's msg when it is non-empty, and
							// the net_error string otherwise.
							String msg = defaultError;
							if (object.has("msg")
									&& !TextUtils.isEmpty(object
											.getString("msg"))) {
								msg = object.getString("msg");
							}
							APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
							contentWidget.showEmpty();
						}
					} catch (Exception e) {
						e.printStackTrace();
						APUtil.toast(getActivity(), defaultError, Toast.LENGTH_SHORT);
						contentWidget.showEmpty();
					}
				} else {
					contentWidget.showEmpty();
					APUtil.toast(
							getActivity(),
							getString(ResourceUtil.getStringId(getActivity(),
									"net_error")), Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadNotices(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(),
							"net_error")), Toast.LENGTH_SHORT);
		}
	}
}
