/*
 * Builds the settings screen: a login-dependent account area, two lists of setting rows, a
 * cache-size line with a clear action, and share and navigation entries. The item lists hold
 * SegmentItem rows that createSegmentItem builds from fixed ids, reading checked states from
 * PreferenceStore. Tapping a whole row goes through onItemClick to handleSegmentClick, and tapping
 * a row's inner block goes through onItemBlockClick to toggleSegment. A toggle writes the flipped
 * preference and then rebuilds both lists, so the rows always show the stored values. Cache size,
 * cache clearing and database copying run off the main thread, and results come back through
 * AsyncTask callbacks or toasts.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.util.FileUtil;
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
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.util.PageStatTracker;
import com.drabelix.reader.internal.util.ShareManager;
import com.drabelix.reader.internal.widget.ShareDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for plain view clicks, list row clicks, row block clicks and
 * action-bar events, so each callback tells its sources apart by comparing the view it receives
 * with the stored fields.
 */
public class SettingActivity extends BaseActivity implements
		View.OnClickListener, OnItemBlockClickListener, APActionBar.OnActionBarListener,
		ListLayout.OnItemClickListener {

	private RelativeLayout accountSecurityLayout;

	private TextView logoutText;

	private TextView accountNumberText;

	private ListLayout accountListLayout;

	/**
	 * Holds the rows for ids 1 to 3 in display order, so a position reported by accountListLayout
	 * is an index into this list.
	 */
	private List<SegmentItem> accountItems;

	private TextView cacheSizeText;

	private RelativeLayout clearCacheLayout;

	private ListLayout shareListLayout;

	/**
	 * Holds the rows for ids 4 to 7 in display order, indexed by positions reported by
	 * shareListLayout.
	 */
	private List<SegmentItem> shareItems;

	private APActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context,
				"activity_setting_layout"));

		// initViews must run before initLists, because initLists uses the two ListLayout fields
		// that initViews looks up.
		initViews();
		// Both lists are created here once and then cleared and refilled by every initLists call,
		// so the adapters and click handlers always read the same list objects.
		accountItems = new ArrayList<SegmentItem>();
		shareItems = new ArrayList<SegmentItem>();
		initLists();
		loadCacheSize();
	}

	/**
	 * Sums the size of the external package directory on a background thread, then writes the
	 * formatted size into cacheSizeText on the main thread.
	 */
	public void loadCacheSize() {
		new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				File cacheDir = new File(
						FileUtil.getExternalPackageDir(context));
				long size = FileUtil.getFolderSize(cacheDir);
				return size;
			}

			@Override
			protected void onPostExecute(Long result) {
				// result comes from a primitive long boxed by doInBackground, so unboxing it here
				// cannot hit a null.
				cacheSizeText.setText(FileUtil.formetFileSize(result.longValue()));
			}

		}.execute(new Void[0]);
	}

	@Override
	protected void onResume(boolean isFirstTime) {
		UserInfo info = UserInfo.readFromLocal(context);
		if (info.isLogin()) {
			accountSecurityLayout.setVisibility(View.VISIBLE);
			logoutText.setVisibility(View.VISIBLE);
			// The account number is shown only when the username is exactly 11 characters long,
			// and any other length shows an empty label.
			if (info.getUsername().length() == 11) {
				accountNumberText.setText(info.getUsername());
			} else {
				accountNumberText.setText("");
			}
		} else {
			accountSecurityLayout.setVisibility(View.GONE);
			logoutText.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		initActionBar();

		accountSecurityLayout = (RelativeLayout) findViewById(ResourceUtil
				.getId(this, "account_security_click"));
		logoutText = (TextView) findViewById(ResourceUtil.getId(this,
				"signout_click"));
		accountListLayout = (ListLayout) findViewById(ResourceUtil.getId(this,
				"list_layout_one"));
		shareListLayout = (ListLayout) findViewById(ResourceUtil.getId(this,
				"list_layout_two"));
		cacheSizeText = (TextView) findViewById(ResourceUtil.getId(this,
				"clear_cache_text"));
		clearCacheLayout = (RelativeLayout) findViewById(ResourceUtil.getId(
				this, "clear_cache_click"));
		accountNumberText = (TextView) findViewById(ResourceUtil.getId(this,
				"account_number_text"));

		logoutText.setOnClickListener(this);
		accountSecurityLayout.setOnClickListener(this);

		clearCacheLayout.setOnClickListener(this);
		// The size label starts empty and stays that way until loadCacheSize delivers a value.
		cacheSizeText.setText("");
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("设置");
		actionBar.setOnActionBarListener(this);
	}

	/**
	 * Rebuilds both lists from scratch with fresh adapters, and it is called again after each
	 * toggle so the checked states are read anew from PreferenceStore.
	 */
	private void initLists() {
		accountItems.clear();
		accountItems.add(createSegmentItem(1));
		accountItems.add(createSegmentItem(2));
		accountItems.add(createSegmentItem(3));

		accountListLayout.setDividerResourceId(ResourceUtil.getLayoutId(this,
				"setting_list_divider"));
		SegmentItemAdapter adapter = new SegmentItemAdapter(this, accountItems,
				ResourceUtil.getLayoutId(context, "item_setting"));
		adapter.setParentView(accountListLayout);
		adapter.setItemBlockClickListener(this);
		accountListLayout.setAdapter(adapter);
		accountListLayout.setOnItemClickListener(this);

		shareItems.clear();
		shareItems.add(createSegmentItem(4));
		shareItems.add(createSegmentItem(5));
		shareItems.add(createSegmentItem(6));
		shareItems.add(createSegmentItem(7));
		shareListLayout.setDividerResourceId(ResourceUtil.getLayoutId(this,
				"setting_list_divider"));
		adapter = new SegmentItemAdapter(this, shareItems, ResourceUtil
				.getLayoutId(context, "item_setting"));
		adapter.setParentView(shareListLayout);
		adapter.setItemBlockClickListener(this);
		shareListLayout.setAdapter(adapter);
		shareListLayout.setOnItemClickListener(this);
	}

	/**
	 * Maps a fixed id to a row label. Only ids 1 to 3 get useWhat 2 and a checked state taken from
	 * their matching PreferenceStore flag. An id not matched by any case returns a row with only
	 * its id set.
	 */
	private SegmentItem createSegmentItem(int id) {
		SegmentItem item = new SegmentItem();
		item.setId(id);
		switch (id) {
		case 1:
			item.setLeftText("仅wifi下更新");
			item.setUseWhat(2);
			item.setChecked(PreferenceStore.isUpdateOnlyWifi(this));
			break;
		case 2:
			item.setLeftText("更新通知");
			item.setUseWhat(2);
			item.setChecked(PreferenceStore.isPushEnabled(this));
			break;
		case 3:
			item.setLeftText("备用源");
			item.setUseWhat(2);
			item.setChecked(PreferenceStore.isSpareSourceOpen(this));
			break;
		case 4:
			item.setLeftText("分享");
			break;
		case 5:
			item.setLeftText("好评送快币");
			break;
		case 6:
			item.setLeftText("意见反馈");
			break;
		case 7:
			item.setLeftText("关于");
			break;
		case 101:
			item.setLeftText("复制数据库到SD卡");
			break;
		}
		return item;
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int itemId, View view) {
	}

	@Override
	public void onClick(View v) {
		// The views are compared by reference, so only the exact views registered in initViews
		// trigger these actions.
		if (logoutText == v) {
			showLogoutDialog();
		} else if (accountSecurityLayout == v) {
			startActivity(new Intent(this, AccountSecurityActivity.class));
		} else if (clearCacheLayout == v) {
			showClearCacheDialog();
		}
	}

	public void showLogoutDialog() {
		APPromptDialog.Builder.from(this).setMsg("确定要退出登录吗?")
				.setLeftButton("确定", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dlg) {
						if (dlg != null) {
							dlg.dismiss();
						}

						// The dialog is dismissed before logout runs, because logout finishes the
						// activity.
						logout();
					}
				}).setRightButton("取消", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dlg) {
						if (dlg != null) {
							dlg.dismiss();
						}
					}
				}).create().show();

	}

	public void showClearCacheDialog() {
		APPromptDialog.Builder.from(this).setMsg("确定要清除缓存吗?")
				.setLeftButton("确定", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dlg) {
						if (dlg != null) {
							dlg.dismiss();
						}
						clearCache();
					}
				}).setRightButton("取消", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dlg) {
						if (dlg != null) {
							dlg.dismiss();
						}
					}
				}).create().show();

	}

	/**
	 * Deletes the cache directory contents on a new thread and logs any exception from the delete.
	 * The toast and the cleared label are set right after the thread starts.
	 */
	private void clearCache() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					FileUtil.clearCache(new File(FileUtil
							.getExternalPackageDir(context)));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

		Toast.makeText(context, "清除成功！", Toast.LENGTH_SHORT).show();
		cacheSizeText.setText("已清空");
	}

	/**
	 * Resets the sign-status and ad-expiration preferences, unbinds the push alias, clears the
	 * stored user info, and closes the screen.
	 */
	private void logout() {
		PreferenceStore.setNeedCheckSignStatus(this, true);
		PreferenceStore.setAdExpirationTime(this, 0L);
		// 解除绑定别名
		String cid = Md5Util.md5(PreferenceStore.getUid2(this));

		// The alias passed to unBindAlias is the MD5 of the stored uid2, and the call's return
		// value is only written to the debug log.
		LogUtil.d("GetuiSdkDemo", "解除绑定别名----" + cid + "----结果----"
				+ PushManager.getInstance().unBindAlias(this, cid, true));
		// Reads the stored user, clears it and writes it back, so the next onResume on any screen
		// reading UserInfo sees a logged-out state.
		UserInfo.readFromLocal(this).clear().writeIntoLocal(this);
		finish();
	}

	@Override
	public void onItemClick(ListLayout parent, int position, View view) {
		SegmentItem item = null;
		if (accountListLayout == parent) {
			if (position >= 0 && position < accountItems.size()) {
				item = accountItems.get(position);
			}
		} else if (shareListLayout == parent) {
			if (position >= 0 && position < shareItems.size()) {
				item = shareItems.get(position);
			}
		}
		if (item != null) {
			handleSegmentClick(item);
		}

	}

	@Override
	public void onItemBlockClick(View parent, View block, int position,
			int blockNum) {
		SegmentItem item = null;
		if (accountListLayout == parent) {
			if (position >= 0 && position < accountItems.size()) {
				item = accountItems.get(position);
			}
		} else if (shareListLayout == parent) {
			if (position >= 0 && position < shareItems.size()) {
				item = shareItems.get(position);
			}
		}
		if (item != null) {
			toggleSegment(item);
		}
	}

	/**
	 * Handles row taps for ids 4 to 7 and 101. Ids 1 to 3 fall through with no effect here because
	 * they are handled by toggleSegment.
	 */
	private void handleSegmentClick(SegmentItem item) {
		switch (item.getId()) {
		case 4:
			// The start and end page events are sent back to back, so each share tap is recorded
			// as a single page visit.
			PageStatTracker.getInstance().onPageStart(this, "分享");
			PageStatTracker.getInstance().onPageEnd(this, "分享");
			ShareDialog2.create(this, new ShareDialog2.ShareCallback() {
				@Override
				public void onCancel() {
				}

				@Override
				public void onWeixinClick() {
					ShareManager manager = new ShareManager();
					// The two WeChat callbacks pass the same image, link, title and text, and
					// differ only in the second argument: 0 here and 1 in onWeixinFriendsClick.
					manager.shareWebpageToWeChat(
							SettingActivity.this,
							0,
							BitmapFactory.decodeResource(getResources(),
									ResourceUtil.getDrawableId(context,
											"ic__launcher")),
							"https://www.reader-host.example/static/download.html",
							getString(ResourceUtil.getStringId(SettingActivity.this,
									"app__name")),
							getString(ResourceUtil.getStringId(context,
									"share_content")));
				}

				@Override
				public void onWeixinFriendsClick() {
					ShareManager manager = new ShareManager();
					manager.shareWebpageToWeChat(
							SettingActivity.this,
							1,
							BitmapFactory.decodeResource(getResources(),
									ResourceUtil.getDrawableId(context,
											"ic__launcher")),
							"https://www.reader-host.example/static/download.html",
							getString(ResourceUtil.getStringId(context,
									"app__name")),
							getString(ResourceUtil.getStringId(context,
									"share_content")));
				}

				@Override
				public void onWeiboClick() {
					// weibo
					ShareManager manager = new ShareManager();
					manager.shareWebpageToWeibo(
							SettingActivity.this,
							getString(ResourceUtil.getStringId(context,
									"app__name")),
							getString(ResourceUtil.getStringId(context,
									"share_content")),
							BitmapFactory.decodeResource(getResources(),
									ResourceUtil.getDrawableId(context,
											"ic__launcher")));
				}
			}).show();
			break;
		case 5:
			// 好评送快币
			if (PreferenceStore.isLoggedIn(context)) {
				startActivity(new Intent(context, PraiseListActivity.class));
			} else {
				startActivity(new Intent(context, SignActivity.class));
			}
			break;
		case 6:
			// 意见反馈
			startActivity(new Intent(context, FeedbackActivity.class));
			break;
		case 7:
			// 关于
			startActivity(new Intent(context, AboutActivity.class));
			break;
		case 101:
			copyDatabaseToSd();
			break;
		}
	}

	/**
	 * Reads the current flag, stores its negation and rebuilds the lists. For example, if
	 * update-only-on-wifi is true, it is stored as false and row 1 appears unchecked after
	 * initLists. Any other id is ignored.
	 */
	private void toggleSegment(SegmentItem item) {
		switch (item.getId()) {
		case 1:
			// 仅Wif下更新
			PreferenceStore.setUpdateOnlyWifi(this,
					!PreferenceStore.isUpdateOnlyWifi(this));
			initLists();
			break;
		case 2:
			PreferenceStore.setPushEnabled(this,
					!PreferenceStore.isPushEnabled(this));
			initLists();
			break;
		case 3:
			// 备用源
			PreferenceStore.setSpareSourceOpen(this,
					!PreferenceStore.isSpareSourceOpen(this));
			initLists();
			break;
		}
	}

	/**
	 * Runs the database copy off the main thread and reports success or failure with a toast once
	 * it finishes.
	 */
	private void copyDatabaseToSd() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				return FileUtil.copyDBtoSD(context);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(context, "复制文件成功!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "复制文件失败!", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(new Void[0]);
	}

}
