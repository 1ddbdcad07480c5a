/*
 * Builds the audio tab screen, where four category tabs swap a child fragment into the content
 * area and other shortcuts open search, collection, history and the player. initViews finds every
 * view by resource name through ResourceUtil, wires each clickable view to onClick, and selects
 * the first category. selectTab clears all four tabs before it marks one and replaces the child
 * fragment. The top note icon's AnimationDrawable follows playback: onResume starts or stops it
 * from the shared APUtil.mediaPlayer, and a receiver registered in onCreateView stops it on a
 * pause broadcast until onDestroy unregisters it.
 */
package com.drabelix.reader.internal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AudioBookCollectionListActivity;
import com.drabelix.reader.internal.activity.AudioBookSearchActivity;
import com.drabelix.reader.internal.activity.AudioPlayActivity;
import com.drabelix.reader.internal.activity.MyAudioBookHistoryActivity;
import com.drabelix.reader.internal.activity.SignActivity;

public class AudioTabFragment extends BaseFragment implements OnClickListener {

	private FrameLayout novelTab;
	private FrameLayout storytellingTab;
	private FrameLayout jokeTab;
	private FrameLayout crosstalkTab;
	private ImageView novelTriangle;
	private ImageView storytellingTriangle;
	private ImageView jokeTriangle;
	private ImageView crosstalkTriangle;
	private ImageView topNoteIcon;
	private FrameLayout contentLayout;
	private AnimationDrawable topNoteAnimation;
	
	private TextView searchView;
	private FrameLayout collectionTab;
	private FrameLayout historyTab;
	private FrameLayout topNoteTab;
	private BaseFragment currentFragment;
	/**
	 * selectTab switches on these values, but its case labels use the literals 1 to 4, so the
	 * constants and the labels must change together.
	 */
	private final int novelType =1;
	private final int storytellingType =2;
	private final int jokeType=3;
	private final int crosstalkType=4;
	/**
	 * These category ids go to the child fragment factories: the first to AudioBookFragment, the
	 * other three to AudioBookListFragment.
	 */
	private String novelCategoryId="27001";
	private String  storytellingCategoryId="27002";
	private String  jokeCategoryId="27003";
	private String  crosstalkCategoryId="27004";
	/**
	 * 监听音频播放
	 */
	private BroadcastReceiver playReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the pause action is handled. initViews assigns topNoteAnimation before the
			// receiver is registered, so it is set by the time a broadcast arrives.
			if ("com.drabelix.action.audio_play_to_pause".equals(action)) {// 播放到暂停
				topNoteAnimation.stop();
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(ResourceUtil.getLayoutId(
				getActivity(), "tab_audio_main_layout"), container, false);
		initViews(root);
		// Registration comes after initViews so the animation exists first. It is paired with
		// unregisterPlayReceiver in onDestroy.
		registerPlayReceiver();
		return root;
	}

