/*
 * Shows the detail page for one book passed in as an intent extra, and lets the user read, listen,
 * shelve, download, vote on, comment on or search around it. Books not on a foreign server get
 * their details, counts, related books and comments from the app server through tagged JSON tasks,
 * which come back through onAsyncTaskFinish. Other books load a chapter catalog on a plain
 * background thread from the ChapterSource picked by their server tag, then post the result to the
 * UI thread. Every display path fills the shared fields storeBook, lastChapterId and, for catalog
 * paths, bookCatalog. The reader and catalog screens read those fields later, and the catalog
 * reaches them through the ReaderSession local bundle.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.adapter.BookReviewAdapter;
import com.drabelix.reader.internal.adapter.StoreBookAdapter;
import com.drabelix.reader.internal.database.BookCacheHelper;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.BookcaseSyncRoot;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.UploadBook;
import com.drabelix.reader.internal.entity.UploadBookRoot;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterInfo;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddBookEggRequest;
import com.drabelix.reader.internal.json.request.AddBookListRequest;
import com.drabelix.reader.internal.json.request.AddBookPraiseRequest;
import com.drabelix.reader.internal.json.request.BookDetailRequest;
import com.drabelix.reader.internal.json.request.BookMoreRequest;
import com.drabelix.reader.internal.json.request.BookReviewListRequest;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.json.response.AddBookEggResponse;
import com.drabelix.reader.internal.json.response.AddBookPraiseResponse;
import com.drabelix.reader.internal.json.response.BaiDuBookCatalogResponse;
import com.drabelix.reader.internal.json.response.BookDetailResponse;
import com.drabelix.reader.internal.json.response.BookMoreResponse;
import com.drabelix.reader.internal.json.response.BookReviewListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.SouGouBookDirResponse;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.json.response.TheServerBookDirResponse;
import com.drabelix.reader.internal.json.response.ZhuiShuBookDirResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;
import com.drabelix.reader.internal.site.HtmlTableBookSource;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.task.DownloadCatalogTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSourceSearcher;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sybelix.plus.reader.db.DBManager;

/**
 * One activity acts as click, list-item, async-task, action-bar and content-reload listener all at
 * once. Each callback decides what to do by comparing view identity or the task tag, so a new
 * widget or request needs its own branch in the matching callback.
 */
