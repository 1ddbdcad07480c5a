/*
 * Shows the chapter list of one audiobook, whose AudioBookInfo arrives as JSON in the fragment
 * arguments. Chapters load first from an ACache entry keyed on a hash of the book's id, author and
 * anchor, then refresh from the server in an AsyncTask; a successful non-empty response replaces
 * the list and rewrites that cache entry. Tapping a chapter opens AudioPlayActivity, and swiping a
 * row offers deleting that chapter's downloaded file and its download-history entry. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroy, redraws rows when a download
 * finishes.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.activity.AudioPlayActivity;
import com.drabelix.reader.internal.adapter.AudioCatalogAdapter;
import com.drabelix.reader.internal.cache.ACache;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.entity.AudioBookDownloadHistory;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.util.AudioBookHistoryStore;
import com.drabelix.reader.internal.util.FileUtil2;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AudioBookCatalogFragment extends BaseFragment implements AdapterView.OnItemClickListener, ContentWidget.OnContentListener{

	private SwipeMenuListView listView;
	private ContentWidget contentWidget;
	
	private AudioCatalogAdapter adapter;
	/**
	 * JSON of the last server catalog, set only when a response had chapters; onItemClick prefers
	 * it over cachedCatalogJson.
	 */
	private String catalogJson;

	private AudioBookInfo audioBookInfo;
	private ACache cache;
	/**
	 * Raw catalog JSON read from the cache in loadCatalog; onItemClick uses it only when
	 * catalogJson is still empty.
	 */
	private String cachedCatalogJson;
	private APPromptDialog dialog;
	
	/**
	 * The json argument must be a Gson form of AudioBookInfo, because onCreateView parses it back
	 * into that class.
	 */
	public static AudioBookCatalogFragment newInstance(String json){
		AudioBookCatalogFragment fragment = new AudioBookCatalogFragment();
		Bundle b = new Bundle();
		b.putString("json", json);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cache = ACache.get(getActivity());
		String json = getArguments().getString("json");
		// A missing or empty argument leaves audioBookInfo null, and initViews then shows the
		// failure state and never calls loadCatalog.
		if(!TextUtils.isEmpty(json)){
			audioBookInfo = new Gson().fromJson(json, AudioBookInfo.class);
		}
		View v = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "audio_catalog_layout"), container, false);
		initViews(v);
		registerDownloadReceiver();
		return v;
	}
	
	private void initViews(View v){
		contentWidget = (ContentWidget)v.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (SwipeMenuListView)v.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		// The adapter starts with an empty list, so the size checks in the menu and response
		// handlers are valid before any catalog arrives.
		adapter = new AudioCatalogAdapter(getActivity(), new ArrayList<AudioBookCatalog>(), audioBookInfo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		contentWidget.setOnContentListener(this);
		if(audioBookInfo == null){
			contentWidget.showEmpty("加载失败", false);
		} else {
			loadCatalog();
		}
		// Each row gets exactly one delete item, which is why the click switch below only handles
		// index 0.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu, int position) {
				// create "delete" item
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x00,0x00)));
				// set item width
				openItem.setWidth(APUtil.dp2px(getActivity(), 90));
				// set item title
				openItem.setTitle("删除");
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

			}
		};
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				case 0:
					// Guards against a swipe on a position the current catalog list no longer has.
					if(position < adapter.getCatalogs().size()){
						confirmDelete(position);
					}
					break;
				}
				return false;
			}
		});
		listView.setMenuCreator(creator);

	}

	public void confirmDelete(final int position){
		dialog = APPromptDialog.Builder.from(getActivity())
				.setMsg("确定要删除该下载记录吗?")
				.setLeftButton("确定", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						deleteDownload(position);
					}
				}).setRightButton("取消", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * Removes the local audio file for the chapter at position, then drops that chapter from the
	 * book's stored download history.
	 */
	private void deleteDownload(int position){
		AudioBookCatalog catalog = adapter.getCatalogs().get(position);
		// The file name is the md5 helper applied to the book's audio id concatenated with the
		// chapter id, plus the ".a" suffix.
		String fileName = com.drabelix.reader.internal.util.Md5Util.md5(audioBookInfo.getAudioId()+catalog.getId()) + ".a";
		FileUtil2.deleteCache(getActivity(), fileName);
		AudioBookDownloadHistory history = AudioBookHistoryStore.findHistory(cache, audioBookInfo.getAudioId());
		List<AudioBookCatalog> list = history.getDownloadList();
		// Every entry whose id equals the chapter id is removed, so duplicate entries go too.
		if(list.size() > 0) {
			Iterator<AudioBookCatalog> it = list.iterator();
			while (it.hasNext()) {
				AudioBookCatalog item = it.next();
				if (catalog.getId().equals(item.getId())) {
					it.remove();
				}
			}
		}
		// When no downloads remain, the whole history record is removed instead of saving an empty
		// list.
		if(list.size()>0) {
			history.setDownloadList(list);
			AudioBookHistoryStore.saveHistory(cache, history);
		} else {
			AudioBookHistoryStore.removeHistory(cache, history);
		}
		// The catalog itself is unchanged; notifying only makes the rows redraw.
		adapter.notifyDataSetChanged();
	}
	
	private void loadCatalog(){
		contentWidget.showLoading();
		// This key formula must stay identical to the one in handleCatalogResponse, or the cached
		// catalog written there will never be read here.
		String cacheKey = Md5Util.md5(audioBookInfo.getAudioId() + audioBookInfo.getAuthor() + audioBookInfo.getAnchor());
		cachedCatalogJson = cache.getAsString(cacheKey);
		if (TextUtils.isEmpty(cachedCatalogJson)) {
			fetchCatalog(true, "0");
		} else {
			AudioBookCatalogRoot root = new Gson().fromJson(cachedCatalogJson, AudioBookCatalogRoot.class);
			// Cached chapters show at once, and the refresh runs with showEmpty false, so an
			// offline device keeps the cached list instead of switching to the empty state.
			if(root.getChapters().size() > 0){
				contentWidget.showContent();
				adapter.setCatalogs(root.getChapters());
				// The cast needs the host to be AudioBookDetailActivity; the last chapter's name
				// is passed to its setChapterText.
				AudioBookDetailActivity audioBookActivity = (AudioBookDetailActivity)getActivity();
				if(audioBookActivity!=null){
					AudioBookCatalog catalog = adapter.getCatalogs().get(adapter.getCatalogs().size()-1);
					if(catalog!=null && !TextUtils.isEmpty(catalog.getName())){
						audioBookActivity.setChapterText(catalog.getName());
					}
				}
				AudioBookCatalog catalog = root.getChapters().get(root.getChapters().size()-1);
				fetchCatalog(false, catalog.getId());
			} else {
				fetchCatalog(true, "0");
			}
		}
	}
	
	/**
	 * showEmpty decides whether being offline replaces the view with the empty state; callers pass
	 * true only when nothing is on screen. The offline toast is shown in both cases.
	 */
	private void fetchCatalog(boolean showEmpty, String latestIndex){
		if(APUtil.isNetConnected(getActivity())){
			fetchCatalogFromServer();
		} else {
			if(showEmpty){
				contentWidget.showEmpty();
			}
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}
	
	private void fetchCatalogFromServer(){
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return requestCatalog(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleCatalogResponse(result);
			}
			
			// Runs on the background thread and returns the raw response body for
			// handleCatalogResponse.
			protected String requestCatalog(Void... params){
				String url = String.format("https://api.reader.example/audio/catalog?bookId=%s", audioBookInfo.getAudioId());
				return HttpHunter.getRequest(getActivity(), url);
			}
			
			protected void handleCatalogResponse(String result) {
				// The response may arrive after the activity is gone; getString and the casts
				// below need an attached activity, so the result is dropped.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				String unknownError = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try{
						JSONObject json = new JSONObject(result);
						// Only a "ret" field equal to the string "1" counts as success.
						if (json.has("ret") && "1".equals(json.getString("ret"))) {
							if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
								String data = json.getString("data");
								AudioBookCatalogRoot root = new Gson().fromJson(data, AudioBookCatalogRoot.class);
								if (root != null) {
									// The book info is attached before serializing, so both the
									// cached JSON and the root given to the player carry it.
									root.setAudioBookInfo(audioBookInfo);
									// An empty chapter list from the server leaves the adapter
									// untouched. For example, with 10 cached chapters and 0
									// returned, the list keeps 10 rows and the content view is
									// shown.
									if(root.getChapters().size() > 0 ){
										adapter.setCatalogs(root.getChapters());
										catalogJson = new Gson().toJson(root);

										String cacheKey = Md5Util.md5(audioBookInfo.getAudioId() + audioBookInfo.getAuthor() + audioBookInfo.getAnchor());
										cache.put(cacheKey, catalogJson);
									}
								}
							}
							if(adapter.getCatalogs().size() == 0){
								contentWidget.showEmpty("暂无数据", false);
							} else {
								contentWidget.showContent();
								AudioBookDetailActivity audioBookActivity = (AudioBookDetailActivity)getActivity();
								if(audioBookActivity!=null){
									AudioBookCatalog catalog = adapter.getCatalogs().get(adapter.getCatalogs().size()-1);
									if(catalog!=null && !TextUtils.isEmpty(catalog.getName())){
										audioBookActivity.setChapterText(catalog.getName());
									}
								}
							}
						} else {
							// A non-empty "msg" from the server replaces the generic net_error
							// text.
							String error = unknownError;
							if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
								error = json.getString("msg");
							}
							APUtil.toast(getActivity(), error, Toast.LENGTH_SHORT);
							if(adapter.getCatalogs().size() == 0){
								contentWidget.showEmpty();
							}
						}
					}catch(Exception e){
						// JSON or parsing errors are only printed, and the view state is left
						// unchanged.
						e.printStackTrace();
					}	
				} else {
					if(adapter.getCatalogs().size() == 0){
						contentWidget.showEmpty();
					}
					APUtil.toast(getActivity(), unknownError, Toast.LENGTH_SHORT);
				}
			}
			
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AudioBookCatalogRoot root;
		// The server copy of the catalog wins; the cached copy is the fallback.
		if(!TextUtils.isEmpty(catalogJson)){
			root = new Gson().fromJson(catalogJson, AudioBookCatalogRoot.class);
		} else {
			root = new Gson().fromJson(cachedCatalogJson, AudioBookCatalogRoot.class);
		}
		// 判断是否是同一本书
		boolean isCurrentPlaying = false;
		// isCurrentPlaying is true only when the stored playing catalog has the same book id and a
		// non-negative play position equal to the tapped row.
		AudioBookCatalogRoot playingRoot = PreferenceStore.getAudioPlayNow(getActivity());
		if(playingRoot != null && !TextUtils.isEmpty(playingRoot.getId())){
			if (audioBookInfo.getAudioId().equals(playingRoot.getId())) {
				if (playingRoot.getPalyPosition() >= 0) {
					if (position == playingRoot.getPalyPosition()) {
						isCurrentPlaying = true;
					}
				}
			}
		}
		// Only when the shared player is playing that very chapter does the player open without
		// extras; every other case passes the catalog root and the position to play.
		if(APUtil.mediaPlayer!=null && APUtil.mediaPlayer.isPlaying()){
			if(isCurrentPlaying){
				startActivity(new Intent(getActivity(), AudioPlayActivity.class));
			} else {
				Intent intent = new Intent(getActivity(), AudioPlayActivity.class);
				intent.putExtra("data",root);
				intent.putExtra("position",position);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(getActivity(), AudioPlayActivity.class);
			intent.putExtra("data",root);
			intent.putExtra("position",position);
			startActivity(intent);
		}
	}

	@Override
	public void onContentReload() {
		// When online, the catalog is reloaded from the cache first; when offline, the empty state
		// and a toast are shown.
		if(APUtil.isNetConnected(getActivity())){
			contentWidget.showLoading();
			loadCatalog();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void registerDownloadReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.drabelix.action.download_audio_to_file_success");
		filter.addAction("com.drabelix.action.download_audio_to_file_fail");
		// The receiver is registered on the host activity, so it must be unregistered through the
		// same activity in onDestroy.
		getActivity().registerReceiver(downloadReceiver, filter);
	}
	
	private void unregisterDownloadReceiver(){
		// Nulling the field after unregistering makes a second call a no-op.
		if(downloadReceiver!=null){
			getActivity().unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	private BroadcastReceiver downloadReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.drabelix.action.download_audio_to_file_success".equals(action)){
				Toast.makeText(getActivity(), "下载成功！", Toast.LENGTH_SHORT).show();
				// A successful download only redraws the rows; a failure only shows a toast.
				adapter.notifyDataSetChanged();
			} else if("com.drabelix.action.download_audio_to_file_fail".equals(action)){
				Toast.makeText(getActivity(), "下载失败！", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterDownloadReceiver();
	}

	@Override
	public void onResume(boolean isResume) {
		// Only when isResume is false does this refresh the adapter with the saved listening
		// history and the currently playing catalog. The uid is "-1" for a logged-out user.
		if (!isResume) {
			String uid;
			if (PreferenceStore.isLoggedIn(getActivity())) {
				uid = PreferenceStore.getUid2(getActivity());
			} else {
				uid = "-1";
			}
			AudioBookUserHistory history = PreferenceStore.getAudioHistoryItem(getActivity(), uid, audioBookInfo.getAudioId());
			AudioBookCatalogRoot root = PreferenceStore.getAudioPlayNow(getActivity());
			adapter.updateHistory(history, root);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
