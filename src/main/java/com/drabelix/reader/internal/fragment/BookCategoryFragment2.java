/*
 * Shows a pull-to-refresh list of book categories fetched from a remote feed and opens a category
 * screen on tap. Loading starts when onResume(boolean) gets isVisibleToUser true, on pull to
 * refresh, and on reload from the empty state. Each of these runs loadCategories, which fetches
 * and parses on a plain thread and posts showCategories to the UI thread. The shared categories
 * list backs the adapter and is changed only on the UI thread.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.activity.BookCategoryActivity;
import com.drabelix.reader.internal.adapter.BookCategoryAdapter;
import com.drabelix.reader.internal.json.entity.BaiDuBookCateItem;
import com.drabelix.reader.internal.json.entity.BookCategory;
import com.drabelix.reader.internal.json.response.BaiDuBookResultResponse;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryFragment2 extends BaseFragment implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private ContentWidget contentWidget;
	private PTRListView listView;

	private BookCategoryAdapter categoryAdapter;
	/**
	 * The same instance is handed to the adapter, so it is cleared and refilled in place and
	 * followed by notifyDataSetChanged; onItemClick indexes it by position.
	 */
	private List<BookCategory> categories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "fragment_book_category"),
				container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		contentWidget = (ContentWidget) rootView.findViewById(ResourceUtil.getId(
				getActivity(), "content_widget"));
		listView = (PTRListView) rootView.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));

		contentWidget.setOnContentListener(this);

		categories = new ArrayList<BookCategory>();
		categoryAdapter = new BookCategoryAdapter(getActivity(), categories);

		listView.setAdapter(categoryAdapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(true);
	}

	@Override
	public void onResume(boolean isVisibleToUser) {
        // Every resume with the page visible refetches the whole list.
        if (isVisibleToUser) {
            if (APUtil.isNetConnected(getActivity())) {
                contentWidget.showLoading();
                loadCategories();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
            }
        }
	}

	private void loadCategories() {
		// Any exception during the request or parsing is swallowed and leaves responseData null,
		// which showCategories treats as failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaiDuBookResultResponse responseData = null;
				try {
					String url = String.format("http://m.baidu.com/book/data/cates");
					LogUtil.i("baidu url: " + url);
					String result = HttpHunter.get(url);
					if (result != null) {
						final GsonBuilder gsonb = new GsonBuilder();
						// Only fields marked @Expose in the response classes are filled; other
						// JSON fields are ignored.
						Gson gson = gsonb.excludeFieldsWithoutExposeAnnotation().create();
						responseData = gson.fromJson(result, BaiDuBookResultResponse.class);
					}
				} catch (Exception e) {
				}

				// The activity is read once, as the fragment can be detached between two reads.
				final Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					final BaiDuBookResultResponse finalResponseData = responseData;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Shown only while the fragment is still attached.
							if (isAdded()) {
								showCategories(finalResponseData);
							}
						}
					});
				}
			}
		}).start();
	}

	private void showCategories(BaiDuBookResultResponse responseData) {
		// Ends the refresh indicator and empties the list first, so after a failure the old
		// categories are gone and only the empty view and a toast remain.
		listView.notifyRefreshComplete();
		contentWidget.showContent();
		categories.clear();
		categoryAdapter.notifyDataSetChanged();

		List<BaiDuBookCateItem> bookCates = null;
		// A missing result or cates field counts as failure, just like a null response.
		if (responseData != null && responseData.getResult() != null) {
			bookCates = responseData.getResult().getCates();
		}

		if (bookCates != null) {
			contentWidget.showContent();
			categories.clear();
			// On success the converted categories replace the old ones, and the list is marked as
			// having no further pages.
			categories.addAll(BookConverter.fromBaiDuCategories(bookCates));
			categoryAdapter.notifyDataSetChanged();
			listView.setHasMore(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(),
					getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
	}

	@Override
	public void onAction(APActionBar actionBar, int btnId, View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is used directly as an index into categories; the category id and title go to
		// the category screen as extras.
		BookCategory category = categories.get(position);
		Intent intent = new Intent(getActivity(), BookCategoryActivity.class);
		intent.putExtra("id", category.getId());
		intent.putExtra("title", category.getTitle());
		startActivity(intent);
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity())) {
			loadCategories();
		} else {
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {

	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadCategories();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onAsyncTaskFinish(String url, Object result) {
	}
}
