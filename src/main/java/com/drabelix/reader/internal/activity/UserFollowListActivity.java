/*
 * Shows one of three user lists (followed users, fans or popular users), chosen by the "mode"
 * extra, with pull-to-refresh and paging. Each load sends the matching request with the stored
 * user's uid, the "ouid" extra and a page. showListResult replaces the shared users list for the
 * first page, and appendListResult adds to it. Both store nextPage, which later page requests send
 * and which turns "load more" on or off. Tapping a row opens that user's profile, and a row's
 * follow button sends an add or delete request, then flips that row's flag when the request
 * succeeds.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.UserFollowAdapter;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddAttentionRequest;
import com.drabelix.reader.internal.json.request.AttentionListRequest;
import com.drabelix.reader.internal.json.request.DelAttentionRequest;
import com.drabelix.reader.internal.json.request.FansListRequest;
import com.drabelix.reader.internal.json.request.HotUserListRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.UserListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

/**
 * @explain 粉丝、关注、热门用户列表界面
 */
public class UserFollowListActivity extends BaseActivity implements View.OnClickListener,
AdapterView.OnItemClickListener,OnItemBlockClickListener,APAsyncTask.OnAsyncTaskListener,
APActionBar.OnActionBarListener,ContentWidget.OnContentListener,PTRListView.OnRefreshListener{
	
	//顶部标题栏
	private APActionBar actionBar;
	//主体内容框架
	private ContentWidget contentWidget;
	//列表控件
	private PTRListView listView;
	//数据列表
	private List<UserListResponse.UserInfo> users;
	private UserFollowAdapter adapter;

	//标识类型
	private String mode;
	/**
	 * Other user's uid from the "ouid" extra; it is null when the extra is absent, and it is
	 * passed unchanged into every list request.
	 */
	private String ouid;
	
	//下一页
	private String nextPage;
	
	//当前用户信息
	private UserInfo currentUser;

	/**
	 * Reads the mode and ouid extras before building any view, because the title and the request
	 * type both depend on mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context,"activity_user_follow_list"));
		Intent intent=getIntent();
		if(intent!=null){
			mode=intent.getStringExtra("mode");
			ouid=intent.getStringExtra("ouid");
		}
		// Without a mode there is nothing to load, so the screen closes before any view or adapter
		// is set up.
		if(TextUtils.isEmpty(mode)){
			//关闭界面
			finish();
		}else{
			initActionBar();
			currentUser=UserInfo.readFromLocal(context);
			contentWidget=(ContentWidget)findViewById(ResourceUtil.getId(context,"content_widget"));
			listView=(PTRListView)findViewById(ResourceUtil.getId(context,"list_view"));
			contentWidget.setOnContentListener(this);
			users=new ArrayList<UserListResponse.UserInfo>();
			adapter=new UserFollowAdapter(this, users);
			// The uid read here goes into every list request and into the adapter; onResume reads it
			// again, so each request reflects the user stored locally when the screen last resumed.
			adapter.setCurrentUid(currentUser.getUid());
			adapter.setClickListener(this);
			listView.setAdapter(adapter);
			listView.setOnRefreshListener(this);
			listView.setEnableRefresh(true);
			listView.setOnItemClickListener(this);
		}
	}

	/**
	 * 初始化顶部标题栏
	 */
	private void initActionBar(){
		actionBar=(APActionBar)findViewById(ResourceUtil.getId(context,"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Only "mode_attention", "mode_fans" and "mode_hot_user" set a title; any other non-empty
		// mode leaves it unset, and loadData and loadMoreData then send no request.
		if("mode_attention".equals(mode)){
			actionBar.setTitle("关注");
		}else if("mode_fans".equals(mode)){
			actionBar.setTitle("粉丝");
		}else if("mode_hot_user".equals(mode)){
			actionBar.setTitle("热门用户");
		}
		actionBar.setOnActionBarListener(this);
	}	
	
	/**
	 * Runs on every resume, not only the first, so returning to this screen reloads page one and
	 * replaces whatever pages were shown.
	 */
	@Override
	protected void onResume(boolean isFirst) {
		currentUser=UserInfo.readFromLocal(context);
		adapter.setCurrentUid(currentUser.getUid());
		//检查网络并加载初始数据
		if(APUtil.isNetConnected(this)){
			contentWidget.showLoading();
			loadData();
		}else{
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 加载初始数据
	 */
	private void loadData(){
		// Picks the first-page loader for the current mode; callers show the loading state or a
		// refresh indicator before calling it.
		if("mode_attention".equals(mode)){
			//关注
			loadAttentionList();
		}else if("mode_fans".equals(mode)){
			//粉丝
			loadFansList();
		}else if("mode_hot_user".equals(mode)){
			//热门用户
			loadHotUserList();
		}
	}
	
	/**
	 * 加载更多数据
	 */
	private void loadMoreData(){
		// Same dispatch as loadData, but each branch requests nextPage and appends to the list
		// instead of replacing it.
		if("mode_attention".equals(mode)){
			//关注
			loadMoreAttentionList();
		}else if("mode_fans".equals(mode)){
			//粉丝
			loadMoreFansList();
		}else if("mode_hot_user".equals(mode)){
			//热门用户
			loadMoreHotUserList();
		}
	}	
	
	/**
	 * 加载关注列表
	 */
	private void loadAttentionList(){
		// The three first-page loaders differ only in request class: each sends page "1" and hands
		// the parsed UserListResponse, or null, to showListResult.
		AttentionListRequest keyRequest=new AttentionListRequest(this);
		keyRequest.setUid(currentUser.getUid());
		keyRequest.setOuid(ouid);
		keyRequest.setPage("1");
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener(){
			@Override
			public void onAsyncTaskFinish(String tag, Object object) {
				showListResult((UserListResponse)object);
			}}).configAndExecute(keyRequest,UserListResponse.class);		
	}
	
	/**
	 * 加载粉丝列表
	 */
	private void loadFansList(){
		FansListRequest keyRequest=new FansListRequest(this);
		keyRequest.setUid(currentUser.getUid());
		keyRequest.setOuid(ouid);
		keyRequest.setPage("1");
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener(){
			@Override
			public void onAsyncTaskFinish(String tag, Object object) {
				showListResult((UserListResponse)object);
			}}).configAndExecute(keyRequest,UserListResponse.class);			
	}
	
	/**
	 * 加载热门用户列表
	 */
	private void loadHotUserList(){
		HotUserListRequest keyRequest=new HotUserListRequest(this);
		keyRequest.setUid(currentUser.getUid());
		keyRequest.setOuid(ouid);
		keyRequest.setPage("1");
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener(){
			@Override
			public void onAsyncTaskFinish(String tag, Object object) {
				showListResult((UserListResponse)object);
			}}).configAndExecute(keyRequest,UserListResponse.class);			
	}
	
	/**
	 * 显示首次加载列表结果
	 */
	private void showListResult(UserListResponse response){
		// Ends the pull-to-refresh indicator before looking at the result, so it stops on success,
		// on a server error and on a null response alike.
		listView.notifyRefreshComplete();
		if(response!=null){
			// A ret of "0" marks success; any other value counts as a server error.
			if("0".equals(response.getRet())){		
				//加载成功
				contentWidget.showContent();
				// Clearing first makes a refresh replace the list instead of adding duplicates; a
				// null userlist leaves the list empty.
				users.clear();
				if(response.getUserlist()!=null)
					users.addAll(response.getUserlist());
				adapter.notifyDataSetChanged();
				//下一页
				nextPage= response.getNextpage();
				// Example: page one returns nextpage "2", so setHasMore(true); the next load-more
				// sends "2", and if that reply carries an empty nextpage, setHasMore(false) turns
				// paging off.
				if(TextUtils.isEmpty(nextPage)){
					listView.setHasMore(false);
				}else{
					listView.setHasMore(true);
				}
			}else{
				contentWidget.showEmpty();
				//返回错误提示
				String errorMessage=response.getMsg();
				// The server's msg is shown when present; otherwise the generic network error
				// string is shown instead.
				APUtil.toast(this, TextUtils.isEmpty(errorMessage)?getString(ResourceUtil.getStringId(context,"net_error")):errorMessage,Toast.LENGTH_SHORT);
			}			
		}else{
			contentWidget.showEmpty();
			//请求失败
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 加载关注更多列表
	 */
	private void loadMoreAttentionList(){
		// The three load-more methods send the stored nextPage instead of "1" and route the reply
		// to appendListResult.
		AttentionListRequest keyRequest=new AttentionListRequest(this);
		keyRequest.setUid(currentUser.getUid());
		keyRequest.setOuid(ouid);
		keyRequest.setPage(nextPage);
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener(){
			@Override
			public void onAsyncTaskFinish(String tag, Object object) {
				appendListResult((UserListResponse)object);
			}}).configAndExecute(keyRequest,UserListResponse.class);
	}
	
	/**
	 * 加载粉丝更多列表
	 */
	private void loadMoreFansList(){
		FansListRequest keyRequest=new FansListRequest(this);
		keyRequest.setUid(currentUser.getUid());
		keyRequest.setOuid(ouid);
		keyRequest.setPage(nextPage);
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener(){
			@Override
			public void onAsyncTaskFinish(String tag, Object object) {
				appendListResult((UserListResponse)object);
			}}).configAndExecute(keyRequest,UserListResponse.class);
	}
	
	/**
	 * 加载热门用户更多列表
	 */
	private void loadMoreHotUserList(){
		HotUserListRequest keyRequest=new HotUserListRequest(this);
		keyRequest.setUid(currentUser.getUid());
		keyRequest.setOuid(ouid);
		keyRequest.setPage(nextPage);
		SimpleJsonTask.from(this, null, new APAsyncTask.OnAsyncTaskListener(){
			@Override
			public void onAsyncTaskFinish(String tag, Object object) {
				appendListResult((UserListResponse)object);
			}}).configAndExecute(keyRequest,UserListResponse.class);
	}	
	
	/**
	 * 追加查询结果列表
	 */
	private void appendListResult(UserListResponse response){
		// Ends the load-more indicator first, whatever the outcome, so the footer never stays
		// spinning.
		listView.notifyMoreComplete();
		if(response!=null){
			if("0".equals(response.getRet())){		
				//加载成功
				if(response.getUserlist()!=null)
					users.addAll(response.getUserlist());
				adapter.notifyDataSetChanged();
				//下一页
				nextPage= response.getNextpage();
				if(TextUtils.isEmpty(nextPage)){
					listView.setHasMore(false);
				}else{
					listView.setHasMore(true);
				}
			}else{
				//返回错误提示
				String errorMessage=response.getMsg();
				// Unlike the first-page case, a failed page leaves the already loaded rows on
				// screen and keeps nextPage, so another load-more asks for the same page again.
				APUtil.toast(this, TextUtils.isEmpty(errorMessage)?getString(ResourceUtil.getStringId(context,"net_error")):errorMessage,Toast.LENGTH_SHORT);
			}			
		}else{
			//请求失败
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}
	}	
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * 切换关注状态
	 */
	private void toggleAttention(final UserListResponse.UserInfo user){
		// The progress dialog opened here is closed in onAttentionResult, which both request
		// callbacks call.
		showProgressDialog(getString(ResourceUtil.getStringId(context,"net_loading")));
		// Isattention "1" means the current user already follows this row's user, so a tap sends a
		// delete; any other value sends an add. In both requests uid is the current user and ouid
		// is the row's user.
		if("1".equals(user.getIsattention())){
			//取消关注
			DelAttentionRequest delAttentionRequest=new DelAttentionRequest(context);
			delAttentionRequest.setUid(currentUser.getUid());
			delAttentionRequest.setOuid(user.getUid());
			SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener(){
				@Override
				public void onAsyncTaskFinish(String tag, Object object) {
					onAttentionResult(user,(JsonResponse)object);
				}}).configAndExecute(delAttentionRequest, JsonResponse.class);
		}else{
			//添加关注
			AddAttentionRequest addAttentionRequest=new AddAttentionRequest(context);
			addAttentionRequest.setUid(currentUser.getUid());
			addAttentionRequest.setOuid(user.getUid());
			SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener(){
				@Override
				public void onAsyncTaskFinish(String tag, Object object) {
					onAttentionResult(user,(JsonResponse)object);
				}}).configAndExecute(addAttentionRequest, JsonResponse.class);			
		}
	}
	
	/**
	 * 显示关注操作结果
	 */
	private void onAttentionResult(UserListResponse.UserInfo user,JsonResponse response){
		// The same user object lives in the users list, so flipping its flag below and notifying
		// the adapter redraws that row without reloading the list.
		dismissProgressDialog();
		if(response!=null){
			// Only a successful reply flips the flag; on error or a null response the row keeps
			// its old state.
			if("0".equals(response.getRet())){
				//操作成功
				if("1".equals(user.getIsattention())){
					user.setIsattention("0");
				}else{
					user.setIsattention("1");
				}
				adapter.notifyDataSetChanged();
			}else{
				//返回错误提示
				String errorMessage=response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(errorMessage)?getString(ResourceUtil.getStringId(context,"net_error")):errorMessage,Toast.LENGTH_SHORT);
			}			
		}else{
			//请求失败
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}		
	}
	
	/**
	 * ActionBar点击回调
	 */
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int resId, View v) {
		
	}

	@Override
	public void onPTRRefresh() {
		//检查网络并加载数据
		if(APUtil.isNetConnected(this)){
			loadData();
		}else{
			// No request is sent while offline, so no callback will end the refresh indicator; it
			// has to be ended here. Unlike onResume, the current rows stay visible.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}		
	}

	@Override
	public void onPTRMore() {
		//检查网络并加载数据
		if(APUtil.isNetConnected(this)){
			loadMoreData();
		}else{
			// Same as the refresh case: the load-more footer is ended here because no
			// appendListResult call follows.
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}			
	}

	/**
	 * 列表项点击，这里仅仅响应查看用户详情
	 * 任何对于可点点击子对象的交互在onItemBlockClick中处理
	 * @param parent 列表对象
	 * @param view 被点击的列表项
	 * @param position 列表项序号
	 * @param id 列表项编号
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//任意点击列表项显示用户信息
		UserListResponse.UserInfo user=adapter.getItem(position);
		// The profile screen receives only the tapped user's uid, under the "ouid" extra.
		Intent intent=new Intent(this, NewUserInfoActivity.class);
		intent.putExtra("ouid", user.getUid());
		startActivity(intent);		
	}

	/**
	 * 响应列表项中的可点击对象如“关注”/“取消关注”
	 * @param parent 列表对象
	 * @param view 列表项内部可点击按钮对象
	 * @param position 列表项序号
	 * @param blockType 可点击按钮类型
	 */
	@Override
	public void onItemBlockClick(View parent, View view, int position,
			int blockType) {
		// Positions outside the adapter's range are ignored, so a stale callback cannot read past
		// the end of the list.
		if(position>=0&&position<adapter.getCount()){
			UserListResponse.UserInfo user=adapter.getItem(position);
			// Block type 1 is the follow/unfollow button; other block types are ignored. A user
			// who is not logged in is sent to the sign-in screen and no request is made.
			if(1==blockType){
				//响应“关注/取消关注”按钮
				if(!PreferenceStore.isLoggedIn(this)){
					//没有登录启动登录界面
					startActivity(new Intent(this, SignActivity.class)); 
				}else{
					toggleAttention(user);
				}			
			}
		}		
	
	}

	@Override
	public void onContentReload() {
		//重新加载数据
		//检查网络并加载初始数据
		if(APUtil.isNetConnected(this)){
			// Same path as onResume: shows the full-screen loading state and reloads page one, or
			// shows the empty state and a toast when offline.
			contentWidget.showLoading();
			loadData();
		}else{
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),Toast.LENGTH_SHORT);
		}		
	}

}
