/*
 * Runs the book-reading screen. A TextPageView draws and animates pages, a PageDecorView paginates
 * the text, and a PageEvent joins the two and holds the text style; loading, navigation,
 * bookmarks, wallpapers and saving go through a ReaderPresenter, which answers through the
 * ReaderListener callbacks. Menus are stacked layouts switched by visibility, and settings kept in
 * PreferenceStore are reapplied by initViews and applyReaderSettings. Read-aloud uses one of two
 * speech helpers chosen by readEngine, and auto-read drives the page view's turn animation. Ads
 * come from a repeating banner timer and a last-page image ad, both held back until a
 * server-provided ad-free end time passes.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.util.WindowUtil;
import com.lanlemex.widget.APActionDialog;
import com.lanlemex.widget.APDialog;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.OnDialogClickListener;
import com.baidu.mobad.feeds.NativeResponse;
import com.centent.hh.b.HhInfo;
import com.centent.hh.b.mian.HmNative;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.SpeechUtility;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.ad.AdProvider;
import com.drabelix.reader.internal.ad.AdProviderFactory;
import com.drabelix.reader.internal.ads.AdHolder;
import com.drabelix.reader.internal.ads.AdManager;
import com.drabelix.reader.internal.adapter.WallpaperAdapter;
import com.drabelix.reader.internal.callback.ReaderListener;
import com.drabelix.reader.internal.callback.impl.ReaderPresenter;
import com.drabelix.reader.internal.component.RemoteControlReceiver;
import com.drabelix.reader.internal.entity.AdConfig;
import com.drabelix.reader.internal.entity.AddTime;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.decor.PageDecorView;
import com.drabelix.reader.internal.server.AudioPlayServer;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.util.BaiduSpeechHelper;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.util.SpeechHelper;
import com.drabelix.reader.internal.widget.ColorPickerView;
import com.drabelix.reader.internal.widget.ToggleImageView;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import sybelix.plus.reader.Page;
import sybelix.plus.reader.PageEvent;
import sybelix.plus.reader.pagination.BookPosition;
import sybelix.plus.reader.pagination.PageLayout;
import sybelix.plus.reader.view.AdCondition;
import sybelix.plus.reader.view.AdListener;
import sybelix.plus.reader.view.PageActionCallback;
import sybelix.plus.reader.view.TextPageView;

/**
 * Implements many listener interfaces so the activity itself can be handed to every widget and
 * helper. The ReaderListener and page callbacks near the end keep the interface's names, and what
 * each does here is set by its body: for example onChapterStart finishes the activity and
 * onPageStart closes the menu.
 */
