/*
 * Lists the audiobook listening history of the current user, who is the logged-in uid or "-1" when
 * logged out. initViews builds the list once, filtering PreferenceStore's full history by that uid
 * and then reversing the stored order. A swipe delete, after confirmation, removes the entry from
 * PreferenceStore and from the list. Tapping a row opens AudioBookDetailActivity with the book
 * info as JSON.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AudioBookDetailActivity;
import com.drabelix.reader.internal.adapter.AudioUserHistoryAdapter;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenu;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuCreator;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuItem;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioBookHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener,ContentWidget.OnContentListener{

	private SwipeMenuListView listView;
	
	private AudioUserHistoryAdapter historyAdapter;
	/**
	 * This is the same list instance the adapter displays, so every add, remove or reverse here
	 * must be followed by notifyDataSetChanged.
	 */
	private List<AudioBookUserHistory> histories;
	private ContentWidget contentWidget;
	private APPromptDialog dialog;
	/**
	 * Fixed once in initViews; deleteHistory uses it so a removal hits the same user's records
	 * that were listed.
	 */
	private String uid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "audio_book_fragment_list_layout"), container,false);
		initViews(v);
		return v;
	}
	
	private void initViews(View v){
		contentWidget = (ContentWidget)v.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
		listView = (SwipeMenuListView)v.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
		contentWidget.setOnContentListener(this);
		histories = new ArrayList<>();
		historyAdapter = new AudioUserHistoryAdapter(getActivity(), histories);
		listView.setAdapter(historyAdapter);
		listView.setOnItemClickListener(this);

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
					// Guards against a swipe on a row the list no longer holds.
					if(position < histories.size()){
						confirmDelete(position);
					}
					break;
				}
				return false;
			}
		});
		listView.setMenuCreator(creator);
		// Logged-out history is stored under "-1", so only entries with that uid show when no one
		// is signed in.
		if(PreferenceStore.isLoggedIn(getActivity())){
			uid = PreferenceStore.getUid2(getActivity());
		} else {
			uid = "-1";
		}
		List<AudioBookUserHistory> userHistories = PreferenceStore.getAudioHistory(getActivity());
		for(AudioBookUserHistory u : userHistories){
			if(uid.equals(u.getUid())){
				histories.add(u);
			}
		}
		if(histories.size()>0){
			// Reversing the stored order puts the last-stored entry at the top, and every later
			// position refers to this reversed list.
			Collections.reverse(histories);
			contentWidget.showContent();
			historyAdapter.notifyDataSetChanged();
		} else {
			contentWidget.showEmpty("暂无数据", false);
		}
	}

	public void confirmDelete(final int position){
		dialog = APPromptDialog.Builder.from(getActivity())
				.setMsg("确定要删除该历史记录吗?")
				.setLeftButton("确定", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						deleteHistory(position);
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

	private void deleteHistory(int position){
		// The entry is removed from the store by uid and audio id, then from the list by object,
		// so the position is only used to look it up.
		AudioBookUserHistory history = histories.get(position);
		PreferenceStore.removeAudioHistory(getActivity(), uid, history.getAudioBookInfo().getAudioId());
		histories.remove(history);
		historyAdapter.notifyDataSetChanged();
		// Deleting the last row switches to the empty state instead of leaving a blank list.
		if(histories.size() == 0){
			contentWidget.showEmpty("暂无数据", false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		AudioBookUserHistory history = histories.get(position);
		Intent intent = new Intent(getActivity(), AudioBookDetailActivity.class);
		// The book info is sent as Gson JSON under the "json" extra.
		intent.putExtra("json", new Gson().toJson(history.getAudioBookInfo()).toString());
		startActivity(intent);
	}


	/**
	 * Reload does nothing, because the list is built only once in initViews.
	 */
	@Override
	public void onContentReload() {

	}
	
}
