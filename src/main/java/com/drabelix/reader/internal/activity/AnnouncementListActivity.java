/*
 * Fetches the full list of announcements from one endpoint and shows it in a pull-to-refresh list
 * wrapped by a ContentWidget that switches between loading, content and empty states.
 * loadAnnouncements runs the HTTP post on an AsyncTask's background thread and parses the JSON in
 * onPostExecute on the UI thread. The parsed items fill the announcements list, which is the same
 * list object the adapter was built with, so the list is changed in place and the adapter is then
 * notified. Loading starts in onCreate and again from the ContentWidget retry callback, in both
 * cases only when a network connection is reported.
 */
package com.drabelix.reader.internal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.adapter.AnnouncementAdapter;
import com.drabelix.reader.internal.entity.Announcement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnnouncementListActivity extends BaseActivity implements AdapterView.OnItemClickListener,APActionBar.OnActionBarListener,
	ContentWidget.OnContentListener, PTRListView.OnRefreshListener{

	private APActionBar actionBar;
	
	private ContentWidget contentWidget;		// 内容
	private PTRListView listView;

    /**
     * Handed to AnnouncementAdapter in onCreate; it must be cleared and refilled rather than
     * replaced, or the adapter would keep showing the old list.
     */
    private List<Announcement> announcements; //公告数据
    private AnnouncementAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_notification_layout"));
		
		initActionBar();
	     // set content
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this, "content_widget"));

        listView = (PTRListView) findViewById(ResourceUtil.getId(this, "list_view"));
        contentWidget.setOnContentListener(this);

        announcements = new ArrayList<Announcement>();
        adapter = new AnnouncementAdapter(this, announcements);
        listView.setAdapter(adapter);
        
     // load data
        if(APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadAnnouncements(false);
        }else {
        	contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
	}
	
	private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("公告");
        actionBar.setOnActionBarListener(this);
    }
	
	/**
	 * load data
	 * @param more
	 */
    private void loadAnnouncements(boolean more){
    	// The background step only performs the post and returns the raw body; all parsing and
    	// view updates happen in handleResponse, called from onPostExecute on the UI thread.
    	new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				return requestAnnouncements(params);
			}
			@Override
			protected void onPostExecute(String result) {
				handleResponse(result);
			}
			
			protected String requestAnnouncements(Void... params){
				Map<String, String> map = new HashMap<String, String>();
				// The request carries an empty parameter map.
				return HttpHunter.postMap(AnnouncementListActivity.this, "https://api.reader.example/notice/getAll", map);
			}
			
			protected void handleResponse(String result){
				
				// Stops before touching any view once the activity is finishing.
				if(AnnouncementListActivity.this == null || AnnouncementListActivity.this.isFinishing()){
					return;
				}
				
				String error = getString(ResourceUtil.getStringId(AnnouncementListActivity.this, "net_error"));
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject json = new JSONObject(result);
						// Success requires ret exactly "0" and a non-empty "data" field;
						// getJSONObject then throws if data is not an object, and the catch below
						// turns that into a net_error toast and the empty state.
						if(json.has("ret") && "0".equals(json.getString("ret"))){
							if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))){
								JSONObject data = json.getJSONObject("data");
								// Content is shown before the list is parsed, so a data object
								// without "notices" shows an empty list rather than the empty
								// state.
								contentWidget.showContent();
							
								announcements.clear();
								List<Announcement> noticeList = new ArrayList<Announcement>();
								if(data.has("notices")){
									Gson gson = new Gson();
									Type listType = new TypeToken<ArrayList<Announcement>>(){}.getType();
									// Gson turns the "notices" string into an
									// ArrayList<Announcement>; a null result leaves the list
									// cleared.
									noticeList = gson.fromJson(data.getString("notices"), listType);
									if(noticeList!=null){
										announcements.addAll(noticeList);
									}
								}
								adapter.notifyDataSetChanged();
							}else{
								contentWidget.showEmpty();
							}
							
						}else{
							// A non-success ret shows the server's msg when it is present and
							// non-empty, otherwise the generic net_error text.
							String errorMsg = error;
							if(json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))){
								errorMsg = json.getString("msg");
								
							}
							APUtil.toast(AnnouncementListActivity.this, errorMsg, Toast.LENGTH_SHORT);
							contentWidget.showEmpty();
						}
					} catch (Exception e) {
						e.printStackTrace();
						APUtil.toast(AnnouncementListActivity.this, error, Toast.LENGTH_SHORT);
						contentWidget.showEmpty();
					}
				}else{
					contentWidget.showEmpty();
					APUtil.toast(AnnouncementListActivity.this, getString(ResourceUtil.getStringId(AnnouncementListActivity.this, "net_error")), Toast.LENGTH_SHORT);
				}
			}
    		
    	}.execute();
    }
	
	@Override
	public void onPTRRefresh() {
		
	}
	
	@Override
	public void onPTRMore() {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	@Override
    public void onContentReload() {
        // click retry button
        if(APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadAnnouncements(false);
        }else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
    }

	@Override
	public void onActionUp(APActionBar bar) {
		finish();
	}
	@Override
	public void onAction(APActionBar bar, int action, View actionView) {
		
	}
}