public class BookReaderActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, ListLayout.OnItemClickListener, ListLayout.OnItemLongClickListener, ReaderListener, BookEventHub.BookEventListener, ToggleImageView.OnToggleChangeListener, com.squareup.picasso.Callback, Page.PageListener {
	/**
	 * True between onResume and onPause; showBannerAd loads a banner only while it is set, so
	 * timer ticks while the screen is in the background do nothing.
	 */
	boolean readerVisible = true;
	/**
	 * Repeats every 6 seconds once scheduled in onCreate. It is set to null after cancel in
	 * onDestroy, or when fetchAdEndTime finds the ad-free period still running, so each use checks
	 * for null first; a cancelled Timer cannot be scheduled again.
	 */
	private Timer adTimer = new Timer();
	/**
	 * Runs on the Timer's own thread, where views must not be touched, so it only posts a message
	 * to uiHandler, which runs showBannerAd on the main thread.
	 */
	private TimerTask adTimerTask = new TimerTask() {
		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = 1;
			uiHandler.sendMessage(message);
		}
	};
	/**
	 * Built during field initialization on the thread that creates the activity, so the Handler
	 * binds to that thread's looper. adTimerTask refers to it, but first runs only after onCreate
	 * schedules the timer, when this field is already set.
	 */
	ReaderHandler uiHandler = new ReaderHandler(this);

	/**
	 * Holds the activity through a WeakReference so a queued message does not keep a destroyed
	 * activity in memory; messages arriving after the activity is gone or finishing are dropped.
	 */
	private static class ReaderHandler extends Handler {
		private final WeakReference<BookReaderActivity> activityRef;

		public ReaderHandler(BookReaderActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BookReaderActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// The message's what value is not checked, so any message posted to this handler
			// triggers a banner load.
			activity.showBannerAd();
		}
	}

	/**
	 * Cleared at the start of each refreshAd and set by onSuccess once the last-page ad image has
	 * loaded; the AdCondition given to pageView.setAdView reads it.
	 */
	private  boolean adReady = false;
	LinearLayout backLayout;
	TextView chapterTitleText;// 章节标题;
	LinearLayout menuBar;// ui base
	RelativeLayout topMenuBar;// top bar
	View menuSpace;// top space
	ImageView upButton;// menu bar up
	ImageView infoButton;// menu bar config
	ImageView fullscreenButton;// menu bar full screen button
	ImageView refreshButton;
	ImageView addBookmarkButton;// 加入书签
	TextView tiebaButton;
	TextView restoreButton;// menu reset button
	TextView cacheButton;// menu cache button
	TextView readTimeText;// 阅读时间
	LinearLayout bottomMenuBar;// ui base
	TextView nightModeButton; // 夜间模式
	TextView catalogButton; // 目录按钮
	TextView speakButton;
	TextView settingButton;
	TextView moreButton;
	RelativeLayout chapterSelectLayout;// 短横条，上下章节按钮和进度滑条
	TextView previousChapterButton;// 上一章，下一章按钮
	TextView nextChapterButton;
	SeekBar progressSeekBar;
	RelativeLayout settingLayout;// 设置
	ImageView brightnessMinus;
	ImageView brightnessPlus;
	SeekBar brightnessSeekBar;
	ToggleImageView systemBrightnessToggle;
	TextView autoReadButton;
	ImageView fontSizeMinus;// 字号
	ImageView fontSizePlus;
	TextView fontBoldButton; // 字体加粗
	ImageView orientationButton;
	ImageView lineSpacing0;
	ImageView lineSpacing1;
	ImageView lineSpacing2;
	ImageView lineSpacing3;
	ListLayout wallpaperList; // 背景
	WallpaperAdapter wallpaperAdapter;
	LinearLayout autoReadLayout; // 自动阅读
	TextView autoReadSpeedText;
	ImageView autoReadSpeedMinus;
	ImageView autoReadSpeedPlus;
	SeekBar autoReadSpeedSeekBar;
	Button stopAutoReadButton;
	LinearLayout speakingLayout; // 语音阅读
	Button stopSpeakingButton;
	TextView speakSpeedText;
	ImageView speakSpeedMinus;
	ImageView speakSpeedPlus;
	SeekBar speakSpeedSeekBar;
	TextView timerText;
	ImageView timerMinus;
	ImageView timerPlus;
	SeekBar timerSeekBar;
	TextView speakerNameText;
	ImageView speakerPreviousButton;
	ImageView speakerNextButton;
	Button addSpeakerButton;
	ImageView bookmarkIcon;
	/**
	 * Seek-bar progress captured when a drag starts; if the drag ends on the same value no seek is
	 * made.
	 */
	private int lastSeekProgress;
	/**
	 * pageController paginates and positions the text, readerController shares its text style with
	 * both views, and pageView draws and animates the pages.
	 */
	private PageDecorView pageController;
	private PageEvent readerController;
	private TextPageView pageView;
	private RelativeLayout adsContainer;
	private ReaderPresenter readerHelper;
	/**
	 * Set when the page view reports event code 1, just before the menu is opened.
	 */
	boolean menuRequested;
	AdProviderFactory chapterAdLoader;
	AdProvider chapterAdHolder;
	private AdManager adManager;
	private AdHolder adHolder;
	private BaiduSpeechHelper baiduSpeechEngine;
	private SpeechHelper ttsEngine;
	/**
	 * Voices for the engine other than "read_engine_baidu"; speakerList below holds the names for
	 * "read_engine_baidu". speakerIndex points into whichever list matches readEngine and is
	 * filled by showSpeakMenu, so the speaker arrows rely on that menu having been opened first.
	 */
	private List<SpeechHelper.VoiceInfo> speakerOptions;
	private List<String> speakerList;
	private int speakerIndex;
	private APPromptDialog promptDialog;
	/**
	 * Index of the wallpaper awaiting delete confirmation, kept in a field because the dialog's
	 * confirm handler runs later.
	 */
	private int pendingDeleteIndex;
	/**
	 * autoReading is true from a successful start in turnToNextPage until stopAutoRead;
	 * autoReadPaused marks a running auto-read whose turn speed has been set to zero.
	 */
	private boolean autoReading;
	private boolean autoReadPaused;
	/**
	 * Loaded by applyReaderSettings; when true, dispatchKeyEvent turns the volume keys into page
	 * keys.
	 */
	private boolean volumeKeyPaging;
	/**
	 * Name of the typeface last applied, so applyReaderSettings rebuilds the font and repaginates
	 * only when the stored name changes.
	 */
	private String fontFace;
	/**
	 * Progress popup created by onBookEnd, filled by saveSetting and dismissed by onChapterEnd.
	 */
	private PopupWindow progressPopup;
	private RelativeLayout baseAdLayout;
	private TextView closeAdButton;
	private View nightView;
	/**
	 * Taken from the "iflisten" intent extra; when true, onResume starts speaking about a second
	 * after the screen comes back on.
	 */
	private boolean listenMode;
	/**
	 * "read_engine_baidu" selects baiduSpeechEngine and any other value selects ttsEngine. It is
	 * reread in onCreate, onResume and onNewIntent, and isSpeaking calls equals on it, so it must
	 * be loaded before initViews fires its seek-bar listeners.
	 */
	private String readEngine;
	private ImageView imageAd;
	private FrameLayout imageAdLayout;
	private View imageAdNightView;
	private List<AdConfig> adConfigs = new ArrayList<>();
	private ColorPickerView colorPicker;
	/**
	 * Working text and background colors while the color picker dialog is open; written to
	 * preferences when that dialog is cancelled.
	 */
	private int colorTextValue;
	private int colorBackgroundValue;
	private RadioButton textColorRadio;
	private  ImageView nativeAdImage;

	/**
	 * Sets up the reader in a fixed order: controllers first, then receivers (the battery one
	 * writes to pageController, and the sticky battery broadcast is delivered right after
	 * registering), then views, the book, stored settings and finally ads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_reader"));
		listenMode = false;
		Intent intent = getIntent();
		listenMode = intent.getBooleanExtra("iflisten", false);
		// The window's fullscreen flag is set from the stored preference before the views are
		// looked up.
		setFullScreenFlag(PreferenceStore.isReaderFullscreen(this));
		pageView = (TextPageView) findViewById(ResourceUtil.getId(context, "view_text_page"));
		pageView.setPageListener(this);
		pageView.setOnTouchListener(new ReaderTouchListener());
		// The decor view is paired with pageView through readerController, and both speech helpers
		// get the same two views so they can follow and turn pages while reading aloud.
		pageController = new PageDecorView(this);
		pageController.addPageListener(this);
		readerController = new PageEvent(this);
		readerController.setReaderView(pageView);
		readerController.setDecorView(pageController);
		baiduSpeechEngine = new BaiduSpeechHelper(this, pageController, pageView);
		ttsEngine = new SpeechHelper(this, pageController, pageView);
		readerHelper = new ReaderPresenter(this, context);
		// Registered only after pageController exists because batteryReceiver writes to it; each
		// of these registrations is undone in onDestroy.
		registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		registerPhoneStateReceiver();
		registerMediaButtonReceiver();
		registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		// findViews must run before the book opens and before initViews, since both read the view
		// fields.
		findViews();
		// Loaded before initViews, whose timer seek-bar listener can call isSpeaking while its
		// stored progress is being restored.
		readEngine = PreferenceStore.getReadEngine(context);
		// Listens before the book opens, so a chapter detection the open starts cannot finish unheard.
		ReaderSession.getInstance(this).getReaderModel().addListener(this);
		if (readerHelper != null) {
			readerHelper.openFromIntent(intent, pageController);
		}
		initViews();
		// Cached configs from an earlier fetch let the first banner pick a partner before
		// fetchAdConfigs returns; a successful fetch replaces the list.
		adConfigs = PreferenceStore.getAdConfigs(this);
		fetchAdConfigs();
		// Banners start only once the stored ad-free end time has passed; a delay of 0 requests
		// one right away and then one every 6000 ms.
		long adUnixTime = PreferenceStore.getAdExpirationTime(context);
		if (System.currentTimeMillis() > adUnixTime) {
			LogUtil.e("ssssa", System.currentTimeMillis() + "");
			adTimer.schedule(adTimerTask, 0, 6000);
		}
		// The end time is fetched only when online and logged in; if it lies in the future, the
		// reply cancels the banner timer started above.
		if (APUtil.isNetConnected(context) && PreferenceStore.isLoggedIn(context)) {
			fetchAdEndTime();
		}
	}

	/**
	 * onResume(boolean) is BaseActivity's hook, not the framework method. It reloads the read
	 * engine, restarts the wake lock with the stored minutes and continues an auto-read that
	 * onPause paused; the seek bar holds half the speed, so progress 15 resumes at speed 30.
	 * Exceptions are logged so a failing step does not break resuming.
	 */
	@Override
	public void onResume(boolean screenOn) {
		readerVisible = true;
		try {
			readEngine = PreferenceStore.getReadEngine(this);
			int delay = PreferenceStore.getBrightnessWakeMinutes(this);
			readerHelper.startWakeLock(delay);
			if (isAutoReading() && autoReadPaused) {
				resumeAutoRead(autoReadSpeedSeekBar.getProgress() * 2);
			}
			pageView.refreshPage();
			// The delayed task starts read-aloud only in listen mode, when screenOn is true and
			// the activity is not finishing; it runs one second after the page refresh.
			pageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!screenOn || !listenMode || isFinishing()) {
						return;
					}
					refreshAd();
					onPageStart();
					restartSpeaking();
				}
			}, 1000);

			// Resumes the banner manager that onStop paused; it exists only after the first banner
			// load.
			if (adManager != null) {
				adManager.resume();
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
	}

	/**
	 * setIntent makes later getIntent calls see the new book; the book is reopened and initViews
	 * runs again, so each step in initViews must be safe to repeat.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readEngine = PreferenceStore.getReadEngine(context);
		readerHelper.openFromIntent(intent, pageController);
		initViews();
	}

	/**
	 * Looks up every view by resource name through ResourceUtil; it must run before initViews and
	 * before any code that reads these fields.
	 */
	private void findViews() {
		backLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "back_layout"));
		chapterTitleText = (TextView) findViewById(ResourceUtil.getId(context, "chapter_text"));
		menuBar = (LinearLayout) findViewById(ResourceUtil.getId(context, "menubar_set"));
		topMenuBar = (RelativeLayout) findViewById(ResourceUtil.getId(context, "menubar_top"));
		menuSpace = findViewById(ResourceUtil.getId(context, "menubar_space"));
		upButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_up"));
		infoButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_info"));
		fullscreenButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_fullscreen"));
		refreshButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_refresh"));
		addBookmarkButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_add_bookmark"));
		tiebaButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_tieba"));
		restoreButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_huanyuan"));
		cacheButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_cache"));
		readTimeText = (TextView) findViewById(ResourceUtil.getId(context, "read_time"));
		bottomMenuBar = (LinearLayout) findViewById(ResourceUtil.getId(context, "menubar_bottom"));
		nightModeButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_night_mode"));
		catalogButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_catalog"));
		speakButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_speak"));
		settingButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_setting"));
		moreButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_more"));
		chapterSelectLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "menubar_chapter_select"));
		previousChapterButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_chapter_previous_in_bottom_set"));
		nextChapterButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_chapter_next_in_bottom_set"));
		progressSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "seekbar_progress"));
		settingLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "menubar_setting"));
		brightnessMinus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_brightness_minus"));
		brightnessPlus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_brightness_plus"));
		brightnessSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "seekbar_brightness"));
		systemBrightnessToggle = (ToggleImageView) findViewById(ResourceUtil.getId(context, "menu_switch_system_brightness"));
		autoReadButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_auto_read"));
		fontSizeMinus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_font_size_minus"));
		fontSizePlus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_font_size_plus"));
		fontBoldButton = (TextView) findViewById(ResourceUtil.getId(context, "menu_font_bold"));
		orientationButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_orientation"));
		lineSpacing0 = (ImageView) findViewById(ResourceUtil.getId(context, "menu_line_spacing_0"));
		lineSpacing1 = (ImageView) findViewById(ResourceUtil.getId(context, "menu_line_spacing_1"));
		lineSpacing2 = (ImageView) findViewById(ResourceUtil.getId(context, "menu_line_spacing_2"));
		lineSpacing3 = (ImageView) findViewById(ResourceUtil.getId(context, "menu_line_spacing_3"));
		wallpaperList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_layout_wallpaper"));
		autoReadLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "menubar_auto_read"));
		autoReadSpeedText = (TextView) findViewById(ResourceUtil.getId(context, "text_auto_read_speed"));
		autoReadSpeedMinus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_auto_read_speed_minus"));
		autoReadSpeedPlus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_auto_read_speed_plus"));
		autoReadSpeedSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "seekbar_auto_read_speed"));
		stopAutoReadButton = (Button) findViewById(ResourceUtil.getId(context, "menu_stop_auto_read"));
		speakingLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "menubar_in_speaking"));
		stopSpeakingButton = (Button) findViewById(ResourceUtil.getId(context, "menu_stop_speaking"));
		speakSpeedText = (TextView) findViewById(ResourceUtil.getId(context, "text_speak_speed"));
		speakSpeedMinus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_speak_speed_minus"));
		speakSpeedPlus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_speak_speed_plus"));
		speakSpeedSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "seekbar_speak_speed"));
		timerText = (TextView) findViewById(ResourceUtil.getId(context, "text_timer"));
		timerMinus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_timer_minus"));
		timerPlus = (ImageView) findViewById(ResourceUtil.getId(context, "menu_timer_plus"));
		timerSeekBar = (SeekBar) findViewById(ResourceUtil.getId(context, "seekbar_timer"));
		speakerNameText = (TextView) findViewById(ResourceUtil.getId(context, "text_speak_man"));
		speakerPreviousButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_speak_man_previous"));
		speakerNextButton = (ImageView) findViewById(ResourceUtil.getId(context, "menu_speak_man_next"));
		addSpeakerButton = (Button) findViewById(ResourceUtil.getId(context, "menu_add_speaker"));
		bookmarkIcon = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_has_bookmark"));
		adsContainer = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_ads_container"));
		baseAdLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "base_ad_layout"));
		closeAdButton = (TextView) findViewById(ResourceUtil.getId(context, "close_btn"));
		nightView = findViewById(ResourceUtil.getId(context, "night_view"));
		imageAdLayout = (FrameLayout) findViewById(ResourceUtil.getId(context, "image_ad_layout"));
		imageAd = (ImageView) findViewById(ResourceUtil.getId(context, "image_ad"));
		imageAdNightView = findViewById(ResourceUtil.getId(context, "image_ad_night_view"));
		nativeAdImage = (ImageView) findViewById(ResourceUtil.getId(context, "book_read_native_image"));
	}

	/**
	 * Attaches listeners and applies stored settings: brightness, night mode, font size, bold,
	 * line spacing, wallpaper or custom colors, flip mode, orientation and the page view's ad and
	 * bookmark conditions. It runs from onCreate and again from onNewIntent, and builds a new
	 * wallpaper adapter each time.
	 */
	private void initViews() {
		imageAdLayout.setOnClickListener(this);
		menuBar.setOnClickListener(this);
		menuSpace.setOnClickListener(this);
		upButton.setOnClickListener(this);
		this.infoButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		this.addBookmarkButton.setOnClickListener(this);
		tiebaButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		cacheButton.setOnClickListener(this);
		nightModeButton.setOnClickListener(this);
		catalogButton.setOnClickListener(this);
		speakButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		previousChapterButton.setOnClickListener(this);
		nextChapterButton.setOnClickListener(this);
		brightnessMinus.setOnClickListener(this);
		brightnessPlus.setOnClickListener(this);
		autoReadButton.setOnClickListener(this);
		fontSizeMinus.setOnClickListener(this);
		fontSizePlus.setOnClickListener(this);
		// The bold button gets an outlined background: a rounded shape from ReaderHelper drawn as
		// a 1-pixel grey stroke.
		ShapeDrawable boldBackground = ReaderHelper.createRoundedShape(context, 2);
		boldBackground.getPaint().setStyle(Paint.Style.STROKE);
		boldBackground.getPaint().setStrokeWidth(1);
		boldBackground.getPaint().setColor(Color.parseColor("#d1d1d1"));
		fontBoldButton.setBackgroundDrawable(boldBackground);
		fontBoldButton.setOnClickListener(this);
		orientationButton.setOnClickListener(this);
		lineSpacing0.setOnClickListener(this);
		lineSpacing1.setOnClickListener(this);
		lineSpacing2.setOnClickListener(this);
		lineSpacing3.setOnClickListener(this);
		systemBrightnessToggle.setOnClickListener(this);
		stopSpeakingButton.setOnClickListener(this);
		speakSpeedMinus.setOnClickListener(this);
		speakSpeedPlus.setOnClickListener(this);
		timerMinus.setOnClickListener(this);
		timerPlus.setOnClickListener(this);
		speakerPreviousButton.setOnClickListener(this);
		speakerNextButton.setOnClickListener(this);
		addSpeakerButton.setOnClickListener(this);
		stopAutoReadButton.setOnClickListener(this);
		autoReadSpeedMinus.setOnClickListener(this);
		autoReadSpeedPlus.setOnClickListener(this);
		closeAdButton.setOnClickListener(this);
		nativeAdImage.setOnClickListener(this);
		// Read before the setup below and cleared at its end, so the first-read flag covers
		// exactly this first initialization.
		boolean firstOpenBook = PreferenceStore.isFirstRead(this);
		// Dragging only previews a position; the book moves once, on release, to progress / max,
		// so progress 30 with max 100 passes fraction 0.3 to seekToFraction. A release on the
		// starting value is ignored.
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if (progress != lastSeekProgress) {
					float v = (float) progress / seekBar.getMax();
					if (readerHelper != null) {
						readerHelper.seekToFraction(v, pageController);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				lastSeekProgress = seekBar.getProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					float fraction = (float) progress / seekBar.getMax();
					if (readerHelper != null) {
						readerHelper.showSeekProgress(fraction);
					}
				}
			}
		});
		// The release stores the minutes and, while speaking, lets the presenter re-arm the sleep
		// timer from the bar. onProgressChanged does the same for changes not made by the user,
		// which covers the timer plus and minus buttons and the restore below, since those never
		// raise onStopTrackingTouch.
		timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				PreferenceStore.setSpeakTimerMinute(
						BookReaderActivity.this,
						seekBar.getProgress());
				if (isSpeaking()) {
					if (readerHelper != null) {
						readerHelper.onSeekBarProgress(seekBar);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				timerText.setText(Integer.toString(progress) + "分");
				if (!fromUser && isSpeaking()) {
					if (readerHelper != null) {
						readerHelper.onSeekBarProgress(seekBar);
					}
				}
			}
		});
		// The stored minutes are set after the listener is attached, so when the value differs
		// from the bar's current one the label is written by onProgressChanged.
		int speedTimerMinute = PreferenceStore.getSpeakTimerMinute(this);
		timerSeekBar.setProgress(speedTimerMinute);
		// The bar holds half of the stored speed: a stored 30 shows progress 15, and an odd value
		// such as 31 also maps to 15 and is saved back as 30 on the next change.
		int speedAutoRead = PreferenceStore.getAutoReadSpeed(this);
		autoReadSpeedText.setText(Integer.toString(speedAutoRead));
		autoReadSpeedSeekBar.setProgress(speedAutoRead / 2);
		// The label shows twice the bar value while dragging; on release the doubled value is
		// saved and applied to a running auto-read, which also unpauses it.
		autoReadSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				PreferenceStore.setAutoReadSpeed(
						BookReaderActivity.this,
						seekBar.getProgress() * 2);
				resumeAutoRead(seekBar.getProgress() * 2);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				autoReadSpeedText.setText(Integer.toString(progress * 2));
			}
		});
		// The bar is zero-based while brightness starts at 1, so progress = brightness - 1. With
		// system brightness the bar only mirrors the current screen level; otherwise the stored
		// level is applied to the window.
		int brightness;
		boolean systemBrightness = PreferenceStore.isSystemBrightness(this);
		if (systemBrightness) {
			brightness = ReaderHelper.getScreenBrightness(this);
		} else {
			brightness = PreferenceStore.getBrightness(this);
			ReaderHelper.setScreenBrightness(this, brightness);
		}
		brightnessSeekBar.setProgress(brightness - 1);
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				PreferenceStore.setBrightness(
						BookReaderActivity.this,
						seekBar.getProgress() + 1);
			}

			// Touching the brightness bar switches to manual brightness, so the system toggle is
			// unchecked; its listener is removed around setChecked so the change is not reported
			// back to this activity and does not reset the bar.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (systemBrightnessToggle.isChecked()) {
					systemBrightnessToggle.setOnCheckedChangeListener(null);
					systemBrightnessToggle.setChecked(false);
					systemBrightnessToggle.setOnCheckedChangeListener(BookReaderActivity.this);
					PreferenceStore.setSystemBrightness(
							BookReaderActivity.this,
							false);
				}
			}

			// Brightness is applied live on every change but saved only when the drag ends.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int brightness = progress + 1;
				ReaderHelper.setScreenBrightness(
						BookReaderActivity.this,
						brightness);
			}
		});
		// The toggle's state is set before the listener is attached, so restoring it does not run
		// onToggleChanged.
		systemBrightnessToggle.setChecked(systemBrightness);
		systemBrightnessToggle.setOnCheckedChangeListener(this);
		// The button always offers the opposite mode: in night mode it shows the day icon and
		// label.
		boolean nightMode = PreferenceStore.isNightMode(this);
		pageController.setNightMode(nightMode);
		if (nightMode) {
			nightModeButton.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_normal_normal")),
					null,
					null);
			nightModeButton.setText(getResources().getString(ResourceUtil.getStringId(context, "day_mode_in_reader")));
		} else {
			nightModeButton.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")),
					null,
					null);
			nightModeButton.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
		}

		// The stored font index is used directly as a size in dip, kept within 8 to 80 by the plus
		// and minus buttons; the matching icon shows as disabled at each bound.
		int fontIndex = PreferenceStore.getFontSizeIndex(this);
		readerController.textStyle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontIndex);
		readerController.textStyle.setBold(PreferenceStore.isBoldText(this));
		// Paragraph spacing is set before reload so the repagination uses it.
		updateLineSpacingIcons();
		pageController.reload();
		pageView.refreshPage();
		if (fontIndex > 8) {
			fontSizeMinus.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_nor")));
		} else {
			fontSizeMinus.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_dis")));
		}
		if (fontIndex < 80) {
			fontSizePlus.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_nor")));
		} else {
			fontSizePlus.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_dis")));
		}
		int wallpaperIndex;
		List<WallpaperReader> wallpapers = new ArrayList<>();
		if (readerHelper != null) {
			wallpapers = readerHelper.loadWallpapers();
		}
		wallpaperAdapter = new WallpaperAdapter(this, wallpapers);
		wallpaperList.setAdapter(wallpaperAdapter);
		wallpaperList.setOnItemClickListener(this);
		// A long press is forwarded to the presenter together with the adapter's current wallpaper
		// list.
		wallpaperList.setOnItemLongClickListener(this);
		// Day mode uses either the custom colors or a stored wallpaper. The index is clamped into
		// the list, so a stored 7 with five wallpapers selects index 4.
		if (!nightMode) {
			WallpaperReader wallpaper;
			if (PreferenceStore.isReaderColorCustomSelected(this)) {
				int textColor = PreferenceStore.getReaderTextColor(this);
				int bgColor = PreferenceStore.getReaderBgColor(this);
				pageController.setColorScheme(textColor, bgColor);
				backLayout.setBackgroundColor(bgColor);
			} else {
				wallpaperIndex = PreferenceStore.getWallpaperIndex(this);
				int maxIndex = wallpapers.size() - 1;
				wallpaperIndex = Math.max(Math.min(wallpaperIndex, maxIndex), 0);
				wallpaper = wallpapers.get(wallpaperIndex);
				pageController.applyWallpaper(wallpaper);
				wallpaperAdapter.setCheckedPosition(wallpaperIndex);
				wallpaperAdapter.setWallpapers(wallpapers);
			}
			pageView.refreshPage();
		}
		switchFlipMode(PreferenceStore.getPageFlipMode(this));
		// The orientation is portrait by default. A stored landscape preference requests
		// landscape, then reloads the layout.
		if (!PreferenceStore.isReadOrientationPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			pageController.reload();
			pageView.refreshPage();
		}
		// Applies the settings that are also reapplied when the settings screen returns.
		applyReaderSettings();
		// The three menu buttons start hidden, and updateMenuVisibility then decides for the open
		// book which of the passed buttons to show.
		tiebaButton.setVisibility(View.GONE);
		restoreButton.setVisibility(View.GONE);
		cacheButton.setVisibility(View.GONE);
		if (readerHelper != null) {
			readerHelper.updateMenuVisibility(infoButton, refreshButton,
					cacheButton, restoreButton);
		}
		// The page view shows the bookmark icon when the presenter reports a bookmark for the
		// current position.
		pageView.setFlowAdView(bookmarkIcon, new AdCondition() {

			@Override
			public boolean isVisible() {
				if (readerHelper == null) {
					return false;
				}
				return readerHelper.hasBookmark(pageController);
			}
		});
		// Until adReady is set the ad stays hidden. After that it shows only when the ad-free time
		// has passed, the page is a last page, the menu is closed, hasRoomForAd holds and neither
		// auto-read nor speech is running.
		pageView.setAdView(imageAdLayout, new AdCondition() {

			@Override
			public boolean isVisible() {
				boolean result ;

				long adUnixTime = PreferenceStore.getAdExpirationTime(context);
				if(adReady) {
					// The ternary reduces to 1 when every condition holds and 0 otherwise.
					int i = System.currentTimeMillis() > adUnixTime && isLastPage() && !isMenuVisible() && hasRoomForAd() && !autoReading && !isSpeaking() ? ((1 != 0) ? 1 : 0) : (0 != 0 ? 1 : 0);
					result = adReady && i != 0;
				}else{
					result = adReady;
				}
				return result;
			}
		});
		// Each page turn records reading time and reevaluates which ad should show.
		pageView.setAdInterface(new AdListener() {

			@Override
			public void onPageTurned(boolean isBusy) {
				if (readerHelper != null) {
					readerHelper.saveReadTime();
				}
				refreshAd();
			}
		});
		refreshAd();
		if (firstOpenBook) {
			PreferenceStore.setFirstRead(
					this,
					false);
		}
	}

	/**
	 * Rereads preferences the settings screen can change, so it runs at the end of initViews and
	 * again when that screen returns with request 3006.
	 */
	private void applyReaderSettings() {
		volumeKeyPaging = PreferenceStore.isVolumeKeyNextPage(context);
		boolean nextPageOnClickFullScreen = PreferenceStore.isNextPageOnClickFullScreen(context);
		pageView.setIsNextPageOnClickFullScreen(nextPageOnClickFullScreen);
		switchFlipMode(PreferenceStore.getPageFlipMode(this));
		String typeFace = PreferenceStore.getTypeFace(context);
		// fontFace starts null; treating it as empty makes the first call compare unequal and
		// apply the stored face.
		if (fontFace == null) {
			fontFace = "";
		}
		if (!fontFace.equals(typeFace)) {
			// A null typeface is passed for "type_face_system", for a font path that is not an
			// existing regular file, and when loading throws; otherwise the font file at
			// ReaderHelper.getFontPath is loaded.
			Typeface typeface = null;
			if (!"type_face_system".equals(typeFace)) {
				try {
					String fontFile = ReaderHelper.getFontPath(context, typeFace);
					boolean exists = isValidFontFile(fontFile);
					if (exists) {
						File file = new File(fontFile);
						typeface = Typeface.createFromFile(file);
					}
				} catch (Exception e) {
				}
			}
			readerController.textStyle.setTypeface(typeface);
			pageController.setTypeface(typeface);
			pageController.reload();
			pageView.refreshPage();
			fontFace = typeFace;
		}
	}

	private boolean isValidFontFile(String fontFile) {
		File file = new File(fontFile);
		return (file.exists() && file.isFile());
	}

	/**
	 * Resets all four icons, marks the stored one, and sets paragraph spacing in quarters of the
	 * text style's line spacing: with line spacing 40, index 0 to 3 give 10, 20, 30 and 40, and
	 * any other index gives 0. Division comes first, so 42 with index 1 gives 42 / 4 * 2 = 20.
	 */
	private void updateLineSpacingIcons() {
		lineSpacing0.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_0")));
		lineSpacing1.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_1")));
		lineSpacing2.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_2")));
		lineSpacing3.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_3")));

		int index = PreferenceStore.getLineSpacingIndex(context);
		int lineHeight = readerController.textStyle.getLineSpacing();
		if (index == 0) {
			lineHeight = lineHeight / 4;
			lineSpacing0.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_0_checked")));
		} else if (index == 1) {
			lineHeight = lineHeight / 4 * 2;
			lineSpacing1.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_1_checked")));
		} else if (index == 2) {
			lineHeight = lineHeight / 4 * 3;
			lineSpacing2.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_2_checked")));
		} else if (index == 3) {
			lineSpacing3.setImageDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(context, "liner_space_3_checked")));
		} else {
			lineHeight = 0;
		}
		pageController.setParagraphSpacing(lineHeight);
	}

	/**
	 * Decides from the current configuration, not the stored preference, and requests the other
	 * orientation.
	 */
	public void toggleOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private void setFullScreenFlag(boolean flag) {
		if (flag) {
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow()
					.clearFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Only the two known names change the animation; any other value leaves the current one in
	 * place.
	 */
	public void switchFlipMode(String animation) {
		if ("page_flip_mode_curl".equals(animation))
			readerController.setAnimation(Page.Animation.curl);
		else if ("page_flip_mode_slide".equals(animation))
			readerController.setAnimation(Page.Animation.slide);
	}

	/**
	 * Chooses the menu from what is running: speech first, then auto-read, which is paused while
	 * its menu is open, else the main menu.
	 */
	public void toggleMenu() {
		if (isSpeaking()) {
			showSpeakMenu();
		} else if (isAutoReading()) {
			showAutoReadMenu();
			pauseAutoRead();
		} else {
			showMenu();
		}
	}

	/**
	 * onPageStart hides the menu with INVISIBLE, which this check counts as hidden just like GONE.
	 */
	public boolean isMenuVisible() {
		return menuBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the main menu with top, bottom and chapter bars, then syncs the progress bar and
	 * chapter title with the current position.
	 */
	public void showMenu() {
		menuBar.setVisibility(View.VISIBLE);
		topMenuBar.setVisibility(View.VISIBLE);
		bottomMenuBar.setVisibility(View.VISIBLE);
		chapterSelectLayout.setVisibility(View.VISIBLE);
		settingLayout.setVisibility(View.GONE);
		speakingLayout.setVisibility(View.GONE);
		autoReadLayout.setVisibility(View.GONE);
		if (readerHelper != null) {
			readerHelper.updateSeekBar(progressSeekBar, pageController);
		}
		if (pageController != null) {
			String chapterTitle = pageController.getProgressText();
			chapterTitleText.setText(chapterTitle);
		}
	}

	/**
	 * The chapter bar is not changed here, so it keeps whatever visibility it had.
	 */
	public void showSettingMenu() {
		menuBar.setVisibility(View.VISIBLE);
		topMenuBar.setVisibility(View.GONE);
		bottomMenuBar.setVisibility(View.GONE);
		settingLayout.setVisibility(View.VISIBLE);
		speakingLayout.setVisibility(View.GONE);
		autoReadLayout.setVisibility(View.GONE);
	}

	public void showAutoReadMenu() {
		menuBar.setVisibility(View.VISIBLE);
		topMenuBar.setVisibility(View.GONE);
		bottomMenuBar.setVisibility(View.GONE);
		settingLayout.setVisibility(View.GONE);
		speakingLayout.setVisibility(View.GONE);
		autoReadLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the read-aloud menu for the active engine. "read_engine_baidu" uses speeds 0 to 10 as
	 * bar values; the other engine uses 1 to 100 on a bar of 0 to 99, so speed 50 is progress 49.
	 * With no voices it shows a toast, stops speech, closes the menu and returns before the arrows
	 * and speed listener are set.
	 */
	public void showSpeakMenu() {
		menuBar.setVisibility(View.VISIBLE);
		topMenuBar.setVisibility(View.GONE);
		bottomMenuBar.setVisibility(View.GONE);
		settingLayout.setVisibility(View.GONE);
		speakingLayout.setVisibility(View.VISIBLE);
		autoReadLayout.setVisibility(View.GONE);
		int speedValue;
		int speakerCount;
		String speakerName;
		if ("read_engine_baidu".equals(readEngine)) {
			speakSpeedSeekBar.setMax(10);
			speedValue = PreferenceStore.getBaiduSpeechSpeed(this);
			speakSpeedText.setText(Integer.toString(speedValue));
			speakSpeedSeekBar.setProgress(speedValue);
			addSpeakerButton.setVisibility(View.INVISIBLE);
			speakerName = PreferenceStore.getBaiduSpeechSpeaker(this);
			speakerList = baiduSpeechEngine.getVoiceOptions();
			if (speakerList.size() <= 0) {
				APUtil.toast(context, "获取离线发言人出错", Toast.LENGTH_SHORT);
				onSyncFinish();
				onPageStart();
				return;
			}

			speakerCount = speakerList.size();
			// A stored speaker name missing from the list falls back to index 0.
			speakerIndex = 0;
			for (int i = 0; i < speakerList.size(); i++) {
				if (speakerName.equals(speakerList.get(i))) {
					speakerIndex = i;
					break;
				}

			}
			// Only the name "FEMALE" gets the female label; any other voice name gets the male
			// one.
			if ("FEMALE".equals(speakerList.get(speakerIndex))) {
				speakerNameText.setText("女声");
			} else {
				speakerNameText.setText("男声");
			}
		} else {
			speakSpeedSeekBar.setMax(99);
			speedValue = PreferenceStore.getSpeedSpeech(this);
			speakSpeedText.setText(Integer.toString(speedValue));
			speakSpeedSeekBar.setProgress(speedValue - 1);
			speakerName = PreferenceStore.getSpeaker(this);
			addSpeakerButton.setVisibility(View.VISIBLE);
			speakerOptions = ttsEngine.getVoices();
			if (speakerOptions.size() <= 0) {
				APUtil.toast(context, "获取离线发言人出错", Toast.LENGTH_SHORT);
				onSyncFinish();
				onPageStart();
				return;
			}

			speakerCount = speakerOptions.size();
			speakerIndex = 0;
			for (int i = 0; i < speakerOptions.size(); i++) {
				if (speakerName.equals(speakerOptions.get(i).voiceName)) {
					speakerIndex = i;
					break;
				}
			}
			speakerNameText.setText(speakerOptions.get(speakerIndex).label);
		}
		// Arrows show as disabled at each end of the list: with three voices, index 0 disables the
		// left arrow and index 2 the right.
		if (speakerIndex > 0) {
			speakerPreviousButton.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_enabled")));
		} else {
			speakerPreviousButton.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_disabled")));
		}
		if (speakerIndex < speakerCount - 1) {
			speakerNextButton.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_enabled")));
		} else {
			speakerNextButton.setImageDrawable(getResources()
					.getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_disabled")));
		}
		// The listener is replaced on every open so its speed mapping follows the engine active at
		// that moment.
		speakSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if ("read_engine_baidu".equals(readEngine)) {
					baiduSpeechEngine.setSpeed(seekBar.getProgress());
					PreferenceStore.setBaiduSpeechSpeed(
							BookReaderActivity.this,
							seekBar.getProgress());
				} else {
					ttsEngine.setSpeed(seekBar.getProgress() + 1);
					PreferenceStore.setSpeedSpeech(
							BookReaderActivity.this,
							seekBar.getProgress() + 1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if ("read_engine_baidu".equals(readEngine)) {
					speakSpeedText.setText(Integer.toString(progress));
				} else {
					speakSpeedText.setText(Integer.toString(progress + 1));
				}
			}
		});
	}

	public boolean isAutoReading() {
		return autoReading;
	}

	/**
	 * Starts auto-read rather than a single turn: the decor view is first advanced one page, with
	 * a toast when there is none, then the page view animates at the stored speed and stopAutoRead
	 * runs when the flip ends. autoReading is set only when the animation actually started.
	 */
	public void turnToNextPage() {
		if (!autoReading) {
			if (!pageController.turnPage(Page.PageIndex.next)) {
				APUtil.toast(this, "已经是最后一页", Toast.LENGTH_SHORT);
			} else {
				int speed = PreferenceStore.getAutoReadSpeed(this);
				boolean started = pageView.startPageTurn(speed,
						new PageActionCallback() {
							@Override
							public void onFlipEnd(TextPageView view) {
								stopAutoRead();
							}
						});
				if (started) {
					autoReading = true;
					autoReadPaused = false;
				}
			}
		}
	}

	/**
	 * Pausing sets the turn speed to 0 instead of cancelling, so resumeAutoRead can continue from
	 * the same point.
	 */
	public void pauseAutoRead() {
		if (autoReading && !autoReadPaused) {
			autoReadPaused = true;
			pageView.updateTurn(0);
		}
	}

	/**
	 * Does nothing unless auto-read is running; otherwise it clears the pause and applies the new
	 * speed.
	 */
	public void resumeAutoRead(int speed) {
		if (autoReading) {
			autoReadPaused = false;
			pageView.updateTurn(speed);
		}
	}

	/**
	 * Cancels the turn animation and clears both flags; calling it while idle does nothing.
	 */
	public void stopAutoRead() {
		if (autoReading) {
			autoReading = false;
			autoReadPaused = false;
			pageView.cancelTurn();
		}
	}

	/**
	 * Asks whichever helper readEngine selects; readEngine must already be loaded here.
	 */
	public boolean isSpeaking() {
		if (readEngine.equals("read_engine_baidu")) {
			return baiduSpeechEngine.isBusy();
		}
		return ttsEngine.isActive();
	}

	/**
	 * Closes the menu, then stops or starts speech. Stopping also cancels the sleep timer.
	 * Starting arms the sleep timer from timerSeekBar; "read_engine_baidu" shows a loading notice
	 * when its models are missing, and the other engine prompts to install its service instead of
	 * starting when it is absent.
	 */
	private void toggleSpeaking() {
		onPageStart();
		if (isSpeaking()) {
			if (readerHelper != null) {
				readerHelper.cancelSleepTimer();
			}
			if (readEngine.equals("read_engine_baidu")) {
				baiduSpeechEngine.stop();
			} else {
				ttsEngine.stop();
			}
		} else if (readEngine.equals("read_engine_baidu")) {
			if (!baiduSpeechEngine.hasModels()) {
				baiduSpeechEngine.showLoading("正在初始化...", true);
			}
			if (readerHelper != null) {
				readerHelper.onSeekBarProgress(timerSeekBar);
			}
			baiduSpeechEngine.start();
		} else if (!ttsEngine.isServiceInstalled()) {
			ttsEngine.promptInstall();
		} else {
			if (readerHelper != null) {
				readerHelper.onSeekBarProgress(timerSeekBar);
			}
			ttsEngine.start();
		}
	}

	/**
	 * Pauses media already playing through APUtil.mediaPlayer, then starts speech only if it is
	 * not already running and lets the presenter pass its read info to the engine named by
	 * readEngine.
	 */
	private void restartSpeaking() {
		if (APUtil.mediaPlayer != null && APUtil.mediaPlayer.isPlaying()) {
			(new AudioPlayServer()).pauseForTimer();
		}
		if (!isSpeaking()) {
			toggleSpeaking();
			if (readerHelper != null) {
				readerHelper.applyReadInfoToEngine(readEngine, baiduSpeechEngine, ttsEngine);
			}
		}
	}

	/**
	 * Each action id is passed unchanged to the presenter's cacheChapters together with the decor
	 * view.
	 */
	private void showChapterSelectDialog() {
		APActionDialog.Builder builder = new APActionDialog.Builder(context);
		builder.setTitle("预读章节选择");
		builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {
			@Override
			public void onDialogAction(APActionDialog dialog, int id) {
				if (readerHelper != null) {
					readerHelper.cacheChapters(id, pageController);
				}
			}
		});
		builder.addAction(1019, "后面50章");
		builder.addAction(1020, "后面全部");
		builder.addAction(1021, "全部");
		builder.build()
				.show();
	}

	/**
	 * Dispatches each click by comparing the view with the stored fields. Most branches first call
	 * onPageStart to close the menu, while the plus and minus buttons do not, so their panels stay
	 * open while they are used.
	 */
	@Override
	public void onClick(View view) {
		// Uses the same presenter call as the back key when the menu is closed.
		if (upButton == view) {
			if (readerHelper != null) {
				readerHelper.reloadCatalog(pageController);
			}
		} else if (this.infoButton == view) {
			onPageStart();
			if (readerHelper != null) {
				readerHelper.showSettings();
			}
		} else if (fullscreenButton == view) {
			// Toggles the window flag and stores the new value, which onCreate applies on the next
			// launch.
			onPageStart();
			boolean fullscreen = !PreferenceStore.isReaderFullscreen(this);
			setFullScreenFlag(fullscreen);
			PreferenceStore.setReaderFullscreen(this, fullscreen);
		} else if (refreshButton == view) {
			onPageStart();
			if (readerHelper != null) {
				readerHelper.reopenCurrentChapter();
			}
		} else if (this.addBookmarkButton == view) {
			onPageStart();
			if (readerHelper != null) {
				readerHelper.toggleBookmark(pageController);
			}
		} else if (this.tiebaButton == view) {
		} else if (this.restoreButton == view) {
			onPageStart();
			if (readerHelper != null) {
				readerHelper.showCatalog();
			}
		} else if (cacheButton == view) {
			onPageStart();
			showChapterSelectDialog();
		} else if (this.menuSpace == view) {
			onPageStart();
			if (isAutoReading() && autoReadPaused) {
				resumeAutoRead(autoReadSpeedSeekBar.getProgress() * 2);
			}
		} else if (nightModeButton == view) {
			boolean nightMode = !PreferenceStore.isNightMode(context);
			PreferenceStore.setNightMode(this, nightMode);
			boolean systemBrightness = PreferenceStore.isSystemBrightness(context);
			if (systemBrightness) {
				int brightness = ReaderHelper.getScreenBrightness(this);
				brightnessSeekBar.setProgress(brightness - 1);
				ReaderHelper.setScreenBrightness(this, -1);
			} else {
				int brightness = PreferenceStore.getBrightness(this);
				brightnessSeekBar.setProgress(brightness - 1);
				ReaderHelper.setScreenBrightness(this, brightness);
			}
			systemBrightnessToggle.setChecked(systemBrightness);
			pageController.setNightMode(nightMode);
			if (nightMode == false) {
				List<WallpaperReader> wallpapers;
				if (PreferenceStore.isReaderColorCustomSelected(this)) {
					int textColor = PreferenceStore.getReaderTextColor(this);
					int bgColor = PreferenceStore.getReaderBgColor(this);
					pageController.setColorScheme(textColor, bgColor);
				} else {
					wallpapers = wallpaperAdapter.getWallpapers();
					int index = PreferenceStore.getWallpaperIndex(this);
					index = Math.max(Math.min(index, wallpapers.size() - 1), 0);
					WallpaperReader wallpaper = wallpapers.get(index);
					pageController.applyWallpaper(wallpaper);
				}
			}
			pageView.refreshPage();
			if (nightMode) {
				nightModeButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_normal_normal")),
						null,
						null);
				nightModeButton.setText(getResources().getString(ResourceUtil.getStringId(context, "day_mode_in_reader")));
				nightView.setVisibility(View.VISIBLE);
				imageAdNightView.setVisibility(View.VISIBLE);
			} else {
				nightModeButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")),
						null,
						null);
				nightModeButton.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
				nightView.setVisibility(View.GONE);
				imageAdNightView.setVisibility(View.GONE);
			}
		} else if (speakButton == view) {
			refreshAd();
			onPageStart();
			restartSpeaking();
		} else if (this.stopSpeakingButton == view) {
			onPageStart();
			onSyncFinish();
		} else if (stopAutoReadButton == view) {
			onPageStart();
			stopAutoRead();
		} else if (settingButton == view) {
			showSettingMenu();
		} else if (moreButton == view) {
			onPageStart();
			startActivityForResult(new Intent(context, BookReaderSettingActivity.class), 3006);
		} else if (catalogButton == view) {
			onPageStart();
			if (readerHelper != null) {
				readerHelper.requestCatalogSelection(pageController);
			}
		} else if (autoReadButton == view) {
			refreshAd();
			onPageStart();
			autoReadButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					turnToNextPage();
				}
			}, 200);
		} else if (speakSpeedMinus == view) {
			int value = speakSpeedSeekBar.getProgress();
			if (value > 0) {
				value--;
				speakSpeedSeekBar.setProgress(value);
				if ("read_engine_baidu".equals(readEngine)) {
					baiduSpeechEngine.setSpeed(value);
					PreferenceStore.setBaiduSpeechSpeed(this, value);
				} else {
					ttsEngine.setSpeed(value + 1);
					PreferenceStore.setSpeedSpeech(this, value + 1);
				}
			}
		} else if (speakSpeedPlus == view) {
			int value = speakSpeedSeekBar.getProgress();
			if (value < speakSpeedSeekBar.getMax()) {
				value++;
				speakSpeedSeekBar.setProgress(value);
				if ("read_engine_baidu".equals(readEngine)) {
					baiduSpeechEngine.setSpeed(value);
					PreferenceStore.setBaiduSpeechSpeed(this, value);
				} else {
					ttsEngine.setSpeed(value + 1);
					PreferenceStore.setSpeedSpeech(this, value + 1);
				}
			}
		} else if (timerMinus == view) {
			int value = timerSeekBar.getProgress();
			if (value > 0) {
				value--;
				timerSeekBar.setProgress(value);
				PreferenceStore.setSpeakTimerMinute(this, value);
			}
		} else if (timerPlus == view) {
			int value = timerSeekBar.getProgress();
			if (value < timerSeekBar.getMax()) {
				value++;
				timerSeekBar.setProgress(value);
				PreferenceStore.setSpeakTimerMinute(this, value);
			}
		} else if (speakerPreviousButton == view) {
			if (speakerIndex > 0) {
				speakerIndex--;
				int max;
				if ("read_engine_baidu".equals(readEngine)) {
					max = speakerList.size();
					baiduSpeechEngine.setVoice(speakerList.get(speakerIndex));
					if ("FEMALE".equals(speakerList.get(speakerIndex))) {
						speakerNameText.setText("女声");
					} else {
						speakerNameText.setText("男声");
					}
					PreferenceStore.setBaiduSpeechSpeaker(this, speakerList.get(speakerIndex));
				} else {
					max = speakerOptions.size();
					ttsEngine.setVoice(speakerOptions.get(speakerIndex).voiceName);
					speakerNameText.setText(speakerOptions.get(speakerIndex).label);
					PreferenceStore.setSpeaker(this, speakerOptions.get(speakerIndex).voiceName);
				}
				if (speakerIndex > 0) {
					speakerPreviousButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_enabled")));
				} else {
					speakerPreviousButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_disabled")));
				}
				if (speakerIndex < max - 1) {
					speakerNextButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_enabled")));
				} else {
					speakerNextButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_disabled")));
				}
			}
		} else if (speakerNextButton == view) {
			int max;
			if ("read_engine_baidu".equals(readEngine)) {
				max = speakerList.size();
			} else {
				max = speakerOptions.size();
			}
			if (speakerIndex < max - 1) {
				speakerIndex++;
				if ("read_engine_baidu".equals(readEngine)) {
					baiduSpeechEngine.setVoice(speakerList.get(speakerIndex));
					if ("FEMALE".equals(speakerList.get(speakerIndex))) {
						speakerNameText.setText("女声");
					} else {
						speakerNameText.setText("男声");
					}
					PreferenceStore.setBaiduSpeechSpeaker(this, speakerList.get(speakerIndex));
				} else {
					ttsEngine.setVoice(speakerOptions.get(speakerIndex).voiceName);
					speakerNameText.setText(speakerOptions.get(speakerIndex).label);
					PreferenceStore.setSpeaker(this, speakerOptions.get(speakerIndex).voiceName);
				}
				if (speakerIndex > 0) {
					speakerPreviousButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_enabled")));
				} else {
					speakerPreviousButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_left_arrow_disabled")));
				}
				if (speakerIndex < max - 1) {
					speakerNextButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_enabled")));
				} else {
					speakerNextButton.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "icon_right_arrow_disabled")));
				}
			}
		} else if (addSpeakerButton == view) {
			// Closes the menu and opens the speech component's engine settings for "tts".
			onPageStart();
			SpeechUtility.getUtility().openEngineSettings("tts");
		} else if (brightnessMinus == view) {
			int progress = brightnessSeekBar.getProgress();
			if (progress > 0) {
				if (systemBrightnessToggle.isChecked()) {
					systemBrightnessToggle.setOnCheckedChangeListener(null);
					systemBrightnessToggle.setChecked(false);
					PreferenceStore.setSystemBrightness(this, false);
				}
				progress--;
				brightnessSeekBar.setProgress(progress);
				PreferenceStore.setBrightness(this, progress + 1);
				ReaderHelper.setScreenBrightness(
						this,
						progress + 1);
				systemBrightnessToggle.setOnCheckedChangeListener(this);
			}
		} else if (brightnessPlus == view) {
			int progress = brightnessSeekBar.getProgress();
			if (progress < brightnessSeekBar.getMax()) {
				if (systemBrightnessToggle.isChecked()) {
					systemBrightnessToggle.setOnCheckedChangeListener(null);
					systemBrightnessToggle.setChecked(false);
					PreferenceStore.setSystemBrightness(this, false);
				}
				progress++;
				brightnessSeekBar.setProgress(progress);
				PreferenceStore.setBrightness(this, progress + 1);
				ReaderHelper.setScreenBrightness(
						this,
						progress + 1);
				systemBrightnessToggle.setOnCheckedChangeListener(this);
			}
		} else if (fontSizeMinus == view) {
			int fontIndex = PreferenceStore.getFontSizeIndex(this);
			if (fontIndex > 8) {
				fontIndex--;
				readerController.textStyle.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						fontIndex);
				pageController.reload();
				pageView.refreshPage();
				PreferenceStore.setFontSizeIndex(this, fontIndex);
				if (fontIndex > 8) {
					fontSizeMinus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_nor")));
				} else {
					fontSizeMinus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_dis")));
				}
				if (fontIndex < 80) {
					fontSizePlus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_nor")));
				} else {
					fontSizePlus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_dis")));
				}
			}
		} else if (fontSizePlus == view) {
			int fontIndex = PreferenceStore.getFontSizeIndex(this);
			if (fontIndex < 80) {
				fontIndex++;
				readerController.textStyle.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						fontIndex);
				pageController.reload();
				pageView.refreshPage();
				PreferenceStore.setFontSizeIndex(this, fontIndex);
				if (fontIndex > 8) {
					fontSizeMinus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_nor")));
				} else {
					fontSizeMinus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_dec_dis")));
				}
				if (fontIndex < 80) {
					fontSizePlus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_nor")));
				} else {
					fontSizePlus.setImageDrawable(getResources()
							.getDrawable(ResourceUtil.getDrawableId(context, "ic_text_size_inc_dis")));
				}
			}
		} else if (fontBoldButton == view) {
			onPageStart();
			boolean bold = PreferenceStore.isBoldText(this);
			readerController.textStyle.setBold(!bold);
			pageController.reload();
			pageView.refreshPage();
			PreferenceStore.setBoldText(this, !bold);
		} else if (orientationButton == view) {
			onPageStart();
			toggleOrientation();
			boolean orientation = !PreferenceStore.isReadOrientationPortrait(this);
			PreferenceStore.setReadOrientationPortrait(
					this,
					orientation);
			pageController.reload();
			pageView.refreshPage();
		} else if (this.lineSpacing0 == view) {
			PreferenceStore.setLineSpacingIndex(context, 0);
			updateLineSpacingIcons();
			pageController.reload();
			pageView.refreshPage();
		} else if (lineSpacing1 == view) {
			PreferenceStore.setLineSpacingIndex(context, 1);
			updateLineSpacingIcons();
			pageController.reload();
			pageView.refreshPage();
		} else if (lineSpacing2 == view) {
			PreferenceStore.setLineSpacingIndex(context, 2);
			updateLineSpacingIcons();
			pageController.reload();
			pageView.refreshPage();
		} else if (lineSpacing3 == view) {
			PreferenceStore.setLineSpacingIndex(context, 3);
			updateLineSpacingIcons();
			pageController.reload();
			pageView.refreshPage();
		} else if (autoReadSpeedMinus == view) {
			int value = autoReadSpeedSeekBar.getProgress();
			if (value > 0) {
				value--;
				autoReadSpeedSeekBar.setProgress(value);
				PreferenceStore.setAutoReadSpeed(this, value * 2);
				resumeAutoRead(value * 2);
			}
		} else if (autoReadSpeedPlus == view) {
			int value = autoReadSpeedSeekBar.getProgress();
			if (value < autoReadSpeedSeekBar.getMax()) {
				value++;
				autoReadSpeedSeekBar.setProgress(value);
				PreferenceStore.setAutoReadSpeed(this, value * 2);
				resumeAutoRead(value * 2);
			}
		} else if (previousChapterButton == view) {
			refreshAd();
			if (readerHelper != null) {
				readerHelper.previousChapterOrCatalog(pageController);
			}
			if (pageController != null) {
				chapterTitleText.postDelayed(new Runnable() {
					@Override
					public void run() {
						String chapterTitle = pageController.getProgressText();
						chapterTitleText.setText(chapterTitle);
					}
				}, 200);
			}
		} else if (nextChapterButton == view) {
			refreshAd();
			if (readerHelper != null) {
				readerHelper.nextChapterOrCatalog(pageController);
			}
			if (pageController != null) {
				chapterTitleText.postDelayed(new Runnable() {
					@Override
					public void run() {
						String chapterTitle = pageController.getProgressText();
						chapterTitleText.setText(chapterTitle);
					}
				}, 200);
			}
		} else if (view == closeAdButton) {
			if (!autoReading && !isSpeaking()) {
				baseAdLayout.setVisibility(View.GONE);
			}
		} else if (imageAdLayout == view) {
			if (view.getTag(ResourceUtil.getId(context, "native_ad_type")) != null && view.getTag(ResourceUtil.getId(context, "native_ad_data")) != null) {
				int adType = (Integer) view.getTag(ResourceUtil.getId(context, "native_ad_type"));
				if (adType == 1) {
					NativeADDataRef dataRef = (NativeADDataRef) view.getTag(ResourceUtil.getId(context, "native_ad_data"));
					if (dataRef != null) {
						dataRef.onClicked(view);
					}
				} else if (adType == 2) {
					NativeResponse nativeResponse = (NativeResponse) view.getTag(ResourceUtil.getId(context, "native_ad_data"));
					if (nativeResponse != null) {
						nativeResponse.handleClick(view);
					}
				}
			}
		}else if(nativeAdImage == view){
			if (view.getTag(ResourceUtil.getId(context, "ad_type")) != null && view.getTag(ResourceUtil.getId(context, "ad_data")) != null) {
				int adType = (Integer) view.getTag(ResourceUtil.getId(context, "ad_type"));
				if (adType == 1) {
					NativeADDataRef dataRef = (NativeADDataRef) view.getTag(ResourceUtil.getId(context, "ad_data"));
					if (dataRef != null) {
						dataRef.onClicked(view);
					}
				} else if (adType == 2) {
					HhInfo hhInfo = (HhInfo) view.getTag(ResourceUtil.getId(context, "ad_data"));
					HmNative mNative = (HmNative)view.getTag(ResourceUtil.getId(context, "luomi_ad"));
					if (mNative != null && hhInfo != null) {
						mNative.upLoadNativeClick(context, hhInfo);
					}
				}
			}
		}
	}

	/**
	 * Turning system brightness on shows the current screen level on the bar and passes -1 to
	 * ReaderHelper; turning it off restores the stored manual level. The choice is saved either
	 * way.
	 */
	@Override
	public void onToggleChanged(View view, boolean isOn) {
		if (view == systemBrightnessToggle) {
			if (isOn) {
				int brightness = ReaderHelper.getScreenBrightness(this);
				brightnessSeekBar.setProgress(brightness - 1);
				ReaderHelper.setScreenBrightness(this, -1);
			} else {
				int brightness = PreferenceStore.getBrightness(this);
				brightnessSeekBar.setProgress(brightness - 1);
				ReaderHelper.setScreenBrightness(this, brightness);
			}
			PreferenceStore.setSystemBrightness(this, isOn);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	/**
	 * The adapter's current list is handed to the presenter with the tapped index.
	 */
	@Override
	public void onItemClick(ListLayout listLayout, int index, View itemView) {
		List<WallpaperReader> wallpapers = wallpaperAdapter.getWallpapers();
		if (readerHelper != null) {
			readerHelper.onWallpaperSelected(index, wallpapers);
		}
	}

	@Override
	public void onItemLongClick(ListLayout listLayout, int index, View itemView) {
		List<WallpaperReader> wallpapers = wallpaperAdapter.getWallpapers();
		if (readerHelper != null) {
			readerHelper.onWallpaperLongClick(index, wallpapers);
		}
	}

	/**
	 * With volume paging on and speech idle, volume up turns back and volume down forward. Both
	 * the down and up events are consumed so the volume does not change, but only the down event
	 * turns. While speaking, the keys fall through and adjust the volume.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (volumeKeyPaging) {
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (!isSpeaking()) {
					if (action == KeyEvent.ACTION_DOWN) {
						onPageStart();
						pageView.tapTurn(false);
					}
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!isSpeaking()) {
					if (action == KeyEvent.ACTION_DOWN) {
						onPageStart();
						pageView.tapTurn(true);
					}
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Back is always consumed: with the menu open it closes it, otherwise the presenter's
	 * reloadCatalog handles it. Menu opens the menu only when it is hidden.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuBar.getVisibility() == View.VISIBLE) {
				onPageStart();
			} else if (readerHelper != null) {
				readerHelper.reloadCatalog(pageController);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && menuBar.getVisibility() != View.VISIBLE) {
			toggleMenu();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Event codes from the page view: 1 opens the menu, 4 resets the wake-lock timer, 2 saves the
	 * reading state, and 5 and 6 show a toast when there is no next or previous page.
	 */
	@Override
	public void onPageEvent(PageEvent event, int eventCode) {
		if (1 == eventCode) {
			menuRequested = true;
			toggleMenu();
		} else if (4 == eventCode) {
			int minutes = PreferenceStore.getBrightnessWakeMinutes(this);
			if (readerHelper != null) {
				readerHelper.resetWakeLockTimer(minutes);
			}
		} else if (2 == eventCode) {
			// Saving runs on a new thread and is skipped when the activity is already finishing.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					if (readerHelper != null) {
						readerHelper.saveReadStateNow(false, pageController);
					}
				}
			}).start();
		} else if (5 == eventCode) {
			APUtil.toast(this, "已经是最后一页", Toast.LENGTH_SHORT);
		} else if (6 == eventCode) {
			APUtil.toast(this, "已经是第一页", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * By request code: 3001 with result 4001 navigates from the returned data, 3002 adds the
	 * picked image as a wallpaper, 3004 passes the branch screen's data to updateMd, 3005 goes to
	 * onCatalogResult for any result, and 3006 reapplies settings. 3002 comes from onShelfRefresh,
	 * 3004 from openBook and 3006 from the more button; the catalog methods take their code from
	 * the caller.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (3001 == requestCode) {
			if (4001 == resultCode && data != null) {
				if (readerHelper != null) {
					readerHelper.navigateFromIntent(data, pageController);
				}
			}
		} else if (3002 == requestCode) {
			if (resultCode == RESULT_OK) {
				if (readerHelper != null) {
					readerHelper.addWallpaper(getContentResolver(), data.getData(), pageController);
				}
				return;
			}
			return;
		} else if (3004 == requestCode) {
			if (resultCode == RESULT_OK && data != null) {
				if (readerHelper != null) {
					readerHelper.updateMd(data, pageController);
				}
			}
		} else if (3005 == requestCode) {
			if (readerHelper != null) {
				readerHelper.onCatalogResult(resultCode, data, pageController);
			}
		} else if (3006 == requestCode) {
			applyReaderSettings();
		}
	}

	/**
	 * Releases the wake lock that onResume acquires, saves the reading state, and pauses a running
	 * auto-read so onResume can continue it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		readerVisible = false;
		try {
			if (readerHelper != null) {
				readerHelper.releaseWakeLock();
				readerHelper.saveReadStateNow(false, pageController);
			}
			if (isAutoReading() && !autoReadPaused) {
				pauseAutoRead();
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
	}

	/**
	 * Undoes onCreate: listeners and receivers are removed, the presenter releases its engine, the
	 * progress popup is dismissed, and the banner timer and ad manager are stopped. Any exception
	 * is logged so super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			ReaderSession.getInstance(this).getReaderModel().removeListener(this);
			unregisterReceiver(batteryReceiver);
			unregisterPhoneStateReceiver();
			unregisterMediaButtonReceiver();
			unregisterReceiver(noisyReceiver);
			pageView.removePageListener(this);
			pageController.removePageListener(this);
			if (readerHelper != null) {
				readerHelper.ensureLoaded(pageController);
				readerHelper.releaseEngine();
			}
			onChapterEnd();
			if (adTimer != null) {
				adTimer.cancel();
				adTimer = null;
			}
			if (this.adManager != null) {
				this.adManager.destroy();
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		super.onDestroy();
	}

	/**
	 * Only chapter-detection tasks are handled, and none once the activity is finishing.
	 */
	@Override
	public void onTaskFinished(DownloadTask task) {
		if (isFinishing()) {
			return;
		}
		if ("type_detect_chapter".equals(task.getType())) {
			if (readerHelper != null) {
				readerHelper.postWallpaperEvent(task);
			}
		}
	}

	@Override
	public void onTaskUpdate(DownloadTask downloadTask, Object carryData) {
	}

	@Override
	public void onAsyncTaskFinish(String task, Object resultData) {
		if (isFinishing()) {
			return;
		}
	}

	/**
	 * Registers the receiver component with AudioManager for hardware media buttons plus a dynamic
	 * receiver for the app's own media-button action; the component is kept for unregistering.
	 */
	private void registerMediaButtonReceiver() {
		mediaButtonComponent = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
		AudioManager mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		mAudioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.drabelix.action.mediabutton");
		registerReceiver(mediaButtonReceiver, filter);
	}

	private void unregisterMediaButtonReceiver() {
		AudioManager mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		mAudioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
		unregisterReceiver(mediaButtonReceiver);
	}

	/**
	 * The three custom phone-state actions all go to phoneStateReceiver.
	 */
	private void registerPhoneStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.drabelix.action.phone_state_idle");
		filter.addAction("com.drabelix.action.phone_state_offhook");
		filter.addAction("com.drabelix.action.phone_state_ringing");
		registerReceiver(phoneStateReceiver, filter);
	}

	private void unregisterPhoneStateReceiver() {
		unregisterReceiver(phoneStateReceiver);
	}

	/**
	 * Converts the battery level to a percentage, level * 100 / scale, so 45 of 100 and 450 of
	 * 1000 both give 45, and hands it to the decor view.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);
				LogUtil.i("battery: " + level + ", " + scale);
				int progress = (level * 100) / scale;
				pageController.setLoadingProgress(progress);
			}
		}
	};

	/**
	 * Aborts the broadcast so it goes no further, then toggles speech on or off.
	 */
	private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			toggleSpeaking();
		}
	};

	/**
	 * Ringing or off-hook pauses the active speech helper if it is running; idle resumes it only
	 * if it was paused, so speech stopped before the call stays stopped. Each broadcast also
	 * closes the menu.
	 */
	private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPageStart();
			if ("com.drabelix.action.phone_state_ringing".equals(intent.getAction())) {
				if ("read_engine_baidu".equals(readEngine)) {
					if (baiduSpeechEngine.isBusy()) {
						baiduSpeechEngine.pause();
					}
				} else if (ttsEngine.isActive()) {
					ttsEngine.pause();
				}
			} else if ("com.drabelix.action.phone_state_offhook".equals(intent.getAction())) {
				if ("read_engine_baidu".equals(readEngine)) {
					if (baiduSpeechEngine.isBusy()) {
						baiduSpeechEngine.pause();
					}
				} else if (ttsEngine.isActive()) {
					ttsEngine.pause();
				}
			} else if ("com.drabelix.action.phone_state_idle".equals(intent.getAction())) {
				if ("read_engine_baidu".equals(readEngine)) {
					if (baiduSpeechEngine.isPaused()) {
						baiduSpeechEngine.resume();
					}
				} else if (ttsEngine.isPaused()) {
					ttsEngine.resume();
				}
			}
		}
	};

	/**
	 * When audio is about to become noisy, as when headphones are unplugged, running speech is
	 * stopped.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				if (isSpeaking()) {
					onSyncFinish();
				}
			}
		}
	};
	/**
	 * Set in registerMediaButtonReceiver and read in unregisterMediaButtonReceiver.
	 */
	private ComponentName mediaButtonComponent;

	/**
	 * Checks whether a 190 dp ad fits below the text. Free height is the decor height minus top
	 * padding, header height and the slot's charOffset, less a 10 dp margin; a visible banner adds
	 * 53 dp back, since showing this ad hides the banner. At density 1 with height 800, padding
	 * 20, header 30 and offset 500: 250 - 10 = 240 > 190, so it fits.
	 */
	protected boolean hasRoomForAd() {
		int adHeight = PixelUtil.dpToPx(context, 190);
		int pageHeight;
		if (baseAdLayout.getVisibility() == View.VISIBLE) {
			pageHeight = (pageController.getHeight() + PixelUtil
					.dpToPx(context, 53))
					- (pageController.getPaddingTop() + pageController.createHeader().getHeight() + pageController.currentSlot.charOffset);
		} else {
			pageHeight = pageController.getHeight()
					- (pageController.getPaddingTop() + pageController.createHeader().getHeight() + pageController.currentSlot.charOffset);
		}
		int contentHeight = pageHeight - PixelUtil.dpToPx(context, 10);
		return contentHeight > adHeight;
	}

	/**
	 * Picks the ad for the current page; before the ad-free end time passes it only hides the
	 * image ad. On a last page with the menu closed, room for the ad and no auto-read or speech,
	 * the banner is hidden, the image ad requested and its display reported. Otherwise
	 * updateAdVisibility handles the banner and the night overlay follows the stored mode.
	 */
	protected void refreshAd() {
		LogUtil.e("eeee", "显示广告");
		imageAdLayout.setVisibility(View.GONE);
		long aduintTime = PreferenceStore.getAdExpirationTime(context);
		// Cleared before any check, so the page view's ad condition stays false until a new image
		// loads in onSuccess.
		adReady = false;
		if (System.currentTimeMillis() > aduintTime) {
			if (isLastPage() && !isMenuVisible()) {
				if (!hasRoomForAd() || autoReading || isSpeaking()) {
					imageAdLayout.setVisibility(View.GONE);
					updateAdVisibility();
					if (PreferenceStore.isNightMode(this)) {
						nightView.setVisibility(View.VISIBLE);
					} else {
						nightView.setVisibility(View.GONE);
					}
					return;
				}
				if (baseAdLayout.getVisibility() != View.GONE) {
					baseAdLayout.setVisibility(View.GONE);
				}
				LogUtil.e("eeee", "最后一页！隐藏横幅,显示信息流");
				showChapterAd();
				reportAdShow();
				return;
			}
			imageAdLayout.setVisibility(View.GONE);
			updateAdVisibility();
			if (PreferenceStore.isNightMode(this)) {
				nightView.setVisibility(View.VISIBLE);
			} else {
				nightView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves reading info and releases both speech helpers before the activity closes.
	 */
	@Override
	public void finish() {
		if (readerHelper != null) {
			readerHelper.refreshReadInfo();
		}
		if (baiduSpeechEngine != null) {
			baiduSpeechEngine.release();
		}
		if (ttsEngine != null) {
			ttsEngine.release();
		}
		super.finish();
	}

	/**
	 * Numbers pages from 1: an end mark at the end means the last page, a start mark at the start
	 * means page 1, and otherwise the start mark's index in the page cache plus 1, where -1 stays
	 * negative and counts as not found. With 12 cached pages, only page 12 is last; the end check
	 * comes first, so a single page counts as last.
	 */
	public boolean isLastPage() {
		// No book open (the reader is closing, as for a missing file): no last page.
		if (pageController.currentSlot.paginator == null) {
			return false;
		}
		boolean lastPage = true;
		PageLayout pageLayout = pageController.currentSlot.paginator.pageCache;
		int pageNumberTotal = pageLayout.entries.size();
		int pageNumberNow = 0;
		if (pageController.currentSlot.endMark.isAtEnd()) {
			pageNumberNow = pageNumberTotal;
		} else if (pageController.currentSlot.startMark.isAtStart()) {
			pageNumberNow = 1;
		} else {
			pageNumberNow = pageLayout
					.indexOf(pageController.currentSlot.startMark);
			if (pageNumberNow >= 0) {
				pageNumberNow = pageNumberNow + 1;
			}
		}
		LogUtil.e("eeee", "pageTotal----" + pageNumberTotal + "pageNum----" + pageNumberNow);
		if (pageNumberTotal <= 0 || pageNumberNow <= 0
				|| pageNumberTotal != pageNumberNow) {
			lastPage = false;
		}
		return lastPage;
	}

	/**
	 * Leaves the banner alone during auto-read; otherwise hides it when the ad holder asks for
	 * fallback and shows it in every other case.
	 */
	private void updateAdVisibility() {
		if (autoReading) {
			return;
		}
		if (adHolder != null && adHolder.shouldFallback()) {
			baseAdLayout.setVisibility(View.GONE);
			return;
		} else if (baseAdLayout.getVisibility() != View.VISIBLE) {
			baseAdLayout.setVisibility(View.VISIBLE);
		}
	}

	//    查询广告到期时间
	public void fetchAdEndTime() {
		// Fetches the ad-free end time in the background with the uid in the parameter map;
		// onPostExecute handles the reply on the main thread, where views can change. A "ret" of
		// "1" with a "data" object holding "adTime" is parsed into AddTime and its end time
		// stored; if that time is still ahead, the banner timer is cancelled and both ad layouts
		// hidden. Empty replies, a finishing activity and parse failures change nothing.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return requestAdTime(params);
			}

			@Override
			protected void onPostExecute(String response) {
				handleAdTimeResponse(response);
			}

			@SuppressWarnings("unused")
			protected String requestAdTime(Void... params) {
				HashMap<String, String> headers = new HashMap<>();
				headers.put("uid", PreferenceStore.getUid2(context));
				String adTime = HttpHunter
						.postMap(context, "https://api.reader.example/user/ad_time", headers);
				return adTime;
			}

			protected void handleAdTimeResponse(String response) {
				if (isFinishing() || TextUtils.isEmpty(response)) {
					return;
				}
				try {
					JSONObject res = new JSONObject(response);
					if (res.has("ret")
							&& "1".equals(res.getString("ret"))) {
						if (res.has("data")
								&& !TextUtils.isEmpty(res
								.getString("data"))) {
							JSONObject el = res.getJSONObject("data");
							if (el.has("adTime") && !TextUtils.isEmpty(el.getString("adTime"))) {
								AddTime jsonTime = new Gson().fromJson(el.getString("adTime"), AddTime.class);
								PreferenceStore.setAdExpirationTime(context, jsonTime.getEndTime());
								long adUnixTime = jsonTime.getEndTime();
								long systemNowTime = System.currentTimeMillis();
								if (systemNowTime < adUnixTime) {
									if (adTimer != null) {
										adTimer.cancel();
										adTimer = null;
									}
									baseAdLayout.setVisibility(View.GONE);
									imageAdLayout.setVisibility(View.GONE);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Runs on the main thread from ReaderHandler. With no configs the source for an empty partner
	 * id is used. Otherwise a number from 1 to 100 picks the partner for position "29001":
	 * nextInt(100) gives 0 to 99, % 100 leaves it unchanged and +1 shifts it up.
	 */
	private void showBannerAd() {
		if (adManager == null) {
			adManager = new AdManager(context);
		}
		if (readerVisible) {
			if (adConfigs.isEmpty()) {
				LogUtil.e("showad", "size==0;显示默认");
				adHolder = adManager.getAdSource("");
				adHolder.showAd(baseAdLayout, adsContainer, nativeAdImage);
			} else {
				Random r = new Random();
				Integer i = r.nextInt(100) % (100) + 1;
				LogUtil.e("showad", "i>>>>>>>>>>>>>>>>" + i);
				String partnerId = pickAdPartnerId(i, "29001");
				adHolder = adManager.getAdSource(partnerId);
				adHolder.showAd(baseAdLayout, adsContainer, nativeAdImage);
			}

		}
	}

	//	获取广告配置
	public void fetchAdConfigs() {
		// Tried only when online. A successful reply replaces adConfigs and stores the raw JSON,
		// which onCreate reads on the next launch; a failed reply keeps the current list.
		if(APUtil.isNetConnected(context)) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return requestAdConfig(params);
				}
				@Override
				protected void onPostExecute(String response) {
					handleAdConfigResponse(response);
				}
				@SuppressWarnings("unused")
				protected String requestAdConfig(Void... params) {
					return HttpHunter.postMap(context, "https://api.reader.example/appConfig/getAdConfig", null);
				}
				protected void handleAdConfigResponse(String response) {
					if (isFinishing() || TextUtils.isEmpty(response)) {
						return;
					}
					try {
						JSONObject res = new JSONObject(response);
						if (res.has("ret") && "1".equals(res.getString("ret"))) {
							if (res.has("data") && !TextUtils.isEmpty(res.getString("data"))) {
								String adConfigJson = res.getString("data");
								if (!TextUtils.isEmpty(adConfigJson)) {
									adConfigs = new Gson().fromJson(adConfigJson, new TypeToken<ArrayList<AdConfig>>() {
									}.getType());
									PreferenceStore.setAdConfig(context, adConfigJson);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
	}

	//	上传广告显示数据
	public void reportAdShow() {
		// Reports one display of position "29002" in the background; the server's reply is
		// ignored.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return postAdShow(params);
			}

			@SuppressWarnings("unused")
			protected Void postAdShow(Void... params) {
				HashMap<String, String> map = new HashMap<>();
				map.put("adPosition", "29002");
				HttpHunter.postMap(context, "https://api.reader.example/adShow/show", map);

				return null;
			}
		}.execute();
	}

	/**
	 * Pauses the ad manager; onResume resumes it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (adManager != null) {
			adManager.pause();
		}
	}

	/**
	 * Returns the partner of the first config for "android" and the given position whose range
	 * holds i, or "" when none matches. With ranges 1 to 60 for A and 61 to 100 for B, i = 75
	 * gives B; with overlapping ranges the earlier entry wins.
	 */
	private String pickAdPartnerId(Integer i, String position) {
		String adId = "";
		for (AdConfig config : adConfigs) {
			if ("android".equals(config.getOs())&&position.equals(config.getAdPosition())) {
				if (i >= config.getMinValue() && i <= config
						.getMaxValue()) {
					adId = config.getPartnerId();
					break;
				}
			}
		}
		return adId;
	}

	/**
	 * Reuses one factory and picks the partner for position "29002" the same way showBannerAd
	 * does; the activity is passed as the load callback, so onSuccess or onError follows.
	 */
	private void showChapterAd() {
		if (chapterAdLoader == null) {
			chapterAdLoader = new AdProviderFactory(context);
		}
		String partnerId;
		if (adConfigs.isEmpty()) {
			LogUtil.e("showad", "章节末+++++size==0;显示默认");
			chapterAdHolder = chapterAdLoader.createProvider("");

			chapterAdHolder.showAd(imageAdLayout, imageAd,
					this);
		} else {
			Random r = new Random();
			Integer i = r.nextInt(100) % (100) + 1;
			LogUtil.e("showad", "章节末+++++i>>>>>>>>>>>>>>>>" + i);
			partnerId = pickAdPartnerId(i, "29002");
			chapterAdHolder = chapterAdLoader.createProvider(partnerId);

			chapterAdHolder.showAd(imageAdLayout, imageAd,
					this);
		}
	}

	/**
	 * Places the 180 dp ad below the text: its top margin is top padding + header height +
	 * charOffset + 43 dp, plus a 20 dp margin on every side. It is shown only if the page is still
	 * a last page when the image arrives, since pages may have turned meanwhile; adReady is set
	 * either way.
	 */
	@Override
	public void onSuccess() {
		int marginTop = (pageController.getPaddingTop() + pageController.createHeader().getHeight() + pageController.currentSlot.charOffset)
				+ PixelUtil.dpToPx(context, 43);
		LogUtil.e("eeee", "ImageUrl  onSuccess");
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				PixelUtil.dpToPx(context, 180));
		int margin = PixelUtil.dpToPx(context, 20);
		ll.setMargins(margin, marginTop + margin, margin, margin);
		imageAdLayout.setLayoutParams(ll);
		if (isLastPage()) {
			imageAdLayout.setVisibility(View.VISIBLE);
			if (PreferenceStore.isNightMode(context)) {
				imageAdNightView.setVisibility(View.VISIBLE);
			} else {
				imageAdNightView.setVisibility(View.GONE);
			}
		} else {
			imageAdLayout.setVisibility(View.GONE);
		}
		adReady = true;
	}

	/**
	 * A failed load only logs, leaving adReady false and the layout hidden by refreshAd.
	 */
	@Override
	public void onError() {
		LogUtil.e("showad", "章节末信息流加载失败");
	}

	/**
	 * Used throughout as the close-menu step: hides the menu, dismisses the progress popup and
	 * hides the soft keyboard.
	 */
	@Override
	public void onPageStart() {
		menuBar.setVisibility(View.INVISIBLE);
		onChapterEnd();
		APUtil.hideSoftInputFromWindow(this, menuBar);
	}

	/**
	 * A two-button prompt: the left calls the presenter's addBookmark, the right closes the
	 * reader.
	 */
	@Override
	public void onPageEnd() {
		promptDialog = APPromptDialog.Builder.from(this)
				.setMsg("是否加入书架?")
				.setLeftButton("确定", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						if (readerHelper != null) {
							readerHelper.addBookmark(pageController);
						}
					}
				})
				.setRightButton("取消", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						finish();
					}
				})
				.create();
		promptDialog.show();
	}

	/**
	 * Shows or hides the bookmark icon and shows the given message as a toast.
	 */
	@Override
	public void setItemTitle(int visibility, String tips) {
		if (bookmarkIcon != null) {
			bookmarkIcon.setVisibility(visibility);
			APUtil.toast(context, tips, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onChapterStart() {
		finish();
	}

	/**
	 * For a shelf book not yet shelved, one of two branch screens opens depending on the book's
	 * kind; for an online book only one kind opens the second screen, after conversion to a
	 * ShelfBook. Both use request 3004, handled by updateMd in onActivityResult.
	 */
	@Override
	public void openBook(String fromType, boolean shelved,
						 ShelfBook shelfBook, StoreBook storeBook) {
		if ("from_book_shelf".equals(fromType)) {
			if (!shelved) {
				if (shelfBook != null) {
					if (shelfBook.isSouGouBook()) {
						Intent branchIntent = new Intent(this, BookServerBranchActivity.class);
						branchIntent.putExtra("item", shelfBook);
						startActivityForResult(branchIntent, 3004);
					} else if (shelfBook.isZhuiShuBook()) {
						Intent branchIntent = new Intent(this, BookServerBranchZhuiShuActivity.class);
						branchIntent.putExtra("item", shelfBook);
						startActivityForResult(branchIntent, 3004);
					}
				}
			}
		}
		if ("from_book_online".equals(fromType)) {
			if (storeBook != null) {
				if (storeBook.isZhuiShuBook()) {
					Intent branchIntent = new Intent(this, BookServerBranchZhuiShuActivity.class);
					branchIntent.putExtra("item", ShelfBook.fromStoreBook(storeBook));
					startActivityForResult(branchIntent, 3004);
				}
			}
		}
	}

	/**
	 * Opens the detail screen for a shelf book not yet shelved, converted to a StoreBook, or for a
	 * non-null online book.
	 */
	@Override
	public void closeBook(String fromType, boolean shelved,
						  ShelfBook shelfBook, StoreBook storeBook) {
		if ("from_book_shelf".equals(fromType)) {
			if (!shelved) {
				StoreBook book = shelfBook.toStoreBook();
				Intent intent = new Intent(this,
						NewBookDetailActivity.class);
				intent.putExtra("store_book", book);
				startActivity(intent);
			}
		} else if ("from_book_online".equals(fromType)) {
			if (storeBook != null) {
				Intent intent = new Intent(this,
						NewBookDetailActivity.class);
				intent.putExtra("store_book", storeBook);
				startActivity(intent);
			}
		}
	}

	/**
	 * Opens the catalog with the caller's request code and the chapter to preselect when one is
	 * given.
	 */
	@Override
	public void addShelfBookAt(ShelfBook shelfBook, BookCatalogItem item,
							   int requestCode) {
		Intent intent = new Intent(this, BookCatalogActivity.class);
		intent.putExtra("from", "from_book_shelf");
		intent.putExtra("shelf_book", shelfBook);
		if (item != null) {
			intent.putExtra("chapter_selected", item);
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void addStoreBookAt(StoreBook storeBook, BookCatalogItem item,
							   int requestCode) {
		Intent intent = new Intent(this, BookCatalogActivity.class);
		intent.putExtra("from", "from_book_detail");
		intent.putExtra("store_book", storeBook);
		if (item != null) {
			intent.putExtra("chapter_selected", item);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Dismisses and forgets the popup so the next onBookEnd builds a fresh one.
	 */
	@Override
	public void onChapterEnd() {
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
	}

	@Override
	public void onBookStart() {
		pageView.refreshPage();
	}

	/**
	 * Creates the popup only when none exists, with empty texts for saveSetting to fill, and shows
	 * it above the chapter bar, shifted up by the bar's height plus 80 dp.
	 */
	@Override
	public void onBookEnd() {
		if (progressPopup == null) {
			if (progressPopup != null) {
				progressPopup.dismiss();
				progressPopup = null;
			}
			View layout = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "dialog_reader_progress"), null);
			progressPopup = WindowUtil.generatePopupWindow(
					context, layout, false);
			progressPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			progressPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView chapterTitleView = (TextView) progressPopup
					.getContentView().findViewById(ResourceUtil.getId(context, "text_view_chapter_title"));
			chapterTitleView.setText("");
			TextView progressTextView = (TextView) progressPopup
					.getContentView().findViewById(ResourceUtil.getId(context, "text_view_progress"));
			progressTextView.setText("");
			progressPopup
					.showAsDropDown(
							chapterSelectLayout,
							0,
							-(chapterSelectLayout.getHeight() + PixelUtil
									.dpToPx(context, 80)));
		}
	}

	/**
	 * Needs the popup from onBookEnd; appends "%" to the progress text.
	 */
	@Override
	public void saveSetting(String chapterTitle, String progress) {
		TextView chapterTitleView = (TextView) progressPopup
				.getContentView().findViewById(ResourceUtil.getId(context, "text_view_chapter_title"));
		chapterTitleView.setText(chapterTitle);
		TextView progressTextView = (TextView) progressPopup
				.getContentView().findViewById(ResourceUtil.getId(context, "text_view_progress"));
		progressTextView.setText(progress + "%");
	}

	/**
	 * Jumps to a percentage of the loaded text. value is clamped to 0 to 100, and only a slot in
	 * state 5 with a non-empty range moves. With a range of 20000, value 25 gives offset 5000 from
	 * the start; 100 reaches the full length and jumps to the end. Errors are logged.
	 */
	@Override
	public void removeItemAt(int value) {
		value = Math.min(Math.max(value, 0), 100);
		try {
			int index;
			if (pageController.currentSlot.state == 5) {
				int totalLength = pageController.currentSlot.paginator.endOffset
						- pageController.currentSlot.paginator.startOffset;
				if (totalLength != 0) {
					int currentOffset = (int) (value / 100f * totalLength);
					if (currentOffset == totalLength) {
						pageController.jumpToEnd();
					} else {
						index = currentOffset
								+ pageController.currentSlot.paginator.startOffset;
						BookPosition pos = new BookPosition(index, 0);
						pageController.jumpTo(pos);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
	}

	/**
	 * A two-button notice; the second opens link in WebActivity unless bookSite is one of the two
	 * listed site values, which get a toast instead.
	 */
	@Override
	public void clearSetting(final String link, final String bookSite) {
		APPromptDialog.Builder
				.from(this)
				.setMsg(
						"书声只从第三方搜索引擎获取转码后的内容，对页面内容不进行任何实质性的修改和编辑。若页面存在任何问题，您可以从原页面浏览")
				.setLeftButton("继续阅读", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}).setRightButton("查看源网页", new OnDialogClickListener() {

			@Override
			public void onDialogClick(Dialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if ("server".equals(bookSite)||"zhuishu".equals(bookSite)) {
					APUtil.toast(
							context,
							"该源不支持查看源网页!", Toast.LENGTH_SHORT);
					return;
				}
				Intent intent = new Intent(context,
						WebActivity.class);
				intent.putExtra("url", link);
				startActivity(intent);
			}
		}).create()
				.show();
	}

	/**
	 * Applies a newly added image wallpaper, leaving night mode first, and selects and stores the
	 * last list entry, so with six wallpapers index 5 is chosen.
	 */
	@Override
	public void setWallpaperListNamed(List<WallpaperReader> wallpapers,
									  String wallpaper) {
		if (PreferenceStore.isNightMode(context)) {
			PreferenceStore.setNightMode(context, false);
			pageController.setNightMode(false);
		}

		pageController.setImageBackground(wallpaper);
		pageView.refreshPage();
		int index = wallpapers.size() - 1;
		wallpaperAdapter.setCheckedPosition(index);
		wallpaperAdapter.notifyDataSetChanged();
		PreferenceStore.setWallpaperIndex(this, index);
	}

	/**
	 * Opens the system picker for an image; the result arrives as request 3002.
	 */
	@Override
	public void onShelfRefresh() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, 3002);
	}

	/**
	 * Always turns night mode off; the button is switched to the night label only when the
	 * argument is true.
	 */
	@Override
	public void setLoginState(boolean nightMode) {
		PreferenceStore.setNightMode(
				this,
				false);
		pageController.setNightMode(false);
		if (nightMode) {
			nightModeButton.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(ResourceUtil.getDrawableId(context, "ic_menu_mode_night_normal")),
					null,
					null);
			nightModeButton.setText(getResources().getString(ResourceUtil.getStringId(context, "night_mode_in_reader")));
		}
	}

	/**
	 * Opens the color picker. The radio buttons decide whether picks change the text or the
	 * background; each change previews at once with the other working color, and both colors are
	 * saved only when the dialog is cancelled by back or an outside touch.
	 */
	@Override
	public void onStoreRefresh() {
		onPageStart();
		APDialog dialog = APDialog.Builder
				.from(this)
				.setContentView(
						ResourceUtil.getLayoutId(context,"include_book_menubar_color_picker"))
				.setGravity(Gravity.BOTTOM).setLayoutParams(-1, -2)
				.setDimAmount(0).create();
		int textColor = PreferenceStore.getReaderTextColor(this);
		int bgColor = PreferenceStore.getReaderBgColor(this);
		colorTextValue = textColor;
		colorBackgroundValue = bgColor;
		colorPicker = (ColorPickerView) dialog
				.findViewById(ResourceUtil
						.getId(context, "color_picker"));
		colorPicker.setColor(textColor);
		colorPicker
				.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						if (textColorRadio.isChecked()) {
							colorTextValue = color;
							pageController.setColorScheme(color,
									colorBackgroundValue);
						} else {
							colorBackgroundValue = color;
							pageController.setColorScheme(
									colorTextValue, color);
						}
					}
				});
		RadioGroup radioGroup = (RadioGroup) dialog
				.findViewById(ResourceUtil.getId(context, "radio_group_color_picker"));
		textColorRadio = (RadioButton) dialog
				.findViewById(ResourceUtil.getId(context, "radio_color_text"));
		// Switching the target loads that target's working color into the picker.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
												 int checkedId) {
						if (textColorRadio.isChecked()) {
							colorPicker.setColor(colorTextValue);
						} else {
							colorPicker
									.setColor(colorBackgroundValue);
						}
					}
				});
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PreferenceStore.setReaderTextColor(
						BookReaderActivity.this, colorTextValue);
				PreferenceStore.setReaderBgColor(
						BookReaderActivity.this, colorBackgroundValue);
			}
		});
		dialog.show();
	}

	/**
	 * Applies the wallpaper at index and refreshes the adapter's list and selection.
	 */
	@Override
	public void setItemWallpapers(int index, List<WallpaperReader> wallpapers) {
		WallpaperReader wallpaper = wallpapers.get(index);
		pageController.applyWallpaper(wallpaper);
		pageView.refreshPage();
		wallpaperAdapter.setCheckedPosition(index);
		wallpaperAdapter.setWallpapers(wallpapers);
	}

	/**
	 * Reapplies the stored custom text and background colors.
	 */
	@Override
	public void onSyncStart() {
		int textColor = PreferenceStore.getReaderTextColor(this);
		int bgColor = PreferenceStore.getReaderBgColor(this);
		pageController.setColorScheme(textColor, bgColor);
	}

	@Override
	public void setWallpaperList(List<WallpaperReader> wallpapers) {
		wallpaperAdapter.setWallpapers(wallpapers);
	}

	@Override
	public void addWallpaper(WallpaperReader wallpaper) {
		pageController.applyWallpaper(wallpaper);
		pageView.refreshPage();
	}

	/**
	 * Confirms before deleting the wallpaper at index; the index is kept for the confirm handler.
	 */
	@Override
	public void selectItem(int index) {
		pendingDeleteIndex = index;
		promptDialog = APPromptDialog.Builder.from(this)
				.setMsg("确定要删除此背景吗?")
				.setLeftButton("确定", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						if (readerHelper != null) {
							readerHelper.removeWallpaper(
									pendingDeleteIndex, wallpaperAdapter
											.getWallpapers());
						}
					}
				})
				.setRightButton("取消", new OnDialogClickListener() {

					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				})
				.create();
		promptDialog.show();
	}

	@Override
	public void removeItemWallpapers(int index, List<WallpaperReader> wallpapers) {
		wallpaperAdapter.setCheckedPosition(index);
		wallpaperAdapter.setWallpapers(wallpapers);
	}

	/**
	 * Stops speech only when it is running, since toggleSpeaking would otherwise start it.
	 */
	@Override
	public void onSyncFinish() {
		if (isSpeaking()) {
			toggleSpeaking();
		}
	}

	/**
	 * Makes a small top-right box on the page open the source page. ACTION_DOWN arms it only when
	 * the menu is hidden, showDeclare is set and a footer exists; ACTION_UP then opens the page.
	 * The returned flag stays true for the whole armed gesture, so the page view's own touch
	 * handling is skipped.
	 */
	class ReaderTouchListener implements View.OnTouchListener {

		boolean touchActive = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Rect hitRect;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchActive = false;
					if (menuBar.getVisibility() == View.VISIBLE) {
						break;
					}
					if (!pageController.showDeclare) {
						break;
					}
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (pageController.createFooter() == null) {
						break;
					}
					int height = pageController.createFooter().getHeight();
					try {
						// The box runs from 30 dp left of the right margin to 10 dp past it, and
						// from the top down to the footer height plus 10 dp. At density 3 with
						// width 1080 and right margin 40, x spans 950 to 1070.
						hitRect = new Rect(v.getWidth()
								- pageController.getRightMargin()
								- PixelUtil.dpToPx(context, 30),
								0,
								v.getWidth() - pageController.getRightMargin()
										+ PixelUtil.dpToPx(context, 10),
								height + PixelUtil.dpToPx(context, 10));
						if (hitRect.width() <= 0 || hitRect.height() <= 0) {
							break;
						}
						if (hitRect.contains(x, y)) {
							touchActive = true;
						}
					} catch (Exception e) {
					}
					break;
				case MotionEvent.ACTION_UP:
					if (touchActive) {
						if (readerHelper != null) {
							readerHelper
									.openSourcePage(pageController);
						}
					}
					break;
			}
			return touchActive;
		}
	}

}
