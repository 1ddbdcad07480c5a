/*
 * Shows another user's profile, identified by the "ouid" intent extra, and lets the local user
 * follow or unfollow them or, as an admin, freeze their account. onCreate binds views and click
 * listeners. The first onResume checks the network and calls loadUserInfo, which sends the local
 * uid and the target uid and decides isSelf. The reply flows through onUserInfoLoaded into
 * bindUserInfo, which keeps it in otherUserInfo. The follow and freeze actions need that stored
 * reply and report back through their own callbacks. Every server reply counts as success only
 * when ret is "0"; otherwise the server msg, or the net_error string when it is empty, is toasted.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddAttentionRequest;
import com.drabelix.reader.internal.json.request.DelAttentionRequest;
import com.drabelix.reader.internal.json.request.FreezeAccountRequest;
import com.drabelix.reader.internal.json.request.KtUserInfoRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.NetworkPolicy;
/**
 * 用户个人中心
 */
public class OtherUserInfoActivity extends BaseActivity implements View.OnClickListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener {
	private ContentWidget contentWidget;
	private ImageView portraitImage;
	private TextView usernameText;
	private TextView signText;
	private LinearLayout attentionLayout;
	private TextView attentionCountText;
	private LinearLayout fansLayout;
	private TextView fansCountText;
	private LinearLayout bookListLayout;
	private TextView bookListCountText;
	private TextView followButton;
	private TextView freezeButton;
	/**
	 * Target user id taken from the "ouid" extra; sent as ouid in profile and attention requests,
	 * as uid in the freeze request, and forwarded to the follow-list and book-list screens.
	 */
	private String otherUid;
	/**
	 * Last successful profile reply; null until loaded, and while null the follow and freeze
	 * actions do nothing and the follow button stays hidden.
	 */
	private KtUserInfoResponse otherUserInfo;
	private APActionBar actionBar;
	/**
	 * True when the target uid equals the locally stored uid; it hides the follow button and keeps
	 * the freeze button hidden.
	 */
	private boolean isSelf;
	private TextView closeAdButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_other_user_info"));
		Intent intent = getIntent();
		if(intent != null) {
			otherUid = intent.getStringExtra("ouid");
		}
		// Starts false; loadUserInfo only ever sets it to true.
		isSelf = false;
		initActionBar();
		contentWidget = (ContentWidget)findViewById(ResourceUtil.getId(context, "content_widget"));
		portraitImage = (ImageView)findViewById(ResourceUtil.getId(context, "image_portrait"));
		usernameText = (TextView)findViewById(ResourceUtil.getId(context, "text_username"));
		signText = (TextView)findViewById(ResourceUtil.getId(context, "text_sign"));
		attentionLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "layout_attention"));
		attentionCountText = (TextView)findViewById(ResourceUtil.getId(context, "text_view_attention"));
		fansLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "layout_fans"));
		fansCountText = (TextView)findViewById(ResourceUtil.getId(context, "text_view_fans"));
		bookListLayout = (LinearLayout)findViewById(ResourceUtil.getId(context, "layout_book_list"));
		bookListCountText = (TextView)findViewById(ResourceUtil.getId(context, "text_view_book_list"));
		followButton = (TextView)findViewById(ResourceUtil.getId(context, "text_view_follow"));
		freezeButton = (TextView)findViewById(ResourceUtil.getId(context, "text_view_freeze"));
		closeAdButton = (TextView)findViewById(ResourceUtil.getId(context, "close_btn"));
		attentionLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		bookListLayout.setOnClickListener(this);
		followButton.setOnClickListener(this);
		freezeButton.setOnClickListener(this);
		closeAdButton.setOnClickListener(this);
	}
	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("用户中心");
		actionBar.setOnActionBarListener(this);
	}
	@Override
	public void onResume(boolean fromCreated) {
		// Only the resume that follows creation loads data, so returning from the follow or book
		// lists keeps the profile already shown.
		if(fromCreated) {
			if(APUtil.isNetConnected(this)) {
				contentWidget.showLoading();
				loadUserInfo();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}
	private void loadUserInfo() {
		UserInfo userInfo = UserInfo.readFromLocal(context);
		KtUserInfoRequest req = new KtUserInfoRequest(context);
		req.setUid(userInfo.getUid());
		req.setOuid(otherUid);
		// isSelf is set before the request goes out, so bindUserInfo and refreshFollowButton see
		// it when the reply arrives.
		if(otherUid.equals(userInfo.getUid())) {
			isSelf = true;
		}
		SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
			@Override
			public void onAsyncTaskFinish(String taskType, Object data) {
				onUserInfoLoaded((KtUserInfoResponse)data);
			}
		}).configAndExecute(req, KtUserInfoResponse.class);
	}
	private void onUserInfoLoaded(KtUserInfoResponse response) {
		if(response != null) {
			// With a non-null reply whose ret is not "0", or with a null reply, the screen shows
			// the empty state, from which onContentReload can retry.
			if("0".equals(response.getRet())) {
				contentWidget.showContent();
				bindUserInfo(response);
			} else {
				contentWidget.showEmpty();
				String msg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	private void toggleAttention() {
		if(otherUserInfo != null) {
			// The progress dialog is dismissed in onAttentionChanged, which both branches below
			// route to.
			showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
			// "1" means the local user already follows the target, so the click unfollows; any
			// other value, including null, sends a follow request.
			if("1".equals(otherUserInfo.getIsattention())) {
				UserInfo userInfo = UserInfo.readFromLocal(context);
				DelAttentionRequest req = new DelAttentionRequest(context);
				req.setUid(userInfo.getUid());
				req.setOuid(otherUid);
				SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
					@Override
					public void onAsyncTaskFinish(String taskType, Object data) {
						onAttentionChanged((JsonResponse) data);
					}
				}).configAndExecute(req, JsonResponse.class);
			} else {
				UserInfo userInfo = UserInfo.readFromLocal(context);
				AddAttentionRequest req = new AddAttentionRequest(context);
				req.setUid(userInfo.getUid());
				req.setOuid(otherUid);
				SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
					@Override
					public void onAsyncTaskFinish(String taskType, Object data) {
						onAttentionChanged((JsonResponse) data);
					}
				}).configAndExecute(req, JsonResponse.class);
			}
		}
	}
	private void onAttentionChanged(JsonResponse response) {
		dismissProgressDialog();
		if(response != null) {
			if("0".equals(response.getRet())) {
				// The flag is flipped locally instead of refetching the profile; for example "1"
				// becomes "0" and the button switches to the add-attention text. The follower
				// counts shown are not updated.
				if(otherUserInfo != null) {
					if("1".equals(otherUserInfo.getIsattention())) {
						otherUserInfo.setIsattention("0");
					} else {
						otherUserInfo.setIsattention("1");
					}
					refreshFollowButton();
				}
			} else {
				String msg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	private void freezeAccount() {
		if(otherUserInfo != null) {
			showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
			UserInfo userInfo = UserInfo.readFromLocal(context);
			FreezeAccountRequest req = new FreezeAccountRequest(context);
			// Unlike the attention requests, uid here is the target account and the local user's
			// id goes in adminuid.
			req.setUid(otherUid);
			req.setAdminuid(userInfo.getUid());
			SimpleJsonTask.from(context, null, new APAsyncTask.OnAsyncTaskListener() {
				@Override
				public void onAsyncTaskFinish(String taskType, Object data) {
					onFreezeResult((JsonResponse) data);
				}
			}).configAndExecute(req, JsonResponse.class);
		}
	}
	private void onFreezeResult(JsonResponse response) {
		dismissProgressDialog();
		if(response != null) {
			// On success the server msg is shown, with "已禁言" as the text when it is empty.
			if("0".equals(response.getRet())) {
				String msg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(msg) ? "已禁言" : msg, Toast.LENGTH_SHORT);
			} else {
				String msg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	private void bindUserInfo(KtUserInfoResponse response) {
		otherUserInfo = response;
		// The default icon is set first so it remains when the portrait URL is empty or fails to
		// load. The empty URL is turned into null before it reaches Picasso. NO_CACHE bypasses the
		// HTTP cache, so the portrait is fetched from the network again.
		portraitImage.setImageDrawable(context.getResources().getDrawable(ResourceUtil.getDrawableId(context, "icon_man")));
		Picasso.with(context).load(TextUtils.isEmpty(response.getImage()) ? null : response.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitImage);
		usernameText.setText(response.getNickname());
		// An empty or missing signature falls back to the user_sign_default string.
		if(!TextUtils.isEmpty(response.getPersonalizedsignature())) {
			signText.setText(response.getPersonalizedsignature());
		} else {
			signText.setText(context.getResources().getString(ResourceUtil.getStringId(context, "user_sign_default")));
		}
		attentionCountText.setText(response.getAttentioncount());
		fansCountText.setText(response.getFanscount());
		bookListCountText.setText(response.getBookscount());
		// Runs after otherUserInfo is assigned above, so the button reflects the fresh isattention
		// value.
		refreshFollowButton();
		UserInfo userInfo = UserInfo.readFromLocal(context);
		// Reset to hidden on every bind; it becomes visible only when the local user's isadmin is
		// "1" and the profile is not their own.
		freezeButton.setVisibility(View.GONE);
		if(!isSelf && "1".equals(userInfo.getIsadmin())) {
			freezeButton.setVisibility(View.VISIBLE);
		}
	}
	private void refreshFollowButton() {
		// The follow button is hidden on one's own profile and also when no profile has been
		// loaded yet.
		if(isSelf) {
			followButton.setVisibility(View.GONE);
		} else {
			followButton.setVisibility(View.VISIBLE);
			if(otherUserInfo != null) {
				if("1".equals(otherUserInfo.getIsattention())) {
					followButton.setText(context.getResources().getString(ResourceUtil.getStringId(context, "str_is_attention")));
				} else {
					followButton.setText(context.getResources().getString(ResourceUtil.getStringId(context, "str_add_attention")));
				}
			} else {
				followButton.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing the view instance with each stored view.
		if(followButton == v) {
			toggleAttention();
		} else if(attentionLayout == v) {
			Intent intent = new Intent(context, UserFollowListActivity.class);
			// The follow-list screen receives a mode string plus ouid, while the book-list screen
			// below receives the same id under "uid".
			intent.putExtra("mode", "mode_attention");
			intent.putExtra("ouid", otherUid);
			startActivity(intent);
		} else if(fansLayout == v) {
			Intent intent = new Intent(context, UserFollowListActivity.class);
			intent.putExtra("mode", "mode_fans");
			intent.putExtra("ouid", otherUid);
			startActivity(intent);
		} else if(bookListLayout == v) {
			Intent intent = new Intent(context, UserBookListActivity.class);
			intent.putExtra("uid", otherUid);
			startActivity(intent);
		} else if(freezeButton == v) {
			freezeAccount();
		} else if(closeAdButton == v) {
			// Only hides the ad container; nothing here shows it again.
			findViewById(ResourceUtil.getId(context, "base_ad_layout")).setVisibility(View.GONE);
		}
	}
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}
	@Override
	public void onAction(APActionBar actionBar, int resId, View view) {
	}
	@Override
	public void onContentReload() {
		// Same check-and-load sequence as the first onResume; it is invoked when the content
		// widget asks to reload after an empty state.
		if(APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			loadUserInfo();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
