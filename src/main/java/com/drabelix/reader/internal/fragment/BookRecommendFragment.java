/*
 * Shows recommended books as a pull-to-refresh list, filled page by page from a public web
 * service. A first show in onResume, a content reload, a pull to refresh and a pull for more all
 * go through loadBooks. loadBooks sets pageNum, then downloads and parses that page on a new
 * thread and passes the result to showBooks on the UI thread. showBooks replaces or extends the
 * books list shared with the adapter, and onItemClick opens the detail screen for the tapped entry
 * of that list.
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
import com.drabelix.reader.internal.adapter.StoreBookAdapter3;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.json.entity.BaiDuBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.BaiDuBookResultResponse;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 书籍推荐Fragment
 * 
 */
public class BookRecommendFragment extends BaseFragment implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	private ContentWidget contentWidget;

	private PTRListView listView;
	
	private StoreBookAdapter3 adapter;
	/**
	 * The adapter is built over this same list, so changes here appear only after
	 * notifyDataSetChanged. onItemClick also indexes into it.
	 */
	private List<StoreBook> books;

	/**
	 * Starts at 1 for a fresh load and grows by one for each append. A first load followed by two
	 * pulls for more requests pages 1, 2 and 3.
	 */
	protected int pageNum;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_book_recommend"), container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (PTRListView) view.findViewById(ResourceUtil.getId(getActivity(), "list_view"));

		// 设置事件监听
		contentWidget.setOnContentListener(this);

		books = new ArrayList<StoreBook>();

		adapter = new StoreBookAdapter3(getActivity(), books);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setEnableRefresh(true);
	}

	@Override
	public void onResume(boolean firstShow) {
		// Only the first showing loads; later resumes keep the current rows.
		if(firstShow){
			if(APUtil.isNetConnected(getActivity())){
				contentWidget.showLoading();
				loadBooks(false);
			}else{
				contentWidget.showEmpty();
				APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * With append false, loading restarts at page 1 and the list is replaced. With append true,
	 * the next page is requested and its books are appended.
	 */
	private void loadBooks(final boolean append) {
		if(!append){
			pageNum = 1;
		}else{
			pageNum++;
		}

		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				BaiDuBookResultResponse result = null;
				try {
					// The page number is read from the field at the moment this runs on the worker
					// thread.
					String url = String.format("http://m.baidu.com/book/data/recommend?pn=%s", Integer.toString(pageNum));
					LogUtil.i("baidu url: " + url);
					String response = HttpHunter.get(url);
					if(response != null){
						// Only fields marked with Gson's Expose annotation are filled. A failed
						// request, a null body or unparsable JSON leaves result null.
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
						result = gson.fromJson(response, BaiDuBookResultResponse.class);
					}
				} catch (Exception e) {
					
				}
				// Results are posted only while the activity is alive and not finishing, and shown
				// only while the fragment is still attached. The activity is read once, as the
				// fragment can be detached between two reads.
				final Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					final BaiDuBookResultResponse response = result;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isAdded()) {
								showBooks(response, append);
							}
						}
					});
				}
			}
		});
		t.start();
	}

	private void showBooks(BaiDuBookResultResponse response, boolean append) {
		// Both indicators are closed here because fresh loads and appends end in the same method.
		listView.notifyRefreshComplete();
		listView.notifyMoreComplete();
		List<BaiDuBook> result = null;
		if(response != null && response.getResult() != null){
			result = response.getResult().getRecommend();
		}
		// An empty but present list still counts as success and leaves loading more enabled. Only
		// a missing list stops paging, or shows the empty state on a fresh load.
		if (result != null) {
			contentWidget.showContent();
			
			if(!append){
				books.clear();
			}
			books.addAll(BookConverter.fromBaiDuBooks(result));
			adapter.notifyDataSetChanged();
			listView.setHasMore(true);
		} else {
			// A failed fresh load shows the empty view with a toast. A failed append keeps the
			// rows already shown and disables loading more.
			if(!append){
				contentWidget.showEmpty();
				APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
			}else{
				listView.setHasMore(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is taken as a direct index into books.
		StoreBook book = books.get(position);
		Intent intent = new Intent(getActivity(), NewBookDetailActivity.class);
		intent.putExtra("store_book", book);
		startActivity(intent);
	}
	
	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			
			loadBooks(false);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity())) {
			loadBooks(false);
		} else {
			// Offline, no load will close the pull indicator through showBooks, so it is closed
			// here.
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity())) {
			loadBooks(true);
		} else {
			// Closed here as well; pageNum is not advanced because no load starts.
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

}
