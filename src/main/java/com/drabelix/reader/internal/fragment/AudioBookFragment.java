/*
 * Shows an audiobook home page with three grids of books fetched for one audio type, plus a single
 * native ad. initViews wires the views and adapters, then, if the network is up, starts loadBooks
 * and loadAd. loadBooks posts the type, parses the JSON reply on the UI thread and hands it to
 * showBooks, which fills or hides each section. The ad listener picks a single-image or
 * three-image layout and tags adLayout with the ad so onClick can report the click.
 * onResume(boolean) starts a timer that reloads the ad every six seconds through the handler, and
 * onPause stops it.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.google.gson.Gson;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.activity.AudioBookListActivity;
import com.drabelix.reader.internal.adapter.AudioMainGridAdapter;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.entity.AudioBookRoot;
import com.drabelix.reader.internal.widget.NoScrollGridview;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as its own click, grid-item and reload listener; onClick tells sources apart by comparing
 * the view, and onItemClick by reading the grid's adapter.
 */
public class AudioBookFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ContentWidget.OnContentListener {

	/**
	 * Each grid pairs with the adapter, layout and "more" link of the same prefix. showBooks fills
	 * recommend from getNewBookRecommend, boutique from getPopularNovel and selected from
	 * getKtSelection.
	 */
	private NoScrollGridview recommendGridview, boutiqueGridview, selectedGridview;

	private ContentWidget contentWidget;
	private AudioMainGridAdapter recommendAdapter, boutiqueAdapter, selectedAdapter;

	private LinearLayout recommendLayout, boutiqueLayout, selectedLayout;
	private TextView recommendMoreClick, boutiqueMoreClick, selectedMoreClick;

	/**
	 * Read from the fragment arguments in onCreateView and sent with every book request, including
	 * reloads.
	 */
	private String type;

	/**
	 * onClick reads the ad from this container's "ad_data" tag, which is set only once an ad has
	 * been shown, so a click before that does nothing.
	 */
	private RelativeLayout adLayout;
	private ImageView adImage;

	/**
	 * Used instead of adImage for a three-image ad; showImageAd and showSingleAd each make exactly
	 * one of the two visible.
	 */
	private LinearLayout smallImageLayout;
	private ImageView adSmallImage01;
	private ImageView adSmallImage02;
	private ImageView adSmallImage03;

