/*
 * Shows the logged-in user's profile page: avatar, nickname, signature, counts of followed users,
 * fans and book lists, plus a two-entry settings list. Each resume first draws from the locally
 * stored UserInfo, then requests fresh data by uid. A successful reply is written back to local
 * storage, and the page is drawn again from there, so local storage is the single source the view
 * reads. The count tiles open the follow, fan and book-list screens. The settings entries open
 * profile editing or a logout confirmation, and confirming logout clears the stored user and
 * closes the page.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.OnDialogClickListener;
import com.igexin.sdk.PushManager;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.SegmentItemAdapter;
import com.drabelix.reader.internal.entity.SegmentItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.KtUserInfoRequest;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.Md5Util;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.NetworkPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * @explain 我的界面
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
APActionBar.OnActionBarListener,ListLayout.OnItemClickListener{
	//顶部标题栏
	private APActionBar actionBar;
	//头像
	private ImageView portraitView;
	//用户名
	private TextView usernameView;
	//签名
	private TextView signView;
	//关注
	private LinearLayout attentionLayout;
	private TextView attentionCountView;
	//粉丝
	private LinearLayout fansLayout;
	private TextView fansCountView;
	//书单
	private LinearLayout bookListLayout;
	private TextView bookListCountView;
	//设置项目列表
	private ListLayout settingsList;
	/**
	 * Backing list for settingsList, rebuilt on every refreshView; positions from onItemClick
	 * index into it.
	 */
	private List<SegmentItem> segmentItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context,"activity_user_info"));
		// Closes at once when no user is logged in; the view fields are then left unassigned.
		if(!PreferenceStore.isLoggedIn(context)){
			finish();
		}else{
			initActionBar();
			portraitView=(ImageView)findViewById(ResourceUtil.getId(context,"image_portrait"));
			usernameView=(TextView)findViewById(ResourceUtil.getId(context,"text_username"));
			signView=(TextView)findViewById(ResourceUtil.getId(context,"text_sign"));
			attentionLayout=(LinearLayout)findViewById(ResourceUtil.getId(context,"layout_attention"));
			attentionCountView=(TextView)findViewById(ResourceUtil.getId(context,"text_view_attention"));
			fansLayout=(LinearLayout)findViewById(ResourceUtil.getId(context,"layout_fans"));
			fansCountView=(TextView)findViewById(ResourceUtil.getId(context,"text_view_fans"));
			bookListLayout=(LinearLayout)findViewById(ResourceUtil.getId(context,"layout_book_list"));
			bookListCountView=(TextView)findViewById(ResourceUtil.getId(context,"text_view_book_list"));
			settingsList=(ListLayout)findViewById(ResourceUtil.getId(context,"list_layout_one"));
			segmentItems=new ArrayList<SegmentItem>();
			attentionLayout.setOnClickListener(this);
			fansLayout.setOnClickListener(this);
			bookListLayout.setOnClickListener(this);
		}
	}
	
	/**
	 * 初始化顶部标题栏
	 */
	private void initActionBar(){
		actionBar=(APActionBar)findViewById(ResourceUtil.getId(context,"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("用户中心");
		actionBar.setOnActionBarListener(this);
	}	
	
	@Override
	public void onResume(boolean isFirst) {
		//刷新视图
		refreshView();
		//加载并刷新用户信息
		loadUserInfo();
	}
	
	/**
	 * 加载最新用户信息
	 */
	private void loadUserInfo(){
		// The reply arrives in onAsyncTaskFinish because this activity is passed as the listener.
		UserInfo currentUser=UserInfo.readFromLocal(context);
		KtUserInfoRequest request=new KtUserInfoRequest(context);
		request.setUid(currentUser.getUid());
		SimpleJsonTask.from(context, null, this).configAndExecute(request, KtUserInfoResponse.class);					
	}
	
	/**
	 * 用户信息加载完成
	 */
	private void onUserInfoLoaded(KtUserInfoResponse response){
		// Only a reply with ret "0" and a non-empty uid replaces the stored user; otherwise the
		// page keeps showing the local copy drawn on resume.
		if(response!=null&&"0".equals(response.getRet())&&
				!TextUtils.isEmpty(response.getUid())){
			//当前用户
			UserInfo.fromKtUserInfo(context, response).writeIntoLocal(context);
			//刷新界面
			refreshView();
		}
	}
	
	/**
	 * 刷新界面
	 */
	private void refreshView(){
		UserInfo currentUser=UserInfo.readFromLocal(context);
		//初始化头像
		portraitView.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context,"icon_man")));
		// An empty image path is turned into null, so Picasso loads nothing and, with
		// noPlaceholder, the default icon set just above stays. NO_CACHE skips the disk cache, so
		// a changed avatar at the same URL is fetched again.
		Picasso.with(context).load(TextUtils.isEmpty(currentUser.getImage()) ? null : currentUser.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitView);
		usernameView.setText(currentUser.getNickname());
		if(!TextUtils.isEmpty(currentUser.getPersonalizedsignature())){
			signView.setText(currentUser.getPersonalizedsignature());
		}else{
			signView.setText(context.getResources().getString(ResourceUtil.getStringId(context,"user_sign_default")));
		}
		// The counts are stored as strings and set directly as text.
		attentionCountView.setText(currentUser.getAttentioncount());
		fansCountView.setText(currentUser.getFanscount());
		bookListCountView.setText(currentUser.getBooklistcount());
		// Cleared before adding so repeated refreshes do not stack duplicate entries; the ids 1
		// and 2 must match the cases in createSegmentItem and onSegmentClick.
		segmentItems.clear();
		segmentItems.add(createSegmentItem(1));
		segmentItems.add(createSegmentItem(2));
		settingsList.setDividerResourceId(ResourceUtil.getLayoutId(context,"divider_list_user_setting"));
		settingsList.setAdapter(new SegmentItemAdapter(context, segmentItems));
		settingsList.setOnItemClickListener(this);		
	}
	
	/**
	 * 显示注销对话框
	 */
	@SuppressWarnings("deprecation")
	public void showLogoutDialog(){
		APPromptDialog.Builder.from(context).setMsg("确定要注销吗?").
		setLeftButton("确定",new OnDialogClickListener(){
			@Override
			public void onDialogClick(Dialog dialog) {
				if(dialog!=null)
					dialog.dismiss();
				// The dialog is dismissed before logout so it does not outlive the finished
				// activity.
				logout();
			}
		}).setRightButton("取消",new OnDialogClickListener(){
			@Override
			public void onDialogClick(Dialog dialog) {
				if(dialog!=null)
					dialog.dismiss();
			}
		}).create().show();

	}
	
	/**
	 * 注销
	 */
	private void logout(){
		//标记需要检查登录状态
		PreferenceStore.setNeedCheckSignStatus(this, true);
		//解除推送别名绑定
		String alias=Md5Util.md5(PreferenceStore.getUid2(this));
		// The push alias is the MD5 of the stored uid2 and must be computed the same way it was
		// bound; the unbind result is only logged.
		LogUtil.d("GetuiSdkDemo", "解除绑定别名----"+alias+"----结果----"+PushManager.getInstance().
				unBindAlias(this, alias, true));
		//清除当前用户信息
		UserInfo.readFromLocal(context).clear().writeIntoLocal(context);
		// The stored user is cleared and written back before closing, so screens that read
		// UserInfo locally see the logged-out state.
		finish();
	}	
	
	/**
	 * 创建设置项
	 */
	private SegmentItem createSegmentItem(int id){
		// An id outside 1 and 2 yields an item with no label.
		SegmentItem item=new SegmentItem();
		item.setId(id);
		switch(id){
		case 1:
			item.setLeftText("修改个人资料");
			break;
		case 2:
			item.setLeftText("注销");
			break;
		}
		return item;
	}
	
	/**
	 * 设置项点击
	 */
	private void onSegmentClick(SegmentItem item){
		switch(item.getId()){
		case 1:
			Intent intent=new Intent(context, SignActivity.class);
			intent.putExtra("todo", "todo_modify_user_info");
			startActivity(intent);
			break;
		case 2:
			//注销
			showLogoutDialog();
			break;
		}		
	}
	
	/**
	 * ActionBar 回调
	 */
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int resId, View v) {
		
	}

	@Override
	public void onAsyncTaskFinish(String taskName, Object taskResult) {
		// A reply that arrives after the page started closing is dropped, so it neither rewrites
		// the stored user nor touches views.
		if(!isFinishing()){
			onUserInfoLoaded((KtUserInfoResponse)taskResult);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The follow and fan tiles pass only a mode, with no "ouid" extra, so the list screen
		// sends a null ouid.
		if(attentionLayout==v){
			//关注
			Intent intent=new Intent(context,UserFollowListActivity.class);
			intent.putExtra("mode", "mode_attention");
			startActivity(intent);
		}else if(fansLayout==v){
			//粉丝
			Intent intent=new Intent(context,UserFollowListActivity.class);
			intent.putExtra("mode", "mode_fans");
			startActivity(intent);
		}else if(bookListLayout==v){
			//书单
			Intent intent=new Intent(context,UserBookListActivity.class);
			UserInfo currentUser=UserInfo.readFromLocal(context);
			// The book-list screen gets the uid under "uid", not "ouid".
			intent.putExtra("uid", currentUser.getUid());
			startActivity(intent);
		}	
	}
	
	/**
	 * 列表项点击回调
	 */
	@Override
	public void onItemClick(ListLayout listLayout, int position, View v) {
		SegmentItem item=null;
		if(settingsList==listLayout){
			// The range check ignores positions that do not map to a settings item.
			if(position>=0&&position<segmentItems.size()){
				item=segmentItems.get(position);
			}
		}
		if(item!=null){
			onSegmentClick(item);
		}
	}	
}