	private void initViews(View root) {
		novelTab = (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "novel_click"));
		storytellingTab = (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "storytelling_click"));
		jokeTab = (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "joke_click"));
		crosstalkTab = (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "crosstalk_click"));
		novelTriangle = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "novel_triangle"));
		storytellingTriangle = (ImageView) root.findViewById(ResourceUtil
				.getId(getActivity(), "storytelling_triangle"));
		jokeTriangle = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "joke_triangle"));
		crosstalkTriangle = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "crosstalk_triangle"));
		contentLayout = (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "content_layout"));
		searchView= (TextView) root.findViewById(ResourceUtil.getId(
				getActivity(), "search_click"));
		collectionTab= (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "collection_click"));
		historyTab= (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "history_click"));
		topNoteTab= (FrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "top_note_click"));
		topNoteIcon = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "top_note_icon"));
		// The icon's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		topNoteAnimation=(AnimationDrawable)topNoteIcon.getBackground();
		
		  
		novelTab.setOnClickListener(this);
		storytellingTab.setOnClickListener(this);
		jokeTab.setOnClickListener(this);
		crosstalkTab.setOnClickListener(this);
		searchView.setOnClickListener(this);
		collectionTab.setOnClickListener(this);
		historyTab.setOnClickListener(this);
		topNoteTab.setOnClickListener(this);
		// The novel category is shown by default, so a child fragment is committed before the root
		// view is returned.
		selectTab(novelType);
		
	}

	@Override
	public void onResume(boolean isVisibleToUser) {
		// The animation runs only while the shared player exists and is playing. A null player or
		// a paused one leaves it stopped.
		if(APUtil.mediaPlayer!=null){
			if(APUtil.mediaPlayer.isPlaying()){
				topNoteAnimation.start();
			}else{
				topNoteAnimation.stop();
			}
		}else{
			topNoteAnimation.stop();
		}
	}

	@Override
	public void onClick(View view) {
		if (novelTab == view) {
			selectTab(novelType);
		} else if (storytellingTab == view) {
			selectTab(storytellingType);
		} else if (jokeTab == view) {
			selectTab(jokeType);
		} else if (crosstalkTab == view) {
			selectTab(crosstalkType);
		} else if (searchView == view) {
			Intent intent=new Intent(getActivity(),AudioBookSearchActivity.class);
			// An empty key opens the search screen with no preset query.
			intent.putExtra("key_search", "");
			startActivity(intent);
		} else if (collectionTab == view) {
			// Collection needs a signed-in user. Signed-out users are sent to SignActivity
			// instead.
			if(!PreferenceStore.isLoggedIn(getActivity())){
				startActivity(new Intent(getActivity(),SignActivity.class));
			}else{
				startActivity(new Intent(getActivity(),AudioBookCollectionListActivity.class));
			}
		} else if (historyTab == view) {
			startActivity(new Intent(getActivity(),MyAudioBookHistoryActivity.class));
		} else if (topNoteTab == view) {
			// The player screen opens only when a shared mediaPlayer already exists. Otherwise a
			// short toast is shown and nothing opens.
			if(APUtil.mediaPlayer==null){
				Toast.makeText(getActivity(), "暂无要播放的原声书籍！", Toast.LENGTH_SHORT).show();
			}else{
				startActivity(new Intent(getActivity(),AudioPlayActivity.class));
			}
		}
	}

	/**
	 * Every tab is deselected and every triangle hidden first, so exactly one ends up marked. An
	 * index outside 1 to 4 marks none and keeps the previous currentFragment.
	 */
	private void selectTab(int index) {
		novelTab.setSelected(false);
		storytellingTab.setSelected(false);
		jokeTab.setSelected(false);
		crosstalkTab.setSelected(false);
		novelTriangle.setVisibility(View.INVISIBLE);
		storytellingTriangle.setVisibility(View.INVISIBLE);
		jokeTriangle.setVisibility(View.INVISIBLE);
		crosstalkTriangle.setVisibility(View.INVISIBLE);
		switch (index) {
		case 1:
			novelTab.setSelected(true);
			novelTriangle.setVisibility(View.VISIBLE);
			// Each call builds a fresh fragment instance, so tapping the tab that is already
			// selected reloads its content.
			currentFragment=AudioBookFragment.newInstance(novelCategoryId);
			break;
		case 2:
			storytellingTab.setSelected(true); 
			storytellingTriangle.setVisibility(View.VISIBLE);
			currentFragment=AudioBookListFragment.newInstance(storytellingCategoryId);
			break;
		case 3:
			jokeTab.setSelected(true);
			jokeTriangle.setVisibility(View.VISIBLE);
			currentFragment=AudioBookListFragment.newInstance(jokeCategoryId);
			break;
		case 4:
			crosstalkTab.setSelected(true);
			crosstalkTriangle.setVisibility(View.VISIBLE);
			currentFragment=AudioBookListFragment.newInstance(crosstalkCategoryId);
			break;
		}
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace drops whatever child fragment is in content_layout, so only one category
		// fragment is attached at a time.
		transaction.replace(ResourceUtil.getId(getActivity(), "content_layout"), currentFragment);
		transaction.commit();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterPlayReceiver();
	}

	private void registerPlayReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.drabelix.action.audio_play_to_pause");
		getActivity().registerReceiver(playReceiver, filter);
	}

	private void unregisterPlayReceiver() {
		// The field is nulled after unregistering, so a second call does nothing instead of
		// throwing IllegalArgumentException for an unknown receiver.
		if (playReceiver != null) {
			getActivity().unregisterReceiver(playReceiver);
			playReceiver = null;
		}
	}
	
}
