/*
 * Shows the detail screen for one book, passed in the launching intent as a StoreBook under
 * "store_book", and lets the user read, listen, download, shelve, comment on or add the book to a
 * list. On the first resume it fills the header from that StoreBook. If the device is online, it
 * also fetches the chapter list, the score, the comments and a view record. Each chapter loader
 * runs off the UI thread and hands its result to an on...Loaded handler, which closes the shared
 * progress dialog and sets lastChapterId and bookCatalog. The read, listen, catalog and
 * latest-chapter actions pass those two fields to BookReaderActivity, with the catalog going
 * through the ReaderSession local bundle under "book_catalog". Shelf membership is read from
 * BookshelfDao on every resume and on each shelf, read, listen or download action, so the favorite
 * button's label follows the database.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ObservableScrollView;
import com.lanlemex.widget.OnDialogClickListener;
import com.lanlemex.widget.ScrollViewListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.adapter.BookCommentAdapter;
import com.drabelix.reader.internal.blur.BitmapBlur;
import com.drabelix.reader.internal.database.BookCacheHelper;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.BookCommentItemInterface;
import com.drabelix.reader.internal.entity.BookCommentList;
import com.drabelix.reader.internal.entity.BookScore;
import com.drabelix.reader.internal.entity.BookcaseSyncRoot;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.UploadBook;
import com.drabelix.reader.internal.entity.UploadBookRoot;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterInfo;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddBookListRequest;
import com.drabelix.reader.internal.json.request.BookDetailRequest;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.json.response.BaiDuBookCatalogResponse;
import com.drabelix.reader.internal.json.response.BookDetailResponse;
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
import com.drabelix.reader.internal.site.HtmlTableBookSource.BookInfo;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.task.DownloadCatalogTask;
import com.drabelix.reader.internal.task.DownloadTask;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSourceSearcher;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.widget.NoScrollListview;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import sybelix.plus.reader.db.DBManager;

/**
 * The activity is its own click, list-item and async-task listener, so the buttons, the comment
 * list and both SimpleJsonTask requests all report back to methods of this class.
 */
public class NewBookDetailActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, APAsyncTask.OnAsyncTaskListener {

	/**
	 * Back button drawn over the cover; it is visible only while the header is fully transparent
	 * (scroll alpha 0).
	 */
	private LinearLayout backClick;

	/**
	 * Back button inside the coloured header; onClick treats it the same as backClick and finishes
	 * the activity.
	 */
	private LinearLayout headBackClick;

	/**
	 * Reports scroll offsets to the listener set in initViews, which derives the header's opacity
	 * from them.
	 */
	private ObservableScrollView scrollView;

	private Button errorButton;
	private Button readButton;
	private Button listenButton;

	private Button downloadButton;

	/**
	 * Full-width backdrop that shows a blurred copy of the cover, or a default image when the
	 * cover fails to load.
	 */
	private ImageView bigImage;

	/**
	 * Cover thumbnail, set as the view background rather than its image source.
	 */
	private ImageView bookImage;

	private ContentWidget contentWidget;

	private TextView nameView;

	private TextView authorView;

	private TextView wordCountView;

	private TextView newChapterTimeView;

	private TextView introductionView;

	private TextView newChapterView;

	private TextView clickNumberView;

	private TextView scoreView;

	/**
	 * Shown in place of the comment list when the adapter holds no comments after loadComments
	 * finishes.
	 */
	private TextView noDataView;

	private RatingBar ratingBar;

	private TextView moreCommentClick;

	private NoScrollListview commentList;

	private TextView commentClick;

	private TextView favoriteButton;

	private TextView addBookListClick;

	private RelativeLayout catalogClick;

	private RelativeLayout newChapterClick;

	/**
	 * Header bar whose background alpha tracks the scroll position; it starts fully transparent.
	 */
	private RelativeLayout headLayout;

	private ImageView actionBackView;

	private TextView titleView;

	/**
	 * Overlay on the backdrop, visible only when a cover bitmap actually loaded.
	 */
	private ImageView bigImageCover;

	/**
	 * Id of the newest chapter, set by whichever chapter loader ran and sent as "chapter_id" by
	 * openOnlineReader; it stays null until a loader finds at least one chapter. Its source field
	 * differs by site: getChapterid, getCmd, getCid or getChapterId.
	 */
	private String lastChapterId;

	private BookCommentAdapter commentAdapter;

	/**
	 * Assigned only when the detail request returns ret "0".
	 */
	private BookDetailResponse bookDetailResponse;

	/**
	 * Chapter list built by the chapter loaders, or recovered from the session bundle after the
	 * catalog screen returns; it is null until one of those succeeds. cacheCatalog forwards it to
	 * the reader.
	 */
	private BookCatalog bookCatalog;

	/**
	 * Book shown by this screen, taken from the intent; onCreate finishes the activity when it is
	 * null. The loaders and the detail request update its fields in place, and later intents pass
	 * the updated object.
	 */
	private StoreBook storeBook;

