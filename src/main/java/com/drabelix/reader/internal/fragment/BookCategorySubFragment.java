/*
 * Shows one book category as a pull-to-refresh list, filled page by page from a public web
 * service. The category id comes from the fragment arguments. A first show in onResume, a reload
 * from the content widget, a pull to refresh and a pull for more all go through loadBooks.
 * loadBooks sets pageNum, then fetches and parses that page on a new thread and passes the result
 * to showBooks on the UI thread. showBooks replaces or extends the books list the adapter draws
 * from, and onItemClick opens the detail screen for the tapped entry of that same list.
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍分类Fragment
 * 
 */
public class BookCategorySubFragment extends BaseFragment implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

	/**
	 * Read from the "id" argument in initView and stays null when there are no arguments. In that
	 * case the request URL cannot be built, and showBooks receives a null response.
	 */
	private String categoryId;

	private ContentWidget contentWidget;

	private PTRListView listView;
	
	private StoreBookAdapter3 adapter;
	/**
	 * The adapter is built over this same list, so changes made here show only after
	 * notifyDataSetChanged. onItemClick also indexes into it directly.
	 */
	private List<StoreBook> books;

	/**
	 * Page to request: set to 1 for a fresh load and raised by one for each append. After a first
	 * load and two pulls for more, the third request asks for page 3.
	 */
	protected int pageNum;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_book_category_sub"), container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		Bundle bundle = getArguments();
		if(bundle != null){
			categoryId = bundle.getString("id");
		}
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
		// Nothing is loaded on later resumes, so the list keeps its rows between showings.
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
	 * With append false, loading starts over from page 1 and the result replaces the list. With
	 * append true, the following page is requested and its books are added to the end.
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
					// The category id is URL-encoded with the platform default charset. A null id
					// makes encode throw, and the catch below turns that into a null result.
					String url = String.format("http://m.baidu.com/book/data/cate?cateid=%s&catname=&pn=%s", URLEncoder.encode(categoryId), Integer.toString(pageNum));
					LogUtil.i("baidu url: " + url);
					String response = HttpHunter.get(url);
					if(response != null){
						// Only fields carrying Gson's Expose annotation are filled. A failed
						// request, a null body or unparsable JSON leaves result null.
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
						result = gson.fromJson(response, BaiDuBookResultResponse.class);
					}
				} catch (Exception e) {
				}
				// The result is posted back only while the activity is still alive, so showBooks
				// never touches views of a finished screen. The activity is read once, as the
				// fragment can be detached between two reads.
				final Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					final BaiDuBookResultResponse response = result;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Shown only while the fragment is still attached.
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
		// Both loading indicators are closed because this method serves fresh loads and appends
		// alike.
		listView.notifyRefreshComplete();
		listView.notifyMoreComplete();
		List<BaiDuBook> result = null;
		if(response != null && response.getResult() != null){
			result = response.getResult().getCate();
		}
		// A present list, even an empty one, counts as success and keeps loading more enabled.
		// Only a missing list stops paging, or shows the empty state on a fresh load.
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
			// rows already shown and only turns off loading more.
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
		// position is used as an index into books without any adjustment.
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
	public void onAsyncTaskFinish(String taskId, Object result) {
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(getActivity())) {
			loadBooks(false);
		} else {
			// Offline, no load runs that would reach showBooks, so the pull indicator is closed
			// here instead.
			listView.notifyRefreshComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(getActivity())) {
			loadBooks(true);
		} else {
			// Closed here for the same reason; pageNum is left unchanged because loadBooks is not
			// called.
			listView.notifyMoreComplete();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

}
