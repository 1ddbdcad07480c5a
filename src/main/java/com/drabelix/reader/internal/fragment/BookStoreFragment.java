/*
 * Builds the store tab. initViews wires the views and adapters, then chooses between cached data,
 * a spinner and the empty state. loadBooks fetches the page off the main thread and hands its data
 * to showBooks, which parses it with Gson and feeds each adapter through showSection. This class
 * writes to the store cache only data that showBooks has just accepted. The adapters must exist
 * before showBooks runs, which is why initViews creates them before reading the cache, and
 * ContentWidget's reload callback restarts the same fetch.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.BookSearchActivity;
import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;
import com.drabelix.reader.internal.activity.BookStoreListActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.adapter.HotBookAdapter;
import com.drabelix.reader.internal.adapter.SelectedBookAdapter;
import com.drabelix.reader.internal.adapter.StoreBookAdapter5;
import com.drabelix.reader.internal.entity.BookStoreRoot;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.widget.NoScrollGridview;
import com.drabelix.reader.internal.widget.NoScrollListview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 书城首页. Its four lists come in one reply of bookCity/main, which is kept as the store cache and
 * shown at once on the next start while the page is fetched again. The channels open
 * BookSouGouChannelActivity, each "更多" opens BookStoreListActivity with the list's name as its
 * type, and a book opens its details.
 */
public class BookStoreFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, ContentWidget.OnContentListener {

