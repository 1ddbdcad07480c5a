/*
 * Runs the bookshelf tab: it reads shelf books, per-book order records and category links from the
 * local DAOs, narrows them by the selected category and the search box, and shows the result in a
 * paged grid or a pull-to-refresh list that both read the one visibleBooks list. Background jobs
 * (book downloads, update checks, catalog updates, clearing read history) are submitted to the
 * session's BookEventHub, and their callbacks are posted as messages to the handler, which applies
 * them to the views. A batch update walks pendingUpdateBooks one download at a time, each finished
 * download starting the next. Edit mode switches to the list with selection marks and enables bulk
 * delete, move and hide. Most changes end in reloadShelfBooks, which rebuilds every derived list
 * from the database.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.model.APMenu;
import com.lanlemex.service.AlarmTimer;
import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.ActionSheetDialog;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.NewAPActionDialog;
import com.lanlemex.widget.OnDialogClickListener;
import com.lanlemex.widget.PTRListView;
import com.lanlemex.widget.SuccessSigninDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.activity.AboutActivity;
import com.drabelix.reader.internal.activity.BookImportActivity;
import com.drabelix.reader.internal.activity.BookReaderActivity;
import com.drabelix.reader.internal.activity.BookSearchActivity;
import com.drabelix.reader.internal.activity.ChangeCoverActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.activity.WebViewActivity;
import com.drabelix.reader.internal.adapter.BookShelfGridAdapter;
import com.drabelix.reader.internal.adapter.ShelfBookAdapter;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.database.BookCategoryDao;
import com.drabelix.reader.internal.database.BookCategoryRelationDao;
import com.drabelix.reader.internal.database.BookShelfOrderDao;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.BookCategory;
import com.drabelix.reader.internal.entity.BookCategoryRelation;
import com.drabelix.reader.internal.entity.BookShelfOrder;
import com.drabelix.reader.internal.entity.BookcaseSyncRoot;
import com.drabelix.reader.internal.entity.DefaultBook;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.request.ClientUpdateRequest;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.json.response.ClientUpdateResponse;
import com.drabelix.reader.internal.json.response.UpdateBooksResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.task.BookEventHub;
import com.drabelix.reader.internal.task.BookUpdateChecker;
import com.drabelix.reader.internal.task.BusEvent;
import com.drabelix.reader.internal.task.ClearReadHistoryTask;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.task.DownloadCatalogTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.task.LoginEvent;
import com.drabelix.reader.internal.task.UpdateBooksTask;
import com.drabelix.reader.internal.task.UpdateCatalogTask;
import com.drabelix.reader.internal.ui.bookshelf.SortManageActivity;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.DateUtil;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.util.ShareManager;
import com.drabelix.reader.internal.widget.BookShelfPager;
import com.drabelix.reader.internal.widget.CirclePagerIndicator;
import com.drabelix.reader.internal.widget.NewFrameLayout;
import com.drabelix.reader.internal.widget.NewViewPager;
import com.drabelix.reader.internal.widget.ShareDialog2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sybelix.plus.reader.db.DBManager;

public class BookShelfFragment extends LazyFragment
        implements View.OnClickListener, APActionBar.OnActionBarListener,
        PTRListView.OnRefreshListener, BookEventHub.BookEventListener {
	/**
	 * True while a batch update runs; it switches the first menu item between ids 1003 and 1004,
	 * makes checkUpdates return at once, and makes onDownloadEvent chain to the next pending book
	 * instead of stopping.
	 */
	private boolean batchUpdating;
	/**
	 * Set only through setEditMode; while true the list layout is forced, the add-book placeholder
	 * is left out of visibleBooks, and item clicks toggle selection instead of opening the reader.
	 */
	private boolean editMode;
	/**
	 * Alarm that posts message 7 when its 30-minute period ends; case 7 restarts it, so it repeats
	 * until onDestroy destroys it.
	 */
	private AlarmTimer updateTimer;
	/**
	 * Time in milliseconds when startUpdateTimer last armed the alarm; checkUpdateTimeout compares
	 * it with the clock to catch a period that ended while the tab was away.
	 */
	private long lastUpdateTime;
	private TextView readTimeView;
	private APActionBar actionBar;
	private View maskView;
	private TextView sortClickView;
	private RelativeLayout editButton;
	protected RelativeLayout adsContainer;
	private RelativeLayout noticeLayout;
	private TextView noticeContent;
	private NewFrameLayout listWrapper;
	private LinearLayout gridLayout;
	private NewViewPager viewPager;
	private CirclePagerIndicator pagerIndicator;
	private BookShelfPager pagerController;
	private BookShelfGridAdapter gridAdapter;
	private ShelfBookAdapter listAdapter;
	private LinearLayout listLayout;
	private PTRListView listView;
	private LinearLayout bottomMenuBar;
	private ImageView selectAllIcon;
	private ImageView noticeCloseButton;
	private LinearLayout selectAllClick;
	private LinearLayout moveToClick;
	private LinearLayout hideBookClick;
	private LinearLayout deleteClick;
	private RelativeLayout addSortButton;
	private RelativeLayout titleSortLayout;
	private HorizontalScrollView categoryScroll;
	private EditText searchEdit;
	private RadioGroup categoryRadioGroup;
	/**
	 * Screen width in pixels minus 46 dp; category radios take width/3.5 as their minimum width
	 * and width/4.5 as the scroll offset. At 1080 px and density 3, 46 dp is 138 px, giving 942, a
	 * minimum width of 269 and an offset of 209.
	 */
	private int tabItemWidth;
	private BookshelfDao shelfBookManager;
	private BookCategoryDao categoryManager;
	/**
	 * Books still queued in the current batch update. The head is submitted when the batch starts
	 * and stays in the list until its download finishes; onDownloadEvent then removes it and
	 * submits the entry after it.
	 */
	private List<ShelfBook> pendingUpdateBooks;
	/**
	 * Update notices from the last successful UpdateBooksResponse; refreshBookStates applies them
	 * to matching visible books on every pass, and removeFromUpdateList drops a notice once its
	 * book is downloaded, opened from a foreign server or deleted, so it is not applied again.
	 */
	private List<BookUpdateInfo> updateInfos;
	/**
	 * Every row from BookshelfDao wrapped in a StateShelfBook with its order record; rebuilt only
	 * by reloadShelfBooks and used for category counts and update fetches.
	 */
	private List<StateShelfBook> shelfBooks;
	/**
	 * Entries of shelfBooks that fall in currentCategory; filterByKeyword narrows this list into
	 * visibleBooks without going back to the database.
	 */
	private List<StateShelfBook> categoryBooks;
	/**
	 * The list both adapters were built with, so it is only cleared and refilled, never
	 * reassigned; positions from clicks and dialogs index into it. It may end with the add-book
	 * placeholder.
	 */
	private List<StateShelfBook> visibleBooks;
	/**
	 * All categories with built-in ones first, each carrying the count of books filed under it as
	 * computed in loadCategories.
	 */
	private List<BookCategory> categories;
	/**
	 * Book-to-category links; for each book only the first link with its id is used in counting
	 * and filtering.
	 */
	private List<BookCategoryRelation> categoryRelations;
	/**
	 * Category whose books fill categoryBooks; null only between the reset and the lookup inside
	 * reloadShelfBooks.
	 */
	private BookCategory currentCategory;
	private ImageView signButton;
	private ImageView signBottomButton;
	private ImageView goldImage;
	private View taskClickView;
	/**
	 * Cover image for sharing, written by picassoTarget's callbacks and read by the share actions.
	 */
	private Bitmap coverBitmap;

	/**
	 * Last prompt dialog built by delete, upgrade or storage-permission prompts; each build
	 * replaces the previous reference.
	 */
	private APPromptDialog dialog;
	private String downloadUrl;
	/**
	 * State of the checkbox in the local-book delete dialog, reset to false each time that dialog
	 * is built and passed to deleteBook as removeFile when confirmed.
	 */
	boolean deleteChecked;
	/**
	 * Index into visibleBooks of the entry a dialog acts on; dialog callbacks read it when
	 * clicked, so it refers to whatever sits at that index then.
	 */
	private int selectedPosition;
	/**
	 * Applies background results on the thread that created the fragment. Codes come from
	 * onTaskFinished and onTaskUpdate: 0 download finished, 1 download progress, 2 shelf sync
	 * finished, 3 catalog result, 4 update check, 5 update-books response, 6 bus event, 8 clear
	 * history done; 7 is the timer tick.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages can still arrive after the activity closes, and every case below touches
			// the activity or views, so they are dropped then.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			switch (msg.what) {
			// onDownloadEvent marks the row and, during a batch, submits the next pending book.
			case 0:
				onDownloadEvent((DownloadBookTask) msg.obj);
				break;
			// Progress changes one row, then refreshBookStates recomputes every row so books still
			// queued in a batch keep their waiting state.
			case 1:
				updateDownloadState((DownloadBookTask) msg.obj);
				refreshBookStates();
				break;
			case 2:
				reloadShelfBooks();
				break;
			// The catalog result carries the book id; clearNeedUpdate resets that flag on the
			// first visible entry with the id.
			case 3:
				if (msg.obj != null) {
					UpdateCatalogTask.CatalogResult result = (UpdateCatalogTask.CatalogResult) msg.obj;
					clearNeedUpdate(result.bookId);
				}
				break;
			// The checker's deletedBooks go to syncDeletedBooks, which posts a delete sync to the
			// server; then, with push enabled, every updated book with a name and a non-empty last
			// chapter title gets a notification.
			case 4:
				if (msg.obj != null) {
					BookUpdateChecker task = (BookUpdateChecker) msg.obj;
					syncDeletedBooks(task.deletedBooks);
					List<BookUpdateInfo> bookUpdateInfos = task.updatedBooks;
					boolean pushNotification = PreferenceStore
							.isPushEnabled(getActivity());
					if (bookUpdateInfos != null && pushNotification) {
						for (BookUpdateInfo info : bookUpdateInfos) {
							if (info != null && info.getBookname() != null && !TextUtils.isEmpty(info.getLastchaptertitle())) {
								Intent clickIntent = new Intent(getActivity(),
										TabHostActivity.class);
								clickIntent.putExtra("todo",
										"todo_start_bookshelf");
								PendingIntent clickPending = PendingIntent
										.getActivity(getActivity(), 0,
												clickIntent, 0);
								String msgContent = "更新至:"
										+ info.getLastchaptertitle();
								ReaderHelper.showNotification(getActivity(),
										info.getBookname(), msgContent,
										clickPending);
							}
						}
					}
				}
				break;
			// The task's response replaces updateInfos and, when it lists books, reloads the
			// shelf.
			case 5:
				if (msg.obj != null) {
					UpdateBooksTask task = (UpdateBooksTask) msg.obj;
					onUpdateBooksResponse(task.response);
				}
				break;
			// A reload event rebuilds the shelf; an update-finished event only stops the
			// pull-to-refresh spinner.
			case 6:
				if (msg.obj != null) {
					BusEvent event = (BusEvent) msg.obj;
					if ("event_reload_book_shelf".equals(event.event)) {
						reloadShelfBooks();
					} else if ("event_update_books_one_finished"
							.equals(event.event)) {
						listView.notifyRefreshComplete();
					}
				}
				break;
			// Timer tick: an update check runs only when the preference allows it, but the timer
			// is restarted either way so the cycle continues.
			case 7:
				if (PreferenceStore.isUpdateAllowed(getActivity())) {
					LogUtil.i("check update books");
					BookUpdateChecker task = new BookUpdateChecker(
							getActivity());
					ReaderSession.getInstance(getActivity()).getReaderModel()
							.submit(task);
				}
				startUpdateTimer();
				break;
			// Closes the progress dialog opened by clearReadHistory.
			case 8:
				onClearFinished();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * The layout is looked up by name through ResourceUtil and all view binding happens in
	 * initViews before the root is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),
				"fragment_tab_bookshelf"), container, false);
		initViews(root);
		return root;
	}

	/**
	 * Binds every view, creates the book lists and both adapters on the shared visibleBooks list,
	 * and registers this fragment with the session's BookEventHub; onDestroy removes that
	 * registration.
	 */
	private void initViews(View root) {
		initActionBar(root);
		readTimeView = (TextView) root.findViewById(ResourceUtil.getId(
				getActivity(), "read_time"));
		searchEdit = (EditText) root.findViewById(ResourceUtil.getId(
				getActivity(), "edit_text_search"));
		noticeLayout = (RelativeLayout) root.findViewById(ResourceUtil
				.getId(getActivity(), "layout_notice"));
		noticeContent = (TextView) root.findViewById(ResourceUtil.getId(
				getActivity(), "text_view_notice_content"));
		noticeCloseButton = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "close_btn"));
		listWrapper = (NewFrameLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "layout_list_wrapper"));
		gridLayout = (LinearLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "layout_grid"));
		viewPager = (NewViewPager) root.findViewById(ResourceUtil.getId(
				getActivity(), "view_pager"));
		pagerIndicator = (CirclePagerIndicator) root.findViewById(ResourceUtil
				.getId(getActivity(), "pager_indicator"));
		listLayout = (LinearLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "layout_list"));
		listView = (PTRListView) root.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		bottomMenuBar = (LinearLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "layout_menubar_bottom"));
		selectAllIcon = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "image_view_bottom_select_all"));
		selectAllClick = (LinearLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "bottom_select_all_click"));
		moveToClick = (LinearLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "bottom_move_to_click"));
		hideBookClick = (LinearLayout) root.findViewById(ResourceUtil
				.getId(getActivity(), "bottom_hide_book_click"));
		deleteClick = (LinearLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "bottom_delete_click"));
		adsContainer = (RelativeLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "layout_ads_container"));
		addSortButton = (RelativeLayout) root.findViewById(ResourceUtil
				.getId(getActivity(), "add_sort_click"));
		titleSortLayout = (RelativeLayout) root.findViewById(ResourceUtil
				.getId(getActivity(), "title_sort_layout"));
		categoryScroll = (HorizontalScrollView) root.findViewById(ResourceUtil
				.getId(getActivity(), "h_scroll"));
		categoryRadioGroup = (RadioGroup) root.findViewById(ResourceUtil
				.getId(getActivity(), "radio_group"));
		signButton = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "sing_btn"));
		signBottomButton = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "sing_bottom"));
		signButton.setOnClickListener(this);
		noticeLayout.setVisibility(View.GONE);
		addSortButton.setOnClickListener(this);
		// A touch going down anywhere on the list area hides the keyboard and drops focus from the
		// search box; move and up events are ignored.
		listWrapper.setOnNewTouchEventListener(new NewFrameLayout.OnNewTouchEventListener() {

			@Override
			public void onTouch(MotionEvent ev) {
				if(ev.getAction()==MotionEvent.ACTION_DOWN){
					APUtil.hideSoftInputFromWindow(getActivity(), viewPager);
					searchEdit.clearFocus();
				}
			}

		});
		// These lists must exist before the adapters below are built, since both adapters are
		// handed visibleBooks itself.
		shelfBooks = new ArrayList<StateShelfBook>();
		categoryBooks = new ArrayList<StateShelfBook>();
		visibleBooks = new ArrayList<StateShelfBook>();
		pagerController = new BookShelfPager(getActivity(), viewPager,
				pagerIndicator);
		pagerController.setOnItemClickListener(itemClickListener);
		pagerController.setOnItemLongClickListener(itemLongClickListener);
		pagerController.setOnItemBlockClickListener(itemBlockClickListener);
		gridAdapter = new BookShelfGridAdapter(getActivity(), visibleBooks);
		pagerController.setAdapter(gridAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listAdapter = new ShelfBookAdapter(getActivity(), visibleBooks);
		listView.setAdapter(listAdapter);
		listView.setOnRefreshListener(this);
		listView.setEnableRefresh(true);
		noticeCloseButton.setOnClickListener(this);
		// listLayout is bound by now, so this call shows the right layout and notifies the right
		// adapter.
		updateLayoutMode();
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			// Each edit re-filters categoryBooks in memory instead of reloading the database, then
			// sorts again because filterByKeyword refills visibleBooks in category order and
			// appends the placeholder at the end.
			@Override
			public void afterTextChanged(Editable s) {
				String keyword = searchEdit.getText().toString().trim();
				filterByKeyword(keyword);
				sortBooks();
				notifyDataChanged();
			}

		});
		selectAllClick.setOnClickListener(this);
		moveToClick.setOnClickListener(this);
		hideBookClick.setOnClickListener(this);
		deleteClick.setOnClickListener(this);
		// Created after the adapters; nothing before this point reads them.
		pendingUpdateBooks = new ArrayList<ShelfBook>();
		updateInfos = new ArrayList<BookUpdateInfo>();
		categories = new ArrayList<BookCategory>();
		categoryRelations = new ArrayList<BookCategoryRelation>();
		shelfBookManager = BookshelfDao.getInstance(getActivity());
		categoryManager = BookCategoryDao.getInstance(getActivity());
		// Full display width from the window's default display, used to size and scroll the
		// category radios.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		tabItemWidth = dm.widthPixels - dpToPx(46);
		// From here on this fragment gets onTaskFinished and onTaskUpdate callbacks for every task
		// the session's model runs.
		ReaderSession.getInstance(getActivity()).getReaderModel()
				.addListener(this);
	}

	/**
	 * Binds the action bar and its buttons, starts the animated gold image and fills the overflow
	 * menu.
	 */
	private void initActionBar(View root) {
		maskView = root.findViewById(ResourceUtil.getId(getActivity(),
				"mask_view"));
		sortClickView = (TextView) root.findViewById(ResourceUtil.getId(
				getActivity(), "sort_click"));
		actionBar = (APActionBar) root.findViewById(ResourceUtil.getId(
				getActivity(), "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setOnActionBarListener(this);
		actionBar.setMarkView(maskView);
		actionBar.setNewBackground(this.getResources().getColor(
				ResourceUtil.getColorId(getActivity(), "color_transparent")));
		editButton = (RelativeLayout) root.findViewById(ResourceUtil.getId(
				getActivity(), "click_edit"));
		editButton.setOnClickListener(this);
		sortClickView.setOnClickListener(this);
		taskClickView = root.findViewById(ResourceUtil.getId(getActivity(),
				"task_click_view"));
		taskClickView.setOnClickListener(this);
		goldImage = (ImageView) root.findViewById(ResourceUtil.getId(
				getActivity(), "image_gold"));
		// image_gold must have an AnimationDrawable background in the layout, or this cast throws
		// ClassCastException.
		AnimationDrawable rocket = (AnimationDrawable) goldImage
				.getBackground();
		rocket.start();
		updateActionMenu();
	}

	/**
	 * Rebuilds the whole overflow menu, but only outside edit mode, so in edit mode the last menu
	 * set stays. onAction maps each item id back to its handler.
	 */
	private void updateActionMenu() {
		if (!editMode) {
			APMenu menu = new APMenu();
			// If update not finished, show cancel button
			if (!batchUpdating) {
				// Id 1003 starts a batch update; while batchUpdating the same slot becomes id
				// 1004, which cancels it.
				menu.add(
						1003,
						ResourceUtil.getDrawableId(getActivity(),
								"icon_action_update"), "一键更新")
						.showAtMore().unShowAsIcon();
			} else {
				menu.add(
						1004,
						ResourceUtil.getDrawableId(getActivity(),
								"icon_action_update"), "取消更新")
						.showAtMore().unShowAsIcon();
			}
			menu.add(
					1016,
					ResourceUtil.getDrawableId(getActivity(),
							"icon_action_bookshelf"), "风格切换").showAtMore()
					.unShowAsIcon();
			menu.add(1013,
					ResourceUtil.getDrawableId(getActivity(),
							"icon_action_sync_bookshelf"), "备份书架")
					.showAtMore().unShowAsIcon();
			menu.add(
					1018,
					ResourceUtil.getDrawableId(getActivity(),
							"icon_action_clear"), "清空已读").showAtMore()
					.unShowAsIcon();
			actionBar.setMenu(menu);
		}
	}

	/**
	 * The first resume sets up sign state, default books or a shelf load, a fresh timer and the
	 * category strip. Later resumes reload only when the session's enabled flag was set, as
	 * deleteBookFile and opening a foreign-server book do, then clear the flag.
	 */
	@Override
	public void onResume(boolean first) {
		if (first) {
			// Check if login
			refreshSignState();
			// Check if default books needed
			if (PreferenceStore.isNeedDefaultBook(getActivity())) {
				loadDefaultBooks();
			} else {
				checkStoragePermission();
			}
			// Any timer left from an earlier view is destroyed so startUpdateTimer builds and
			// opens a new one.
			if (updateTimer != null) {
				updateTimer.destroy();
				updateTimer = null;
			}
			startUpdateTimer();
			// The strip is hidden when -10001 is the saved category and shown for any other; the
			// label text is the same in both cases.
			if (PreferenceStore.getCateIdSelected(getActivity()) == -10001) {
				sortClickView.setText(getString(ResourceUtil.getStringId(getActivity(), "all")));
				titleSortLayout.setVisibility(View.GONE);
			} else {
				sortClickView.setText(getString(ResourceUtil.getStringId(getActivity(), "all")));
				titleSortLayout.setVisibility(View.VISIBLE);
			}
			setupCategoryRadios();
		} else {
			// Read before anything else here, since reloadShelfBooks and the radio rebuild below
			// do not change it.
			boolean mustReloadBook = ReaderSession.getInstance(getActivity())
					.isEnabled();
			// Check login status
			refreshSignState();
			if (mustReloadBook) {
				reloadShelfBooks();
				// Set up categories
				buildCategoryRadios();
				// The strip is hidden while -10001 is shown, and building the radios has just
				// checked the first one, so -10001 is filtered again.
				if (titleSortLayout.getVisibility() == View.GONE) {
					for (BookCategory category : categories) {
						if (-10001 == category.getCateId()) {
							filterByCategory(category);// Filter by category
							refreshBookStates();
						}
					}
				}
				// Cleared so the next resume does not reload again unless something sets it anew.
				ReaderSession.getInstance(getActivity()).setEnabled(false);
			}
			// Catches a full period that passed while the tab was away and runs the update check
			// at once.
			checkUpdateTimeout();
		}
		// The stored value for today's key is in milliseconds and is shown in whole minutes by
		// integer division: 185000 ms gives 185 s and then 3 minutes. No entry for today shows 0.
		Map<String, Long> mapReadTimes = PreferenceStore.getBookReadTimes(getActivity());
        String today = DateUtil.getTodayKey();
        if (mapReadTimes.size() > 0 && mapReadTimes.containsKey(today)) {
            long readTime = mapReadTimes.get(today);
            readTime = readTime / 1000 / 60;
            readTimeView.setText(readTime + "");
        } else {
            readTimeView.setText("0");
        }
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Cancels the pending cover load so picassoTarget gets no bitmap after the fragment is gone,
	 * unregisters from the model and destroys the timer; any exception is logged so
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			Picasso.with(getActivity()).cancelRequest(picassoTarget);
			ReaderSession.getInstance(getActivity()).getReaderModel()
					.removeListener(this);
			if (updateTimer != null) {
				updateTimer.destroy();
				updateTimer = null;
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		super.onDestroy();
	}

	/**
	 * Creates and opens the alarm only on first use, records the start time and arms a 30-minute
	 * (1,800,000 ms) period whose end posts message 7; case 7 calls back here, so the timer
	 * repeats.
	 */
	private void startUpdateTimer() {
		LogUtil.i("TabBookShelfFragment.startUpdateBookshelfTimer");
		if (updateTimer == null) {
			updateTimer = new AlarmTimer(getActivity());
			updateTimer.openShortTimer();
		}
		lastUpdateTime = System.currentTimeMillis();
		updateTimer.startTimer(30 * 60 * 1000, new AlarmTimer.OnTimeExpiredListener() {

			@Override
			public void onTimeExpired() {
				handler.sendEmptyMessage(7);
			}

		});
	}

	// Runs the update check and restarts the timer once a full period has passed since the last start
	private void checkUpdateTimeout() {
		// Equal counts as elapsed: with lastUpdateTime at 0 and the clock at 1,800,000 ms the
		// check runs.
		if ((lastUpdateTime + 30 * 60 * 1000) <= System.currentTimeMillis()) {
			if (updateTimer != null) {
				updateTimer.cancel();
			}
			// Message 7 runs the check later on the handler; calling startUpdateTimer here resets
			// lastUpdateTime at once, so another resume before that message is handled does not
			// queue a second check.
			handler.sendEmptyMessage(7);
			startUpdateTimer();
		}
	}

	/**
	 * Pauses the session while editing, asks the host to toggle its bottom tabs, swaps the sign
	 * and edit bars and rebuilds the menu and layout. reloadShelfBooks at the end rebuilds every
	 * entry from the database, so old entries and their selection flags are discarded and the
	 * placeholder appears only outside edit mode.
	 */
	private void setEditMode(boolean mode) {
		editMode = mode;
		ReaderSession.getInstance(getActivity()).setPaused(editMode);
		// Set up bottom tab
		Intent intent = new Intent("com.drabelix.action.broadcast_toggle_tab_bottom");
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
		if (editMode) {
			signBottomButton.setVisibility(View.VISIBLE);
			bottomMenuBar.setVisibility(View.VISIBLE);
		} else {
			signBottomButton.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the bar's space in the layout; onClick reads this
			// visibility to tell whether edit mode is on.
			bottomMenuBar.setVisibility(View.INVISIBLE);
		}
		updateActionMenu();
		// Notify adapter for changes
		updateLayoutMode();
		reloadShelfBooks();
	}

	/**
	 * Edit mode always uses the list, since selection mode is set only on the list adapter;
	 * otherwise the saved grid preference picks the layout. The null check covers calls made
	 * before views are bound.
	 */
	private void updateLayoutMode() {
		if (null == listLayout) {
			return;
		}
		listAdapter.setSelectMode(editMode);
		if (editMode) {
			listLayout.setVisibility(View.VISIBLE);
			gridLayout.setVisibility(View.GONE);
		} else {
			// Check if grid mode
			boolean gridMode = PreferenceStore.isBookShelfGrid(getActivity());
			if (gridMode) {
				listLayout.setVisibility(View.GONE);
				gridLayout.setVisibility(View.VISIBLE);
			} else {
				listLayout.setVisibility(View.VISIBLE);
				gridLayout.setVisibility(View.GONE);
			}
		}
		notifyDataChanged();
	}

	/**
	 * Only the adapter of the layout now on screen is notified; the other catches up when
	 * updateLayoutMode switches to it and notifies it.
	 */
	private void notifyDataChanged() {
		if (editMode) {
			listAdapter.notifyDataSetChanged();
		} else {
			boolean gridMode = PreferenceStore.isBookShelfGrid(getActivity());
			if (gridMode) {
				gridAdapter.notifyDataSetChanged();
			} else {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds shelfBooks from the DAO, attaches each book's order record, reloads categories and
	 * counts, resolves the saved category and refilters. At least one category must exist, since
	 * index 0 is read when the saved id is not found.
	 */
	private void reloadShelfBooks() {
		shelfBooks.clear();
		List<ShelfBook> raw = shelfBookManager.getAllBooks();
		List<BookShelfOrder> orders = BookShelfOrderDao.getInstance(
				getActivity()).getAll();
		for (int i = 0; i < raw.size(); i++) {
			ShelfBook book = raw.get(i);
			// A real book entry (type TYPE_BOOK), in its normal state. The placeholder "add book"
			// entry is not TYPE_BOOK and is skipped everywhere a book is required.
			StateShelfBook stateBook = new StateShelfBook(book, StateShelfBook.STATE_NORMAL);
			// Each book is matched against the orders list in turn, so this step costs books times
			// orders comparisons.
			if (orders != null) {
				for (BookShelfOrder order : orders) {
					// getBookid is called on the book, so every shelf row must have a non-null id
					// here.
					if (book.getBookid().equals(order.getBookId())) {
						stateBook.bookOrder = order;
						break;
					}
				}
			}
			shelfBooks.add(stateBook);
		}
		// Load categories
		loadCategories();
		currentCategory = null;
		int cateId = PreferenceStore.getCateIdSelected(getActivity());
		int selectedIndex = -1;
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).getCateId() == cateId) {
				selectedIndex = i;
				break;
			}
		}
		// A saved id that no longer exists, for example a deleted category 42, falls back to
		// -10001, or to the first category if -10001 is absent, and the fallback is saved.
		if (-1 == selectedIndex) {
			selectedIndex = 0;
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).getCateId() == -10001) {
					selectedIndex = i;
					break;
				}
			}
			cateId = categories.get(selectedIndex).getCateId();
			PreferenceStore.setCateIdSelected(getActivity(), cateId);
		}
		currentCategory = categories.get(selectedIndex);
		// Filter books
		filterByCategory(currentCategory);
		refreshBookStates();
	}

	/**
	 * Loads categories with built-in ones first and links, then stores each category's book count.
	 * shelfBooks must already be filled, since counting reads it; reloadShelfBooks keeps that
	 * order.
	 */
	private void loadCategories() {
		categories.clear();
		List<BookCategory> raw = categoryManager.getAll();
		if (raw != null) {
			categories.addAll(raw);
		}
		moveBuiltInCategoriesFirst(categories);
		categoryRelations.clear();
		List<BookCategoryRelation> rawRelations = BookCategoryRelationDao
				.getInstance(getActivity()).getAll();
		if (rawRelations != null) {
			categoryRelations.addAll(rawRelations);
		}
		for (int i = 0; i < categories.size(); i++) {
			BookCategory category = categories.get(i);
			category.setCount(countBooksInCategory(category.getCateId()));
		}
	}

	/**
	 * Only the first link with a book's id is consulted, so each book counts for at most one
	 * category. With links (b1,5) then (b1,7), b1 counts for 5 only; a book with no link, or whose
	 * first link is -10002, counts for -10002. Placeholder entries are skipped.
	 */
	private int countBooksInCategory(int cateId) {
		int count = 0;
		// -10001 counts every book, -10002 counts books without another category
		if (-10001 == cateId || -10002 == cateId) {
			for (int i = 0; i < shelfBooks.size(); i++) {
				StateShelfBook book = shelfBooks.get(i);
				if (StateShelfBook.TYPE_BOOK != book.type) {
					continue;
				}
				if (-10001 == cateId) {
					count++;
				} else if (-10002 == cateId) {
					// Check if book has category
					boolean hasCategory = false;
					for (int j = 0; j < categoryRelations.size(); j++) {
						BookCategoryRelation relation = categoryRelations
								.get(j);
						if (book.shelfBook.getBookid() != null && book.shelfBook.getBookid().equals(
								relation.getBookId())) {
							if (-10002 != relation.getCateId()) {
								hasCategory = true;
							}
							break;
						}
					}
					if (!hasCategory) {
						count++;
					}
				}
			}
		} else {
			for (int i = 0; i < shelfBooks.size(); i++) {
				StateShelfBook book = shelfBooks.get(i);
				if (StateShelfBook.TYPE_BOOK != book.type) {
					continue;
				}
				for (int j = 0; j < categoryRelations.size(); j++) {
					BookCategoryRelation relation = categoryRelations.get(j);
					if (book.shelfBook.getBookid() != null && book.shelfBook.getBookid().equals(
							relation.getBookId())) {
						if (relation.getCateId() == cateId) {
							count++;
						}
						break;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Saves the choice, rebuilds categoryBooks with the same first-link rule as
	 * countBooksInCategory, then reapplies the search box text. It neither sorts nor refreshes
	 * states; callers follow with refreshBookStates.
	 */
	private void filterByCategory(BookCategory category) {
		if (category == null) {
			return;
		}
		currentCategory = category;
		// Saved before filtering so reloadShelfBooks and buildCategoryRadios pick this category
		// next time.
		PreferenceStore
				.setCateIdSelected(getActivity(), category.getCateId());
		categoryBooks.clear();
		for (int i = 0; i < shelfBooks.size(); i++) {
			StateShelfBook book = shelfBooks.get(i);
			if (StateShelfBook.TYPE_BOOK != book.type) {
				continue;
			}
			if (-10001 == currentCategory.getCateId()) {
				categoryBooks.add(book);
			} else if (-10002 == currentCategory.getCateId()) {
				// Check if book has category
				boolean hasCategory = false;
				for (int j = 0; j < categoryRelations.size(); j++) {
					BookCategoryRelation relation = categoryRelations.get(j);
					if (book.shelfBook.getBookid() != null && book.shelfBook.getBookid().equals(
							relation.getBookId())) {
						if (-10002 != relation.getCateId()) {
							hasCategory = true;
						}
						break;
					}
				}
				if (!hasCategory) {
					categoryBooks.add(book);
				}
			} else {
				for (int j = 0; j < categoryRelations.size(); j++) {
					BookCategoryRelation relation = categoryRelations.get(j);
					if (book.shelfBook.getBookid() != null && book.shelfBook.getBookid().equals(
							relation.getBookId())) {
						if (relation.getCateId() == currentCategory.getCateId()) {
							categoryBooks.add(book);
						}
						break;
					}
				}
			}
		}
		// Keeps the current search applied after a category change.
		String keyword = searchEdit.getText().toString().trim();
		filterByKeyword(keyword);
	}

	/**
	 * Substring match on titles, case-sensitive, over categoryBooks. The placeholder is added only
	 * with an empty keyword, in -10001, outside edit mode.
	 */
	protected void filterByKeyword(String keyword) {
		visibleBooks.clear();
		if (keyword != null) {
			keyword.trim();
		}
		if (!TextUtils.isEmpty(keyword)) {
			for (int i = 0; i < categoryBooks.size(); i++) {
				StateShelfBook book = categoryBooks.get(i);
				if (StateShelfBook.TYPE_BOOK == book.type
						&& book.shelfBook.getTitle() != null && book.shelfBook.getTitle().contains(keyword)) {
					visibleBooks.add(book);
				}
			}
		} else {
			// Entries are shared, not copied, so state set on them shows in both lists.
			visibleBooks.addAll(categoryBooks);
			if (currentCategory != null
					&& -10001 == currentCategory.getCateId() && !editMode) {
				StateShelfBook bookInfo = StateShelfBook.fromAddBook();
				visibleBooks.add(bookInfo);
			}
		}
	}

	/**
	 * Recomputes every visible row's state in a fixed order: reset all, mark unfinished downloads,
	 * mark queued batch books as waiting, apply update notices, then sort and notify. A later pass
	 * can override an earlier one only where its conditions allow.
	 */
	private void refreshBookStates() {
		// Set all idle
		for (int i = 0; i < visibleBooks.size(); i++) {
			visibleBooks.get(i).reset();
		}
		// Check current downloading books
		List<DownloadTask> tasks = ReaderSession.getInstance(getActivity())
				.getReaderModel()
				.getTasksByType("type_download_book");
		if (tasks != null) {
			for (int i = 0; i < tasks.size(); i++) {
				DownloadBookTask task = (DownloadBookTask) tasks.get(i);
				// Finished tasks are skipped; updateDownloadState sets loading with the task's
				// progress for running ones.
				if (!task.isFinished()) {
					updateDownloadState(task);
				}
			}
		}
		// Check pending update books
		if (batchUpdating) {
			for (int i = 0; i < pendingUpdateBooks.size(); i++) {
				ShelfBook book = pendingUpdateBooks.get(i);
				// Find target book in list
				for (int j = 0; j < visibleBooks.size(); j++) {
					StateShelfBook stateBook = visibleBooks.get(j);
					if (stateBook != null
							&& StateShelfBook.TYPE_BOOK == stateBook.type
							&& stateBook.shelfBook != null
							&& !stateBook.shelfBook.getIsnative()
							&& book.getBookid().equals(stateBook.shelfBook.getBookid())) {
						// Only normal rows become waiting, so a book already loading keeps its
						// progress display.
						if (stateBook.state == StateShelfBook.STATE_NORMAL) {
							stateBook.state = StateShelfBook.STATE_WAITING_FOR_LOADING;
						}
						break;
					}
				}
			}
		}
		// Check hasnew state
		for (int i = 0; i < updateInfos.size(); i++) {
			BookUpdateInfo info = updateInfos.get(i);
			for (int j = 0; j < visibleBooks.size(); j++) {
				StateShelfBook book = visibleBooks.get(j);
				if (StateShelfBook.TYPE_BOOK != book.type) {
					continue;
				} else if (book.shelfBook.getIsnative()) {
					continue;
				} else if (!info.getBookid().equals(book.shelfBook.getBookid())) {
					continue;
				} else if (!info.getServertag().equals(book.shelfBook.getServertag())) {
					continue;
				}
				// Verify update info is newer than current version
				if (!book.shelfBook.isForeignServer()) {
					String current = book.shelfBook.getLastupdate();
					int cmp = ReaderHelper.compareNumeric(info.getLastupdate(), current);
					if (cmp > 0) {
						shelfBookManager.updateHasNew(info.getBookid(), book.shelfBook.getServertag(), false);
						book.shelfBook.setHasnew(true);
						book.newChapterCount = info.getCount();
						book.shelfBook.setNeedUpdate(1);
					}
				} else {
					if (!TextUtils.isEmpty(info.getCount())) {
						book.newChapterCount = info.getCount();
					}
				}
				// Stops at the first book matching this notice and moves to the next notice.
				break;
			}
		}
		// Sorting runs after all state passes so it sees final entries, and the shown adapter is
		// notified once.
		sortBooks();
		notifyDataChanged();
	}

	// 根据修改时间重新排序
	protected void sortBooks() {
		// Collections.sort is stable, so books with equal lastmodify keep their relative order;
		// moveTopBooksFirst then pulls pinned books to the front. An empty list is left as is.
		if (visibleBooks.size() > 0) {
			Collections.sort(visibleBooks, new StateShelfBookComparator());
			moveTopBooksFirst();
		}
	}

	/**
	 * Pulls built-in categories out in place, sorts them and puts them back at the front; custom
	 * categories keep their order behind them. A null list is ignored.
	 */
	private void moveBuiltInCategoriesFirst(List<BookCategory> categories) {
		if (categories != null) {
			List<BookCategory> buildIns = new ArrayList<BookCategory>();
			// The index advances only when nothing was removed, since removal shifts the next item
			// into the same slot.
			for (int i = 0; i < categories.size();) {
				if (categories.get(i).isBuildIn()) {
					buildIns.add(categories.get(i));
					categories.remove(i);
				} else {
					i++;
				}
			}
			// The comparator puts the larger id first: -10003, -10001, -10002 becomes -10001,
			// -10002, -10003.
			Collections.sort(buildIns, new BookCategoryComparator());
			categories.addAll(0, buildIns);
		}
	}

	// Sort top books
	protected void moveTopBooksFirst() {
		// Removes pinned books in place and puts them in front, both groups keeping their order:
		// [A, B pinned, C, D pinned] becomes [B, D, A, C]. The placeholder is never pinned.
		List<StateShelfBook> top = new ArrayList<StateShelfBook>();
		top.clear();
		for (int i = 0; i < visibleBooks.size();) {
			StateShelfBook book = visibleBooks.get(i);
			if (StateShelfBook.TYPE_BOOK == book.type) {
				BookShelfOrder order = book.bookOrder;
				if (order != null && order.isOnTop()) {
					top.add(book);
					visibleBooks.remove(i);
					continue;
				}
			}
			i++;
		}
		// Nothing pinned leaves visibleBooks untouched.
		if (top.size() > 0) {
			top.addAll(visibleBooks);
			visibleBooks.clear();
			visibleBooks.addAll(top);
		}
	}

	/**
	 * Applies one download task to the first visible network book with the task's book id;
	 * placeholders and local books are skipped. Finishing and unknown states replace the entry's
	 * book with the DAO's current row and return it to normal.
	 */
	private void updateDownloadState(DownloadBookTask task) {
		String bookId = task.bookId;
		for (int i = 0; i < visibleBooks.size(); i++) {
			StateShelfBook book = visibleBooks.get(i);
			if (StateShelfBook.TYPE_BOOK != book.type
					|| book.shelfBook == null
					|| book.shelfBook.getIsnative()) {
				continue;
			} else if (!bookId.equals(book.shelfBook.getBookid())) {
				continue;
			}
			// Task state 0 and any value other than 1 and 2 end loading; 1 starts at 0 percent; 2
			// shows task.progress.
			if (task.state == 0) {
				book.shelfBook = shelfBookManager.getBook(book.shelfBook.getBookid(), book.shelfBook.getServertag());
				book.state = StateShelfBook.STATE_NORMAL;
				notifyDataChanged();
			} else if (task.state == 1) {
				book.state = StateShelfBook.STATE_LOADING;
				book.percent = 0;
				notifyDataChanged();
			} else if (task.state == 2) {
				book.state = StateShelfBook.STATE_LOADING;
				book.percent = task.progress;
				notifyDataChanged();
			} else {
				book.shelfBook = shelfBookManager.getBook(book.shelfBook.getBookid(), book.shelfBook.getServertag());
				book.state = StateShelfBook.STATE_NORMAL;
				notifyDataChanged();
			}
			break;
		}
	}

	/**
	 * Called when a book download finishes. Outside a batch it only updates the row and warns when
	 * offline. In a batch, the finished book is removed from pendingUpdateBooks and the entry
	 * after it is submitted: with [A, B, C], A finishing leaves [B, C] and starts B.
	 */
	public void onDownloadEvent(DownloadBookTask task) {
		updateDownloadState(task);
		// A finished download whose book is not in pendingUpdateBooks finds no next book and so
		// also ends a running batch.
		if (!batchUpdating) {
			if(!APUtil.isNetConnected(getActivity())){
				APUtil.toast(getActivity(), "网络出错", Toast.LENGTH_SHORT);
			}
			return;
		} else {
			if(APUtil.isNetConnected(getActivity())){
				// Get next book to download
				String bookId = task.bookId;
				// The next book is read before the removal below, while index i + 1 still points
				// at it.
				ShelfBook nextBook = null;
				for (int i = 0; i < pendingUpdateBooks.size(); i++) {
					if (bookId.equals(pendingUpdateBooks.get(i).getBookid())) {
						if (i < pendingUpdateBooks.size() - 1) {
							nextBook = pendingUpdateBooks.get(i + 1);
						}
						pendingUpdateBooks.remove(i);
						break;
					}
				}
				// The next book's notice is dropped so it is not marked new again, and the return
				// keeps the batch running.
				if (nextBook != null) {
					DownloadBookTask nextTask = new DownloadBookTask(getActivity(), nextBook);
					nextTask.updateCatalog = true;
					ReaderSession
							.getInstance(getActivity())
							.getReaderModel()
							.submit(nextTask,
									APThreadPool
											.getInstanceByTag(
													"tag_pool_download")
											.getExecutor());
					removeFromUpdateList(nextBook.getBookid(), nextBook.getServertag());
					refreshBookStates();
					return;
				}
				// No successor means the last queued book finished, so the batch ends and the menu
				// shows id 1003 again.
				batchUpdating = false;
				updateActionMenu();
			}else{
				// Losing the network mid-batch cancels all unfinished book downloads and clears
				// the queue.
				APUtil.toast(getActivity(), "网络出错", Toast.LENGTH_SHORT);
				cancelBatchUpdate();
			}
			
		}
	}

	/**
	 * Starts a single download for the entry at position unless an unfinished task already has its
	 * book id. Out-of-range positions and offline state return without effect.
	 */
	public void startDownloadAt(int position) {
		if(!APUtil.isNetConnected(getActivity())){
			APUtil.toast(getActivity(), "网络出错", Toast.LENGTH_SHORT);
			return;
		}
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
		}
		if (bookInfo == null) {
			return;
		}
		// Check if book is downloading
		boolean isDownloading = false;
		List<DownloadTask> tasks = ReaderSession.getInstance(getActivity())
				.getReaderModel()
				.getTasksByType("type_download_book");
		// The task list from the model is used without a null check here, unlike
		// refreshBookStates.
		for (int i = 0; i < tasks.size(); i++) {
			DownloadBookTask task = (DownloadBookTask) tasks.get(i);
			if (!task.isFinished()
					&& task.bookId.equals(bookInfo.shelfBook.getBookid())) {
				isDownloading = true;
				break;
			}
		}
		// New tasks run on the executor of the pool tagged tag_pool_download, the same one batch
		// downloads use.
		if (!isDownloading) {
			DownloadBookTask task = new DownloadBookTask(getActivity(),
					bookInfo.shelfBook);
			task.updateCatalog = true;
			ReaderSession
					.getInstance(getActivity())
					.getReaderModel()
					.submit(
							task,
							APThreadPool
									.getInstanceByTag("tag_pool_download")
									.getExecutor());
			// Drops the book's update notice so refreshBookStates does not mark it new again while
			// it downloads.
			removeFromUpdateList(bookInfo.shelfBook.getBookid(), bookInfo.shelfBook.getServertag());
			refreshBookStates();
		}
	}

	/**
	 * Saves the pin state for the entry at position and bumps its lastmodify, then reloads so the
	 * sort and pin pass place it. Out-of-range positions are ignored.
	 */
	public void setBookTop(int position, boolean onTop) {
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
		}
		if (bookInfo == null) {
			return;
		}
		BookShelfOrderDao.getInstance(getActivity()).save(bookInfo.shelfBook.getBookid(),
				bookInfo.shelfBook.getServertag(), onTop);
		shelfBookManager.updateLastModify(bookInfo.shelfBook.getBookid(), bookInfo.shelfBook.getServertag());
		reloadShelfBooks();
	}

	public void updateAllBooks() {
		checkUpdates(1);
	}

	/**
	 * Builds the batch from visible network books in the normal state, so only the current
	 * category and search are covered. Type 1 queues all of them; type 2 queues only books marked
	 * new and clears that mark in memory and in the DAO. Offline or an already running batch
	 * returns at once.
	 */
	public void checkUpdates(int updateType) {
		if(!APUtil.isNetConnected(getActivity())){
			APUtil.toast(getActivity(), "网络出错", Toast.LENGTH_SHORT);
			return;
		}
		if (batchUpdating) {
			return;
		}
		// Safe to clear here because batchUpdating is false at this point.
		pendingUpdateBooks.clear();
		for (int i = 0; i < visibleBooks.size(); i++) {
			StateShelfBook book = visibleBooks.get(i);
			if (StateShelfBook.TYPE_BOOK != book.type) {
				continue;
			} else if (book.state != StateShelfBook.STATE_NORMAL) {
				continue;
			}
			if (book.shelfBook.getIsnative()) {
				continue;
			} else {
				if (1 == updateType) {
					pendingUpdateBooks.add(book.shelfBook);
				} else if (2 == updateType) {
					if (book.shelfBook.getHasnew()) {
						book.shelfBook.setHasnew(false);
						shelfBookManager.updateHasNew(book.shelfBook.getBookid(), book.shelfBook.getServertag(), false);
						pendingUpdateBooks.add(book.shelfBook);
					}
				}
			}
		}
		if (pendingUpdateBooks.size() <= 0) {
			APUtil.toast(getActivity(), "当前没有待更新的书籍", Toast.LENGTH_SHORT);
		} else {
			// The head is submitted now and stays at index 0 until its download finishes;
			// onDownloadEvent uses its position to find the next book.
			ShelfBook book = pendingUpdateBooks.get(0);
			DownloadBookTask task = new DownloadBookTask(getActivity(), book);
			task.updateCatalog = true;
			ReaderSession
					.getInstance(getActivity())
					.getReaderModel()
					.submit(
							task,
							APThreadPool
									.getInstanceByTag("tag_pool_download")
									.getExecutor());
			// The menu turns to the cancel item and rows are refreshed so queued books show as
			// waiting.
			removeFromUpdateList(book.getBookid(), book.getServertag());
			batchUpdating = true;
			updateActionMenu();
			refreshBookStates();
		}
	}

	/**
	 * Cancels every unfinished book download in the model, including ones started singly, removes
	 * them from the model, empties the queue and refreshes rows. Does nothing when no batch is
	 * running.
	 */
	public void cancelBatchUpdate() {
		if (batchUpdating) {
			BookEventHub model = ReaderSession.getInstance(getActivity())
					.getReaderModel();
			// Cancel all download tasks for update
			List<DownloadTask> tasks = model.getTasksByType("type_download_book");
			for (int i = 0; i < tasks.size(); i++) {
				DownloadBookTask task = (DownloadBookTask) tasks.get(i);
				if (!task.isFinished()) {
					task.cancel();
					model.remove(task);
				}
			}
			pendingUpdateBooks.clear();
			batchUpdating = false;
			updateActionMenu();
			refreshBookStates();
		}
	}

	/**
	 * Opens the detail screen for a network book, passed as a StoreBook under store_book; the
	 * placeholder, local books and out-of-range positions are ignored.
	 */
	public void openBookDetail(int position) {
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
			if (StateShelfBook.TYPE_BOOK != bookInfo.type) {
				bookInfo = null;
			} else if (bookInfo.shelfBook.getIsnative()) {
				bookInfo = null;
			}
		}
		if (null == bookInfo) {
			return;
		}
		this.selectedPosition = position;
		StoreBook book = bookInfo.shelfBook.toStoreBook();
		Intent intent = new Intent(getActivity(), NewBookDetailActivity.class);
		intent.putExtra("store_book", book);
		startActivity(intent);
	}

	/**
	 * Asks before deleting the entry at position. Local books get a custom dialog whose checkbox
	 * decides whether the file goes too; network books get a plain confirmation. Both confirm
	 * buttons read selectedPosition at click time.
	 */
	public void deleteBookAt(int position) {
		this.selectedPosition = position;
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
		}
		if (bookInfo == null) {
			return;
		}
		// getIsnative is read before the type is checked, so the entry at position must carry a
		// book.
		if (bookInfo.shelfBook.getIsnative()) {
			deleteChecked = false;
			dialog = APPromptDialog.Builder.from(getActivity())
					.setCustomView(ResourceUtil.getLayoutId(getActivity(), "dialog_delete_native_book_content"))
					.setLeftButton("确定", new OnDialogClickListener() {

						@Override
						public void onDialogClick(Dialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
							// deleteChecked holds the checkbox state toggled below; the file is
							// removed only when it ended checked.
							deleteBook(selectedPosition, deleteChecked);
						}

					}).setRightButton("取消", new OnDialogClickListener() {

						@Override
						public void onDialogClick(Dialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}

					}).create();
			// The custom layout must contain text_view_msg and text_view_check, or these lookups
			// return null and the calls after them throw.
			TextView msgView = (TextView) dialog.findViewById(ResourceUtil
					.getId(getActivity(), "text_view_msg"));
			msgView.setText("确定要删除<" + bookInfo.shelfBook.getTitle() + ">吗?");
			final TextView checkView = (TextView) dialog.findViewById(ResourceUtil
					.getId(getActivity(), "text_view_check"));
			checkView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    deleteChecked = !deleteChecked;
                    if (deleteChecked) {
                        checkView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ResourceUtil
                                .getDrawableId(getActivity(), "dlg_checkbox_hover")), null, null, null);
                    } else {
                        checkView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ResourceUtil
                                .getDrawableId(getActivity(), "dlg_checkbox")), null, null, null);
                    }
				}

			});
			dialog.show();
		} else {
			// Network books are confirmed with a plain title and message; removeFile is false
			// because deleteBookFile removes their downloaded file in any case.
			dialog = APPromptDialog.Builder.from(getActivity())
					.setTitle("删除书籍")
                    .setMsg("确定要删除<" + bookInfo.shelfBook.getTitle() + ">吗?")
					.setLeftButton("确定", new OnDialogClickListener() {

						@Override
						public void onDialogClick(Dialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
							deleteBook(selectedPosition, false);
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
	}

	/**
	 * Opens SortManageActivity for one book with the category list and the book passed as JSON and
	 * category editing off; out-of-range positions are ignored.
	 */
	public void sortCategoryAt(int position) {
		this.selectedPosition = position;
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
		}
		if (bookInfo == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), SortManageActivity.class);
		intent.putExtra(SortManageActivity.EXTRA_BOOK_CATEGORY_LIST,
				new Gson().toJson(categories));
		intent.putExtra(SortManageActivity.EXTRA_CAN_EDIT, false);
		intent.putExtra(SortManageActivity.EXTRA_STATE_SHELF_BOOK,
				new Gson().toJson(bookInfo));
		getActivity().startActivity(intent);
	}

	/**
	 * Builds the long-press action sheet for the entry at position. Items depend on the book: pin
	 * or unpin from the DAO, update, detail and share only for network books, and hide or unhide
	 * from the hide flag. The listener maps each action code back to a handler.
	 */
	public void showBookActions(int position) {
		this.selectedPosition = position;
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
		}
		if (bookInfo == null) {
			return;
		}
		// Final copy the callbacks can capture; the actions that take a position still read
		// selectedPosition.
		final StateShelfBook selectedBook = bookInfo;
		NewAPActionDialog.Builder builder = new NewAPActionDialog.Builder(
				getActivity());
		builder.setOnActionDialogListener(new NewAPActionDialog.OnActionDialogListener() {

			@Override
			public void onDialogAction(NewAPActionDialog dialog, int action) {
				// Actions 1 to 6 delegate to the methods for the entry at selectedPosition.
				if (1 == action) {
					startDownloadAt(selectedPosition);
				} else if (2 == action) {
					deleteBookAt(selectedPosition);
				} else if (3 == action) {
					openBookDetail(selectedPosition);
				} else if (4 == action) { // Book on top
					setBookTop(selectedPosition, true);
				} else if (5 == action) { // Book not on top
					setBookTop(selectedPosition, false);
				} else if (6 == action) { // Sort category
					sortCategoryAt(selectedPosition);
				} else if (7 == action) {
					// Read again at click time and bounds-checked before the book is passed to
					// ChangeCoverActivity under item.
					StateShelfBook book = null;
					if (selectedPosition < visibleBooks.size()) {
						book = visibleBooks.get(selectedPosition);
					}
					if (book != null && book.shelfBook != null) {
						Intent coverIntent = new Intent(getActivity(), ChangeCoverActivity.class);
						coverIntent.putExtra("item", book.shelfBook);
						startActivity(coverIntent);
					}
				} else if(8==action){
					// Each share callback clears coverBitmap, starts loading the cover into
					// picassoTarget, whose callbacks set coverBitmap, and passes coverBitmap as it
					// stands right after into() returns. The two feed callbacks differ only in the
					// scene argument, 0 or 1.
					ShareDialog2.create(getActivity(), new ShareDialog2.ShareCallback() {
						
						@Override
						public void onQqClick() {
							
						}
						
						@Override
						public void onWeixinClick() {
							coverBitmap=null;
							Picasso.with(getActivity()).load(selectedBook.shelfBook.getImage()).into(picassoTarget);
							new ShareManager().shareWebpageToWeChat(getActivity(), 0,coverBitmap, "https://www.bookreader.example/static/download.html", selectedBook.shelfBook.getTitle(), selectedBook.shelfBook.getDescription());
						}
						
						@Override
						public void onWeixinFriendsClick() {
							coverBitmap=null;
							Picasso.with(getActivity()).load(selectedBook.shelfBook.getImage()).into(picassoTarget);
							new ShareManager().shareWebpageToWeChat(getActivity(), 1,coverBitmap, "https://www.bookreader.example/static/download.html", selectedBook.shelfBook.getTitle(), selectedBook.shelfBook.getDescription());
						}
						
						@Override
						public void onWeiboClick() {
							coverBitmap=null;
							Picasso.with(getActivity()).load(selectedBook.shelfBook.getImage()).into(picassoTarget);
							new ShareManager().shareWebpageToWeibo(getActivity(), selectedBook.shelfBook.getTitle(), selectedBook.shelfBook.getDescription(), coverBitmap);
						}
					}).show();
				}else if (9 == action) { // set hidden
					setBookHidden(selectedPosition,false);
				} else if (10 == action) { // set unhidden
					setBookHidden(selectedPosition,true);
				}
			}

		});
		// The DAO, not the entry's order record, decides whether pin or unpin is offered.
		if (!BookShelfOrderDao.getInstance(getActivity()).isOnTop(
				selectedBook.shelfBook.getBookid(), selectedBook.shelfBook.getServertag())) {
			builder.addAction(4, "置顶");
		} else {
			builder.addAction(5, "取消置顶");
		}
		// 只有网络书籍才有更新一说
		if (StateShelfBook.TYPE_BOOK == selectedBook.type
				&& !selectedBook.shelfBook.getIsnative()) {
			builder.addAction(1, "更新");
		}
		builder.addAction(2, "删除");
		if (StateShelfBook.TYPE_BOOK == selectedBook.type
				&& !selectedBook.shelfBook.getIsnative()) {
			builder.addAction(3, "详情");
		}
		builder.addAction(6, "分类至");
		builder.addAction(7, "切换封面");

		if (StateShelfBook.TYPE_BOOK == selectedBook.type
				&& !selectedBook.shelfBook.getIsnative()) {
			builder.addAction(8, "分享");
		}
		// Hide flag 1 offers action 10, which calls setBookHidden with true and sets the flag to
		// 0; any other value offers action 9, which sets it to 1.
		if (selectedBook.shelfBook.getHide() == 1) {
			builder.addAction(10, "取消隐藏");
		} else {
			builder.addAction(9, "隐藏");
		}
		builder.build().show();
	}

	/**
	 * Removes the first notice matching both id and server tag and stops; an empty id returns at
	 * once.
	 */
	private void removeFromUpdateList(String bookId, String serverTag) {
		if (TextUtils.isEmpty(bookId)) {
			return;
		}
		for (int i = 0; i < updateInfos.size(); i++) {
			if (bookId.equals(updateInfos.get(i).getBookid())) {
				if (updateInfos.get(i).getServertag().equals(serverTag)) {
					updateInfos.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Deletes the entry at position: network books are first reported to the server, then
	 * deleteBookFile removes the row and files, and the shelf reloads. The placeholder and
	 * out-of-range positions are ignored.
	 */
	public void deleteBook(int position, boolean removeFile) {
		StateShelfBook bookInfo = null;
		if (position < visibleBooks.size()) {
			bookInfo = visibleBooks.get(position);
		}
		if (bookInfo != null && StateShelfBook.TYPE_BOOK == bookInfo.type) {
			// 同步删除信息到服务器
			if (!bookInfo.shelfBook.getIsnative()) {
				List<StateShelfBook> deletedBooks = new ArrayList<StateShelfBook>();
				deletedBooks.add(bookInfo);
				syncDeletedBooks(deletedBooks);
			}
			deleteBookFile(bookInfo, removeFile);
			// Reload model
			visibleBooks.remove(position);
			reloadShelfBooks();
			// Reload category
			if(-10001!=PreferenceStore.getCateIdSelected(getActivity())){
				buildCategoryRadios();
			}
		}
	}

	/**
	 * Removes one book. A network book loses its row, any unfinished download, its update notice
	 * and its downloaded file with the companion file ending in -journal. A local book loses its
	 * row and, only when removeFile is true, its file. Null and placeholder entries are ignored.
	 */
	public void deleteBookFile(StateShelfBook book, boolean removeFile) {
		if (book == null || StateShelfBook.TYPE_BOOK != book.type) {
			return;
		}
		BookshelfDao dao = BookshelfDao.getInstance(getActivity());
		// Runs before anything that can throw, so the row is gone even if the steps in the try
		// block fail.
		if (!book.shelfBook.getIsnative()) {
			dao.deleteBook(book.shelfBook.getBookid(), book.shelfBook.getServertag());
			// Marks the session so the next onResume reloads the shelf.
			ReaderSession.getInstance(getActivity()).setEnabled(true);
			try {
				List<DownloadTask> tasks = ReaderSession
						.getInstance(getActivity()).getReaderModel()
						.getTasksByType("type_download_book");
				for (int i = 0; i < tasks.size(); i++) {
					DownloadBookTask task = (DownloadBookTask) tasks.get(i);
					if (!task.isFinished()) {
						if (book.shelfBook.getBookid().equals(task.bookId)) {
							task.cancel();
						}
					}
				}
				removeFromUpdateList(book.shelfBook.getBookid(), book.shelfBook.getServertag());
				// The downloaded file path is the download dir plus the name BookHelper derives
				// from id and server tag; DBManager is told to drop it before the files are
				// deleted.
				String bookPath = BookHelper.getBookDownloadDir(getActivity())
						+ File.separator
						+ BookHelper.getBookDownloadName(book.shelfBook.getBookid(), book.shelfBook.getServertag());
				DBManager.with(getActivity()).remove(bookPath);
				new File(bookPath).delete();
				new File(bookPath + "-journal").delete();
			} catch (Exception e) {
				LogUtil.x(e);
			}
		} else {
			// The file is deleted before the row so the row's path is still at hand; a failed
			// delete leaves the file and still removes the row.
			if (removeFile) {
				new File(book.shelfBook.getPath()).delete();
			}
			dao.deleteBook(book.shelfBook.getBookid(), book.shelfBook.getServertag());
		}
	}

	/**
	 * Sends version name and device model under the tag upgrade; the answer comes back through
	 * onAsyncTaskFinish. Only a foreground check shows a progress dialog.
	 */
	private void checkAppUpgrade(boolean background) {
		ClientUpdateRequest request = new ClientUpdateRequest(getActivity());
		request.setVid(APUtil.getVersionName(getActivity()));
		request.setModel(Build.MODEL);
		SimpleJsonTask.from(getActivity(), "upgrade", this).configAndExecute(
				request, ClientUpdateResponse.class);
		if (!background) {
			showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
					"net_loading")));
		}
	}

	/**
	 * Closes the progress dialog and handles the upgrade answer. With ret "0", any server vid that
	 * differs from the local version name as a string, plus a non-empty URL, offers the update;
	 * otherwise it toasts. Other codes show the server message or net_error.
	 */
	private void onUpgradeResponse(ClientUpdateResponse result) {
		dismissProgressDialog();
		if (result != null) {
			if ("0".equals(result.getRet())) {
				downloadUrl = result.getDownloadurl();
				// The comparison is string inequality, not ordering: local 2.1 against server 2.0
				// still offers the download.
				if (!APUtil.getVersionName(getActivity()).equals(result.getVid())
						&& !TextUtils.isEmpty(downloadUrl)) {
					dialog = APPromptDialog.Builder.from(getActivity())
							.setMsg(result.getDescription()).setLeftButton("立即更新", 
									new OnDialogClickListener() {

										@Override
										public void onDialogClick(
												Dialog dialog) {
											if (dialog != null) {
												dialog.dismiss();
											}
											startUpgradeService(downloadUrl);
										}

									}).setRightButton("以后再说",
									new OnDialogClickListener() {

										@Override
										public void onDialogClick(
												Dialog dialog) {
											if (dialog != null) {
												dialog.dismiss();
											}
										}

									}).create();
					dialog.show();
				} else {
					APUtil.toast(getActivity(), "已经是最新版本", Toast.LENGTH_SHORT);
				}
			} else {
				// An empty server message falls back to the net_error string.
				String ret = result.getMsg();
				if (TextUtils.isEmpty(ret)) {
					ret = getString(ResourceUtil.getStringId(getActivity(),
							"net_error"));
				}
				APUtil.toast(getActivity(), ret, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Hands the download URL to UpgradeAPKService under url.
	 */
	private void startUpgradeService(String downloadUrl) {
		Intent service = new Intent(getActivity(), UpgradeAPKService.class);
		service.putExtra("url", downloadUrl);
		getActivity().startService(service);
	}

	/**
	 * Collects every network book on the whole shelf, not only the visible ones, drops those
	 * linked to category -10003, and submits an UpdateBooksTask whose answer comes back as message
	 * 5.
	 */
	private void fetchUpdateBooks() {
		List<ShelfBook> books = new ArrayList<ShelfBook>();
		for (int i = 0; i < shelfBooks.size(); i++) {
			StateShelfBook stateBook = shelfBooks.get(i);
			if (StateShelfBook.TYPE_BOOK == stateBook.type
					&& !stateBook.shelfBook.getIsnative()) {
				books.add(stateBook.shelfBook);
			}
		}
		// 过滤掉分类 -10003 中的书籍
		List<BookCategoryRelation> relations = BookCategoryRelationDao.getInstance(getActivity()).getByCategory(-10003);
		if (relations != null && relations.size() > 0) {
			for (int i = 0; i < books.size();) {
				ShelfBook book = books.get(i);
				boolean isHidden = false;
				for (BookCategoryRelation relation : relations) {
					if (book.getBookid() != null && book.getBookid().equals(relation.getBookId())) {
						isHidden = true;
						break;
					}
				}
				if (isHidden) {
					books.remove(i);
				} else {
					i++;
				}
			}
		}
		// An empty list is still submitted, so message 5 still arrives and stops the spinner.
		UpdateBooksTask task = new UpdateBooksTask(getActivity(), books);
		ReaderSession.getInstance(getActivity()).getReaderModel()
				.submit(task);
	}

	/**
	 * Stops the pull-to-refresh spinner and drops old notices in every case, including a null or
	 * failed response; the shelf reloads only when the new response lists books.
	 */
	private void onUpdateBooksResponse(UpdateBooksResponse response) {
		listView.notifyRefreshComplete();
		updateInfos.clear();
		if (response == null || !"0".equals(response.getRet())) {
			return;
		}
		List<BookUpdateInfo> books = response.getBooksupdateinfo();
		if (books != null && books.size() > 0) {
			updateInfos.addAll(books);
			reloadShelfBooks();
		}
	}

	/**
	 * Resets the needUpdate flag in memory on the first visible network book with this id; a null
	 * id is ignored.
	 */
	private void clearNeedUpdate(String bookId) {
		if (bookId == null) {
			return;
		}
		for (int i = 0; i < visibleBooks.size(); i++) {
			StateShelfBook book = visibleBooks.get(i);
			if (StateShelfBook.TYPE_BOOK == book.type
					&& !book.shelfBook.getIsnative()
					&& bookId.equals(book.shelfBook.getBookid())) {
				book.shelfBook.setNeedUpdate(0);
				break;
			}
		}
	}

	/**
	 * Runs the backup on a plain thread after a 500 ms pause; any exception is swallowed, so
	 * onBackupFinished still runs and reads the event's synced flag. The result is posted to the
	 * UI thread only while the activity is alive.
	 */
	protected void syncBackupBookshelf() {
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
				"sync_ing")));
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The event is built before the try, so onBackupFinished gets a non-null event
				// even when doWork throws.
				final LoginEvent event = new LoginEvent(getActivity(),true);
				try {
					Thread.sleep(500);
					event.doWork();
				} catch (Exception e) {
				}
				if(getActivity()!=null && !getActivity().isFinishing()){
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onBackupFinished(event);
						}

					});
				}
			}

		}).start();
	}

	/**
	 * Closes the progress dialog and toasts success only when the event reports synced.
	 */
	protected void onBackupFinished(LoginEvent event) {
		dismissProgressDialog();
		if (event != null && event.synced) {
			APUtil.toast(getActivity(), "备份书架完成", Toast.LENGTH_SHORT);
		} else {
			APUtil.toast(getActivity(), "备份书架失败", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The progress dialog stays open until message 8 reaches onClearFinished.
	 */
	private void clearReadHistory() {
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
				"task_processing")));
		ReaderSession.getInstance(getActivity()).getReaderModel()
				.submit(new ClearReadHistoryTask(getActivity()));
	}

	private void onClearFinished() {
		dismissProgressDialog();
		APUtil.toast(getActivity(), "已清空", Toast.LENGTH_SHORT);
	}

	@Override
	public void handleActivityResult(int request, int result, Intent data) {

	}

	/**
	 * Selects every visible entry unless all are already selected, in which case it clears them
	 * all: three entries with two selected become all selected. An empty list changes nothing.
	 */
	private void toggleSelectAll() {
		if (visibleBooks.size() > 0) {
			boolean checked = true;
			for (int i = 0; i < visibleBooks.size(); i++) {
				if (!visibleBooks.get(i).isSelected) {
					checked = false;
					break;
				}
			}
			// Inverting the all-selected flag gives the new state for every entry.
			checked = !checked;
			for (int i = 0; i < visibleBooks.size(); i++) {
				visibleBooks.get(i).isSelected = checked;
			}
			if (checked) {
				selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_ed"));
			} else {
				selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_op"));
			}
			notifyDataChanged();
		}
	}

	/**
	 * Deletes the selected entries with one server sync for all of them; local files are kept
	 * because removeFile is false. Afterwards the select-all icon is recomputed.
	 */
	private void deleteSelectedBooks() {
		List<StateShelfBook> selected = getSelectedBooks();
		if (selected != null && selected.size() > 0) {
			syncDeletedBooks(selected);
			for (int i = 0; i < selected.size(); i++) {
				deleteBookFile(selected.get(i), false);
			}
			// Reload model
			reloadShelfBooks();
			// Reload category
			if(-10001!=PreferenceStore.getCateIdSelected(getActivity())){
				buildCategoryRadios();
			}
			// An empty list after reload leaves checked true, so the icon shows the selected
			// state.
			boolean checked = true;
			for (int i = 0; i < visibleBooks.size(); i++) {
				if (!visibleBooks.get(i).isSelected) {
					checked = false;
					break;
				}
			}
			if (checked) {
				selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_ed"));
			} else {
				selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_op"));
			}
		}
	}

	/**
	 * Opens SortManageActivity with the categories and the selected entries as JSON under
	 * EXTRA_SELECTED_LIST and editing off; an empty selection does nothing.
	 */
	private void moveSelectedToCategory() {
		List<StateShelfBook> selected = getSelectedBooks();
		if (selected != null && selected.size() > 0) {
			Intent intent = new Intent(getActivity(), SortManageActivity.class);
			intent.putExtra(SortManageActivity.EXTRA_BOOK_CATEGORY_LIST,
					new Gson().toJson(categories));
			intent.putExtra(SortManageActivity.EXTRA_CAN_EDIT, false);
			intent.putExtra(SortManageActivity.EXTRA_SELECTED_LIST,
					new Gson().toJson(selected));
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Never returns null; the result is empty when nothing is selected.
	 */
	private List<StateShelfBook> getSelectedBooks() {
		List<StateShelfBook> selected = new ArrayList<StateShelfBook>();
		for (int i = 0; i < visibleBooks.size(); i++) {
			if (visibleBooks.get(i).isSelected) {
				selected.add(visibleBooks.get(i));
			}
		}
		return selected;
	}

	/**
	 * Leaving the bookshelf tab ends edit mode; coming back to it refreshes the sign button.
	 */
	@Override
	public void handleTabChanged(String tag) {
		Log.e("eeee", "TabBookShelfFragment-------"+tag);
		if (!"tag_bookshelf".equals(tag)) {
			if (editMode) {
				setEditMode(false);
			}
		}

        if ("tag_bookshelf".equals(tag)) refreshSignState();
	}

	/**
	 * Consumes the back press while editing so it only leaves edit mode.
	 */
	@Override
	public boolean handleBack() {
		if (editMode) {
			setEditMode(false);
			return true;
		}
		return false;
	}

	/**
	 * Dispatches by view identity, so each branch matches exactly one bound view.
	 */
	@Override
	public void onClick(View v) {
		if (selectAllClick == v) {
			toggleSelectAll();
		} else if (deleteClick == v) {
			List<StateShelfBook> selected = getSelectedBooks();
			if (selected != null && selected.size() > 0) {
				// This local dialog hides the field of the same name; the field is not changed
				// here.
				APPromptDialog dialog = APPromptDialog.Builder
						.from(getActivity()).setTitle("删除书籍")
						.setMsg("您确定要删除这" + selected.size() + "本书籍？")
						.setLeftButton("确定", new OnDialogClickListener() {

							@Override
							public void onDialogClick(Dialog dialog) {
								if (dialog != null) {
									dialog.dismiss();
								}
								deleteSelectedBooks();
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
			} else {
				Toast.makeText(getActivity(), "请选择一本书籍!", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (moveToClick == v) {
			List<StateShelfBook> selected = getSelectedBooks();
			if (selected != null && selected.size() > 0) {
				moveSelectedToCategory();
			} else {
				Toast.makeText(getActivity(), "请选择一本书籍!", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (hideBookClick == v) {
			List<StateShelfBook> selected = getSelectedBooks();
			if (selected != null && selected.size() > 0) {
				hideSelectedBooks();
			} else {
				Toast.makeText(getActivity(), "请选择一本书籍!", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (sortClickView == v) {
			// Showing the strip rebuilds the radios and filters to -10002; hiding it filters back
			// to -10001. The label text is the same either way.
			if (titleSortLayout.getVisibility() == View.GONE) {
				sortClickView.setText(getString(ResourceUtil.getStringId(getActivity(), "all")));
				titleSortLayout.setVisibility(View.VISIBLE);

				for (int i = 0; i < categories.size(); i++) {
					for (BookCategory category : categories) {
						if (-10002 == category.getCateId()) {
							buildCategoryRadios();
							filterByCategory(category);
							refreshBookStates();
						}
					}
				}
			} else {
				sortClickView.setText(getString(ResourceUtil.getStringId(getActivity(), "all")));
				titleSortLayout.setVisibility(View.GONE);
				for (BookCategory category : categories) {
					if (-10001 == category.getCateId()) {
						filterByCategory(category);// Filter by category
						refreshBookStates();
					}
				}
			}
		} else if (addSortButton == v) {
			Intent intent = new Intent(getActivity(), SortManageActivity.class);
			intent.putExtra(SortManageActivity.EXTRA_BOOK_CATEGORY_LIST, new Gson().toJson(categories));
			intent.putExtra(SortManageActivity.EXTRA_CAN_EDIT, true);
			getActivity().startActivity(intent);
		} else if (editButton == v) {
			// The bottom bar's visibility serves as the edit-mode state for this toggle.
			if (bottomMenuBar.getVisibility() == View.VISIBLE) {
				setEditMode(false);
			} else {
				setEditMode(true);
			}
		} else if (noticeCloseButton == v) {
			noticeLayout.setVisibility(View.GONE);
		} else if (signButton == v) {
			// Signed-out users go to the login screen; otherwise the button stays disabled until
			// submitSign's response enables it again.
			if (!PreferenceStore.isLoggedIn(getActivity())) {
				startActivity(new Intent(getActivity(), SignActivity.class));
			} else {
				signButton.setEnabled(false);
				submitSign();
			}
		} else if (taskClickView == v) {
			if (!PreferenceStore.isLoggedIn(getActivity())) {
				startActivity(new Intent(getActivity(), SignActivity.class));
			} else {
				// Opens the daily task page in WebViewActivity with the token and task flags set.
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("title", "领快币");
				intent.putExtra("url", "https://api.bookreader.example/mobile/dailyTask/queryDailyTask");
				intent.putExtra("token", true);
				intent.putExtra("task", true);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActionUp(APActionBar bar) {
		
	}

	/**
	 * Maps menu ids to actions: 1003 and 1004 start and cancel a batch update, 1016 flips the grid
	 * preference and redraws, 1013 backs up or asks for login, 1018 clears read history, 1024 and
	 * 1025 enter and leave edit mode.
	 */
	@Override
	public void onAction(APActionBar bar, int id, View view) {
		if (1003 == id) {
			updateAllBooks();
		} else if (1004 == id) {
			cancelBatchUpdate();
		} else if(1016 ==id){
			// The preference is flipped before updateLayoutMode reads it to choose the layout.
			boolean grid = PreferenceStore.isBookShelfGrid(getActivity());
			PreferenceStore.setBookShelfGrid(getActivity(), !grid);
			updateLayoutMode();
		}else if (1005 == id) { // About
			startActivity(new Intent(getActivity(), AboutActivity.class));
        } else if (1006 == id) { // Check upgrade
			checkAppUpgrade(false);
		} else if (1013 == id) { // 备份书架
			if (PreferenceStore.isLoggedIn(getActivity())) {
				syncBackupBookshelf();
			} else {
				// Started on the activity, so the result goes to the activity's onActivityResult
				// with request code 10001, not to this fragment.
				Intent intent = new Intent(getActivity(),
						SignActivity.class);
				getActivity().startActivityForResult(intent, 10001);
			}
		} else if (1018 == id) { // 清空
			clearReadHistory();
		} else if (1024 == id) { // 进入编辑模式
			setEditMode(true);
		} else if (1025 == id) { // 退出编辑模式
			setEditMode(false);
		} 
	}

	/**
	 * Routes finished tasks by type to handler codes with the task as msg.obj; each handler case
	 * casts it to the class it expects. Unknown types and calls after the activity closes are
	 * dropped.
	 */
	@Override
	public void onTaskFinished(DownloadTask task) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if ("type_download_book".equals(task.getType())) {
			Message.obtain(handler, 0, task).sendToTarget();
		} else if ("type_sync_book_shelf".equals(task.getType())) {
			Message.obtain(handler, 2, task).sendToTarget();
		} else if ("type_check_update_book".equals(task
				.getType())) {
			Message.obtain(handler, 4, task).sendToTarget();
		} else if ("type_update_books".equals(task.getType())) {
			Message.obtain(handler, 5, task).sendToTarget();
		} else if ("type_notify".equals(task.getType())) {
			Message.obtain(handler, 6, task).sendToTarget();
		} else if ("type_clear_readed".equals(task.getType())) {
			Message.obtain(handler, 8, task).sendToTarget();
		}
	}

	/**
	 * Book downloads report progress with the task itself; catalog updates send the result object
	 * instead, which case 3 casts to CatalogResult.
	 */
	@Override
	public void onTaskUpdate(DownloadTask task, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if ("type_download_book".equals(task.getType())) {
			Message.obtain(handler, 1, task).sendToTarget();
		} else if ("type_update_catalog".equals(task.getType())) {
			// The result, not the task, is posted, since case 3 reads the book id from it.
			Message.obtain(handler, 3, result).sendToTarget();
		}
	}

	/**
	 * Only the upgrade tag is handled, and not after the activity closes.
	 */
	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if ("upgrade".equals(tag)) {
			onUpgradeResponse((ClientUpdateResponse) result);
		}
	}

	/**
	 * Converts dp to whole pixels with rounding: 46 dp at density 2.0 gives 92 px, and at 1.5
	 * gives 69 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
		return px;
	}

	/**
	 * Shared by the list and the grid, with position indexing visibleBooks. In edit mode a book
	 * click toggles its selection and updates the select-all icon; otherwise it clears the new
	 * mark and opens the reader. The placeholder opens the add-book menu.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Out-of-range positions are ignored.
			if(position<visibleBooks.size()){
				StateShelfBook selectedEntry = visibleBooks.get(position);
				if(StateShelfBook.TYPE_BOOK==selectedEntry.type){
					if (editMode) {
						selectedEntry.isSelected = !selectedEntry.isSelected;
						notifyDataChanged();
						boolean checked = true;
						for (int i = 0; i < visibleBooks.size(); i++) {
							if (!visibleBooks.get(i).isSelected) {
								checked = false;
								break;
							}
						}
						if (checked) {
							selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_ed"));
						} else {
							selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_op"));
						}
					} else {
						// The new mark is cleared in the DAO before the reader opens, so the next
						// reload shows the book as read.
						shelfBookManager.updateHasNew(selectedEntry.shelfBook.getBookid(), selectedEntry.shelfBook.getServertag(), false);
						Intent intent = new Intent(getActivity(), BookReaderActivity.class);
						intent.putExtra("from", "from_book_shelf");
						intent.putExtra("shelf_book", selectedEntry.shelfBook);
						startActivity(intent);
						// Foreign-server books also lose their update notice and mark the session
						// so the next resume reloads the shelf.
						if (selectedEntry.shelfBook.isForeignServer()) {
							removeFromUpdateList(selectedEntry.shelfBook.getBookid(),selectedEntry.shelfBook.getServertag());
							ReaderSession.getInstance(getActivity()).setEnabled(true);
						}
					}
				}else{
					// In edit mode the placeholder is not in visibleBooks, so this branch runs
					// only outside it.
					showAddBookMenu();
				}
			}
		}

	};

	/**
	 * Opens the action sheet only outside edit mode, for in-range entries whose type value is 1;
	 * the event is always consumed.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (!editMode && position < visibleBooks.size()
					&& 1 
					== visibleBooks.get(position).type) {
				showBookActions(position);
			}
			return true;
		}

	};

	/**
	 * Grid block clicks pass the row as the visibleBooks position and ask to delete that entry;
	 * the column is not used.
	 */
	private OnItemBlockClickListener itemBlockClickListener = new OnItemBlockClickListener() {

		@Override
		public void onItemBlockClick(View parent, View view, int row, int col) {
			deleteBookAt(row);
		}

	};

	/**
	 * Kept in a field so onDestroy can cancel the same target and it stays referenced while a load
	 * is in flight. Failure and the pre-load call both fall back to the launcher drawable.
	 */
	private Target picassoTarget = new Target() {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			coverBitmap = bitmap;
		}

		// On failure the launcher drawable is decoded so sharing still has an image.
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			coverBitmap = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId(getActivity(), "ic__launcher"));
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			coverBitmap = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId(getActivity(), "ic__launcher"));
		}

	};

	/**
	 * The placeholder (type 2) always sorts last, and other entries are ordered by lastmodify,
	 * newest first. Equal times, and two placeholders, compare as equal.
	 */
	static class StateShelfBookComparator implements Comparator {
		/**
		 * Unchecked raw comparator; both arguments must be StateShelfBook.
		 */
		public int compare(Object o1, Object o2) {
			return compareBooks((StateShelfBook) o1, (StateShelfBook) o2);
		}

		/**
		 * Starts at 1 and lowers it: two books with lastmodify 5 and 3 give -1, so 5 sorts first;
		 * equal times give 0; a book against the placeholder gives -1; the placeholder against a
		 * book stays 1.
		 */
		public int compareBooks(StateShelfBook m1, StateShelfBook m2) {
			int ret = 1;
			if (StateShelfBook.TYPE_ADD_BOOK != m1.type) {
				if (StateShelfBook.TYPE_ADD_BOOK == m2.type) {
					ret = -1;
				} else {
					if (m1.shelfBook.getLastmodify() > m2.shelfBook.getLastmodify()) {
						ret = -1;
					} else if (m1.shelfBook.getLastmodify() == m2.shelfBook.getLastmodify()) {
						ret = 0;
					}
				}
			} else if (StateShelfBook.TYPE_ADD_BOOK == m2.type) {
				ret = 0;
			}
			return ret;
		}
	}

	/**
	 * Used only for built-in categories in moveBuiltInCategoriesFirst; arguments must be
	 * BookCategory.
	 */
	static class BookCategoryComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareCategories((BookCategory) lhs, (BookCategory) rhs);
		}

		/**
		 * Returns -1 when a's id is larger and 0 otherwise: -10001 against -10002 gives -1, so
		 * -10001 comes first.
		 */
		public int compareCategories(BookCategory a, BookCategory b) {
			int ret = 0;
			if (a.getCateId() > b.getCateId()) {
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * View id of the radio now colored as checked, so the next change can recolor it; -1 means
	 * none, and buildCategoryRadios resets it when it replaces the buttons.
	 */
	private int checkedCategoryId = -1;

	/**
	 * Builds the radios and installs the group's listener once, on the first resume; later
	 * rebuilds keep the listener because it lives on the group.
	 */
	public void setupCategoryRadios() {
		buildCategoryRadios();
		categoryRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Delayed checks from buildCategoryRadios can fire after the activity
						// closes.
						if (getActivity() == null || getActivity().isFinishing()) {
							return;
						}
						int checkedRadioButtonId = group
								.getCheckedRadioButtonId();
						// The previous radio goes back to the normal color before the new one is
						// colored.
						if (checkedCategoryId > 0) {
							RadioButton radioButton = (RadioButton) group.findViewById(checkedCategoryId);
							radioButton.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"category_black")));
						}
						checkedCategoryId = checkedRadioButtonId;
						RadioButton radioButton = (RadioButton) group.findViewById(checkedRadioButtonId);
						group.indexOfChild(radioButton);
						// Scrolls so the checked radio sits a fixed offset in from the left: left
						// edge 600 with tabItemWidth 942 scrolls to 600 - 209 = 391.
						categoryScroll.smoothScrollTo(
								radioButton.getLeft() - (int) (tabItemWidth / 4.5), 0);
						radioButton.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"category_read")));
						// Each radio carries its BookCategory as tag; a radio without one changes
						// nothing.
						BookCategory category = (BookCategory) radioButton.getTag();
						if (category != null) {
							filterByCategory(category);// Filter by category
							refreshBookStates();
						}
                        // In edit mode the select-all icon follows the new visible list; an empty
                        // list shows the unselected icon.
                        if (editMode) {
                            boolean checked = false;
                            if (visibleBooks.size() > 0) {
                                checked = true;
                                for (int i = 0; i < visibleBooks.size(); i++) {
                                    if (!visibleBooks.get(i).isSelected) {
                                        checked = false;
                                        break;
                                    }
                                }
                            }
                            if (checked) {
                                selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_ed"));
                            } else {
                                selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(),"edit_select_all_icon_op"));
                            }
                        }
					}

				});
	}

	/**
	 * Rebuilds one radio per category except -10001, labeled with name and count, then checks the
	 * saved category after 200 ms or the first radio at once; the check fires the group listener,
	 * which filters. Nothing happens with no categories, and a non-empty list must hold a category
	 * besides -10001 for the first-radio case.
	 */
	public void buildCategoryRadios() {
		// The old buttons are removed below, so the remembered id would point at a view no longer
		// in the group.
		checkedCategoryId = -1;
		if (categories.size() > 0) {
			categoryRadioGroup.removeAllViews();
			int index = -1;
			int i = 0;
			for (int j = 0; j < categories.size(); j++) {
				BookCategory category = categories.get(j);
				// Skipping -10001 means i counts only added radios, so index matches the child
				// position.
				if (-10001 == category.getCateId()) {
					continue;
				}
				RadioButton radioButton = new RadioButton(
						getActivity());
			
					radioButton.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"category_black")));
				
				// Counts come from loadCategories, so a reload must run first for them to be
				// current.
				radioButton.setText(category.getName() + "("
						+ category.getCount() + ")");
				radioButton.setTextSize(12);
				radioButton.setGravity(Gravity.CENTER);
				radioButton.setMaxLines(1);
				radioButton.setPadding(dpToPx(12), 0, dpToPx(12), 0);
				radioButton.setEllipsize(TextUtils.TruncateAt.END);
				radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
				// With tabItemWidth 942 the minimum width is 269 px, about three and a half radios
				// per screen.
				radioButton.setMinWidth((int) (tabItemWidth / 3.5));
				// A transparent button drawable hides the radio circle so only the label shows.
				radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
				radioButton.setTag(category);
				// Matches the saved category against each added radio; -10001 never matches
				// because it has no radio.
				if (PreferenceStore.getCateIdSelected(getActivity()) == category.getCateId()) {
					index = i;
				}
				categoryRadioGroup.addView(radioButton);
				i++;
			}
			// The delay lets the new buttons attach before one is checked.
			if (index >= 0) {
				final int position = index;
				categoryRadioGroup.postDelayed(new Runnable() {

					@Override
					public void run() {
						((RadioButton) categoryRadioGroup.getChildAt(position)).setChecked(true);
					}

				}, 200);
			} else {
				((RadioButton) categoryRadioGroup.getChildAt(0)).setChecked(true);
			}
		}
    }

	/**
	 * Offers three ways to add a book: search with an empty key, switch to the store tab, which
	 * does nothing unless hosted by TabHostActivity, or local import.
	 */
	private void showAddBookMenu() {
		ActionSheetDialog menu = new ActionSheetDialog(
				getActivity())
				.builder()
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.addSheetItem(
						getString(ResourceUtil.getStringId(getActivity(),
								"add_book_search")),
						ActionSheetDialog.SheetItemColor.Black, new ActionSheetDialog.OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								Intent intent = new Intent(getActivity(),
										BookSearchActivity.class);
								intent.putExtra("key_search", "");
								startActivity(intent);
							}
						})
				.addSheetItem(
						getString(ResourceUtil.getStringId(getActivity(),
								"add_book_to_bookstore")),
						ActionSheetDialog.SheetItemColor.Black, new ActionSheetDialog.OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								// switchTab is only on TabHostActivity, so other hosts ignore this
								// item.
								if(getActivity()!=null && getActivity() instanceof TabHostActivity){
									((TabHostActivity)(getActivity())).switchTab("tag_bookstore");
								}
							}
						})
				.addSheetItem(
						getString(ResourceUtil.getStringId(getActivity(),
								"add_book_local_import")),
						ActionSheetDialog.SheetItemColor.Black, new ActionSheetDialog.OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {
								Intent intent = new Intent(getActivity(),
										BookImportActivity.class);
								startActivity(intent);
							}
						});
		menu.show();
	}

	/**
	 * Hides the sign button first; signed-in users see it only if the server says they have not
	 * signed in, signed-out users always see it. Clears the need-check flag either way.
	 */
	public void refreshSignState() {
		if (signButton != null) {
			signButton.setVisibility(View.GONE);
			if (PreferenceStore.isLoggedIn(getActivity())) {
				checkSignStatus();
			} else {
				signButton.setVisibility(View.VISIBLE);
			}
			// Cleared even while the server check is still pending.
			PreferenceStore.setNeedCheckSignStatus(getActivity(), false);
		}
	}

	/**
	 * Posts the user id and reads ret: "1" shows the button, "2" hides it, anything else or a
	 * parse error leaves it hidden. Results after the activity closes are ignored.
	 */
	public void checkSignStatus() {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("user", PreferenceStore.getUid2(getActivity()));
				return HttpHunter.postMap(getActivity(), "https://api.bookreader.example/signin/is_submit", param);
			};

			protected void onPostExecute(String result) {
				if(getActivity()==null || getActivity().isFinishing()){
					return;
				}
				// An empty reply leaves the button hidden.
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("ret")) {
							String ret = jsonObject.getString("ret");
							if ("1".equals(ret)) {
								signButton.setVisibility(View.VISIBLE);
							} else if ("2".equals(ret)) {
								signButton.setVisibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.execute();
	}

	// 去签到
	public void submitSign() {
		// Posts the sign request with a progress dialog. The reply re-enables the button and
		// closes the dialog before parsing; ret "1" hides the button and shows the success dialog
		// with data.signinMsg, empty if absent, otherwise a toast shows the server msg or a
		// default text.
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
				"net_loading")), true);
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("user", PreferenceStore.getUid2(getActivity()));
				return HttpHunter.postMap(getActivity(), "https://api.bookreader.example/signin/submit", param);
			};

			protected void onPostExecute(String result) {
				if(getActivity()==null || getActivity().isFinishing()){
					return;
				}
				signButton.setEnabled(true);
				dismissProgressDialog();
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(getActivity(), "签到失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("ret") && "1".equals(jsonObject.getString("ret"))) { // 成功
							String signinMsg = "";
							if (jsonObject.has("data")) {
								JSONObject jsonObj = jsonObject
										.getJSONObject("data");
								if (jsonObj.has("signinMsg")) {
									signinMsg = jsonObj
											.getString("signinMsg");
								}
							}
							signButton.setVisibility(View.GONE);
							showSignSuccess(signinMsg);
						} else { // 失败
							String msg = "签到失败";
							if (jsonObject.has("msg")) {
								String message = jsonObject
										.getString("msg");
								if (!TextUtils.isEmpty(message)) {
									msg = message;
								}
							}
							Toast.makeText(getActivity(), msg,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		}.execute();
	}

	// 签到成功弹窗
	public void showSignSuccess(String info) {
		// Shows SuccessSigninDialog with the server message text.
		new SuccessSigninDialog(getActivity(), info).show();
	}

	/**
	 * Reports the given entries' network books to the server with action del, user id, token,
	 * mobile type and pid in one JSON body. Local books are skipped, nothing is sent when none
	 * remain, and the reply is ignored.
	 */
	public void syncDeletedBooks(final List<StateShelfBook> books) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				List<SynchronizeBookshelfListRequest.BookShelf> bookShelves = new ArrayList<SynchronizeBookshelfListRequest.BookShelf>();
				List<ShelfBook> entities = new ArrayList<ShelfBook>();
				for (StateShelfBook book : books) {
					ShelfBook entity = book.shelfBook;
					// Only network books are sent; the server knows nothing of local files.
					if (entity.getIsnative()) {
						continue;
					}
					entities.add(entity);
				}
				if (entities.size() > 0) {
					bookShelves = BookConverter.toBookShelves(entities);
				}
				// BookConverter's result decides; an empty conversion sends nothing.
				if (bookShelves.size() > 0) {
					BookcaseSyncRoot bookcase = new BookcaseSyncRoot();
					bookcase.setAction("del");
					bookcase.setUid(PreferenceStore.getUid2(getActivity()));
					bookcase.setToken(PreferenceStore.getToken(getActivity()));
					bookcase.setMobiletype("android");
					bookcase.setPid("2.0");
					bookcase.setBookshelf(bookShelves);
					String query = new Gson().toJson(bookcase);
					HttpHunter.postStringForJson(getActivity(), "https://api.bookreader.example/bookcase/syncNew", query);

				}
				return "";
			}

		}.execute();
	}

	// 默认书籍
	private void loadDefaultBooks() {
		// Only an empty shelf fetches default books; otherwise the flag is cleared and the shelf
		// loads at once. Each default book is saved and gets a catalog download task.
		final BookshelfDao bookShelfDao = BookshelfDao.getInstance(getActivity());
		if (bookShelfDao.getAllBooks().size() == 0) {
			showProgressDialog("加载中...", true);
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... arg0) {
					return HttpHunter.postMap(getActivity(), "https://api.bookreader.example/bookcase/defaultBooks", null);
				}

				protected void onPostExecute(String result) {
					dismissProgressDialog();
					if (!TextUtils.isEmpty(result)) {
						try {
							// The flag is cleared as soon as any reply text arrives, before
							// parsing, so a failed parse does not retry on the next launch.
							PreferenceStore.setNeedDefaultBook(getActivity(), false);
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.has("ret") && "1".equals(jsonObject.getString("ret"))) {
								if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
									JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
									List<DefaultBook> list = new ArrayList<DefaultBook>();
									if (dataObject.has("books")) {
										Gson gson = new Gson();
										// The anonymous TypeToken subclass keeps the generic list
										// type so Gson can build DefaultBook items.
										Type type = new TypeToken<ArrayList<DefaultBook>>() {
										}.getType();
										list = gson.fromJson(dataObject.getString("books"), type);
									}
									// Each book is converted twice, giving the DAO and the catalog
									// task separate ShelfBook objects.
									for (DefaultBook item : list) {
										final StoreBook bookObj = convertDefaultBook(item);
										bookShelfDao.saveBook(ShelfBook.fromStoreBook(bookObj));
										DownloadCatalogTask task;
										task = new DownloadCatalogTask(getActivity(), ShelfBook.fromStoreBook(bookObj));
										ReaderSession.getInstance(getActivity()).getReaderModel().submit(task);
									}
									// checkStoragePermission, which reloads the shelf, runs after
									// saving, on an exception and on an empty reply.
									checkStoragePermission();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							checkStoragePermission();
						}
					} else {
						checkStoragePermission();
					}
				};

			}.execute();
		} else {
			PreferenceStore.setNeedDefaultBook(getActivity(), false);
			checkStoragePermission();
		}
	}

	/**
	 * The numeric id becomes a string by concatenation and the server tag is always server, so the
	 * pair matches later DAO lookups by id and tag.
	 */
	private StoreBook convertDefaultBook(DefaultBook item) {
		StoreBook book = new StoreBook();
		book.setBookid(item.getBookId() + "");
		book.setImage(item.getCoverUrl());
		book.setTitle(item.getName());
		book.setAuthor(item.getAuthor());
		book.setServertag("server");
		return book;
	}

	/**
	 * Reloads the shelf, fetches update notices when allowed, and only then, if the SD card is
	 * unavailable, offers to open this app's settings page.
	 */
	private void checkStoragePermission() {
		reloadShelfBooks();
		if (PreferenceStore.isUpdateAllowed(getActivity())) {
			fetchUpdateBooks();
		}
		if (!APUtil.isSDCardAvailability()) {
			dialog = APPromptDialog.Builder.from(getActivity())
					.setMsg("需授予文件存储权限才可正常使用书架，是否允许开启该权限？")
					.setRightButton("拒绝", new OnDialogClickListener() {

						@Override
						public void onDialogClick(Dialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}

					}).setLeftButton("允许", new OnDialogClickListener() {

						@Override
						public void onDialogClick(Dialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// The package: URI selects this app's details page in system settings.
							intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
							startActivity(intent);
						}

					}).create();
			dialog.show();
		}
	}

	@Override
	protected void onVisible() {
	}

	@Override
	protected void onHidden() {
	}

	/**
	 * Pull-to-refresh fetches update notices; onUpdateBooksResponse stops the spinner when the
	 * answer arrives.
	 */
	@Override
	public void onPTRRefresh() {
		fetchUpdateBooks();
	}

	@Override
	public void onPTRMore() {

	}

	// 隐藏按钮
	public void hideSelectedBooks() {
		// Hides the selected entries. collectHiddenCandidates must run before saveBookHidden,
		// since it is where the selected books get hide 1; the server sync then gets every visible
		// network book, selected or not.
		List<StateShelfBook> books = getSelectedBooks();
		List<ShelfBook> selected = new ArrayList<ShelfBook>();
		if (books != null && books.size() > 0) {
			// Copied into a new list for syncBookshelf.
			Iterator<ShelfBook> itor = collectHiddenCandidates().iterator();
			while (itor.hasNext()) {
				ShelfBook entity = itor.next();
				selected.add(entity);
			}
			syncBookshelf(selected);
			// Writes each selected book's in-memory hide flag to the DAO.
			for (int i = 0; i < books.size(); i++) {
				saveBookHidden(books.get(i));
			}
			// Reload model
			reloadShelfBooks();
			// Reload category
			if (-10001 != PreferenceStore.getCateIdSelected(getActivity())) {
				buildCategoryRadios();
			}
			boolean checked = true;
			for (int i = 0; i < visibleBooks.size(); i++) {
				if (!visibleBooks.get(i).isSelected) {
					checked = false;
					break;
				}
			}
			if (checked) {
				selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "edit_select_all_icon_ed"));
			} else {
				selectAllIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "edit_select_all_icon_op"));
			}
		}
	}

	/**
	 * Sets hide 1 on each selected entry's book in memory as a side effect, then returns every
	 * visible network book, selected or not.
	 */
	private List<ShelfBook> collectHiddenCandidates() {
		List<ShelfBook> bookentitys = new ArrayList<ShelfBook>();
		for (int i = 0; i < visibleBooks.size(); i++) {
			ShelfBook book = visibleBooks.get(i).shelfBook;
			if (visibleBooks.get(i).isSelected) {
				book.setHide(1);
			}
			if (book.getIsnative()) {// 本地书籍
				continue;
			} else {
				bookentitys.add(book);
			}
		}
		return bookentitys;
	}

	/**
	 * Writes the entry's current in-memory hide flag to the DAO; a null entry is ignored.
	 */
	public void saveBookHidden(StateShelfBook book) {
		if (book != null) {
			BookshelfDao.getInstance(getActivity()).updateHide(book.shelfBook.getBookid(),
					book.shelfBook.getServertag(), book.shelfBook.getHide());
		}
	}

	/**
	 * Same request as syncDeletedBooks but with action update and without skipping local books,
	 * which the callers leave out; an empty list sends nothing.
	 */
	public void syncBookshelf(final List<ShelfBook> books) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				List<SynchronizeBookshelfListRequest.BookShelf> bookShelves = new ArrayList<SynchronizeBookshelfListRequest.BookShelf>();
				if (books.size() > 0) {
					bookShelves = BookConverter.toBookShelves(books);
				}
				if (bookShelves.size() > 0) {
					BookcaseSyncRoot bookcase = new BookcaseSyncRoot();
					bookcase.setAction("update");
					bookcase.setUid(PreferenceStore.getUid2(getActivity()));
					bookcase.setToken(PreferenceStore.getToken(getActivity()));
					bookcase.setMobiletype("android");
					bookcase.setPid("2.0");
					bookcase.setBookshelf(bookShelves);
					String query = new Gson().toJson(bookcase);
					HttpHunter.postStringForJson(getActivity(), "https://api.bookreader.example/bookcase/syncNew", query);
				}
				return "";
			}
		}.execute();
	}

	// 设置隐藏状态
	public void setBookHidden(int position, boolean visibility) {
		// Sets the hide flag of the entry at position (true gives 0, false gives 1), syncs every
		// visible network book when that entry is a network book, saves the flag and reloads.
		// Out-of-range positions do nothing.
		StateShelfBook bookInfo = null;
		List<ShelfBook> books = new ArrayList<ShelfBook>();
		for (int i = 0; i < visibleBooks.size(); i++) {
			StateShelfBook book = visibleBooks.get(i);
			// The target is matched by index even without a type check, so the placeholder must
			// not sit at position.
			if (i == position) {
				bookInfo = book;
				if (visibility) {
					bookInfo.shelfBook.setHide(0);
				} else {
					bookInfo.shelfBook.setHide(1);
				}
				if (!book.shelfBook.getIsnative()) {
					books.add(bookInfo.shelfBook);
				}
			} else {
				if (StateShelfBook.TYPE_BOOK == book.type
						&& !book.shelfBook.getIsnative()) {
					books.add(book.shelfBook);
				}
			}
		}
		if (bookInfo == null) {
			return;
		}
		// A local target skips the server sync, though its flag is still saved below.
		if (books.size() > 0 && !bookInfo.shelfBook.getIsnative()) {
			syncBookshelf(books);
		}
		BookshelfDao shelfBookManager = BookshelfDao.getInstance(getActivity());
		// Saved from the in-memory flag set above before reloadShelfBooks rebuilds entries from
		// the DAO.
		shelfBookManager.updateHide(bookInfo.shelfBook.getBookid(), bookInfo.shelfBook.getServertag(), bookInfo.shelfBook.getHide());
		reloadShelfBooks();
	}

}
