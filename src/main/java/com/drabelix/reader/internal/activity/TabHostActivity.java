package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ExitUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APFragment;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.CheckableFrameLayout;
import com.lanlemex.widget.ExtRadioGroup;
import com.lanlemex.widget.FragmentTabs;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.component.DownloadBooksService;
import com.drabelix.reader.internal.component.PhoneStateService;
import com.drabelix.reader.internal.component.UpdateBooksService;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.entity.AddTime;
import com.drabelix.reader.internal.entity.Announcement;
import com.drabelix.reader.internal.entity.AppUpdateInfo;
import com.drabelix.reader.internal.fragment.AudioTabFragment;
import com.drabelix.reader.internal.fragment.BookShelfFragment;
import com.drabelix.reader.internal.fragment.CommunityFragment;
import com.drabelix.reader.internal.fragment.MeFragment;
import com.drabelix.reader.internal.fragment.BookStoreFragment;
import com.drabelix.reader.internal.json.response.ClientUpdateResponse;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.push.KtReadeIntentService;
import com.drabelix.reader.internal.push.KtReadePushService;
import com.drabelix.reader.internal.server.AudioPlayServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * onClick has an empty body, so any View click routed here does nothing; bottom-bar selection
 * arrives through onCheckedChanged instead.
 */