	/**
	 * stopAutoScroll sets both back to null because a cancelled Timer cannot schedule again and a
	 * TimerTask cannot be scheduled twice; startAutoScroll rebuilds whichever is null.
	 */
	private Timer timer = null;
	private TimerTask timerTask;
	/**
	 * Bound to the Looper of the thread that creates the fragment, so loadAd runs there rather
	 * than on the Timer's own thread; the message's what and content are ignored.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message message) {
			loadAd();
			super.handleMessage(message);
		}

	};

	/**
	 * Keeps type in the arguments Bundle, which the framework keeps when it recreates the
	 * fragment; onCreateView reads it back under the same "type" key.
	 */
	public static AudioBookFragment newInstance(String type){
		AudioBookFragment audioBookFragment = new AudioBookFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		audioBookFragment.setArguments(args);
		return audioBookFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		type = getArguments().getString("type");
		View rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "audio_nove_fragment_layout"), container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		contentWidget = (ContentWidget) rootView.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));

		recommendGridview = (NoScrollGridview) rootView.findViewById(ResourceUtil.getId(getActivity(), "recommend_gridview"));
		boutiqueGridview = (NoScrollGridview) rootView.findViewById(ResourceUtil.getId(getActivity(), "boutique_gridview"));
		boutiqueGridview = (NoScrollGridview) rootView.findViewById(ResourceUtil.getId(getActivity(), "boutique_gridview"));
		selectedGridview = (NoScrollGridview) rootView.findViewById(ResourceUtil.getId(getActivity(), "selected_gridview"));
		
		recommendLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "recommend_layout"));
		boutiqueLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "boutique_layout"));
		selectedLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "selected_layout"));
		
		recommendMoreClick = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "recommend_more_click"));
		boutiqueMoreClick = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "boutique_more_click"));
		selectedMoreClick = (TextView) rootView.findViewById(ResourceUtil.getId(getActivity(), "selected_more_click"));
		
		adLayout = (RelativeLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "ad_layout"));
		adImage = (ImageView) rootView.findViewById(ResourceUtil.getId(getActivity(), "ad_image"));
		smallImageLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getId(getActivity(), "small_image_layout"));
		adSmallImage01 = (ImageView) rootView.findViewById(ResourceUtil.getId(getActivity(), "ad_small_image_01"));
		adSmallImage02 = (ImageView) rootView.findViewById(ResourceUtil.getId(getActivity(), "ad_small_image_02"));
		adSmallImage03 = (ImageView) rootView.findViewById(ResourceUtil.getId(getActivity(), "ad_small_image_03"));

		// Adapters start empty; showBooks later passes the server lists in through setBooks.
		recommendAdapter = new AudioMainGridAdapter(getActivity(), new ArrayList<AudioBookInfo>());
		boutiqueAdapter = new AudioMainGridAdapter(getActivity(), new ArrayList<AudioBookInfo>());
		selectedAdapter = new AudioMainGridAdapter(getActivity(), new ArrayList<AudioBookInfo>());

		recommendGridview.setAdapter(recommendAdapter);
		boutiqueGridview.setAdapter(boutiqueAdapter);
		selectedGridview.setAdapter(selectedAdapter);

		recommendGridview.setItemClick(true);
		boutiqueGridview.setItemClick(true);
		selectedGridview.setItemClick(true);

		recommendGridview.setOnItemClickListener(this);
		boutiqueGridview.setOnItemClickListener(this);
		selectedGridview.setOnItemClickListener(this);

		recommendMoreClick.setOnClickListener(this);
		boutiqueMoreClick.setOnClickListener(this);
		selectedMoreClick.setOnClickListener(this);

		contentWidget.setOnContentListener(this);

		adLayout.setOnClickListener(this);

		// Books and ad are requested only when online; otherwise the empty state is shown, from
		// which onContentReload retries the books but not the ad.
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadBooks(type);
			loadAd();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}

	}

	/**
	 * The POST runs in doInBackground on a background thread and the reply is handled in
	 * onPostExecute on the UI thread.
	 */
	private void loadBooks(final String audioType) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return requestBooks(params);
			}

			// Sends audioType as a form field; a null or empty response is treated as failure by
			// showResult.
			protected String requestBooks(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("audioType", audioType);
				final String url = "https://api.audio-service.example/audioCity/main";
				String result = HttpHunter.postMap(getActivity(), url, map);
				return result;
			}

			protected void onPostExecute(String result) {
				showResult(result);
			}

			// Skipped once the activity is gone or finishing, since the reply can arrive after the
			// fragment is detached. Example: {"ret":"1","data":"{...}"} is parsed into an
			// AudioBookRoot and shown, while {"ret":"0","msg":"x"} toasts x and shows empty. A ret
			// of "1" with missing or empty data leaves the content view with unchanged grids.
			protected void showResult(String result) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					// Content is shown up front, so each failing branch below only has to switch
					// to empty. A malformed body is caught and only logged, leaving this content
					// view in place.
					contentWidget.showContent();
					String netError = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject obj = new JSONObject(result);
							if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
								if (obj.has("data") && !TextUtils.isEmpty(obj.getString("data"))) {
									String data = obj.getString("data");
									AudioBookRoot bookRoot = new Gson().fromJson(data, AudioBookRoot.class);
									if (bookRoot != null) {
										showBooks(bookRoot);
									}
								}
							} else {
								// Falls back to the generic network-error text when the server
								// sends no message.
								String msg = netError;
								if (obj.has("msg") && !TextUtils.isEmpty(obj.getString("msg"))) {
									msg = obj.getString("msg");
								}
								APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
								contentWidget.showEmpty();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						contentWidget.showEmpty();
						APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
					}
				}
			}

		}.execute();
	}

	/**
	 * Each section is filled when its list is non-empty and hidden otherwise; nothing here makes a
	 * hidden layout visible again.
	 */
	public void showBooks(AudioBookRoot audioBookRoot) {
		contentWidget.showContent();

		if (audioBookRoot.getNewBookRecommend().size() > 0) {
			recommendAdapter.setBooks(audioBookRoot.getNewBookRecommend());
		} else {
			recommendLayout.setVisibility(View.GONE);
		}

		if (audioBookRoot.getPopularNovel().size() > 0) {
			boutiqueAdapter.setBooks(audioBookRoot.getPopularNovel());
		} else {
			boutiqueLayout.setVisibility(View.GONE);
		}

		if (audioBookRoot.getKtSelection().size() > 0) {
			selectedAdapter.setBooks(audioBookRoot.getKtSelection());
		} else {
			selectedLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked grid is found through its adapter, so one handler serves all three grids.
		// The chosen AudioBookInfo is serialised with Gson and passed to the detail screen as the
		// "json" extra.
		AudioMainGridAdapter bookAdapter = (AudioMainGridAdapter) parent.getAdapter();
		AudioBookInfo bookInfo = bookAdapter.getBooks().get(position);
		Intent intent = new Intent(getActivity(), AudioBookDetailActivity.class);
		intent.putExtra("json", new Gson().toJson(bookInfo).toString());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The "more" links open the list screen with a fixed type code and a section title. The ad
		// container forwards the click to the ad object stored in its tag.
		if (recommendMoreClick == v) {
			Intent intent = new Intent(getActivity(), AudioBookListActivity.class);
			intent.putExtra("type", "26001");
			intent.putExtra("title", getString(ResourceUtil.getStringId(getActivity(), "audio_newbookrecommend_title")));
			startActivity(intent);
		} else if (boutiqueMoreClick == v) {
			Intent intent = new Intent(getActivity(), AudioBookListActivity.class);
			intent.putExtra("type", "26002");
			intent.putExtra("title", getString(ResourceUtil.getStringId(getActivity(), "audio_popularnovel_title")));
			startActivity(intent);
		} else if (selectedMoreClick == v) {
			Intent intent = new Intent(getActivity(), AudioBookListActivity.class);
			intent.putExtra("type", "26003");
			intent.putExtra("title", getString(ResourceUtil.getStringId(getActivity(), "audio_ktselection_title")));
			startActivity(intent);
		} else if (adLayout == v) {
			NativeADDataRef adData = (NativeADDataRef) v.getTag(ResourceUtil.getId(getActivity(), "ad_data"));
			if (adData != null) {
				adData.onClicked(v);
			}
		}
	}

	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(getActivity())) {
			contentWidget.showLoading();
			loadBooks(type);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Created lazily on the first loadAd and then reused, so the listener is registered once and
	 * every later loadAD call reports to it.
	 */
	NativeAD nativeAD;

	public void loadAd() {
		if (nativeAD == null) {
			nativeAD = new NativeAD(getActivity(), "YOUR_APP_ID", "YOUR_POS_ID", new NativeAD.NativeAdListener() {
				// Only the first ad of the list is shown; a null or empty list hides the
				// container.
				public void onADLoaded(List<NativeADDataRef> list) {
					if (list != null && list.size() > 0) {
						NativeADDataRef adItem = list.get(0);
						// 3: three-image ad pattern
						if (adItem.getAdPatternType() == 3) {
							showImageAd(adItem, adLayout, adImage, smallImageLayout, adSmallImage01, adSmallImage02, adSmallImage03);
						} else {
							showSingleAd(adItem, adLayout, adImage, smallImageLayout);
						}
					} else {
						if (adLayout.getVisibility() != View.GONE) {
							adLayout.setVisibility(View.GONE);
						}
					}
				}

				// The failure callbacks only log, leaving any ad already shown in place.
				public void onNoAD(AdError adError) {
					LogUtil.e("showad", "TencentNative onNoAD:" + adError.getErrorMsg());
				}

				public void onADStatusChanged(NativeADDataRef arg0) {
					LogUtil.e("showad", "TencentNative onADStatusChanged:");
				}

				public void onADError(NativeADDataRef arg0, AdError adError) {
					LogUtil.e("showad", "TencentNative onADError:" + adError.getErrorMsg());
				}
			});
		}
		// Runs on every call, both for the first load and for each timer reload, requesting one ad
		// each time.
		nativeAD.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);
		nativeAD.loadAD(1);
	}

	/**
	 * Reports an exposure, tags adLayout with the ad for onClick, shows the large image and hides
	 * the three-image row. The image skips Picasso's memory cache, placeholder and fade. Does
	 * nothing once the activity is gone or finishing.
	 */
	public void showSingleAd(NativeADDataRef adItem, RelativeLayout adLayout, ImageView adImage, LinearLayout smallImageLayout) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			adItem.onExposured(adLayout);
			adLayout.setTag(ResourceUtil.getId(getActivity(), "ad_data"), adItem);
			adImage.setVisibility(View.VISIBLE);
			smallImageLayout.setVisibility(View.GONE);
			Picasso.with(getActivity()).load(adItem.getImgUrl()).skipMemoryCache().priority(Picasso.Priority.HIGH).noFade().noPlaceholder().into(adImage);
			if (adLayout.getVisibility() != View.VISIBLE) {
				adLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same steps as showSingleAd, but the three small images come from entries 0, 1 and 2 of
	 * getImgList, so the ad must carry at least three image URLs; the large image is hidden.
	 */
	public void showImageAd(NativeADDataRef adItem, RelativeLayout adLayout, ImageView adImage, LinearLayout smallImageLayout, ImageView adSmallImage01, ImageView adSmallImage02, ImageView adSmallImage03) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			adItem.onExposured(adLayout);
			adLayout.setTag(ResourceUtil.getId(getActivity(), "ad_data"), adItem);
			smallImageLayout.setVisibility(View.VISIBLE);
			adImage.setVisibility(View.GONE);
			Picasso.with(getActivity()).load(adItem.getImgList().get(0)).into(adSmallImage01);
			Picasso.with(getActivity()).load(adItem.getImgList().get(1)).into(adSmallImage02);
			Picasso.with(getActivity()).load(adItem.getImgList().get(2)).into(adSmallImage03);
			if (adLayout.getVisibility() != View.VISIBLE) {
				adLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/** 启动定时重新加载广告 */
	private void startAutoScroll() {
		if (timer == null) {
			timer = new Timer();
		}

		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					// what is set to 1, but handleMessage does not read it.
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			};
		}

		if (timer != null && timerTask != null) {
			// The first run comes 6000 ms after scheduling and then repeats every 6000 ms, each
			// run posting one loadAd through the handler.
			timer.schedule(timerTask, 6000L, 6000L);
		}

	}

	/** 停止定时重新加载广告 */
	private void stopAutoScroll() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public void onResume(boolean isVisibleToUser) {
		startAutoScroll();
	}

	@Override
	public void onPause() {
		// BaseFragment's onPause ends page tracking, then the timer is stopped so no more ad
		// reloads are posted while paused.
		super.onPause();
		stopAutoScroll();
	}
}