public class BookDetailActivity extends BaseActivity implements View.OnClickListener, APAsyncTask.OnAsyncTaskListener,
		APActionBar.OnActionBarListener, ContentWidget.OnContentListener, ListLayout.OnItemClickListener {
	/**
	 * Each tag marks which SimpleJsonTask finished. onAsyncTaskFinish casts the result by tag, so
	 * each tag must stay unique and paired with its response class.
	 */
	private static final String TAG_DETAIL = "detail";
	private static final String TAG_COMMENT = "comment";
	private static final String TAG_LIKE = "like";
	private static final String TAG_DISLIKE = "dislike";
	private static final String TAG_FORCE_UPDATE = "force_update";
	private static final String TAG_ADD_BOOK_LIST = "add_book_list";

	/**
	 * These string values are the names used for intent extras and ReaderSession bundle entries
	 * shared with other screens, so the values must match what those screens read.
	 */
	private static final String KEY_STORE_BOOK = "store_book";
	private static final String KEY_BOOK_DETAIL = "book_detail";
	private static final String KEY_BOOK_CATALOG = "book_catalog";
	private static final String KEY_SHELF_BOOK = "shelf_book";
	private static final String KEY_FROM = "from";
	private static final String KEY_CHAPTER_ID = "chapter_id";

	/**
	 * Extras read from the catalog screen's result data in onActivityResult: a picked chapter, or
	 * failing that a bookmark.
	 */
	private static final String KEY_CHAPTER = "chapter";
	private static final String KEY_BOOKMARK = "bookmark";

	/**
	 * Keys for the comment screen and the search-result screen. The search type is "0" when
	 * searching by title and "1" when searching by author.
	 */
	private static final String KEY_BOOK_ID = "book_id";
	private static final String KEY_SEARCH_TYPE = "search_type";
	private static final String KEY_SERVER_TYPE = "server_type";
	private static final String KEY_KEY_SEARCH = "key_search";

	/**
	 * Request codes that onActivityResult branches on. There are two separate login codes so that,
	 * after signing in, the activity resumes whichever action needed the login.
	 */
	private static final int REQ_LOGIN = 1001;
	private static final int REQ_COMMENT = 1002;
	private static final int REQ_CATALOG = 3001;
	private static final int REQ_LOGIN_FOR_ADD_BOOK_LIST = 1003;

	/**
	 * Result code that the catalog screen must return, with non-null data, for this activity to
	 * open the reader. Any other result is ignored.
	 */
	private static final int RESULT_CODE_CHAPTER = 4001;

	/**
	 * Tells the reader which extra to expect: a ShelfBook under KEY_SHELF_BOOK, or a StoreBook
	 * under KEY_STORE_BOOK.
	 */
	private static final String FROM_BOOK_SHELF = "from_book_shelf";
	private static final String FROM_BOOK_ONLINE = "from_book_online";

	/**
	 * Only showBookDetail uses this constant. Any other finishflag value, including null, is shown
	 * as finished. The catalog paths compare "0" literally or show the raw flag.
	 */
	private static final String STATUS_SERIALIZING = "0";

	private APActionBar actionBar;
	/**
	 * The book on screen, read from the intent. Catalog loaders update it (update time, hashes,
	 * title, author), some of them from background threads, before it is passed on to the reader
	 * and catalog screens.
	 */
	private StoreBook storeBook;

	private ContentWidget contentWidget;
	private ImageView coverImage;
	private TextView authorText;
	private TextView starText;
	private RatingBar ratingBar;
	private TextView totalViewsText;
	private TextView categoryText;
	private TextView wordCountText;
	private TextView finishFlagText;
	private TextView lastUpdateText;
	private TextView descriptionText;

	private TextView addBookListText;

	private Button readButton;
	private Button favoriteButton;
	private Button downloadButton;
	private Button catalogButton;
	private Button lastChapterButton;

	private LinearLayout optionsLayout;
	private TextView likeText;
	private TextView dislikeText;
	private TextView shareText;
	private TextView forceUpdateText;

	private LinearLayout recommendLayout;
	private ListLayout recommendList;

	private LinearLayout commentTopLayout;
	private TextView commentCountText;
	private Button addCommentButton;

	private LinearLayout commentLayout;
	private ListLayout commentList;
	private LinearLayout moreCommentLayout;
	private Button moreCommentButton;

	/**
	 * Set only when the server detail request succeeds. It stays null on every catalog-based path.
	 */
	private BookDetailResponse bookDetailResponse;
	/**
	 * Must be the same list that was given to the recommend adapter, because openRelatedBook
	 * indexes into it by the clicked position.
	 */
	private List<StoreBook> relatedBooks;
	private List<BookReviewInfo> reviewList;

	/**
	 * Id of the newest chapter. It comes from a different field on each path (chapterid, cmd or
	 * cid), and openReaderAtChapter passes it on as it is.
	 */
	private String lastChapterId;
	/**
	 * Raw count strings are kept so that calculateStarRating can recompute the rating when only
	 * one of them changes after a vote.
	 */
	private String praiseCount;
	private String eggCount;

	/**
	 * Built only by the catalog display paths. It stays null after a server detail load, and then
	 * nothing is published for the reader.
	 */
	private BookCatalog bookCatalog;
	private TextView closeButton;

	private Button listenButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_book_detail"));

		Intent intent = getIntent();
		if (intent != null) {
			// Reports this book to the bookcase upload endpoint as soon as the page opens, on an
			// AsyncTask. The response is not used.
			storeBook = intent.getParcelableExtra(KEY_STORE_BOOK);
			uploadBookcase(storeBook);
		}

		if (storeBook != null) {
			// The cache write runs on its own thread so the database work stays off the UI thread.
			// It is skipped when the activity is already finishing or the book has no id.
			// Exceptions are only logged, so a failed cache write never affects the page.
			new Thread(
					// 缓存书籍信息
					new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								try {
									if (storeBook != null && !TextUtils.isEmpty(storeBook.getBookid())) {
										BookCacheHelper.getInstance(context).save(storeBook);
									}
								} catch (Exception ex) {
									LogUtil.x(ex);
								}
							}
						}
					}).start();
			// Views are set up only when a book is present, because initViews reads its title.
			// Without one the activity finishes right away.
			initViews(); // 初始化view
		} else {
			// 没有书籍信息
			finish();
		}
	}

	/**
	 * Looks up every view by its resource name through ResourceUtil, not through generated ids,
	 * and routes all clickable widgets to onClick on this instance.
	 */
	private void initViews() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(storeBook.getTitle());
		actionBar.setOnActionBarListener(this);

		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
		coverImage = (ImageView) findViewById(ResourceUtil.getId(context, "image_cover"));
		authorText = (TextView) findViewById(ResourceUtil.getId(context, "text_author"));
		starText = (TextView) findViewById(ResourceUtil.getId(context, "text_star"));
		ratingBar = (RatingBar) findViewById(ResourceUtil.getId(context, "ratingbar_star"));
		totalViewsText = (TextView) findViewById(ResourceUtil.getId(context, "text_totalviews"));
		categoryText = (TextView) findViewById(ResourceUtil.getId(context, "text_category"));
		wordCountText = (TextView) findViewById(ResourceUtil.getId(context, "text_wordtotal"));
		finishFlagText = (TextView) findViewById(ResourceUtil.getId(context, "text_finishflag"));
		lastUpdateText = (TextView) findViewById(ResourceUtil.getId(context, "text_lastupdate"));
		descriptionText = (TextView) findViewById(ResourceUtil.getId(context, "text_description"));

		addBookListText = (TextView) findViewById(ResourceUtil.getId(context, "text_add_book_list"));

		readButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_read"));
		favoriteButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_favorite"));
		downloadButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_download"));
		catalogButton = (Button) findViewById(ResourceUtil.getId(context, "btn_catalog"));
		lastChapterButton = (Button) findViewById(ResourceUtil.getId(context, "btn_last_chapter"));

		optionsLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_options"));
		likeText = (TextView) findViewById(ResourceUtil.getId(context, "text_like"));
		dislikeText = (TextView) findViewById(ResourceUtil.getId(context, "text_dislike"));
		shareText = (TextView) findViewById(ResourceUtil.getId(context, "text_share"));
		forceUpdateText = (TextView) findViewById(ResourceUtil.getId(context, "text_force_update"));

		recommendLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_recommend"));
		recommendList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_recommend"));

		commentTopLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_comment_top"));
		commentCountText = (TextView) findViewById(ResourceUtil.getId(context, "text_comment_count"));
		addCommentButton = (Button) findViewById(ResourceUtil.getId(context, "btn_add_comment"));

		commentLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_comment"));
		commentList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_comment"));
		moreCommentLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_more_comment"));
		moreCommentButton = (Button) findViewById(ResourceUtil.getId(context, "btn_more_comment"));
		closeButton = (TextView) findViewById(ResourceUtil.getId(context, "close_btn"));
		listenButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_listen"));

		// The content widget calls onContentReload when the user retries from its empty state.
		contentWidget.setOnContentListener(this);

		authorText.setOnClickListener(this);
		addBookListText.setOnClickListener(this);

		readButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		catalogButton.setOnClickListener(this);
		lastChapterButton.setOnClickListener(this);

		likeText.setOnClickListener(this);
		dislikeText.setOnClickListener(this);
		shareText.setOnClickListener(this);
		forceUpdateText.setOnClickListener(this);

		recommendList.setOnItemClickListener(this);

		addCommentButton.setOnClickListener(this);
		commentList.setOnItemClickListener(this);

		moreCommentButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		listenButton.setOnClickListener(this);
	}

	@Override
	protected void onResume(boolean isFirst) {
		// Loads only on the first resume. Later resumes keep whatever is on screen, and reloading
		// happens only through onContentReload.
		if (isFirst) {
			// 加载书籍
			if (storeBook.isSouGouBook() && storeBook.getMd() != null && storeBook.getLastChapter() != null) {
				// 检索书籍的地址,并且已经获取到最后一章信息,则直接显示页面
				showLocalBookDetail();
			} else if (APUtil.isNetConnected(this)) {
				// Each load path ends in showContent or showEmpty, which replaces this loading
				// state.
				contentWidget.showLoading();
				// 获取详情
				loadBookDetail();
			} else {
				contentWidget.showEmpty();
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 获取书籍信息
	 */
	private void loadBookDetail() {
		// Books not on a foreign server take the full server detail path, which alone gives
		// counts, voting and comments. Foreign books are routed by their exact server tag, and any
		// unrecognised tag falls back to the generic catalog from the chapter source.
		if (!storeBook.isForeignServer()) {
			requestBookDetail();
		} else if ("sougou".equals(storeBook.getServertag())) {
			loadSouGouCatalog();
		} else if ("zhuishu".equals(storeBook.getServertag())) {
			loadZhuiShuCatalog();
		} else if ("baidu".equals(storeBook.getServertag())) {
			loadBaiDuCatalog();
		} else if ("nunusf".equals(storeBook.getServertag())) {
			loadNunusfCatalog();
		} else if ("server".equals(storeBook.getServertag())) {
			loadServerCatalog();
		} else {
			loadLocalCatalog();
		}
	}

	/**
	 * The response comes back through onAsyncTaskFinish under TAG_DETAIL and is shown by
	 * showBookDetail.
	 */
	private void requestBookDetail() {
		BookDetailRequest request = new BookDetailRequest(this);
		request.setBookid(storeBook.getBookid());
		SimpleJsonTask.from(this, TAG_DETAIL, this).configAndExecute(request, BookDetailResponse.class);
	}

	private void showBookDetail(BookDetailResponse response) {
		if (response != null) {
			// A ret of "0" means success. Any other value shows the empty state with the server's
			// message, or the generic network error if the message is empty.
			if ("0".equals(response.getRet())) {
				// 显示书籍信息
				contentWidget.showContent();

				bookDetailResponse = response;
				// Copies the update time into storeBook so that screens opened later from here get
				// the latest value.
				if (response.getLastupdateinfo() != null
						&& !TextUtils.isEmpty(response.getLastupdateinfo().getUpdatetime())) {
					storeBook.setLastupdate(response.getLastupdateinfo().getUpdatetime());
				}

				Picasso.with(this).load(response.getImage()).into(coverImage);

				// The underline marks the author as clickable; onClick runs an author search with
				// this text.
				authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				authorText.setText(response.getAuthor());

				starText.setText("星级: ");
				// For example, 30 praises and 10 eggs give round(30/40*5) = round(3.75) = 4 stars.
				int rating = calculateStarRating(response.getPraisescount(), response.getEggscount());
				ratingBar.setRating(rating);
				totalViewsText.setText("人气: " + response.getTotalviews());
				categoryText.setText("分类: " + response.getCategoryname());
				wordCountText.setText("字数: " + response.getWordtotal());
				finishFlagText.setText("状态: " + (STATUS_SERIALIZING.equals(response.getFinishflag()) ? "连载中" : "已完结"));
				if (response.getLastupdateinfo() != null) {
					if (response.getLastupdateinfo().getUpdatetime() != null) {
						// The update time is read as seconds since the epoch and scaled to
						// milliseconds. For example, "1500000000" becomes 1500000000000 ms before
						// formatting.
						long timemills = Long.parseLong(response.getLastupdateinfo().getUpdatetime()) * 1000;
						String updateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(timemills));
						lastUpdateText.setText("最近更新: " + updateTime);
					}
					// The last-chapter button is shown only when the server supplied a chapter id,
					// because openReaderAtChapter needs it.
					lastChapterId = response.getLastupdateinfo().getChapterid();
					if (!TextUtils.isEmpty(lastChapterId)) {
						lastChapterButton.setVisibility(View.VISIBLE);
						lastChapterButton.setText(response.getLastupdateinfo().getChaptertitle());
					} else {
						lastChapterButton.setVisibility(View.GONE);
					}
				} else {
					lastChapterButton.setVisibility(View.GONE);
				}

				descriptionText.setText(response.getDescription());

				// The raw value is stored even when it is empty; calculateStarRating treats an
				// empty count as 0.
				praiseCount = response.getPraisescount();
				if (!TextUtils.isEmpty(response.getPraisescount())) {
					String praisescount = response.getPraisescount();
					// Counts above 10000 are shown in units of 万 (ten thousand), using integer
					// division. For example, 25000 becomes "2万", while 10000 itself is shown
					// unchanged because the test is strictly greater.
					praisescount = Long.parseLong(praisescount) > 10000 ? Long.toString(Long.parseLong(praisescount) / 10000)
							+ "万"
							: praisescount;
					likeText.setText("点赞 " + praisescount);
				}

				eggCount = response.getEggscount();
				if (!TextUtils.isEmpty(response.getEggscount())) {
					String eggscount = response.getEggscount();
					eggscount = Long.parseLong(eggscount) > 10000 ? Long.toString(Long.parseLong(eggscount) / 10000)
							+ "万"
							: eggscount;
					dislikeText.setText("扔鸡蛋 " + eggscount);
				}

				if (!TextUtils.isEmpty(response.getMorecount())) {
					String forceUpdateCount = response.getMorecount();
					forceUpdateCount = Long.parseLong(forceUpdateCount) > 10000 ? Long.toString(Long
							.parseLong(forceUpdateCount) / 10000)
							+ "万"
							: forceUpdateCount;
					forceUpdateText.setText("催更 " + forceUpdateCount);
				}

				// Related books come with the detail response, so this path does not run the
				// author search that the catalog paths use.
				relatedBooks = response.getRelatedbookinfo();
				if (relatedBooks != null && relatedBooks.size() > 0) {
					recommendLayout.setVisibility(View.VISIBLE);
					recommendList.setAdapter(new StoreBookAdapter(this, relatedBooks));
				} else {
					recommendLayout.setVisibility(View.GONE);
				}

				// 查询本地是否收藏了书籍
				if (BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag()) != null) {
					favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
				} else {
					favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
				}

				// 加载评论
				loadComments();
			} else {
				contentWidget.showEmpty();
				String errorMsg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(errorMsg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: errorMsg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadSouGouCatalog() {
		// The source is picked from a ShelfBook built from storeBook. A null source leaves the
		// response null, which showSouGouCatalog turns into the empty state. The isFinishing check
		// stops the result from being posted to a closed page.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SouGouBookDirResponse response = null;
				ChapterSource source = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
				if (source != null) {
					response = source.fetchJson(SouGouBookDirResponse.class);
				}
				if (!isFinishing()) {
					final SouGouBookDirResponse result = response;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSouGouCatalog(result);
						}
					});
				}
			}
		}).start();
	}

	private void loadZhuiShuCatalog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ZhuiShuBookDirResponse response = null;
				ChapterSource source = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
				if (source != null) {
					response = source.fetchJson(ZhuiShuBookDirResponse.class);
				}
				if (!isFinishing()) {
					// storeBook is updated on the background thread before the chapter list is
					// posted. The raw List handed to showCatalog must hold BookCatalogItem
					// elements.
					if (response != null && !TextUtils.isEmpty(response.getChaptersUpdated())) {
						storeBook.setLastupdate(response.getChaptersUpdated());
					}
					final List result = response != null ? response.getChapterList() : null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showCatalog(result);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Needs both a response and its chapter list. Without them it shows the empty page with a
	 * network-error toast and, unlike the "baidu" path, offers no search prompt.
	 */
	private void showSouGouCatalog(SouGouBookDirResponse response) {
		if (response != null && response.getChapter() != null) {
			// 显示书籍目录
			contentWidget.showContent();

			if (response.getBook() != null) {
				SouGouBook book = response.getBook();
				// The hash fields and the description are filled only when empty, so values that
				// came in the intent win. Category and finish flag are always overwritten from the
				// response.
				if (TextUtils.isEmpty(storeBook.getMd()))
					storeBook.setMd(book.getMd());
				if (TextUtils.isEmpty(storeBook.getNamemd5()))
					storeBook.setNamemd5(book.getNameMD5());
				if (TextUtils.isEmpty(storeBook.getAuthormd5()))
					storeBook.setAuthormd5(book.getAuthorMD5());

				if (TextUtils.isEmpty(storeBook.getDescription())) {
					storeBook.setDescription(book.getDesc());
				}
				storeBook.setCategoryname(book.getType());
				storeBook.setFinishflag(book.getStatus());
			}
			// 构造catalog
			List<ChapterInfo> chapters = response.getChapter();

			Picasso.with(this).load(storeBook.getImage()).into(coverImage);

			authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			authorText.setText(storeBook.getAuthor());

			String category = !TextUtils.isEmpty(storeBook.getCategoryname()) ? storeBook.getCategoryname() : "";
			// The rating is hidden on this path, so the star slot shows the category and the views
			// slot shows the status; the remaining labels are blanked.
			starText.setText("分类: " + category);

			ratingBar.setRating(0);
			ratingBar.setVisibility(View.GONE);
			totalViewsText.setText("状态: " + ("0".equals(storeBook.getFinishflag()) ? "连载中" : "已完结"));
			categoryText.setText("");
			wordCountText.setText("");
			finishFlagText.setText("");
			descriptionText.setText(storeBook.getDescription());
			String updateTime = response.getBook() != null ? response.getBook().getDate() : "";
			lastUpdateText.setText("最近更新: " + updateTime);

			optionsLayout.setVisibility(View.GONE);
			commentTopLayout.setVisibility(View.GONE);

			// The last element of the list is taken as the newest chapter, and its cmd value
			// becomes the id passed to the reader.
			if (chapters.size() > 0) {
				ChapterInfo catalogItem = chapters.get(chapters.size() - 1);
				lastChapterId = catalogItem.getCmd();
				lastChapterButton.setVisibility(View.VISIBLE);
				lastChapterButton.setText(catalogItem.getName());
			} else {
				lastChapterButton.setVisibility(View.GONE);
			}

			// 查询本地是否收藏了书籍
			if (BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag()) != null) {
				favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
			} else {
				favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
			}

			// 目录
			this.bookCatalog = new BookCatalog();
			List<BookCatalogItem> catalogItems = BookConverter.fromChapterInfos(chapters);
			bookCatalog.setChapterList(catalogItems);

			// 加载关联书籍
			loadRelatedBooks(storeBook.getAuthor());
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 显示本地书籍信息
	 */
	private void showLocalBookDetail() {
		// 显示书籍目录
		contentWidget.showContent();

		Picasso.with(this).load(storeBook.getImage()).into(coverImage);

		authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		authorText.setText(storeBook.getAuthor());

		String category = !TextUtils.isEmpty(storeBook.getCategoryname()) ? storeBook.getCategoryname() : "";
		starText.setText("分类: " + category);

		ratingBar.setRating(0);
		ratingBar.setVisibility(View.GONE);
		totalViewsText.setText("状态: " + ("0".equals(storeBook.getFinishflag()) ? "连载中" : "已完结"));
		categoryText.setText("");
		wordCountText.setText("");
		finishFlagText.setText("");
		descriptionText.setText(storeBook.getDescription());
		if (storeBook.getLastupdate() != null) {
			try {
				// The stored value is used directly as milliseconds. A non-numeric value throws,
				// the exception is swallowed, and the label keeps its layout text.
				long updateTime = Long.parseLong(storeBook.getLastupdate());
				String time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(updateTime));
				lastUpdateText.setText("最近更新: " + time);
			} catch (Exception e) {
			}
		}

		optionsLayout.setVisibility(View.GONE);
		commentTopLayout.setVisibility(View.GONE);

		if (storeBook.getLastChapter() != null) {
			ChapterInfo catalogItem = storeBook.getLastChapter();
			// The id here comes from the chapter's chapterid field, not from cmd as in
			// showSouGouCatalog.
			lastChapterId = catalogItem.getChapterid();
			lastChapterButton.setVisibility(View.VISIBLE);
			lastChapterButton.setText(catalogItem.getChaptertitle());
		} else {
			lastChapterButton.setVisibility(View.GONE);
		}

		// 查询本地是否收藏了书籍
		if (BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag()) != null) {
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
		} else {
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
		}

		// 加载关联书籍
		loadRelatedBooks(storeBook.getAuthor());

	}

	/**
	 * 加载关联书籍
	 */
	protected void loadRelatedBooks(final String keyword) {
		// Requests the first result page only. Any exception leaves the response null, and then
		// showRelatedBooks changes nothing on screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SouGouSearchBookResponse response = null;
				try {
					response = BookSourceSearcher.create2(BookDetailActivity.this.context).searchSogou(keyword,
							Integer.toString(1));
				} catch (Exception e) {
				}
				if (!isFinishing()) {
					final SouGouSearchBookResponse result = response;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRelatedBooks(keyword, result);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * A null response is ignored entirely, so the recommend section keeps whatever visibility it
	 * had before.
	 */
	private void showRelatedBooks(String keyword, SouGouSearchBookResponse response) {
		if (response != null) {
			List<StoreBook> related = null;
			if (response.getList() != null) {
				related = BookConverter.fromSouGouBooks(response.getList());
				// now filter books
				if (keyword != null) {
					// The filter works in place and advances the index only when it keeps an
					// element, because a removal shifts the next element into slot i. For example,
					// authors [A, B, A] with keyword A end as [A, A].
					for (int i = 0; i < related.size();) {
						StoreBook book = related.get(i);
						if (!keyword.equals(book.getAuthor())) {
							related.remove(i);
						} else {
							i++;
						}
					}
				}
			}
			// relatedBooks is replaced only when something survives the filter. An empty result
			// hides the section but leaves the previous list in place.
			if (related != null && related.size() > 0) {
				relatedBooks = related;
				recommendLayout.setVisibility(View.VISIBLE);
				recommendList.setAdapter(new StoreBookAdapter(this, relatedBooks));
			} else {
				recommendLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 加载本地目录
	 */
	private void loadLocalCatalog() {
		// Fallback for unrecognised server tags. It asks the source for a ready-made
		// BookCatalogItem list instead of a JSON response.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BookCatalogItem> chapters = null;
				ChapterSource source = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
				if (source != null) {
					chapters = source.getCatalog();
				}
				if (!isFinishing()) {
					final List<BookCatalogItem> result = chapters;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showCatalog(result);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shared by the local, "zhuishu", "nunusf" and "server" paths. A null or empty chapter list
	 * shows the empty page with a network-error toast.
	 */
	private void showCatalog(List<BookCatalogItem> chapters) {
		if (chapters != null && chapters.size() > 0) {
			// 显示书籍目录
			contentWidget.showContent();

			Picasso.with(this).load(storeBook.getImage()).into(coverImage);

			authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			authorText.setText(storeBook.getAuthor());
			// The star slot shows the category if there is one, otherwise the word count,
			// otherwise an empty category label.
			if (!TextUtils.isEmpty(storeBook.getCategoryname())) {
				String category = storeBook.getCategoryname();
				starText.setText("分类: " + category);

			} else {
				if (!TextUtils.isEmpty(storeBook.getWordcount()))
					starText.setText("字数: " + storeBook.getWordcount());
				else
					starText.setText("分类: " + "");
			}

			ratingBar.setRating(0);
			ratingBar.setVisibility(View.GONE);
			// The finish flag is shown as it arrives, not mapped from "0" as on the other paths.
			String finishFlag = "";
			if (!TextUtils.isEmpty(storeBook.getFinishflag())) {
				finishFlag = storeBook.getFinishflag();
			}
			if (!TextUtils.isEmpty(finishFlag))
				totalViewsText.setText("状态: " + finishFlag);
			else
				totalViewsText.setText("");
			categoryText.setText("");
			wordCountText.setText("");
			finishFlagText.setText("");
			descriptionText.setText(storeBook.getDescription());
			lastUpdateText.setText("最近更新: " + storeBook.getLastupdate());

			optionsLayout.setVisibility(View.GONE);
			commentTopLayout.setVisibility(View.GONE);

			if (chapters.size() > 0) {
				// The last list element is treated as the newest chapter, and its chapter id feeds
				// the last-chapter button.
				BookCatalogItem catalogItem = chapters.get(chapters.size() - 1);
				lastChapterId = catalogItem.getChapterId();
				lastChapterButton.setVisibility(View.VISIBLE);
				lastChapterButton.setText(catalogItem.getChapterTitle());
			} else {
				lastChapterButton.setVisibility(View.GONE);
			}

			// 查询本地是否收藏了书籍
			if (BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag()) != null) {
				favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
			} else {
				favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
			}

			// 目录
			this.bookCatalog = new BookCatalog();
			bookCatalog.setChapterList(chapters);
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void loadBaiDuCatalog() {
		// Failures in both creating the source and fetching are swallowed. A null result makes
		// showBaiDuCatalog offer a title search.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaiDuBookCatalogResponse response = null;
				try {
					ChapterSource source = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
					if (source != null) {
						response = source.fetchJson(BaiDuBookCatalogResponse.class);
					}
				} catch (Exception e) {
				}
				if (!isFinishing()) {
					final BaiDuBookCatalogResponse result = response;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBaiDuCatalog(result);
						}
					});
				}
			}
		}).start();
	}

	private void loadNunusfCatalog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The source returns a BookInfo here, with no response class passed in.
				HtmlTableBookSource.BookInfo bookInfo = null;
				try {
					ChapterSource source = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
					if (source != null) {
						bookInfo = source.fetchJson(null);
					}
				} catch (Exception e) {
				}
				if (!isFinishing()) {
					final HtmlTableBookSource.BookInfo result = bookInfo;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Title, author and update time are copied into storeBook only when
							// the chapter list is non-empty. A new title also refreshes the action
							// bar, and all of this runs on the UI thread before showCatalog reads
							// those fields.
							if (result != null && result.chapters != null && result.chapters.size() > 0) {
								// populate book info
								if (!TextUtils.isEmpty(result.title)) {
									storeBook.setTitle(result.title);
									actionBar.setTitle(storeBook.getTitle());
								}
								if (!TextUtils.isEmpty(result.author)) {
									storeBook.setAuthor(result.author);
								}
								if (!TextUtils.isEmpty(result.updateTime)) {
									storeBook.setLastupdate(result.updateTime);
								}
							}
							showCatalog(result != null ? result.chapters : null);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Needs only the group list to be present; an empty group still shows the page but hides the
	 * last-chapter button.
	 */
	private void showBaiDuCatalog(BaiDuBookCatalogResponse response) {
		// bind data
		if (response != null && response.getData() != null && response.getData().getGroup() != null) {
			// 显示书籍目录
			contentWidget.showContent();

			List<BaiDuBookChapterInfo> items = response.getData().getGroup();
			Picasso.with(this).load(storeBook.getImage()).into(coverImage);

			authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			authorText.setText(storeBook.getAuthor());

			String category = !TextUtils.isEmpty(response.getData().getKeyWords()) ? response.getData().getKeyWords()
					: "";
			// The star slot shows the response's keywords, while the category label takes
			// storeBook's category name.
			starText.setText("关键字: " + category);

			ratingBar.setRating(0);
			ratingBar.setVisibility(View.GONE);
			String totalViews = !TextUtils.isEmpty(storeBook.getTotalviews()) ? storeBook.getTotalviews() : "";
			totalViewsText.setText("人气: " + totalViews);
			String categoryname = !TextUtils.isEmpty(storeBook.getCategoryname()) ? storeBook.getCategoryname() : "";
			categoryText.setText("分类: " + categoryname);
			String wordCount = !TextUtils.isEmpty(response.getData().getTotal_wordsum()) ? response.getData()
					.getTotal_wordsum() : "";
			wordCountText.setText("字数: " + wordCount);
			String finishFlag = !TextUtils.isEmpty(storeBook.getStatus()) ? storeBook.getStatus() : "";
			finishFlagText.setText("状态: " + finishFlag);
			descriptionText.setText(storeBook.getDescription());
			// This response gives no update time, so the label is left without a value.
			lastUpdateText.setText("最近更新: ");

			optionsLayout.setVisibility(View.GONE);
			commentTopLayout.setVisibility(View.GONE);

			if (items.size() > 0) {
				BaiDuBookChapterInfo bookChapterInfo = items.get(items.size() - 1);
				lastChapterId = bookChapterInfo.getCid();
				lastChapterButton.setVisibility(View.VISIBLE);
				lastChapterButton.setText(bookChapterInfo.getText());
			} else {
				lastChapterButton.setVisibility(View.GONE);
			}

			// 查询本地是否收藏了书籍
			if (BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag()) != null) {
				favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
			} else {
				favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
			}

			// 目录
			this.bookCatalog = new BookCatalog();
			// Chapters are converted so that the catalog holds BookCatalogItem, as on the other
			// paths.
			List<BookCatalogItem> catalogItems = BookConverter.fromBaiDuChapters(items);
			bookCatalog.setChapterList(catalogItems);
		} else {
			contentWidget.showEmpty();
			// On failure it shows a dialog asking whether to search for the title, instead of a
			// plain error toast.
			showSearchPrompt();
		}
	}

	/**
	 * Both buttons close this page. Confirm first opens a title search (search type "0") using the
	 * same server type as the author search; cancel simply finishes.
	 */
	private void showSearchPrompt() {
		APPromptDialog.Builder.from(this).setMsg("获取小说出错，是否要搜索此小说?")
				.setLeftButton("确定", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						Intent intent = new Intent(context, BookSearchResultActivity.class);
						intent.putExtra(KEY_KEY_SEARCH, storeBook.getTitle());
						intent.putExtra(KEY_SEARCH_TYPE, "0");
						intent.putExtra(KEY_SERVER_TYPE, 5002);
						startActivity(intent);
						BookDetailActivity.this.finish();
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
				}).create().show();
	}

	/**
	 * Requests only page 1; the rest of the comments are reached through the comment list screen.
	 */
	private void loadComments() {
		BookReviewListRequest request = new BookReviewListRequest(this);
		request.setBookid(storeBook.getBookid());
		request.setPage("1");
		SimpleJsonTask.from(this, TAG_COMMENT, this).configAndExecute(request, BookReviewListResponse.class);
	}

	/**
	 * A failed or non-"0" response is ignored, so the comment area keeps its layout state. The
	 * "more" row is shown only when the server reports a next page.
	 */
	private void showComments(BookReviewListResponse response) {
		if (response != null && "0".equals(response.getRet())) {
			String commentCount = response.getBookreviewtotoal();
			if (!TextUtils.isEmpty(commentCount)) {
				commentCountText.setText("共" + commentCount + "条");
			} else {
				commentCountText.setText("");
			}

			reviewList = response.getBookreviewlistinfo();
			if (reviewList != null && reviewList.size() > 0) {
				commentLayout.setVisibility(View.VISIBLE);
				commentList.setAdapter(new BookReviewAdapter(this, reviewList));
			} else {
				commentLayout.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(response.getNextpage())) {
				moreCommentLayout.setVisibility(View.VISIBLE);
			} else {
				moreCommentLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A shelved book opens in shelf mode with its stored ShelfBook. Otherwise the StoreBook is
	 * sent and any loaded catalog is published for the reader first.
	 */
	private void openReader() {
		ShelfBook shelfBook = BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag());
		if (shelfBook != null) {// 如果已经在书架中
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra(KEY_FROM, FROM_BOOK_SHELF);
			intent.putExtra(KEY_SHELF_BOOK, shelfBook);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra(KEY_FROM, FROM_BOOK_ONLINE);
			intent.putExtra(KEY_STORE_BOOK, storeBook);
			// Despite its parameter, this call only changes the shared ReaderSession bundle; it
			// never touches the intent.
			uploadBookcase_intent(intent);
			startActivity(intent);
		}
	}

	/**
	 * Same routing as openReader, with the "iflisten" extra set to true.
	 */
	private void openListenReader() {
		ShelfBook shelfBook = BookshelfDao.getInstance(this).getBook(storeBook.getBookid(), storeBook.getServertag());
		if (shelfBook != null) {// 如果已经在书架中
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra(KEY_FROM, FROM_BOOK_SHELF);
			intent.putExtra(KEY_SHELF_BOOK, shelfBook);
			intent.putExtra("iflisten", true);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra(KEY_FROM, FROM_BOOK_ONLINE);
			intent.putExtra(KEY_STORE_BOOK, storeBook);
			intent.putExtra("iflisten", true);
			uploadBookcase_intent(intent);
			startActivity(intent);
		}
	}

	/**
	 * Toggles shelf membership. The server sync is started first but runs asynchronously, so the
	 * local change never waits for it and does not depend on it succeeding.
	 */
	private void toggleBookshelf() {
		BookshelfDao bookshelfDao = BookshelfDao.getInstance(this);
		ShelfBook shelfBook = bookshelfDao.getBook(storeBook.getBookid(), storeBook.getServertag());
		if (shelfBook != null) {// 如果书架中已经存在该书则将其移除
			// sync
			syncBookshelf(shelfBook, "del");
			bookshelfDao.deleteBook(shelfBook.getBookid(), shelfBook.getServertag());
			ReaderSession.getInstance(this).setEnabled(true);
			APUtil.toast(this, "已移出书架", Toast.LENGTH_SHORT);
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
			try {
				List<DownloadTask> downloads = ReaderSession.getInstance(this).getReaderModel()
						.getTasksByType("type_download_book");
				for (int i = 0; i < downloads.size(); i++) {
					// The cast assumes every task of type "type_download_book" is a
					// DownloadBookTask.
					DownloadBookTask task = (DownloadBookTask) downloads.get(i);
					// Unfinished downloads are matched on book id only; the server tag is not
					// compared.
					if (!task.isFinished() && shelfBook.getBookid().equals(task.bookId)) {
						task.cancel();
					}
				}
				// The downloaded file's name comes from book id plus server tag. It is removed
				// from DBManager and then deleted together with its SQLite "-journal" companion
				// file. Any failure in this cleanup is only logged, and the shelf row is already
				// gone by then.
				String bookFile = BookHelper.getBookDownloadDir(this) + File.separator
						+ BookHelper.getBookDownloadName(shelfBook.getBookid(), shelfBook.getServertag());
				DBManager.with(this).remove(bookFile);
				new File(bookFile).delete();
				new File(bookFile + "-journal").delete();
			} catch (Exception e) {
				LogUtil.x(e);
			}
		} else {// 如果书架中不存在该书则将其添加到书架
			// sync
			syncBookshelf(ShelfBook.fromStoreBook(storeBook), "add");

			// Each ShelfBook.fromStoreBook call builds a new object, so the synced copy, the saved
			// copy and the task's copy are separate instances.
			bookshelfDao.saveBook(ShelfBook.fromStoreBook(storeBook));
			ReaderSession.getInstance(this).setEnabled(true);
			APUtil.toast(this, "已加入书架", Toast.LENGTH_SHORT);
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
			// 添加目录下载任务
			DownloadCatalogTask downloadCatalogTask = new DownloadCatalogTask(context,
					ShelfBook.fromStoreBook(storeBook));
			// Queues a catalog download for the newly shelved book on the reader model's default
			// submit.
			ReaderSession.getInstance(context).getReaderModel().submit(downloadCatalogTask);
		}
	}

	/**
	 * If the book is already shelved and an unfinished download exists for its id, it only shows a
	 * "downloading" toast. Otherwise it saves the book to the shelf if needed and queues a new
	 * DownloadBookTask on the "tag_pool_download" pool. A shelved book without an active download
	 * shows two toasts.
	 */
	private void downloadBook() {
		boolean isDownload = true;
		BookshelfDao bookshelfDao = BookshelfDao.getInstance(this);
		ShelfBook shelfBook = bookshelfDao.getBook(storeBook.getBookid(), storeBook.getServertag());
		if (shelfBook != null) {// 如果书架中已经存在该书
			// 开始下载
			List<DownloadTask> downloads = ReaderSession.getInstance(this).getReaderModel()
					.getTasksByType("type_download_book");
			boolean isHave = false;
			for (int i = 0; i < downloads.size(); i++) {
				DownloadBookTask task = (DownloadBookTask) downloads.get(i);
				if (!task.isFinished()) {// 没有下载完整
					if (task.bookId.equals(storeBook.getBookid())) {// 存在该任务
						isHave = true;
						break;
					}
				}
			}
			if (!isHave) {
				APUtil.toast(this, "已加入书架，请在书架中点击阅读", Toast.LENGTH_SHORT);
				isDownload = true;
			} else {
				isDownload = false;
				APUtil.toast(this, "正在下载", Toast.LENGTH_SHORT);
			}
		} else {// 如果书架中不存在该书则将其添加到书架
			bookshelfDao.saveBook(ShelfBook.fromStoreBook(storeBook));
			ReaderSession.getInstance(this).setEnabled(true);
			isDownload = true;
		}
		if (isDownload) {
			// 加入下载队列
			DownloadBookTask downloadTask = new DownloadBookTask(this, ShelfBook.fromStoreBook(storeBook));
			ReaderSession.getInstance(this).getReaderModel()
					.submit(downloadTask, APThreadPool.getInstanceByTag("tag_pool_download").getExecutor());
			// 下载
			APUtil.toast(this, "已加入书架下载列表", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The old entry is removed first, so the reader never picks up a catalog left over from a
	 * previously viewed book. A catalog is stored only when it has a chapter list.
	 */
	private void uploadBookcase_intent(Intent intent) {
		// 先移除旧目录,存在当前书籍的目录时再放入
		ReaderSession.getInstance(this).getLocalBundle().remove(KEY_BOOK_CATALOG);
		if (bookCatalog != null && bookCatalog.getChapterList() != null) {
			ReaderSession.getInstance(this).getLocalBundle().put(KEY_BOOK_CATALOG, bookCatalog);
		}
	}

	/**
	 * Opened for a result; onActivityResult handles the chapter or bookmark the user picks there.
	 */
	private void openCatalog() {
		Intent intent = new Intent(this, BookCatalogActivity.class);
		intent.putExtra(KEY_FROM, "from_book_detail");
		intent.putExtra(KEY_STORE_BOOK, storeBook);
		uploadBookcase_intent(intent);
		startActivityForResult(intent, REQ_CATALOG);
	}

	/**
	 * Always opens in online mode with the StoreBook, even for a shelved book, and starts at
	 * lastChapterId.
	 */
	private void openReaderAtChapter() {
		Intent intent = new Intent(this, BookReaderActivity.class);
		intent.putExtra(KEY_FROM, FROM_BOOK_ONLINE);
		intent.putExtra(KEY_STORE_BOOK, storeBook);
		intent.putExtra(KEY_CHAPTER_ID, lastChapterId);
		uploadBookcase_intent(intent);
		startActivity(intent);
	}

	private void praiseBook() {
		// onClick already sends logged-out users to sign-in, so this check only keeps the request
		// from going out without a uid. The progress dialog shown here is dismissed in
		// showPraiseResult.
		if (PreferenceStore.isLoggedIn(this)) {// 当用户已经登录,则添加点赞
			AddBookPraiseRequest request = new AddBookPraiseRequest(this);
			request.setBookid(storeBook.getBookid());
			request.setUid(PreferenceStore.getUid2(this));
			SimpleJsonTask.from(this, TAG_LIKE, this).configAndExecute(request, AddBookPraiseResponse.class);
			showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
		}
	}

	private void showPraiseResult(AddBookPraiseResponse response) {
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				// 点赞成功
				if (!TextUtils.isEmpty(response.getPraisescount())) {
					// praiseCount is updated only when the server returns a count, and the rating
					// is then recomputed against the stored eggCount.
					praiseCount = response.getPraisescount();
					String praisescount = response.getPraisescount();
					praisescount = Long.parseLong(praisescount) > 10000 ? Long.toString(Long.parseLong(praisescount) / 10000)
							+ "万"
							: praisescount;
					likeText.setText("点赞 " + praisescount);

					int rating = calculateStarRating(praiseCount, eggCount);
					ratingBar.setRating(rating);
				}
				APUtil.toast(this, "点赞成功", Toast.LENGTH_SHORT);
			} else {
				String errorMsg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(errorMsg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: errorMsg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void eggBook() {
		// Mirrors praiseBook: sends a request only when logged in, and showEggResult dismisses the
		// dialog.
		if (PreferenceStore.isLoggedIn(this)) {// 当用户已经登录,则添加扔鸡蛋
			AddBookEggRequest request = new AddBookEggRequest(this);
			request.setBookid(storeBook.getBookid());
			request.setUid(PreferenceStore.getUid2(this));
			SimpleJsonTask.from(this, TAG_DISLIKE, this).configAndExecute(request, AddBookEggResponse.class);
			showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
		}
	}

	private void showEggResult(AddBookEggResponse response) {
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				// 扔鸡蛋成功
				if (!TextUtils.isEmpty(response.getEggscount())) {
					// eggCount is refreshed and the rating recomputed against the stored
					// praiseCount, keeping the two counts consistent.
					eggCount = response.getEggscount();
					String eggcount = response.getEggscount();
					eggcount = Long.parseLong(eggcount) > 10000 ? Long.toString(Long.parseLong(eggcount) / 10000)
							+ "万"
							: eggcount;
					dislikeText.setText("扔鸡蛋 " + eggcount);
					int rating = calculateStarRating(praiseCount, eggCount);
					ratingBar.setRating(rating);
				}
				APUtil.toast(this, "扔鸡蛋成功", Toast.LENGTH_SHORT);
			} else {
				String errorMsg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(errorMsg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: errorMsg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void shareBook() {
		// The shared text comes from the "share_content" string resource, not from this book's
		// data.
		APUtil.handleShare(this, "分享", getString(ResourceUtil.getStringId(context, "share_content")));
	}

	private void forceUpdateBook() {
		// Sends a request only when logged in. The returned count is shown but not stored in a
		// field, because the rating does not use it.
		if (PreferenceStore.isLoggedIn(this)) {// 当用户已经登录,则添加催更
			BookMoreRequest request = new BookMoreRequest(this);
			request.setBookid(storeBook.getBookid());
			request.setUid(PreferenceStore.getUid2(this));
			SimpleJsonTask.from(this, TAG_FORCE_UPDATE, this).configAndExecute(request, BookMoreResponse.class);
			showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
		}
	}

	private void showForceUpdateResult(BookMoreResponse response) {
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				// 催更成功
				if (!TextUtils.isEmpty(response.getMorecount())) {
					String forceUpdateCount = response.getMorecount();
					forceUpdateCount = Long.parseLong(forceUpdateCount) > 10000 ? Long.toString(Long
							.parseLong(forceUpdateCount) / 10000)
							+ "万"
							: forceUpdateCount;
					forceUpdateText.setText("催更 " + forceUpdateCount);
				}
				APUtil.toast(this, "催更成功", Toast.LENGTH_SHORT);
			} else {
				String errorMsg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(errorMsg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: errorMsg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void openAddComment() {
		Intent intent = new Intent(this, AddCommentForBookActivity.class);
		intent.putExtra(KEY_BOOK_ID, storeBook.getBookid());
		startActivityForResult(intent, REQ_COMMENT);
	}

	private void addToBookList() {
		// 向服务器发送请求添加到书单
		UserInfo userInfo = UserInfo.readFromLocal(context);
		AddBookListRequest request = new AddBookListRequest(this);
		request.setUid(userInfo.getUid());
		UserBookListItem bookListItem = BookConverter.toUserBookListItem(storeBook);
		List<UserBookListItem> bookinfo = new ArrayList<>();
		bookinfo.add(bookListItem);
		request.setBookinfo(bookinfo);
		showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
		SimpleJsonTask.from(this, TAG_ADD_BOOK_LIST, this).configAndExecute(request, JsonResponse.class);
	}

	private void showAddBookListResult(JsonResponse response) {
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				APUtil.toast(this, "加入书单成功", Toast.LENGTH_SHORT);
			} else {
				String errorMsg = response.getMsg();
				APUtil.toast(this, TextUtils.isEmpty(errorMsg) ? getString(ResourceUtil.getStringId(context, "net_error"))
						: errorMsg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The detail response is handed over through the ReaderSession bundle instead of the intent.
	 * It is null unless showBookDetail succeeded.
	 */
	private void openCommentList() {
		// 直接打开评论列表
		ReaderSession.getInstance(this).getLocalBundle().put(KEY_BOOK_DETAIL, bookDetailResponse);
		Intent intent = new Intent(this, BookCommentListActivity.class);
		intent.putExtra(KEY_STORE_BOOK, storeBook);
		startActivity(intent);
	}

	/**
	 * The bounds check ignores clicks whose position no longer fits relatedBooks. The selected
	 * book opens in a new instance of this same activity.
	 */
	private void openRelatedBook(int position) {
		// 打开推荐书籍
		if (relatedBooks != null && position < relatedBooks.size()) {
			StoreBook relatedBook = relatedBooks.get(position);

			Intent intent = new Intent(this, BookDetailActivity.class);
			intent.putExtra(KEY_STORE_BOOK, relatedBook);
			startActivity(intent);
		}
	}

	/**
	 * The rating is the share of praises among all votes, scaled to 0–5 and rounded half up by
	 * adding 0.5 before truncation. For example, 1 praise and 2 eggs gives 1/3*5 = 1.67, plus 0.5
	 * is 2.17, so 2 stars. With no votes it returns 0. A count that is not a valid int throws, and
	 * the exception makes it return 0. A negative sum fails the check and also gives 0.
	 */
	private int calculateStarRating(String szPraisesCount, String szEggsCount) {
		int rating = 0;
		try {
			int praiseCount = 0;
			if (!TextUtils.isEmpty(szPraisesCount)) {
				praiseCount = Integer.parseInt(szPraisesCount);
			}

			int eggCount = 0;
			if (!TextUtils.isEmpty(szEggsCount)) {
				eggCount = Integer.parseInt(szEggsCount);
			}

			if (praiseCount + eggCount > 0) {
				float ratingRaw = (praiseCount / (float) (praiseCount + eggCount)) * 5;
				rating = (int) (ratingRaw + 0.5f);
				rating = Math.min(rating, 5);
				rating = Math.max(rating, 0);
			}

		} catch (Exception ex) {
		}
		return rating;
	}

	/**
	 * Like, dislike and urge-update start sign-in without a request code, so the action is not
	 * retried after login. Add-comment and add-to-book-list use request codes, so onActivityResult
	 * resumes them.
	 */
	@Override
	public void onClick(View view) {
		if (readButton == view) {
			openReader();
		} else if (favoriteButton == view) {
			toggleBookshelf();
		} else if (downloadButton == view) {
			downloadBook();
		} else if (catalogButton == view) {
			openCatalog();
		} else if (lastChapterButton == view) {
			openReaderAtChapter();
		} else if (likeText == view) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivity(new Intent(this, SignActivity.class));
			} else {
				praiseBook();
			}
		} else if (dislikeText == view) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivity(new Intent(this, SignActivity.class));
			} else {
				eggBook();
			}
		} else if (shareText == view) {
			shareBook();
		} else if (forceUpdateText == view) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivity(new Intent(this, SignActivity.class));
			} else {
				forceUpdateBook();
			}
		} else if (addCommentButton == view) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, SignActivity.class), REQ_LOGIN);
			} else {
				openAddComment();
			}
		} else if (moreCommentButton == view) {
			openCommentList();
		} else if (authorText == view) {
			// Searches for the author text currently shown, with search type "1". Nothing happens
			// while that text is empty.
			String key = authorText.getText().toString();
			if (!TextUtils.isEmpty(key)) {
				Intent intent = new Intent(this, BookSearchResultActivity.class);
				intent.putExtra(KEY_KEY_SEARCH, key);
				intent.putExtra(KEY_SEARCH_TYPE, "1");
				intent.putExtra(KEY_SERVER_TYPE, 5002);
				startActivity(intent);
			}
		} else if (addBookListText == view) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, SignActivity.class), REQ_LOGIN_FOR_ADD_BOOK_LIST);
			} else {
				addToBookList();
			}
		} else if (closeButton == view) {
			// Hides the view whose resource name is base_ad_layout; it is looked up by name here
			// rather than kept as a field.
			findViewById(ResourceUtil.getId(context, "base_ad_layout")).setVisibility(View.GONE);
		} else if (listenButton == view) {
			openListenReader();
		}

	}

	@Override
	public void onItemClick(ListLayout parent, int position, View view) {
		// Only the recommend list is handled; clicks on comment items fall through without effect.
		if (recommendList == parent) {
			// 推荐书籍
			openRelatedBook(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login is checked again because the user may have left the sign-in screen without logging
		// in.
		if (REQ_LOGIN == requestCode) {
			// from 登录
			if (PreferenceStore.isLoggedIn(this)) {
				openAddComment();
			}
		} else if (REQ_COMMENT == requestCode) {
			// from 增加评论
			if (Activity.RESULT_OK == resultCode) {
				loadComments();
			}
		} else if (REQ_CATALOG == requestCode) {
			// from 目录
			if (RESULT_CODE_CHAPTER == resultCode && data != null) {
				// 没有目录时从缓存中取回目录
				if (bookCatalog == null) {
					BookCatalog temp = (BookCatalog) ReaderSession.getInstance(this).getLocalBundle()
							.get(KEY_BOOK_CATALOG);
					ReaderSession.getInstance(this).getLocalBundle().remove(KEY_BOOK_CATALOG);
					bookCatalog = temp;
				}
				// A picked chapter takes priority. Otherwise the reader opens at the bookmark's
				// last-position chapter. With neither, nothing opens.
				BookCatalogItem catalogItem = data.getParcelableExtra(KEY_CHAPTER);
				if (catalogItem != null) {
					Intent intent = new Intent(this, BookReaderActivity.class);
					intent.putExtra(KEY_FROM, FROM_BOOK_ONLINE);
					intent.putExtra(KEY_STORE_BOOK, storeBook);
					intent.putExtra(KEY_CHAPTER_ID, catalogItem.getChapterId());
					uploadBookcase_intent(intent);
					startActivity(intent);
				} else {
					Bookmark bookmark = data.getParcelableExtra(KEY_BOOKMARK);
					if (bookmark != null) {
						Intent intent = new Intent(this, BookReaderActivity.class);
						intent.putExtra(KEY_FROM, FROM_BOOK_ONLINE);
						intent.putExtra(KEY_STORE_BOOK, storeBook);
						intent.putExtra(KEY_CHAPTER_ID, bookmark.getLastpositionChapterId());
						uploadBookcase_intent(intent);
						startActivity(intent);
					}
				}
			}
		} else if (REQ_LOGIN_FOR_ADD_BOOK_LIST == requestCode) {
			// from 登录
			if (PreferenceStore.isLoggedIn(this)) {
				addToBookList();
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int position, View actionView) {

	}

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		// Results that arrive after the activity started finishing are dropped, so no widget is
		// updated on a closed page.
		if (!isFinishing()) {
			if (TAG_DETAIL.equals(tag)) {
				showBookDetail((BookDetailResponse) result);
			} else if (TAG_COMMENT.equals(tag)) {
				showComments((BookReviewListResponse) result);
			} else if (TAG_LIKE.equals(tag)) {
				showPraiseResult((AddBookPraiseResponse) result);
			} else if (TAG_DISLIKE.equals(tag)) {
				showEggResult((AddBookEggResponse) result);
			} else if (TAG_FORCE_UPDATE.equals(tag)) {
				showForceUpdateResult((BookMoreResponse) result);
			} else if (TAG_ADD_BOOK_LIST.equals(tag)) {
				showAddBookListResult((JsonResponse) result);
			}
		}
	}

	/**
	 * The retry path always goes through loadBookDetail and skips the local-detail shortcut that
	 * onResume can take.
	 */
	@Override
	public void onContentReload() {
		if (APUtil.isNetConnected(this)) {
			contentWidget.showLoading();
			// 刷新详情
			loadBookDetail();
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// ---------------------------书架同步
	private void uploadBookcase(StoreBook shelfbook) {
		// Wraps the single book in an upload root tagged "android" and posts it as JSON. The
		// result is discarded and nothing on screen depends on it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				UploadBook uploadBook = new UploadBook(shelfbook);
				List<UploadBook> bookList = new ArrayList<>();
				bookList.add(uploadBook);
				UploadBookRoot root = new UploadBookRoot();
				root.setBooks(bookList);
				root.setMobiletype("android");
				Gson gson = new Gson();
				String req = gson.toJson(root); // datajson
				HttpHunter.postString(BookDetailActivity.this, "https://api.bookapp.example/book/uploadBookcase", req);
				return null;
			}
		}.execute();
	}

	/**
	 * Same flow as loadZhuiShuCatalog: the update time is copied into storeBook on the background
	 * thread, then the chapter list is posted to showCatalog.
	 */
	private void loadServerCatalog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TheServerBookDirResponse response = null;
				ChapterSource source = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
				if (source != null) {
					response = source.fetchJson(TheServerBookDirResponse.class);
				}
				if (!isFinishing()) {
					if (response != null && !TextUtils.isEmpty(response.getLastUpdateTime())) {
						storeBook.setLastupdate(response.getLastUpdateTime());
					}
					final List result = response != null ? response.getChapterList() : null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showCatalog(result);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 
	 * @param action
	 *            "add" or "del"
	 */
	public void syncBookshelf(final ShelfBook shelfBook, final String action) {
		// Only non-native books are sent; for a native book the list stays empty and nothing is
		// posted. The request carries the action, the stored uid and token, and fixed mobile type
		// and pid values. The returned empty string is not used.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				List<ShelfBook> shelfBooks = new ArrayList<>();
				List<SynchronizeBookshelfListRequest.BookShelf> listBookShelf = new ArrayList<>();
				if (!shelfBook.getIsnative()) {
					shelfBooks.add(shelfBook);
				}
				if (shelfBooks.size() > 0) {
					listBookShelf = BookConverter.toBookShelves(shelfBooks);
				}
				if (listBookShelf.size() > 0) {
					BookcaseSyncRoot root = new BookcaseSyncRoot();
					root.setAction(action);
					root.setUid(PreferenceStore.getUid2(context));
					root.setToken(PreferenceStore.getToken(context));
					root.setMobiletype("android");
					root.setPid("2.0");
					root.setBookshelf(listBookShelf);
					Gson gson = new Gson();
					String data = gson.toJson(root); // datajson
					HttpHunter.postStringForJson(context, "https://api.bookapp.example/bookcase/syncNew", data);
				}
				return "";
			}
		}.execute();
	}

}