public class TabHostActivity extends BaseActivity implements
		View.OnClickListener, ExtRadioGroup.OnCheckedChangeListener {


	/**
	 * Holds the five tab fragments added in onCreate, keyed by the same tag strings that
	 * currentTag and findFragmentByTag use.
	 */
	private FragmentTabs fragmentTabs;
	private View edgeEffectBottom;
	private ExtRadioGroup tabGroup;
	private CheckableFrameLayout bookshelfTab;
	private CheckableFrameLayout bookstoreTab;
	private CheckableFrameLayout forumTab;
	private CheckableFrameLayout userTab;
	private CheckableFrameLayout audioTab;
	private TextView bookshelfText;
	private TextView bookstoreText;
	private TextView forumText;
	private TextView userText;
	private TextView audioText;
	/**
	 * Badge shown while PreferenceStore reports a new notice or message; checkMessages,
	 * checkNotices and setHasNewViewVisible change it.
	 */
	private View hasNewView;

	/**
	 * Consulted by onKeyDown only when the current fragment did not consume the back key.
	 */
	private ExitUtil exitUtil;
	/**
	 * Holds the most recently created prompt (login or update); creating a new one replaces the
	 * reference without dismissing the old dialog.
	 */
	private APPromptDialog promptDialog;
	/**
	 * Tag of the selected tab; null until the first switchTab call in onCreate. Back handling,
	 * activity results and volume-key routing all find their fragment through it.
	 */
	private String currentTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below; ResourceUtil resolves every
		// id by its resource name at runtime.
		setContentView(ResourceUtil.getLayoutId(context,
				"activity_tab_host"));



		exitUtil = ExitUtil.fromContext(this);
		fragmentTabs = (FragmentTabs) findViewById(ResourceUtil.getId(context,
				"fragment_tabs"));
		edgeEffectBottom = findViewById(ResourceUtil.getId(context,
				"view_edge_effect_bottom"));
		tabGroup = (ExtRadioGroup) findViewById(ResourceUtil.getId(context,
				"tab_group"));
		bookshelfTab = (CheckableFrameLayout) findViewById(ResourceUtil
				.getId(context, "tab_bookshelf"));
		bookstoreTab = (CheckableFrameLayout) findViewById(ResourceUtil
				.getId(context, "tab_bookstore"));
		forumTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(
				context, "tab_forum"));
		audioTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(
				context, "tab_audio"));
		userTab = (CheckableFrameLayout) findViewById(ResourceUtil.getId(
				context, "tab_user"));
		bookshelfText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_bookshelf"));
		bookstoreText = (TextView) findViewById(ResourceUtil.getId(context,
				"text_bookstore"));
		forumText = (TextView) findViewById(ResourceUtil
				.getId(context, "text_forum"));
		userText = (TextView) findViewById(ResourceUtil
				.getId(context, "text_user"));
		audioText = (TextView) findViewById(ResourceUtil
				.getId(context, "text_audio"));
		hasNewView = findViewById(ResourceUtil.getId(context, "has_new_view"));

		// setup binds FragmentTabs to the support fragment manager and its content container, and
		// must run before any addTab.
		fragmentTabs.setup(this, getSupportFragmentManager(),
				ResourceUtil.getId(context, "fragment_tabcontent"));

		// Every tab gets an empty argument Bundle. The tag string given here must match the
		// literals in switchTab, onCheckedChanged and updateTabColors, or that tab can never be
		// selected.
		Bundle bookShelfArgs = new Bundle();
		fragmentTabs.addTab("tag_bookshelf", BookShelfFragment.class, bookShelfArgs);

		Bundle bookStoreArgs = new Bundle();
		fragmentTabs.addTab("tag_bookstore", BookStoreFragment.class, bookStoreArgs);

		Bundle audioArgs = new Bundle();
		fragmentTabs.addTab("tag_audio", AudioTabFragment.class, audioArgs);

		Bundle forumArgs = new Bundle();
		fragmentTabs.addTab("tag_forum", CommunityFragment.class, forumArgs);

		Bundle userArgs = new Bundle();
		fragmentTabs.addTab("tag_user", MeFragment.class, userArgs);

		// The listener is attached before the first switchTab call below, so the tab's setChecked
		// happens with the listener in place.
		tabGroup.setOnCheckedChangeListener(this);

		String todo = getIntent().getStringExtra("todo");
		// Either bookshelf value opens the bookshelf; any other value, or a missing extra (null),
		// opens the bookstore.
		if("todo_book_shelf".equals(todo) || "todo_start_bookshelf".equals(todo)) {
			switchTab("tag_bookshelf");
		} else {
			switchTab("tag_bookstore");
		}

		// A failure to start the phone-state service is printed and ignored, so the rest of setup
		// still runs.
		try {
			startService(new Intent(this, PhoneStateService.class));
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The book update service starts only when push is enabled in preferences.
		if (PreferenceStore.isPushEnabled(this))
			startUpdateBooksService();

		// Both paths out of showLoginPrompt end in checkAppUpdate, so the version check runs at
		// start whether or not the user is logged in.
		showLoginPrompt();


		// Registered here and unregistered in onDestroy; it drives updateBottomBarVisibility.
		registerReceiver(toggleReceiver, new IntentFilter("com.drabelix.action.broadcast_toggle_tab_bottom"));

		initPush();

		// The config and ad requests run only if a network connection exists at creation. The
		// ad-time request also needs a logged-in user, because it sends the stored uid.
		if (APUtil.isNetConnected(context)) {
			fetchAppConfig();
			fetchAdConfig();

			if(PreferenceStore.isLoggedIn(context)) {
				fetchAdTime();
			}

		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent instead of the one that
		// created the activity.
		setIntent(intent);
		if(intent == null)
			return;

		String todo = intent.getStringExtra("todo");
		if("todo_start_bookshelf".equals(todo))
			switchTab("tag_bookshelf");
	}

	@Override
	public void onCheckedChanged(ExtRadioGroup group, int checkedId) {
		try {
			// The tag comes from asking each tab whether it is checked, in a fixed order, rather
			// than from checkedId. If none is checked, switchTab receives null and currentTag
			// keeps its value.
			String tag = null;
			if (bookshelfTab.isChecked()) {
				tag = "tag_bookshelf";
			} else if (bookstoreTab.isChecked()) {
				tag = "tag_bookstore";
			} else if (forumTab.isChecked()) {
				tag = "tag_forum";
			} else if (userTab.isChecked()) {
				tag = "tag_user";
			} else if(audioTab.isChecked()) {
				tag = "tag_audio";
			}

			switchTab(tag);
		} catch (Exception e) {
			// Any exception raised while switching is logged instead of being thrown to the radio
			// group.
			LogUtil.x(e);
		}
	}

	/**
	 * Public so fragments and other code can change tabs directly. An unrecognised tag changes
	 * neither the checked tab nor currentTag, but colours are still reapplied. Example: going from
	 * tag_bookstore to tag_user checks userTab, shows the user fragment, then calls
	 * handleTabChanged("tag_user") on the bookstore fragment and on the user fragment, when each
	 * is an APFragment.
	 */
	public void switchTab(String tag) {
		String preTab = currentTag;
		if ("tag_bookshelf".equals(tag)) {
			currentTag = tag;
			bookshelfTab.setChecked(true);
			fragmentTabs.setCurrentTabByTag(tag);
		} else if ("tag_bookstore".equals(tag)) {
			currentTag = tag;
			bookstoreTab.setChecked(true);
			fragmentTabs.setCurrentTabByTag(tag);
		} else if ("tag_forum".equals(tag)) {
			currentTag = tag;
			forumTab.setChecked(true);
			fragmentTabs.setCurrentTabByTag(tag);
		} else if ("tag_user".equals(tag)) {
			currentTag = tag;
			userTab.setChecked(true);
			fragmentTabs.setCurrentTabByTag(tag);
		} else if("tag_audio".equals(tag)) {
			currentTag = tag;
			audioTab.setChecked(true);
			fragmentTabs.setCurrentTabByTag(tag);
		}

		// On the first call preTab is null, so this block runs. Both the old and the new fragment
		// receive the new tag, so each can tell whether it is now the one shown.
		if (!currentTag.equals(preTab)) {
			Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(preTab);
			if(oldFragment != null && oldFragment instanceof APFragment) {
				((APFragment) oldFragment).handleTabChanged(currentTag);
			}

			Fragment newFragment = getSupportFragmentManager().findFragmentByTag(currentTag);
			if(newFragment != null && newFragment instanceof APFragment) {
				((APFragment) newFragment).handleTabChanged(currentTag);
			}
		}

		// Runs on every call, even when the tab did not change.
		updateTabColors(currentTag);
	}

	/**
	 * Resets all five labels to the same grey, then tints only the selected one. The audio label
	 * uses the "actionbar_blue" colour, while the other four use "bg_actionbar". An unknown or
	 * null tag leaves every label grey.
	 */
	private void updateTabColors(String tag) {
		bookshelfText.setTextColor(0xff474747);
		bookstoreText.setTextColor(0xff474747);
		forumText.setTextColor(0xff474747);
		userText.setTextColor(0xff474747);
		audioText.setTextColor(0xff474747);
		if("tag_bookshelf".equals(tag)) {
			bookshelfText.setTextColor(getResources().getColor(
					ResourceUtil.getColorId(context, "bg_actionbar")));
		} else if("tag_bookstore".equals(tag)) {
			bookstoreText.setTextColor(getResources().getColor(
					ResourceUtil.getColorId(context, "bg_actionbar")));
		} else if("tag_forum".equals(tag)) {
			forumText.setTextColor(getResources().getColor(
					ResourceUtil.getColorId(context, "bg_actionbar")));
		} else if("tag_user".equals(tag)) {
			userText.setTextColor(getResources().getColor(
					ResourceUtil.getColorId(context, "bg_actionbar")));
		} else if("tag_audio".equals(tag)) {
			audioText.setTextColor(getResources().getColor(
					ResourceUtil.getColorId(context, "actionbar_blue")));
		}
	}

	private void showUpdateDialog(ClientUpdateResponse response) {
		// Reached through onAsyncTaskFinish for the "upgrade" API. Only ret "0" counts as success
		// here. A null response or any other ret shows nothing.
		if(response == null || !"0".equals(response.getRet()))
			return;
		final String downloadUrl = response.getDownloadurl();
		// The check is only for inequality: any server version id that differs from the installed
		// version name triggers the prompt, as long as a download URL is present.
		if (!APUtil.getVersionName(this).equals(response.getVid())
				&& !TextUtils.isEmpty(downloadUrl)) {
			// The right button only dismisses. The left button dismisses and then starts the APK
			// download with the URL captured above.
			promptDialog = APPromptDialog.Builder.from(this)
					.setMsg(response.getDescription(), false)
					.setRightButton("以后再说",
							getResources().getColor(
									ResourceUtil.getColorId(this, "black_01")),
							new OnDialogClickListener() {

								@Override
								public void onDialogClick(Dialog dialog) {
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							})
					.setLeftButton("立即更新",
							getResources().getColor(
									ResourceUtil.getColorId(this, "bg_actionbar")),
							new OnDialogClickListener() {

								@Override
								public void onDialogClick(Dialog dialog) {
									if (dialog != null) {
										dialog.dismiss();
									}
									startApkUpgrade(downloadUrl);
								}
							}).create();
			promptDialog.show();
		}
	}

	/**
	 * Posts the installed version code on a background thread and shows the result on the main
	 * thread. The progress dialog shown first is dismissed in upgradeResult. In this response,
	 * success is ret "-1", unlike showUpdateDialog, which expects "0".
	 */
	public void checkAppUpdate() {
		showProgressDialog(getString(ResourceUtil.getStringId(context,
				"net_loading")));
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> params2 = new HashMap<String, String>();
				// The numeric version code is sent as its decimal string, e.g. 42 becomes "42".
				params2.put("vid", APUtil.getVersionCode(context) + "");
				return HttpHunter.postMap(context,
						"https://api.reader.example/version",
						params2);
			}

			@Override
			protected void onPostExecute(String result) {
				upgradeResult(result);
			}

			private void upgradeResult(String result) {
				// When the activity is finishing, the method returns before anything else runs,
				// including the progress-dialog dismissal.
				if (isFinishing())
					return;

				dismissProgressDialog();
				if(TextUtils.isEmpty(result)) {
					return;
				}

				try {
					JSONObject json = new JSONObject(result);
					if(json.has("ret") && "-1".equals(json.getString("ret"))) {
						if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
							// Gson maps the "data" string onto AppUpdateInfo. A null result stops
							// here. No prompt appears when appVersion equals the installed version
							// name.
							AppUpdateInfo info = new Gson().fromJson(json.getString("data"), AppUpdateInfo.class);
							if(info == null) {
								return;
							}
							final String downloadUrl = info.getAppDownload();
							if(!APUtil.getVersionName(context).equals(info.getAppVersion())) {
								APPromptDialog.Builder builder = APPromptDialog.Builder.from(context);
								builder.setMsg(info.getAppDescription(), false);
								// A forced update gets a single middle button that dismisses and
								// starts the download, with no decline button. Otherwise the left
								// button updates and the right one only dismisses.
								if(info.isAppIsForceUpdate()) {
									builder.setMiddleButton("立即更新", getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")), new OnDialogClickListener() {

										@Override
										public void onDialogClick(Dialog dialog) {
											if(dialog != null)
												dialog.dismiss();
											startApkUpgrade(downloadUrl);
										}
									});
								} else {
									builder.setLeftButton("立即更新", new OnDialogClickListener() {

										@Override
										public void onDialogClick(Dialog dialog) {
											if(dialog != null)
												dialog.dismiss();
											startApkUpgrade(downloadUrl);
										}
									});
									builder.setRightButton("以后再说", new OnDialogClickListener() {
										@Override
										public void onDialogClick(Dialog dialog) {
											if(dialog != null)
												dialog.dismiss();
										}
									});
								}
								promptDialog = builder.create();
								promptDialog.show();
							}
						}
						
					}
				} catch (Exception e) {
					// Malformed JSON or a Gson failure is printed and swallowed, so the user sees
					// no prompt.
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Hands the URL to UpgradeAPKService as the "url" extra; the URL is not checked here for being
	 * empty.
	 */
	private void startApkUpgrade(String downloadUrl) {
		Intent intent = new Intent(this, UpgradeAPKService.class);
		intent.putExtra("url", downloadUrl);
		startService(intent);
	}
	

	/**
	 * Gives the current tab's fragment the first chance to handle back. Returns false when no
	 * fragment is found, because instanceof is false for null, and also when the fragment is not
	 * an APFragment.
	 */
	private boolean handleBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
		if(fragment instanceof APFragment)
			return ((APFragment)fragment).handleBack();
		return false;
	}

	private void exitApp() {
		// releasePlayer is called on a newly created AudioPlayServer instance, not on one held by
		// this activity.
		AudioPlayServer audioPlayService = new AudioPlayServer();
		audioPlayService.releasePlayer();
		stopService(new Intent(this, PhoneStateService.class));
		// Unfinished book downloads are cancelled and handed to DownloadBooksService before the
		// activity finishes.
		resumeDownloadBooks();
		PreferenceStore.clearAudioPlayTiming(context);
		// finish() is overridden below and also clears the ReaderSession instance.
		finish();
	}

	/**
	 * Acts only on the toggle-tab-bottom action and ignores null intents and actions. The
	 * broadcast carries no data; the new bar state is read from ReaderSession.
	 */
	private BroadcastReceiver toggleReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null)
				return;
			String action = intent.getAction();
			if(action == null)
				return;
			if("com.drabelix.action.broadcast_toggle_tab_bottom".equals(action)) {
				updateBottomBarVisibility();
			}
		}

	};

	/**
	 * Hides the bottom tab group and its edge-effect view together while the session reports
	 * paused, and shows both otherwise.
	 */
	private void updateBottomBarVisibility() {
		if(ReaderSession.getInstance(context).isPaused()) {
			tabGroup.setVisibility(View.GONE);
			edgeEffectBottom.setVisibility(View.GONE);
		} else {
			tabGroup.setVisibility(View.VISIBLE);
			edgeEffectBottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each unfinished download task is stopped and its listeners told, before its book is queued.
	 * If there are no such books, or updates are not allowed, no service is started.
	 */
	protected void resumeDownloadBooks() {
		// Raw ArrayList collecting the shelfBook of each unfinished task; it is passed as the
		// "book_list" parcelable extra.
		ArrayList books = new ArrayList<>();
		BookEventHub hub = ReaderSession.getInstance(this).getReaderModel();
		List<DownloadTask> tasks = hub.getTasksByType("type_download_book");
		DownloadBookTask task;
		for(int i = 0 ; i < tasks.size(); i ++) {
			// Each task of type "type_download_book" is cast to DownloadBookTask, so a task of
			// another class registered under that type would throw ClassCastException.
			task = (DownloadBookTask)tasks.get(i);
			if(!task.isFinished()) {
				task.cancel();
				// Listeners are told of the cancellation with null data before the book is queued
				// for the service.
				hub.notifyUpdate(task, null);
				books.add(task.shelfBook);
			}
		}
		if(books.size() > 0 &&
				PreferenceStore.isUpdateAllowed(this)) {
			Intent i = new Intent(this, DownloadBooksService.class);
			i.putParcelableArrayListExtra("book_list", books);
			startService(i);
		}

	}

	/**
	 * Called from onCreate only when push is enabled.
	 */
	protected void startUpdateBooksService() {
		Intent intent = new Intent(this, UpdateBooksService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as consumed (true), whether the fragment, ExitUtil or
		// exitApp acted on it. Other keys go to the superclass.
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean handled = handleBackPressed();
			// leaves the app only when no fragment consumed the key and ExitUtil.exit() returns false
			if(!handled ? !exitUtil.exit() : !handled)
				exitApp();
			flag = true;
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onAsyncTaskFinish(String API, Object data) {
		if (isFinishing())
			return;
		if ("upgrade".equals(API)) {
			showUpdateDialog((ClientUpdateResponse)data);
		}
	}

	

	@Override
	public void finish() {
		// The session is cleared on every finish path, and onDestroy clears it again.
		ReaderSession.clearInstance();
		super.finish();
	}

	@Override
	public void onDestroy() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Because both calls share one try, such a failure also skips the second
			// clearInstance.
			unregisterReceiver(toggleReceiver);
			ReaderSession.clearInstance();
		} catch (Exception e) {
			LogUtil.x(e);
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result is forwarded to the current tab's APFragment before this activity looks at
		// the request code.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
		if(fragment != null && fragment instanceof APFragment) {
			((APFragment)fragment).handleActivityResult(requestCode, resultCode, data);
		}

		// 10001 is the request code showLoginPrompt uses for SignActivity, so returning from
		// sign-in runs the update check whatever the resultCode.
		if(requestCode == 10001) {
			checkAppUpdate();
		}
	}

	/**
	 * A logged-out user gets a two-button prompt. Dismissing it runs checkAppUpdate at once. The
	 * register/login button opens SignActivity for result 10001, and onActivityResult then runs
	 * the check. A logged-in user goes straight to checkAppUpdate.
	 */
	public void showLoginPrompt() {
		if (!PreferenceStore.isLoggedIn(this)) {
			promptDialog = APPromptDialog.Builder.from(this)
					.setMsg("感谢您使用快听小说，注册后可启用更多功能哦")
					.setRightButton(
							"以后再说",
							getResources().getColor(
									ResourceUtil.getColorId(this, "black_01")),
							new OnDialogClickListener() {

								@Override
								public void onDialogClick(Dialog dialog) {
									if (dialog != null) {
										dialog.dismiss();
									}
									checkAppUpdate();
								}
							})
					.setLeftButton(
							"注册登录",
							getResources().getColor(
									ResourceUtil.getColorId(this, "bg_actionbar")),
							new OnDialogClickListener() {

								@Override
								public void onDialogClick(Dialog dialog) {
									if (dialog != null) {
										dialog.dismiss();
									}

									Intent intent = new Intent(TabHostActivity.this, SignActivity.class);
									startActivityForResult(intent, 10001);
								}

							}).create();
			promptDialog.show();
		} else {
			checkAppUpdate();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the unread badge is refreshed after returning from other
		// screens.
		checkMessages();
	}

	/**
	 * Initialises the push SDK with pushServiceClass and registers KtReadeIntentService to receive
	 * its events. Manifest push metadata is logged only in debug builds.
	 */
	public void initPush() {
		LogUtil.d("GetuiSdkDemo", "initializing sdk...");

		if(ReaderConstants.DEBUG) {
			logPushMetaData();
		}

		PushManager.getInstance().initialize(this.getApplicationContext(), pushServiceClass);
		PushManager.getInstance().registerPushIntentService(getApplicationContext(), KtReadeIntentService.class);
		LogUtil.e("GetuiSdkDemo", "cid = " + PushManager.getInstance().getClientid(this));


		if (PreferenceStore.isLoggedIn(this)) {


			// For a logged-in user the alias bound to this device is the MD5 of the stored uid, so
			// the raw uid is never used as the alias.
			String aliasName = Md5Util.md5(PreferenceStore.getUid2(this));
			boolean result = PushManager.getInstance().bindAlias(this, aliasName);

			LogUtil.d("GetuiSdkDemo", "绑定别名----"+aliasName+"----结果----"+result);
		}

	}

	/**
	 * Reads three push entries from the application's manifest meta-data. If there is no meta-data
	 * it logs nothing, and lookup failures are printed and ignored.
	 */
	private void logPushMetaData() {
		ApplicationInfo appInfo = null;
		String packageName = getApplicationContext().getPackageName();
		try {
			appInfo = getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				String appid = appInfo.metaData.getString("PUSH_APPID");
				String appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
				String appkey = appInfo.metaData.getString("PUSH_APPKEY");

				LogUtil.d("GetuiSdkDemo", "appid-----"+appid);
				// the secret itself is never written to the log
				LogUtil.d("GetuiSdkDemo", "appsecret-----"+(TextUtils.isEmpty(appsecret) ? "" : "***"));
				LogUtil.d("GetuiSdkDemo", "appkey-----"+appkey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If either unread flag is already set, the badge is shown and no request is made. Otherwise,
	 * when online, the message list is fetched and checkNotices always follows and decides the
	 * badge. Offline with no flags set, the badge is left unchanged.
	 */
	private void checkMessages() {
		if(PreferenceStore.hasNewNotice(this)
				|| PreferenceStore.hasNewMessage(this)) {
			hasNewView.setVisibility(View.VISIBLE);
		} else{
			if (APUtil.isNetConnected(context)) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						Map<String, String> params2 = new HashMap<String, String>();
						return HttpHunter.postMap(
								TabHostActivity.this,
								"https://api.reader.example/message/list",
								params2);
					}

					@Override
					protected void onPostExecute(String result) {
						messageResult(result);
					}

					private void messageResult(String result) {
						if (isFinishing())
							return;

						if(!TextUtils.isEmpty(result)) {
							try {
								JSONObject json = new JSONObject(result);
								// Success for this endpoint is ret "1".
								if(json.has("ret") && "1".equals(json.getString("ret"))) {
									if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
										JSONObject dataObj = json.getJSONObject("data");
										if(dataObj.has("timestamp")) {
											long time = dataObj.getLong("timestamp");
											// Example: stored 100 and server 150 set the
											// new-notice flag and store 150; a later response of
											// 150 is not newer and changes nothing.
											if(time > PreferenceStore.getNoticeTimestamp(TabHostActivity.this)) {
												PreferenceStore.setHasNewNotice(TabHostActivity.this, true);
												PreferenceStore.setNoticeTimestamp(TabHostActivity.this, time);
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Called even when the response was empty or malformed, so the badge is
						// still recomputed from the stored flags.
						checkNotices();
					}
				}.execute();
			}
		}
	}

	/**
	 * Public and has no connectivity check of its own; checkMessages calls it only when online.
	 * Success for this endpoint is ret "0". Only the first announcement's publish date is compared
	 * with the stored message timestamp; a newer date sets the new-message flag and stores that
	 * date.
	 */
	public void checkNotices() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> params2 = new HashMap<String, String>();
				return HttpHunter.postMap(
						TabHostActivity.this,
						"https://api.reader.example/notice/getAll",
						params2);
			}

			@Override
			protected void onPostExecute(String result) {
				messageResult(result);
			}

			private void messageResult(String result) {
				if (isFinishing())
					return;

				if(!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						if(json.has("ret") && "0".equals(json.getString("ret")) && json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
							JSONObject dataObj = json.getJSONObject("data");
							List<Announcement> announcements = new ArrayList<Announcement>();
							if(dataObj.has("notices")) {
								Gson gson = new Gson();
								// Gson turns the "notices" JSON array into a list of Announcement;
								// an empty array leaves both stored values untouched.
								announcements = gson.fromJson(dataObj.getString("notices"),
										new TypeToken<ArrayList<Announcement>>() {
										}.getType());
								if(announcements.size() > 0) {
									long time = announcements.get(0).getPublishdate();
									if(time > PreferenceStore.getMessageTimestamp(TabHostActivity.this)) {
										PreferenceStore.setHasNewMessage(TabHostActivity.this, true);
										PreferenceStore.setMessageTimestamp(TabHostActivity.this, time);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Runs after every attempt, including failed ones, so the badge then reflects
				// whatever flags were already stored.
				if(!PreferenceStore.hasNewNotice(TabHostActivity.this)
						&& !PreferenceStore.hasNewMessage(TabHostActivity.this)) {
					hasNewView.setVisibility(View.GONE);
				} else{
					hasNewView.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	/**
	 * Changes only the view, not the stored flags, so a later checkMessages or checkNotices may
	 * reverse it.
	 */
	public void setHasNewViewVisible(boolean visible) {
		if(visible)
			hasNewView.setVisibility(View.VISIBLE);
		else
			hasNewView.setVisibility(View.GONE);
	}

	public void fetchAdTime() {
		// The stored expiration is reset to 0 before the request, so it stays 0 if the request
		// fails or the response has no adTime.
		PreferenceStore.setAdExpirationTime(context, 0L);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params2) {
				Map<String, String> params = null;
				params = new HashMap<String, String>();
				params.put("uid", PreferenceStore.getUid2(context));

				return HttpHunter.postMap(
						context,
						"https://api.reader.example/user/ad_time",
						params);
			}

			@Override
			protected void onPostExecute(String result) {
				messageResult(result);
			}

			private void messageResult(String result) {
				if (isFinishing())
					return;

				if(TextUtils.isEmpty(result)) {
					return;
				}

				try {
					JSONObject json = new JSONObject(result);
					if(json.has("ret") && "1".equals(json.getString("ret"))) {
						if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
							JSONObject data = json.getJSONObject("data");
							if(data.has("adTime") && !TextUtils.isEmpty(data.getString("adTime"))) {
								// The adTime string is parsed into AddTime, and only its endTime
								// is stored.
								AddTime addTime = new Gson().fromJson(data.getString("adTime"), AddTime.class);

								PreferenceStore.setAdExpirationTime(context, addTime.getEndTime());

							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	public void fetchAppConfig() {
		// The stored config is cleared to an empty string first, so a failed or non-"1" response
		// leaves it empty. On success the raw "data" string is stored unparsed.
		PreferenceStore.setAppConfig(context, "");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params2) {
				String ret = HttpHunter.postMap(
					context, "https://api.reader.example/appConfig/getConfig", null);

				return ret;
			}

			@Override
			protected void onPostExecute(String result) {
				messageResult(result);
			}

			private void messageResult(String result) {
				if (isFinishing())
					return;

				if(TextUtils.isEmpty(result)) {
					return;
				}

				String configStr = null;
				try {
					JSONObject json = new JSONObject(result);
					if(json.has("ret") && "1".equals(json.getString("ret"))) {
						if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
							configStr = json.getString("data");
							PreferenceStore.setAppConfig(context, configStr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}



	/**
	 * Unlike fetchAppConfig, this does not clear the stored ad config first, so a failed request
	 * keeps the previous value. No request parameters are sent.
	 */
	public void fetchAdConfig() {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String ret = HttpHunter.postMap(
						context, "https://api.reader.example/appConfig/getAdConfig", null);

				return ret;
			}

			@Override
			protected void onPostExecute(String result) {
				messageResult(result);
			}

			private void messageResult(String result) {
				if (isFinishing())
					return;

				if(TextUtils.isEmpty(result)) {
					return;
				}

				String configStr = null;
				try {
					JSONObject json = new JSONObject(result);
					if(json.has("ret") && "1".equals(json.getString("ret"))) {
						if(json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
							configStr = json.getString("data");

							if(!TextUtils.isEmpty(configStr)) {
								PreferenceStore.setAdConfig(context, configStr);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.execute();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key routing applies only while the forum tab is current; for every other tab the event
		// goes straight to the superclass.
		if("tag_forum".equals(currentTag)) {
			// Relies on the first visible fragment in the manager's list being the community
			// fragment; a fragment of any other class there fails the cast.
			CommunityFragment communityFragment = (CommunityFragment) getVisibleFragment();

			int action = event.getAction();
			int keyCode = event.getKeyCode();
			// On ACTION_DOWN, either volume key calls unmuteVideo when a video is playing. The
			// event is then still passed to the superclass, so normal volume handling also
			// happens.
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (null != communityFragment && communityFragment.isVideoPlaying()) {
						if (action == KeyEvent.ACTION_DOWN) {
							communityFragment.unmuteVideo();
						}
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (null != communityFragment && communityFragment.isVideoPlaying()) {
						if (action == KeyEvent.ACTION_DOWN) {
							communityFragment.unmuteVideo();
						}
					}
					break;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns the first non-null visible fragment in the manager's list order, or null when none
	 * is visible.
	 */
	public Fragment getVisibleFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for(Fragment fragment : fragments){
			if(fragment != null && fragment.isVisible())
				return fragment;
		}
		return null;
	}



	/**
	 * Initialised along with the other fields, before onCreate runs, so initPush always receives
	 * this class.
	 */
	private Class pushServiceClass = KtReadePushService.class;


}