	/**
	 * Switches between the loading, empty and content states; showBooks moves it to content
	 * whenever a page parses.
	 */
	private ContentWidget contentWidget;
	private TextView searchView;
	private TextView finishChannel, recommendChannel, rankChannel, categoryChannel;
	private LinearLayout selectedLayout, newBookLayout, popularLayout, originalLayout;
	private TextView selectedMore, newBookMore, popularMore, originalMore;
	/**
	 * The adapters are created once with empty lists in initViews and refilled through setBooks on
	 * every successful parse.
	 */
	private SelectedBookAdapter selectedAdapter;
	private HotBookAdapter newBookAdapter, popularAdapter;
	private StoreBookAdapter5 originalAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_tab_bookstore"), container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		APActionBar actionBar = (APActionBar) rootView.findViewById(ResourceUtil.getId(getActivity(), "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle("书城");
		contentWidget = (ContentWidget) rootView.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		contentWidget.setOnContentListener(this);
		searchView = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "search_view"));
		finishChannel = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "channel_finish"));
		recommendChannel = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "channel_recommend"));
		rankChannel = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "channel_rank"));
		categoryChannel = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "channel_category"));
		selectedLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "selected_layout"));
		newBookLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "new_book_layout"));
		popularLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "popular_layout"));
		originalLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "original_layout"));
		selectedMore = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "selected_more_click"));
		newBookMore = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "new_book_more_click"));
		popularMore = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "popular_more_click"));
		originalMore = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "original_more_click"));

		NoScrollListview selectedList = (NoScrollListview) rootView.findViewById(ResourceUtil.getId(getActivity(), "selected_listview"));
		NoScrollGridview newBookGrid = (NoScrollGridview) rootView.findViewById(ResourceUtil.getId(getActivity(), "new_book_gridview"));
		NoScrollGridview popularGrid = (NoScrollGridview) rootView.findViewById(ResourceUtil.getId(getActivity(), "popular_gridview"));
		NoScrollListview originalList = (NoScrollListview) rootView.findViewById(ResourceUtil.getId(getActivity(), "original_listview"));
		// Each adapter starts empty, so the lists can render before any data arrives; the two
		// HotBookAdapters are also given their grid view.
		selectedAdapter = new SelectedBookAdapter(getActivity(), new ArrayList<StoreBookInfo>());
		newBookAdapter = new HotBookAdapter(newBookGrid, getActivity(), new ArrayList<StoreBookInfo>());
		popularAdapter = new HotBookAdapter(popularGrid, getActivity(), new ArrayList<StoreBookInfo>());
		originalAdapter = new StoreBookAdapter5(getActivity(), new ArrayList<StoreBookInfo>());
		selectedList.setAdapter(selectedAdapter);
		newBookGrid.setAdapter(newBookAdapter);
		popularGrid.setAdapter(popularAdapter);
		originalList.setAdapter(originalAdapter);
		// All four lists report taps to onItemClick, which reads the book from whichever adapter
		// sent it.
		selectedList.setItemClick(true);
		newBookGrid.setItemClick(true);
		popularGrid.setItemClick(true);
		originalList.setItemClick(true);
		selectedList.setOnItemClickListener(this);
		newBookGrid.setOnItemClickListener(this);
		popularGrid.setOnItemClickListener(this);
		originalList.setOnItemClickListener(this);

		// The nine tappable views share onClick, which tells them apart by reference; a view left
		// out of this array never reacts.
		View[] clicks = {searchView, finishChannel, recommendChannel, rankChannel, categoryChannel,
				selectedMore, newBookMore, popularMore, originalMore};
		for (View v : clicks) {
			v.setOnClickListener(this);
		}

		// The cached page is shown at once; the network then replaces it.
		String cache = PreferenceStore.getBookStoreCache(getActivity());
		// cached is true only when a stored string exists and also parses; an unparsable cache
		// counts as no cache, so the spinner or the empty state still appears.
		boolean cached = !TextUtils.isEmpty(cache) && showBooks(cache);
		// Online with a cache, the page stays visible and no spinner is shown during the refresh;
		// offline with a cache, the cached page is left as it is, with no toast.
		if (APUtil.isNetConnected(getActivity())) {
			if (!cached) {
				contentWidget.showLoading();
			}
			loadBooks();
		} else if (!cached) {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadBooks() {
		// doInBackground runs on a worker thread and onPostExecute on the main thread, which is
		// where the views are touched.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The page is requested with no parameter map; the raw reply text goes to
				// onPostExecute.
				return HttpHunter.postMap(getActivity(), "https://service.example/bookCity/main", null);
			}

			@Override
			protected void onPostExecute(String result) {
				// The task can outlive the screen; without this check, getString and the views
				// would be used after the activity is gone.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				// This is the default message; it is replaced only when the server sends a
				// non-empty msg.
				String msg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				try {
					// A reply that is not JSON, or one that lacks data, throws here and is caught
					// below, which leads to the failure toast.
					JSONObject obj = new JSONObject(result);
					// Success needs both ret "1" and a data string that showBooks can parse; only
					// then is the data cached, so this path never overwrites a good cache with a
					// payload that failed to parse.
					if ("1".equals(obj.optString("ret")) && showBooks(obj.getString("data"))) {
						PreferenceStore.setBookStoreCache(getActivity(), obj.getString("data"));
						return;
					}
					// optString returns empty text for a missing msg, so the default message
					// stays.
					if (!TextUtils.isEmpty(obj.optString("msg"))) {
						msg = obj.getString("msg");
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
				// A failed reload keeps the page already shown.
				APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
				// The check reads the stored cache, not what is on screen.
				if (TextUtils.isEmpty(PreferenceStore.getBookStoreCache(getActivity()))) {
					contentWidget.showEmpty();
				}
			}
		}.execute();
	}

	/** Fills the four lists from the page's JSON; false when it holds no page. */
	private boolean showBooks(String json) {
		BookStoreRoot root;
		try {
			// Gson returns null for blank input, which is handled below; malformed text throws and
			// counts as no page.
			root = new Gson().fromJson(json, BookStoreRoot.class);
		} catch (Exception e) {
			LogUtil.x(e);
			return false;
		}
		if (root == null) {
			return false;
		}
		// Content is shown before the lists are filled, and any page that parses counts as shown
		// even when all four lists are empty, in which case every section is hidden.
		contentWidget.showContent();
		selectedAdapter.setBooks(showSection(selectedLayout, root.getKtSelection()));
		newBookAdapter.setBooks(showSection(newBookLayout, root.getNewBookRecommend()));
		popularAdapter.setBooks(showSection(popularLayout, root.getPopularNovel()));
		originalAdapter.setBooks(showSection(originalLayout, root.getOriginalSky()));
		return true;
	}

	/** A section without books is hidden. */
	private List<StoreBookInfo> showSection(View layout, List<StoreBookInfo> books) {
		// A missing list is treated as empty, so the adapter never receives null.
		if (books == null) {
			books = new ArrayList<StoreBookInfo>();
		}
		// GONE also gives up the section's space, unlike INVISIBLE; for example, a page with no
		// popular books collapses that block entirely.
		layout.setVisibility(books.size() > 0 ? View.VISIBLE : View.GONE);
		return books;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter of the list that was tapped, so one handler serves all
		// four; each adapter's items are expected to be StoreBookInfo.
		StoreBookInfo info = (StoreBookInfo) parent.getAdapter().getItem(position);
		Intent intent = new Intent(getActivity(), NewBookDetailActivity.class);
		// The converter works on lists, so the single book is wrapped and the first result is
		// taken; the detail screen reads it from the extra store_book.
		intent.putExtra("store_book", BookConverter.fromStoreBookInfos(Collections.singletonList(info)).get(0));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Views are compared by reference with the fields set in initViews.
		if (searchView == v) {
			startActivity(new Intent(getActivity(), BookSearchActivity.class));
		} else if (finishChannel == v) {
			// Each channel key is passed as the extra channel; finishChannel sends channel_new.
			openChannel("channel_new");
		} else if (recommendChannel == v) {
			openChannel("channel_recommend");
		} else if (rankChannel == v) {
			openChannel("channel_rank");
		} else if (categoryChannel == v) {
			openChannel("channel_category");
		} else if (selectedMore == v) {
			// Each call pairs the list type sent to BookStoreListActivity with the name of the
			// string resource used as its title.
			openMore("ktSelection", "store_ktselection_title");
		} else if (newBookMore == v) {
			openMore("newBookRecommend", "store_newbookrecommend_title");
		} else if (popularMore == v) {
			openMore("popularNovel", "store_popularnovel_title");
		} else if (originalMore == v) {
			openMore("originalSky", "store_originalsky_title");
		}
	}

	private void openChannel(String channel) {
		Intent intent = new Intent(getActivity(), BookSouGouChannelActivity.class);
		intent.putExtra("channel", channel);
		startActivity(intent);
	}

	private void openMore(String type, String titleName) {
		Intent intent = new Intent(getActivity(), BookStoreListActivity.class);
		intent.putExtra("type", type);
		// The title is resolved to text here, so the list screen receives a ready string rather
		// than a resource name.
		intent.putExtra("title", getString(ResourceUtil.getStringId(getActivity(), titleName)));
		startActivity(intent);
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadBooks();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}
}