	/**
	 * Kept in a field so the target stays strongly referenced while Picasso loads the cover;
	 * Picasso does not hold targets strongly itself.
	 */
	private Target coverTarget = new Target() {

		@Override
		public void onPrepareLoad(Drawable arg0) {

		}

		@Override
		public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
			// A loaded cover shows both the sharp thumbnail and a blurred, centre-cropped copy
			// behind the header.
			bigImageCover.setVisibility(View.VISIBLE);
			bookImage.setBackgroundDrawable(new BitmapDrawable(context
							.getResources(), arg0));

			// Blurs with radius 10 into a new bitmap, so the thumbnail above keeps the unblurred
			// original.
			Bitmap bitmap = BitmapBlur.blur(context,
					arg0, 10);
			bigImage.setImageDrawable(new BitmapDrawable(context.getResources(),
					bitmap));
			bigImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		@Override
		public void onBitmapFailed(Drawable arg0) {
			// On failure the overlay is hidden and both image views fall back to bundled
			// drawables, looked up by name through ResourceUtil.
			bigImageCover.setVisibility(View.GONE);
			bookImage.setBackgroundDrawable(getResources().getDrawable(
					ResourceUtil.getDrawableId(context, "book_cover_default")));
			bigImage.setBackgroundDrawable(getResources().getDrawable(
					ResourceUtil.getMipMapId(context, "user_info_bg")));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_new_book_detail_layout"));

		// Reads the StoreBook from the intent and posts it to the upload endpoint before the null
		// check below.
		Intent intent = getIntent();
		if (null != intent) {
			storeBook = intent.getParcelableExtra("store_book");
			uploadBook(storeBook);
		}

		// Without a book no other method can run, so the activity closes before any views are
		// bound.
		if (null == storeBook) {
			finish();
			return;
		}

		// Caches the book through BookCacheHelper on a plain thread, skipping books without an id;
		// failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				try {
					if(storeBook!=null&&!TextUtils.isEmpty(storeBook.getBookid())){

						BookCacheHelper.getInstance(context).save(storeBook);
					}
				} catch (Exception e) {
					LogUtil.x(e);
				}
			}
		}).start();

		// Views are bound here, while data loading waits for onResume, so the first onResume
		// always finds the fields set.
		initViews();
	}

	@Override
	protected void onResume(boolean firstOnResume) {
		// Data loading happens only on the first resume; later resumes only refresh the shelf
		// label below.
		if (firstOnResume) {
			// A Sogou-sourced book that already carries its md and last chapter needs no network
			// lookup for its chapters, so only its stored info is shown.
			if (storeBook.isSouGouBook() && storeBook.getMd() != null
					&& storeBook.getLastChapter() != null) {
				showSouGouBookInfo();
			} else {
				// For every other book the stored fields are shown immediately, and network data
				// then overwrites parts of them.
				showBookInfo();

				// 如网络可用
				if (APUtil.isNetConnected(this)) {
					showProgressDialog(
							getString(ResourceUtil.getStringId(context, "net_loading")),
							true);
					// One progress dialog is shown here and is closed by the chapter-load
					// callbacks or, for the detail path, by onBookDetailLoaded.
					dispatchLoadChapters();
					loadScore();
					loadComments();
					recordDetail();
				} else {
					// Offline, the header is made fully opaque at once and every action control is
					// disabled, because no chapter or detail data will arrive.
					headLayout.setBackgroundColor(Color.argb(0xFF, 0xE2, 0x00, 0x02));
					actionBackView.setAlpha(0xFF);
					titleView.setTextColor(Color.argb(0xFF, 0xff, 0xff, 0xff));
					contentWidget.showEmpty("网络异常，加载失败",false);
					favoriteButton.setClickable(false);
					addBookListClick.setClickable(false);
					errorButton.setClickable(false);
					listenButton.setClickable(false);
					downloadButton.setClickable(false);
					readButton.setClickable(false);
				}

			}
		}

		// Runs on every resume so the shelf button reflects changes made on other screens, such as
		// the reader or bookshelf.
		BookshelfDao dao = BookshelfDao.getInstance(this);
		ShelfBook shelfBook = dao.getBook(storeBook.getBookid(),
				storeBook.getServertag());
		if (null != shelfBook) {
			favoriteButton
					.setText(getString(ResourceUtil.getStringId(context, "remove_book_shelf")));
		} else {
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "add_book_shelf")));
		}

	}

	private void initViews() {
		scrollView = (ObservableScrollView) findViewById(ResourceUtil.getId(context,"soroll_view"));
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context,"content_widget"));
		backClick = (LinearLayout) findViewById(ResourceUtil.getId(context,"back_click"));
		bigImage = (ImageView) findViewById(ResourceUtil.getId(context,"big_image"));
		bookImage = (ImageView) findViewById(ResourceUtil.getId(context,"book_image"));
		nameView = (TextView) findViewById(ResourceUtil.getId(context,"name_view"));
		authorView = (TextView) findViewById(ResourceUtil.getId(context,"text_author"));
		wordCountView = (TextView) findViewById(ResourceUtil.getId(context,"text_word_count"));
		newChapterTimeView = (TextView) findViewById(ResourceUtil
				.getId(context,"text_new_chapter"));
		introductionView = (TextView) findViewById(ResourceUtil
				.getId(context,"book_introduction_view"));
		newChapterView = (TextView) findViewById(ResourceUtil.getId(context,"book_new_chapter_view"));
		catalogClick = (RelativeLayout) findViewById(ResourceUtil
				.getId(context,"catalog_click"));
		newChapterClick = (RelativeLayout) findViewById(ResourceUtil
				.getId(context,"new_chapter_click"));
		favoriteButton = (TextView) findViewById(ResourceUtil
				.getId(context,"btn_book_favorite"));
		addBookListClick = (TextView) findViewById(ResourceUtil
				.getId(context,"add_book_list_click"));
		ratingBar = (RatingBar) findViewById(ResourceUtil.getId(context,"book_ratingbar"));
		scoreView = (TextView) findViewById(ResourceUtil.getId(context,"book_score_view"));
		noDataView = (TextView) findViewById(ResourceUtil.getId(context,"nodata_view"));

		moreCommentClick = (TextView) findViewById(ResourceUtil
				.getId(context,"more_comment_click"));
		commentClick = (TextView) findViewById(ResourceUtil.getId(context,"comment_click"));
		commentList = (NoScrollListview) findViewById(ResourceUtil
				.getId(context,"comment_list"));
		commentList.setFocusable(false);
		errorButton = (Button) findViewById(ResourceUtil.getId(context,"btn_book_error"));
		readButton = (Button) findViewById(ResourceUtil.getId(context,"btn_book_read"));
		downloadButton = (Button) findViewById(ResourceUtil
				.getId(context,"btn_book_download"));
		listenButton = (Button) findViewById(ResourceUtil.getId(context,"btn_book_listen"));
		clickNumberView = (TextView) findViewById(ResourceUtil
				.getId(context,"text_click_number"));

		commentAdapter = new BookCommentAdapter(context,
				new ArrayList<BookCommentList>(), false);
		commentList.setAdapter(commentAdapter);
		commentList.setItemClick(true);
		commentList.setOnItemClickListener(this);
		commentAdapter.setListener(new BookCommentItemInterface() {

			@Override
			public void showLoading() {
				showProgressDialog(getString(ResourceUtil
						.getStringId(context,"net_loading")));
			}

			@Override
			public void dismissLoading() {
				dismissProgressDialog();
			}
		});

		backClick.setOnClickListener(this);
		commentClick.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		addBookListClick.setOnClickListener(this);
		moreCommentClick.setOnClickListener(this);
		errorButton.setOnClickListener(this);

		readButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		listenButton.setOnClickListener(this);
		catalogClick.setOnClickListener(this);
		newChapterClick.setOnClickListener(this);
		authorView.setOnClickListener(this);

		headLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "head_layout"));
		actionBackView = (ImageView) findViewById(ResourceUtil.getId(context,
				"action_back"));
		titleView = (TextView) findViewById(ResourceUtil.getId(context,"title_view"));
		headBackClick = (LinearLayout) findViewById(ResourceUtil.getId(context,
				"head_back_click"));
		headBackClick.setOnClickListener(this);
		bigImageCover = (ImageView) findViewById(ResourceUtil.getId(context, "big_image_cover"));

		// The header starts fully transparent over the cover; the scroll listener fades it in.
		headLayout.setBackgroundColor(Color.argb(0x00, 0xE2, 0x00, 0x02));
		actionBackView.setAlpha(0x00);
		titleView.setTextColor(Color.argb(0x00, 0xff, 0xff, 0xff));

		// Maps the vertical scroll offset to header opacity over the first 45dp of scrolling.
		scrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView,
										int x, int y, int oldx, int oldy) {
				LogUtil.e("eeee", "x---=" + x + "---y---=" + y
						+ "---oldx---=" + oldx + "---oldy---=" + oldy);
                // The fade distance is 45dp converted to pixels, so the header reaches full
                // opacity after the same physical scroll on any screen.
                float height = APUtil
                        .dp2px(context, 45);
				float alpha;
                if(y >= height){
                    alpha = 1;
                }else{
                    // Negative offsets, such as overscroll, clamp to 0. For example, with height
                    // 90px and y 45, alpha is 0.5, and alpha * 255 casts down to 127.
                    alpha = (y<0?0:y)/height;
                }

				LogUtil.e("eeee", "alpha---=" + (alpha * 255));

				// The floating back button shows only at exactly zero opacity, so at most one back
				// button is visible at a time.
				if (alpha == 0) {
					backClick.setVisibility(View.VISIBLE);
				} else {
					backClick.setVisibility(View.GONE);
				}

				// The header background, back icon and title text all share the same alpha, so
				// they fade together.
				headLayout.setBackgroundColor(Color.argb((int) (alpha * 255),
						0xE2, 0x00, 0x02));
				actionBackView.setAlpha((int) (alpha * 255));
				titleView.setTextColor(Color.argb((int) (alpha * 255), 0xff,
						0xff, 0xff));

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's identity; every listener set in initViews routes here.
		if (backClick == v || headBackClick == v) {
			finish();
		} else if (commentClick == v) {
			// Actions that need an account first open SignActivity with a distinct request code;
			// onActivityResult resumes the action after a successful login.
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, SignActivity.class),
						1001);
			} else {
				openComments();
			}
		} else if (newChapterClick == v) {
			openOnlineReader();
		} else if (favoriteButton == v) {
			toggleBookShelf();
		} else if (addBookListClick == v) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, SignActivity.class),
						1003);
			} else {
				addToBookList();
			}
		} else if (moreCommentClick == v) {
			Intent intent = new Intent(context, BookCommentMoreListActivity.class);
			intent.putExtra("author", storeBook.getAuthor());
			intent.putExtra("bookname", storeBook.getTitle());
			startActivity(intent);
		} else if (errorButton == v) {
			if (!PreferenceStore.isLoggedIn(this)) {
				startActivityForResult(new Intent(this, SignActivity.class),
						10002);
			} else {
				openErrorCorrection();
			}
		} else if (readButton == v) {
			readBook();
		} else if (downloadButton == v) {
			downloadBook();
		} else if (listenButton == v) {
			listenBook();
		} else if (catalogClick == v) {
			openCatalog();
		} else if (authorView == v) {
			// Searches for the author's other books; search_type "1" is used here, while
			// showSearchPrompt searches by title with "0".
			String author = storeBook.getAuthor();
			if (!TextUtils.isEmpty(author)) {
				Intent intent = new Intent(this, BookSearchResultActivity.class);
				intent.putExtra("key_search", author);
				intent.putExtra("search_type", "1");
				intent.putExtra("server_type", 5002);
				startActivity(intent);
			}
		}
	}

	/**
	 * Started for result with code 1002, so a RESULT_OK from the comment screen reloads comments
	 * and score.
	 */
	private void openComments() {
		Intent intent = new Intent(context, BookCommentActivity.class);
		intent.putExtra("author", storeBook.getAuthor());
		intent.putExtra("bookname", storeBook.getTitle());
		startActivityForResult(intent, 1002);
	}

	private void openErrorCorrection() {
		Intent intent = new Intent(context, BookErrorCorrectionActivity.class);
		intent.putExtra("author", storeBook.getAuthor());
		intent.putExtra("bookname", storeBook.getTitle());
		intent.putExtra("sourcesite", storeBook.getServertag());
		startActivity(intent);
	}

	/**
	 * Wraps the book in a one-element UploadBookRoot, serialises it with Gson and posts it in the
	 * background; the response is ignored.
	 */
	private void uploadBook(final StoreBook storeBook) {

		new AsyncTask<Void, Object, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				UploadBook upload = new UploadBook(storeBook);
				List<UploadBook> uploadsList = new ArrayList<UploadBook>();
				uploadsList.add(upload);
				UploadBookRoot root = new UploadBookRoot();
				root.setBooks(uploadsList);
				root.setMobiletype("android");
				Gson gson = new Gson();
				String str = gson.toJson(root);
				HttpHunter
						.postString(NewBookDetailActivity.this, "https://api.reader.example/book/uploadBookcase", str);

				return null;
			}

		}.execute();
	}

	/**
	 * Fills the header from the StoreBook alone, with no network request except the Picasso cover
	 * load.
	 */
	public void showBookInfo() {
		Picasso.with(context).load(storeBook.getImage())
				.into(coverTarget);

		titleView.setText(storeBook.getTitle());

		nameView.setText(storeBook.getTitle());

		String categoryName = TextUtils.isEmpty(storeBook.getCategoryname()) ? "" : storeBook.getCategoryname();
		SpannableString text = new SpannableString(
				getString(ResourceUtil.getStringId(context,"book_author_sr"), storeBook.getAuthor(),
						categoryName));
		// Colours the first getAuthor().length() characters, which matches the author only if
		// book_author_sr starts with the author placeholder.
		text.setSpan(new ForegroundColorSpan(Color.parseColor("#35afff")), 0,
				storeBook.getAuthor().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		authorView.setText(text);

		// An empty or missing word count formats to "", so the label still renders with a blank
		// value.
		String wordCount = !TextUtils.isEmpty(storeBook.getWordcount()) ? getString(
				ResourceUtil.getStringId(context,"book_words"), APUtil.formatNum(storeBook.getWordcount())) : "";
		wordCountView.setText(getString(ResourceUtil.getStringId(context,"book_word_count_sr"), wordCount));

		introductionView.setText(storeBook.getDescription());

		// The view count starts at "0" and is replaced by loadScore when the server returns
		// readCount.
		clickNumberView.setText(getString(ResourceUtil.getStringId(context,"book_detail_views"), "0"));
	}

	/**
	 * Uses the last chapter already stored on the StoreBook instead of fetching the chapter list.
	 */
	private void showSouGouBookInfo() {
		showBookInfo();

		if (storeBook.getLastChapter() != null) {
			ChapterInfo chapterInfo = storeBook.getLastChapter();
			// This path takes the id from getChapterid, while onSouGouChaptersLoaded uses getCmd
			// of the last list entry.
			lastChapterId = chapterInfo.getChapterid();
			newChapterClick.setVisibility(View.VISIBLE);
			newChapterView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_sr"), chapterInfo.getChaptertitle()));
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"),
					chapterInfo.getLastupdate()));
		} else {
			newChapterClick.setVisibility(View.GONE);
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"), ""));
			newChapterView.setText(getString(ResourceUtil.getStringId(context,"book_new_chapters_sr"),
					""));
		}

		loadAuthorBooks(storeBook.getAuthor());
	}

	/**
	 * Searches Sogou for the author's books, page "1", on a plain thread and passes the result to
	 * filterByAuthor on the UI thread.
	 */
	protected void loadAuthorBooks(final String author) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SouGouSearchBookResponse response = null;
				try {
					// Any search exception leaves response null, which filterByAuthor treats as
					// "nothing to do".
					response = BookSourceSearcher.getInstance(context)
							.searchSogou(author, Integer.toString(1));
				} catch (Exception e) {
				}
				// Stops before touching the UI if the activity closed during the search.
				if (isFinishing()) {
					return;
				}
				final SouGouSearchBookResponse result = response;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						filterByAuthor(author, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Converts the search hits to StoreBooks, then removes every book whose author is not exactly
	 * the given author.
	 */
	private void filterByAuthor(String author, final SouGouSearchBookResponse response) {
		if (null == response || response.getList() == null) {
			return;
		}

		final List<StoreBook> array = BookConverter.fromSouGouBooks(response.getList());
		if (null != author) {
			// The index advances only when an item is kept, because a removal shifts the next item
			// into slot i. For example, [A, B, A] filtered for A keeps index 0, removes B at index
			// 1, then checks the second A, which is now at index 1.
			for (int i = 0; i < array.size(); ) {
				StoreBook storeBook = array.get(i);
				String storeBookAuthor = storeBook.getAuthor();
				if (!(author.equals(storeBookAuthor))) {
					array.remove(i);
				} else {
					i++;
				}
			}
		}
	}

	/**
	 * Chooses the chapter source. Books not from a foreign server use the detail request; foreign
	 * books are matched by server tag.
	 */
	private void dispatchLoadChapters() {
		if (!storeBook.isForeignServer()) {
			requestBookDetail();
		} else {
			if ("sougou".equals(storeBook.getServertag())) {
				loadSouGouChapters();
			} else if ("zhuishu".equals(storeBook
					.getServertag())) {
				loadZhuiShuChapters();
			} else if ("baidu".equals(storeBook.getServertag())) {
				loadBaiDuChapters();
			} else if ("nunusf".equals(storeBook.getServertag())) {
				loadNunusfChapters();
			} else if ("server".equals(storeBook.getServertag())) {
				loadServerChapters();
			} else {
				loadLocalChapters();
			}
		}
	}

	/**
	 * Both SimpleJsonTask requests report here, keyed by the task name passed to
	 * SimpleJsonTask.from; results that arrive after the activity started finishing are dropped.
	 */
	@Override
	public void onAsyncTaskFinish(String taskName, Object object) {
		if (isFinishing()) {
			return;
		}
		if ("detail".equals(taskName)) {
			onBookDetailLoaded((BookDetailResponse) object);
		} else if ("add_book_list".equals(taskName)) {
			onAddBookListResult((JsonResponse) object);
		}
	}

	private void requestBookDetail() {
		BookDetailRequest request = new BookDetailRequest(this);
		request.setBookid(storeBook.getBookid());
		// The response arrives in onAsyncTaskFinish under the name "detail".
		SimpleJsonTask.from(this, "detail", this).configAndExecute(request,
				BookDetailResponse.class);
	}

	/**
	 * Closes the progress dialog opened in onResume. Only ret "0" counts as success; otherwise the
	 * server message is toasted, or a generic network error when the message is empty.
	 */
	private void onBookDetailLoaded(BookDetailResponse bookDetailModel) {
		dismissProgressDialog();
		if (bookDetailModel != null) {
			if ("0".equals(bookDetailModel.getRet())) {
				contentWidget.showContent();
				bookDetailResponse = bookDetailModel;
				
				// Copies the server's last update time into the StoreBook only when one is
				// present, so an existing value is never cleared.
				if(bookDetailResponse.getLastupdateinfo()!=null && !TextUtils.isEmpty(bookDetailResponse.getLastupdateinfo().getUpdatetime())){
					storeBook.setLastupdate(bookDetailResponse.getLastupdateinfo().getUpdatetime());
				}
			} else {
				contentWidget.showEmpty();
				String msg = bookDetailModel.getMsg();
				APUtil.toast(
						this,
						TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context,"net_error"))
								: msg, Toast.LENGTH_SHORT);
			}
		} else {
			contentWidget.showEmpty();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	private void loadSouGouChapters() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SouGouBookDirResponse response = null;
				// Builds a ChapterSource from a ShelfBook copy of the StoreBook; a null source
				// leaves the response null, and the handler reports that as a network error.
				ChapterSource chapterSource = new BookChapterLoader(context)
						.createSource(ShelfBook.fromStoreBook(storeBook));
				if (null != chapterSource) {
					response = chapterSource
							.fetchJson(SouGouBookDirResponse.class);
				}
				// Skips the UI callback if the activity is closing, so the progress dialog is not
				// dismissed on a finished screen.
				if (isFinishing()) {
					return;
				}
				final SouGouBookDirResponse result = response;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSouGouChaptersLoaded(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Needs a non-null chapter list; any other response only toasts, leaving lastChapterId and
	 * bookCatalog unchanged.
	 */
	private void onSouGouChaptersLoaded(SouGouBookDirResponse response) {
		dismissProgressDialog();
		if (response == null || response.getChapter() == null) {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),
					Toast.LENGTH_SHORT);
			return;
		}

		if (response.getBook() != null) {
			SouGouBook souGouBook = response.getBook();

			// Identifiers and description are filled only when missing, while category and finish
			// status below are always overwritten from the Sogou record.
			if (TextUtils.isEmpty(storeBook.getMd())) {
				storeBook.setMd(souGouBook.getMd());
			}
			if (TextUtils.isEmpty(storeBook.getNamemd5())) {
				storeBook.setNamemd5(souGouBook.getNameMD5());
			}
			if (TextUtils.isEmpty(storeBook.getAuthormd5())) {
				storeBook.setAuthormd5(souGouBook.getAuthorMD5());
			}
			if (TextUtils.isEmpty(storeBook.getDescription())) {
				storeBook.setDescription(souGouBook.getDesc());
			}

			storeBook.setCategoryname(souGouBook.getType());
			storeBook.setFinishflag(souGouBook.getStatus());
		}

		List<ChapterInfo> chapterList = response.getChapter();

		String categoryName = TextUtils.isEmpty(storeBook.getCategoryname()) ? "" : storeBook.getCategoryname();
		authorView.setText(getString(ResourceUtil.getStringId(context,"book_author_sr"), storeBook.getAuthor(),
				categoryName));

		introductionView.setText(storeBook.getDescription());

		if (chapterList.size() > 0) {
			// The last entry in the list is treated as the newest chapter.
			ChapterInfo chapterInfo = chapterList.get(chapterList.size() - 1);
			lastChapterId = chapterInfo.getCmd();
			newChapterClick.setVisibility(View.VISIBLE);
			newChapterView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_sr"), chapterInfo.getChaptertitle()));
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"),
					chapterInfo.getLastupdate()));
		} else {
			newChapterClick.setVisibility(View.GONE);
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"), ""));
			newChapterView.setText(getString(ResourceUtil.getStringId(context,"book_new_chapters_sr"),
					""));
		}

		// Builds a fresh catalog from the converted chapters; this replaces any earlier catalog
		// for the reader and catalog screens.
		bookCatalog = new BookCatalog();

		List<BookCatalogItem> catalogList = BookConverter.fromChapterInfos(chapterList);

		bookCatalog.setChapterList(catalogList);

		// As with showSouGouBookInfo, the Sogou path ends by looking up the author's books.
		loadAuthorBooks(storeBook.getAuthor());
	}

	private void loadZhuiShuChapters() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				List<BookCatalogItem> list = null;
				ZhuiShuBookDirResponse response = null;
				ChapterSource chapterSource = new BookChapterLoader(context)
						.createSource(ShelfBook.fromStoreBook(storeBook));
				if (null != chapterSource) {
					response = chapterSource
							.fetchJson(ZhuiShuBookDirResponse.class);
				}
				if (isFinishing()) {
					return;
				}
				// The update time is written on the worker thread before posting, so
				// onChaptersLoaded already sees it when it fills the time label.
				if(response != null && !TextUtils.isEmpty(response.getChaptersUpdated()))
					storeBook.setLastupdate(response.getChaptersUpdated());
				
				if(null != response){
					list = response.getChapterList();
				}
				
				final List<BookCatalogItem> result = list;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onChaptersLoaded(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Shared result handler for the Zhuishu, Nunusf, server and local loaders. A null or empty
	 * list toasts and returns early, so bookCatalog keeps its previous value.
	 */
	private void onChaptersLoaded(List<BookCatalogItem> list) {
		dismissProgressDialog();
		if (list == null || list.size() <= 0) {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),
					Toast.LENGTH_SHORT);
			return;
		}

		// 查看是否有更新章节
		if (null != list && list.size() > 0) {
			// The last item is taken as the newest chapter. Its time comes from
			// storeBook.getLastupdate, which the loader may have just refreshed.
			BookCatalogItem chapterInfo = list.get(list.size() - 1);
			lastChapterId = chapterInfo.getChapterId();
			newChapterClick.setVisibility(View.VISIBLE);
			newChapterView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_sr"), chapterInfo.getChapterTitle()));
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"),
					storeBook.getLastupdate()));
		} else {
			newChapterClick.setVisibility(View.GONE);
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"), ""));
			newChapterView.setText(getString(ResourceUtil.getStringId(context,"book_new_chapters_sr"),
					""));
		}

		// The loaded list becomes the catalog as is, without conversion, since it is already made
		// of BookCatalogItem.
		bookCatalog = new BookCatalog();

		bookCatalog.setChapterList(list);
	}

	private void loadBaiDuChapters() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaiDuBookCatalogResponse response = null;
				try {
					// Exceptions from creating or querying the source are swallowed and leave the
					// response null, which the handler turns into the search prompt.
					ChapterSource chapterSource = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));

					if (chapterSource != null)
						response = chapterSource.fetchJson(BaiDuBookCatalogResponse.class);
				} catch (Exception e) { }
				
				
				if (isFinishing()) {
					return;
				}
				final BaiDuBookCatalogResponse result = response;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onBaiDuChaptersLoaded(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Unlike the other handlers, a missing group list here offers to search for the book, and both
	 * answers close this screen.
	 */
	private void onBaiDuChaptersLoaded(BaiDuBookCatalogResponse response) {
		dismissProgressDialog();
		if (response == null || response.getData() == null
				|| response.getData().getGroup() == null) {
			showSearchPrompt();
			return;
		}

		List<BaiDuBookChapterInfo> list = response.getData().getGroup();
		if (list.size() > 0) {
			BaiDuBookChapterInfo chapterInfo = list.get(list.size() - 1);
			// The chapter id comes from getCid of the last group entry.
			lastChapterId = chapterInfo.getCid();
			newChapterClick.setVisibility(View.VISIBLE);
			newChapterView.setText(getString(ResourceUtil.getStringId(context,"book_new_chapters_sr"),
					chapterInfo.getText()));
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"), chapterInfo.getText()));
		} else {
			newChapterClick.setVisibility(View.GONE);
			newChapterTimeView.setText(getString(
					ResourceUtil.getStringId(context,"book_new_chapters_time_sr"), ""));
			newChapterView.setText(getString(ResourceUtil.getStringId(context,"book_new_chapters_sr"),
					""));
		}

		bookCatalog = new BookCatalog();

		List<BookCatalogItem> catalogList = BookConverter.fromBaiDuChapters(list);

		bookCatalog.setChapterList(catalogList);
	}

	/**
	 * Both buttons dismiss the dialog and finish this activity; only the confirm button first
	 * opens a title search with search_type "0".
	 */
	private void showSearchPrompt() {
		APPromptDialog.Builder.from(this).setMsg("获取小说出错，是否要搜索此小说?")
				.setLeftButton("确定", new OnDialogClickListener() {
					@Override
					public void onDialogClick(Dialog dialog) {
						if (null != dialog) {
							dialog.dismiss();
						}
						Intent intent = new Intent(context, BookSearchResultActivity.class);
						intent.putExtra("key_search", storeBook.getTitle());
						intent.putExtra("search_type", "0");
						intent.putExtra("server_type", 5002);
						startActivity(intent);

						finish();
					}
				}).setRightButton("取消", new OnDialogClickListener() {
			@Override
			public void onDialogClick(Dialog dialog) {
				if (null != dialog) {
					dialog.dismiss();
				}

				finish();
			}
		}).create().show();
	}

	/**
	 * Fetches a BookInfo with title, author, update time and chapters, and passes only its chapter
	 * list on to onChaptersLoaded.
	 */
	private void loadNunusfChapters() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				BookInfo bookInfo = null;
				try {
					ChapterSource chapterSource = new BookChapterLoader(context).createSource(ShelfBook.fromStoreBook(storeBook));
					if (chapterSource != null)
						bookInfo = chapterSource.fetchJson(null);
				} catch (Exception e) {}
				if (isFinishing()) {
					return;
				}
				
				final BookInfo result = bookInfo;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						
						if(result != null){
							// Metadata is copied only when at least one chapter came back, and
							// only for non-empty fields.
							if(result.chapters != null && result.chapters.size() >0){
								if(!TextUtils.isEmpty(result.title))
									storeBook.setTitle(result.title);
								
								if(!TextUtils.isEmpty(result.author))
									storeBook.setAuthor(result.author);
								
								if(!TextUtils.isEmpty(result.updateTime))
									storeBook.setLastupdate(result.updateTime);
								
								nameView.setText(storeBook.getTitle());
								
								// The author line is reset as plain text here, without the colour
								// span that showBookInfo applies.
								String categoryName = TextUtils.isEmpty(storeBook.getCategoryname()) ? "" : storeBook.getCategoryname();
								authorView.setText(getString(ResourceUtil.getStringId(context,"book_author_sr"), storeBook.getAuthor(),
										categoryName));
								
							}
						}
						
						// A null result passes null, so onChaptersLoaded shows the network error
						// toast.
						onChaptersLoaded(result != null?result.chapters:null);
					}
				});
			}
		}).start();
	}

	/**
	 * Same flow as loadZhuiShuChapters, with the server's directory response and its own
	 * last-update field.
	 */
	private void loadServerChapters() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				List<BookCatalogItem> list = null;
				TheServerBookDirResponse response = null;
				ChapterSource chapterSource = new BookChapterLoader(context)
						.createSource(ShelfBook.fromStoreBook(storeBook));
				if (null != chapterSource) {
					response = chapterSource.fetchJson(TheServerBookDirResponse.class);
				}
				if (isFinishing()) {
					return;
				}
				
				if(response != null && !TextUtils.isEmpty(response.getLastUpdateTime()))
					storeBook.setLastupdate(response.getLastUpdateTime());
				
				if(null != response){
					list = response.getChapterList();
				}
				
				final List<BookCatalogItem> result = list;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onChaptersLoaded(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the catalog directly from the ChapterSource instead of fetching and parsing a JSON
	 * response.
	 */
	private void loadLocalChapters() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<BookCatalogItem> list = null;
				ChapterSource chapterSource = new BookChapterLoader(context)
						.createSource(ShelfBook.fromStoreBook(storeBook));
				if (null != chapterSource) {
					list = chapterSource.getCatalog();
				}
				if (isFinishing()) {
					return;
				}
				final List<BookCatalogItem> result = list;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onChaptersLoaded(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the reader at lastChapterId; the catalog travels through the session bundle, not the
	 * intent.
	 */
	private void openOnlineReader() {
		Intent intent = new Intent(this, BookReaderActivity.class);
		intent.putExtra("from", "from_book_online");
		intent.putExtra("store_book", storeBook);
		intent.putExtra("chapter_id", lastChapterId);
		cacheCatalog(intent);
		startActivity(intent);
	}

	/**
	 * Shares the catalog with the next screen under "book_catalog" in the ReaderSession local
	 * bundle.
	 */
	@SuppressWarnings("unchecked")
	private void cacheCatalog(Intent intent) {
		// Removing the key first makes sure a catalog left over from another book is never handed
		// on when this one has none.
		ReaderSession.getInstance(this).getLocalBundle().remove("book_catalog");
		if (bookCatalog != null && bookCatalog.getChapterList() != null) {
			ReaderSession.getInstance(this).getLocalBundle()
					.put("book_catalog", bookCatalog);
		}
	}

	/**
	 * The DAO lookup decides the direction: a shelved book is removed, and an unshelved one is
	 * added. The button label is set to the opposite action either way.
	 */
	private void toggleBookShelf() {
		BookshelfDao dao = BookshelfDao.getInstance(this);
		ShelfBook shelfBook = dao.getBook(storeBook.getBookid(),
				storeBook.getServertag());
		// The removal path syncs a "del" to the server and deletes the shelf row before any
		// cleanup, so a failure in the try block below does not restore the shelf entry.
		if (shelfBook != null) {
			syncBookshelf(shelfBook, "del");
			dao.deleteBook(shelfBook.getBookid(), shelfBook.getServertag());
			ReaderSession.getInstance(this).setEnabled(true);
			APUtil.toast(this, "已移出书架", Toast.LENGTH_SHORT);
			favoriteButton
					.setText(getString(ResourceUtil.getStringId(context,"add_book_shelf")));

			// 删除下载任务
			try {
				// Cancels only unfinished download tasks for this book id; every task of type
				// "type_download_book" is cast to DownloadBookTask.
				List<DownloadTask> taskList = ReaderSession.getInstance(this)
						.getReaderModel().getTasksByType("type_download_book");
				for (int i = 0; i < taskList.size(); i++) {
					DownloadBookTask task = (DownloadBookTask) taskList.get(i);
					if (task.isFinished()) {
						continue;
					}
					if (shelfBook.getBookid().equals(task.bookId)) {
						task.cancel();
					}
				}

				// 删除数据库
				String bookPath = BookHelper.getBookDownloadDir(this)
						+ File.separator
						+ BookHelper.getBookDownloadName(
								shelfBook.getBookid(),
								shelfBook.getServertag());

				// Drops the downloaded book's database from DBManager, then deletes the file and
				// its "-journal" companion at the same path.
				DBManager.with(this).remove(bookPath);

				File file = new File(bookPath);
				file.delete();
				new File(bookPath + "-journal").delete();
			} catch (Exception e) {
				LogUtil.x(e);
			}
		} else {
			// The add path syncs "add", saves a ShelfBook copy, and queues a DownloadCatalogTask
			// so the shelf entry gets its catalog.
			syncBookshelf(ShelfBook.fromStoreBook(storeBook),
					"add");
			dao.saveBook(ShelfBook.fromStoreBook(storeBook));
			ReaderSession.getInstance(this).setEnabled(true);
			APUtil.toast(this, "已加入书架", Toast.LENGTH_SHORT);
			favoriteButton
					.setText(getString(ResourceUtil.getStringId(context,"remove_book_shelf")));
			DownloadCatalogTask task = new DownloadCatalogTask(context,
					ShelfBook.fromStoreBook(storeBook));
			ReaderSession.getInstance(context).getReaderModel()
					.submit(task);
		}
	}

	/**
	 * Posts a single-book bookcase change in the background; action is "add" or "del" as chosen by
	 * toggleBookShelf.
	 */
	public void syncBookshelf(final ShelfBook book, final String action) {

		new AsyncTask<Void, Object, String>() {

			@Override
			protected String doInBackground(Void... params) {

				List<ShelfBook> books = new ArrayList<ShelfBook>();
				List<SynchronizeBookshelfListRequest.BookShelf> bookShelf = new ArrayList<SynchronizeBookshelfListRequest.BookShelf>();

				// Books marked native are never synced, so for them the list stays empty and no
				// request is sent.
				if (!book.getIsnative()) {
					books.add(book);
				}
				if (books.size() > 0) {
					bookShelf = BookConverter.toBookShelves(books);
				}

				if (bookShelf.size() > 0) {
					BookcaseSyncRoot root = new BookcaseSyncRoot();
					root.setAction(action);
					root.setUid(PreferenceStore.getUid2(context));
					root.setToken(PreferenceStore.getToken(context));
					root.setMobiletype("android");
					// The request carries the stored uid and token with the fixed mobiletype and
					// pid values.
					root.setPid("2.0");
					root.setBookshelf(bookShelf);
					Gson gson = new Gson();
					String str = gson.toJson(root);
					HttpHunter
							.postStringForJson(context, "https://api.reader.example/bookcase/syncNew", str);
				}

				return "";
			}
		}.execute();
	}

	/**
	 * Sends the book as a one-item list for the stored user; the dialog opened here is closed in
	 * onAddBookListResult.
	 */
	private void addToBookList() {
		UserInfo userInfo = UserInfo.readFromLocal(context);
		AddBookListRequest request = new AddBookListRequest(this);
		request.setUid(userInfo.getUid());
		UserBookListItem item = BookConverter.toUserBookListItem(storeBook);
		List<UserBookListItem> items = new ArrayList<UserBookListItem>();
		items.add(item);
		request.setBookinfo(items);
		showProgressDialog(getString(
				ResourceUtil.getStringId(context,"net_loading")));
		SimpleJsonTask.from(this, "add_book_list", this).configAndExecute(
				request, JsonResponse.class);
	}

	/**
	 * Same ret "0" success rule as the detail request; the failure toast prefers the server's
	 * message.
	 */
	private void onAddBookListResult(JsonResponse response) {
		dismissProgressDialog();
		if (response != null) {
			if ("0".equals(response.getRet())) {
				APUtil.toast(this, "加入书单成功", Toast.LENGTH_SHORT);
			} else {
				String msg = response.getMsg();
				APUtil.toast(
						this,
						TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context,"net_error"))
								: msg, Toast.LENGTH_SHORT);
			}
		} else {
			APUtil.toast(this, getString(ResourceUtil.getStringId(context,"net_error")),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Fetches score and view count keyed by the MD5 of title plus author, and updates the views on
	 * the UI thread.
	 */
	private void loadScore() {

		new AsyncTask<Void, Object, String>() {

			@Override
			protected String doInBackground(Void... params) {

				HashMap<String, String> map = new HashMap<String, String>();
				// The key is the plain concatenation, so title "X" with author "Y" hashes "XY",
				// the same key that loadComments and recordDetail send.
				String key = storeBook.getTitle() + storeBook.getAuthor();
				String result = null;
				if (!TextUtils.isEmpty(key)) {
					map.put("sidCode", Md5Util.md5(key));
					result = HttpHunter.postMap(context,
							"https://api.reader.example/bookReview/score", map);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				// A closed activity or an empty body leaves the labels as they are; any parse
				// error is printed and ignored.
				if (isFinishing() || TextUtils.isEmpty(result))
					return;

				try {
					JSONObject object = new JSONObject(result);

					// These review endpoints mark success with ret "1", unlike the "0" used by the
					// JSON task responses.
					if (object.has("ret") && "1".equals(object.getString("ret"))) {
						if (object.has("data")
								&& !TextUtils.isEmpty(object.getString("data"))) {
							JSONObject data = new JSONObject(
									object.getString("data"));
							if (data.has("bookScore")
									&& !TextUtils.isEmpty(data
											.getString("bookScore"))) {

								Gson gson = new Gson();
								BookScore score = gson.fromJson(
										data.getString("bookScore"),
										BookScore.class);
								if (score != null) {
									scoreView.setText(score.getScore() + "");
									// The score is halved for the rating bar, so a score of 8
									// shows as 4 stars.
									ratingBar.setRating(score.getScore() / 2.0F);
								}
							}

							// Replaces the initial "0" view count with the formatted server count.
							if (data.has("readCount")) {
								long readCount = data.getLong("readCount");
								String value = getString(
										ResourceUtil.getStringId(context,"book_detail_views"),
										APUtil.formatNum(readCount));
								clickNumberView.setText(value);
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
	 * Loads the comment list, keyed like loadScore; the uid is added only when logged in.
	 */
	private void loadComments() {
		new AsyncTask<Void, Object, String>() {

			@Override
			protected String doInBackground(Void... params) {

				HashMap<String, String> map = new HashMap<String, String>();
				String key = storeBook.getTitle() + storeBook.getAuthor();
				String result = null;
				if (!TextUtils.isEmpty(key)) {
					map.put("sidCode", Md5Util.md5(key));
					if (PreferenceStore.isLoggedIn(context)) {
						map.put("uid", PreferenceStore.getUid2(context));
					}

					result = HttpHunter.postMap(context,
							"https://api.reader.example/bookReview/reviewMore", map);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				if (isFinishing())
					return;

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject object = new JSONObject(result);

						if (object.has("ret")
								&& "1".equals(object.getString("ret"))) {
							if (object.has("data")
									&& !TextUtils.isEmpty(object
											.getString("data"))) {
								JSONObject data = new JSONObject(
										object.getString("data"));
								if (data.has("list")
										&& !TextUtils.isEmpty(data
												.getString("list"))) {

									List<BookCommentList> list = new ArrayList<BookCommentList>();
									Gson gson = new Gson();
									// The list is parsed with a TypeToken because Gson needs the
									// element type to build BookCommentList items.
									list = gson
											.fromJson(
													data.getString("list"),
													new TypeToken<ArrayList<BookCommentList>>() {
													}.getType());

									commentAdapter.setComments(list);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Runs even when the request or parsing failed, toggling on whatever the adapter
				// holds, which may be comments from an earlier load.
				if (commentAdapter.getComments().size() == 0) {
					moreCommentClick.setVisibility(View.GONE);
					noDataView.setVisibility(View.VISIBLE);
				} else {
					moreCommentClick.setVisibility(View.VISIBLE);
					noDataView.setVisibility(View.GONE);
				}
			}

		}.execute();
	}

	/**
	 * Request code 3001; onActivityResult opens the reader when the catalog returns 4001 with a
	 * chapter or bookmark.
	 */
	private void openCatalog() {
		Intent intent = new Intent(this, BookCatalogActivity.class);
		intent.putExtra("from", "from_book_detail");
		intent.putExtra("store_book", storeBook);
		cacheCatalog(intent);
		startActivityForResult(intent, 3001);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1001, 1003 and 10002 come back from SignActivity; each reloads comments and then
		// resumes its action only if the login succeeded.
		if (1001 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				loadComments();
				openComments();
			}
		} else if (1002 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				loadComments();
				loadScore();
			}
		} else if (3001 == requestCode) {

			// 4001: a chapter or bookmark was picked in the catalog
			if (4001 == resultCode
					&& data != null) {

				// With no loaded catalog, takes the one the catalog screen may have left in the
				// session bundle, and clears the key so it is not reused.
				if (bookCatalog == null) {
					BookCatalog catalog = null;
					catalog = (BookCatalog) ReaderSession.getInstance(this)
							.getLocalBundle().get("book_catalog");
					ReaderSession.getInstance(this).getLocalBundle()
							.remove("book_catalog");

					bookCatalog = catalog;
				}

				// A picked chapter takes priority; otherwise a bookmark opens the reader at its
				// last chapter id.
				BookCatalogItem chapter = data.getParcelableExtra("chapter");
				if (null != chapter) {
					Intent intent = new Intent(this, BookReaderActivity.class);
					intent.putExtra("from", "from_book_online");
					intent.putExtra("store_book", storeBook);
					intent.putExtra("chapter_id", chapter.getChapterId());
					cacheCatalog(intent);
					startActivity(intent);
				} else {
					Bookmark bookmark = data.getParcelableExtra("bookmark");
					if (null != bookmark) {
						Intent intent = new Intent(this,
								BookReaderActivity.class);
						intent.putExtra("from",
								"from_book_online");
						intent.putExtra("store_book", storeBook);
						intent.putExtra("chapter_id",
								bookmark.getLastpositionChapterId());
						cacheCatalog(intent);
						startActivity(intent);
					}
				}
			}
		} else if (1003 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				loadComments();
				addToBookList();
			}
		} else if (10001 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				loadComments();
			}
		} else if (10002 == requestCode) {
			if (PreferenceStore.isLoggedIn(this)) {
				loadComments();
				openErrorCorrection();
			}
		} else if (10003 == requestCode) {
			// Returning from a comment detail always reloads the list, whatever the result code.
			loadComments();
		}

	}

	/**
	 * Passes the tapped comment to the detail screen as Gson JSON; the position indexes the
	 * adapter's comment list directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		BookCommentList comment = (BookCommentList) commentAdapter.getComments().get(position);

		Intent intent = new Intent(this, BookCommentDetailActivity.class);
		intent.putExtra("json", new Gson().toJson(comment).toString());
		startActivityForResult(intent, 10003);
	}

	/**
	 * A shelved book opens from its shelf record; otherwise the reader opens online with the
	 * cached catalog and no starting chapter.
	 */
	private void readBook() {
		BookshelfDao dao = BookshelfDao.getInstance(this);
		ShelfBook shelfBook = dao.getBook(storeBook.getBookid(),
				storeBook.getServertag());

		if (shelfBook != null) {// 书架有该书
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra("from", "from_book_shelf");
			intent.putExtra("shelf_book", shelfBook);
			startActivity(intent);
		} else {// 打开在线阅读
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra("from", "from_book_online");
			intent.putExtra("store_book", storeBook);
			cacheCatalog(intent);
			startActivity(intent);
		}

	}

	/**
	 * Same branching as readBook, with "iflisten" set to true in both cases.
	 */
	private void listenBook() {
		BookshelfDao dao = BookshelfDao.getInstance(this);
		ShelfBook shelfBook = dao.getBook(storeBook.getBookid(),
				storeBook.getServertag());

		if (shelfBook != null) {// 书架有该书
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra("from", "from_book_shelf");
			intent.putExtra("shelf_book", shelfBook);
			intent.putExtra("iflisten", true);
			startActivity(intent);
		} else {// 打开在线阅读
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra("from", "from_book_online");
			intent.putExtra("store_book", storeBook);
			intent.putExtra("iflisten", true);
			cacheCatalog(intent);
			startActivity(intent);
		}

	}

	/**
	 * Shelves the book if needed and starts a DownloadBookTask, unless an unfinished task for this
	 * book id already exists.
	 */
	private void downloadBook() {
		BookshelfDao dao = BookshelfDao.getInstance(this);
		boolean startDownloadTask = false;
		ShelfBook shelfBook = dao.getBook(storeBook.getBookid(),
				storeBook.getServertag());
		// For a shelved book, the unfinished download tasks are scanned for a matching book id to
		// avoid starting a second download.
		if (null != shelfBook) {
			// 查看下载任务
			List<DownloadTask> taskList = ReaderSession.getInstance(this)
					.getReaderModel().getTasksByType("type_download_book");
			boolean hasActiveTask = false;
			for (int i = 0; i < taskList.size(); i++) {
				DownloadBookTask task = (DownloadBookTask) taskList.get(i);
				if (task.isFinished()) {
					continue;
				}
				if (task.bookId.equals(storeBook.getBookid())) {
					hasActiveTask = true;
					break;
				}
			}
			if (!hasActiveTask) {
				APUtil.toast(this, "已加入书架，请在书架中点击阅读",
						Toast.LENGTH_SHORT);
				startDownloadTask = true;
			} else {
				APUtil.toast(this, "正在下载", Toast.LENGTH_SHORT);
			}

			favoriteButton
					.setText(getString(ResourceUtil.getStringId(context,"remove_book_shelf")));
		} else {
			// An unshelved book is saved to the shelf first, so the download always belongs to a
			// shelf entry.
			dao.saveBook(ShelfBook.fromStoreBook(storeBook));
			ReaderSession.getInstance(this).setEnabled(true);
			startDownloadTask = true;
		}

		// The download runs on the executor of the "tag_pool_download" pool, and the shelf label
		// is switched to "remove".
		if (startDownloadTask) {
			DownloadBookTask task = new DownloadBookTask(this,
					ShelfBook.fromStoreBook(storeBook));
			ReaderSession
					.getInstance(this)
					.getReaderModel()
					.submit(
							task,
							APThreadPool.getInstanceByTag(
									"tag_pool_download")
									.getExecutor());
			APUtil.toast(NewBookDetailActivity.this, "已加入书架下载列表",
					Toast.LENGTH_SHORT);
			favoriteButton.setText(getString(ResourceUtil.getStringId(context,"remove_book_shelf")));
		}

	}

	/**
	 * Fire-and-forget view record keyed by the same MD5 of title plus author; the response is not
	 * read.
	 */
	private void recordDetail() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, String> map = new HashMap<String, String>();
				String key = storeBook.getTitle() + storeBook.getAuthor();
				if (!TextUtils.isEmpty(key)) {
					map.put("sidCode", Md5Util.md5(key));
					HttpHunter.postMap(context, "https://api.reader.example/record/detail", map);
				}
			}
		}).start();

	}

}
