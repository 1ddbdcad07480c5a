/*
 * Shows a web page in a WebView with close, back, forward and refresh controls, and scans the
 * loaded HTML for a book name so a search button can open a book detail or search screen. onCreate
 * reads the url, title and clear_cookie extras, wires the views and loads the routed url through
 * loadUrl. While the page loads, the progress and finish callbacks inject a script that sends the
 * page HTML back through the kt_jsi_kt bridge. JsCallback turns each bridge value into a message,
 * and the handler sets searchKeyword and storeBook. Loading, going back or going forward clears
 * both fields and hides the button; refresh clears only the keyword.
 */
package com.drabelix.reader.internal.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.HostJsInterface;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its fields are shared by the WebView clients, the click listeners and the handler, and are
 * updated from their callbacks.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
	
	protected TextView titleView;
	protected WebView webView;
	protected ImageView closeButton;
	protected ImageView backButton;
	protected ImageView forwardButton;
	protected ImageView refreshButton;
	protected ImageView searchButton;
	protected ProgressBar progressBar;
	private String url;
	private String pageTitle;
	/**
	 * True when no title extra was given; the header then follows the page title from
	 * onReceivedTitle and onPageFinished.
	 */
	private boolean useTitleFromPage;
	/**
	 * Drives the search button: while null, a click does nothing.
	 */
	private String searchKeyword;
	/**
	 * Non-null only after parseBookDetail found both a book id and an author; it then takes
	 * priority over the keyword search when the button is clicked.
	 */
	private StoreBook storeBook;
	/**
	 * Read from the clear_cookie extra; clearCookies wipes cookies only when this is true.
	 */
	private boolean clearCookie;
	
	/**
	 * Set by onReceivedError and reset in onPageStarted, so it only describes the current page.
	 */
	private boolean hasError;
	/**
	 * Stops further HTML requests for the current page; cleared on page start and in loadUrl, set
	 * when the page finishes without error or a keyword is parsed.
	 */
	private boolean pageFinished;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_web"));
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		pageTitle = intent.getStringExtra("title");
		clearCookie = intent.getBooleanExtra("clear_cookie", false);
		LogUtil.i(WebActivity.class.getSimpleName(), "onCreate url: " + url);
		LogUtil.i(WebActivity.class.getSimpleName(), "onCreate title: " + pageTitle);
		useTitleFromPage = false;
		// A missing or empty title extra both count as no title.
		if(TextUtils.isEmpty(pageTitle)){
			useTitleFromPage = true;
		}
		initTitleView();
		initViews();
		// The loaded address is whatever HttpHunter.route returns for the raw url, not the extra
		// itself.
		loadUrl(HttpHunter.route(url));
	}
	
	private void initTitleView() {
		titleView = (TextView)findViewById(ResourceUtil.getId(context, "action_title"));
		titleView.setText(pageTitle);
	}
	
	@TargetApi(8)
	private void initViews(){
		searchButton = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_search"));
		searchButton.setBackgroundDrawable(ReaderHelper.createRoundedDrawable(this, Color.parseColor("#ffaa33"), 2));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// storeBook is checked first, so a parsed detail opens the detail screen;
				// otherwise the keyword starts a search with fixed search_type and server_type
				// values.
				if(searchKeyword != null){
					if(storeBook != null){
						Intent intent = new Intent(context, NewBookDetailActivity.class);
						intent.putExtra("store_book", storeBook);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, BookSearchResultActivity.class);
						intent.putExtra("key_search", searchKeyword);
						intent.putExtra("search_type", "0");
						intent.putExtra("server_type", 5002);
						startActivity(intent);
					}
				}
			}
		});
		
		progressBar = (ProgressBar)findViewById(ResourceUtil.getId(context, "progress_bar"));
		progressBar.setVisibility(View.GONE);
		
		webView = (WebView)findViewById(ResourceUtil.getId(context, "webview"));
		// Settings failures are only logged, so the page is still set up and loaded.
		try{
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setDomStorageEnabled(true);
		}catch(Exception e){LogUtil.x(e);}
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if("weixin://".equals(url)){
				} else {
					loadUrl(url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtil.i(WebActivity.class.getSimpleName(), "onPageFinished");
				// On an error the header is cleared and the body emptied again, so the error page
				// content stays hidden.
				if(hasError){
					titleView.setText("");
					view.loadUrl("javascript:document.body.innerHTML=\""+""+"\"");
				} else {
					if(useTitleFromPage){
						titleView.setText(view.getTitle());
					}
					// Requested before pageFinished becomes true, because fetchHtmlIfNeeded is a
					// no-op afterwards.
					fetchHtmlIfNeeded();
					pageFinished = true;
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				hasError = false;
				pageFinished = false;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				LogUtil.i(WebActivity.class.getSimpleName(), "onReceivedError: " + errorCode);
				hasError = true;
				view.loadUrl("javascript:document.body.innerHTML=\"" + "" + "\"");
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			// Progress seen on the previous callback, per client instance, starting at 0.
			int lastProgress;
			@Override
			public void onReceivedTitle(WebView webview, String title) {
				if(useTitleFromPage){
					titleView.setText(title);
				}
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try{
					// Fetches only past 50 and after a jump of more than 10: 40 to 70 triggers, 70
					// to 75 does not, and since lastProgress updates on every call, steps of 10 or
					// less never trigger.
					if(newProgress > 50 
							&& newProgress - lastProgress > 10){
						fetchHtmlIfNeeded();
					}
					lastProgress = newProgress;
				}catch(Exception e){LogUtil.x(e);}
	              super.onProgressChanged(view, newProgress);
	            }
		});
		// Below 4.2 every page could reach any public method of the bridge through reflection,
		// so the bridge is only added where just its annotated methods are exposed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// The name must match the object that requestInnerHtml's script calls; below API 17 no
			// bridge exists, so no HTML comes back and no keyword is parsed from it.
			webView.addJavascriptInterface(new HostJsInterface(webView,
					new JsCallback()), "kt_jsi_kt");
		}
		closeButton = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_close"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cookies are cleared before finishing, and only when clear_cookie was set.
				clearCookies();
				finish();
			}
		});
		backButton = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_back"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(webView.canGoBack()){
					webView.goBack();
					searchKeyword = null;
					storeBook = null;
					searchButton.setVisibility(View.GONE);
				}
			}
		});
		forwardButton = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_forward"));
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(webView.canGoForward()){
					webView.goForward();
					searchKeyword = null;
					storeBook = null;
					searchButton.setVisibility(View.GONE);
				}
			}
		});
		refreshButton = (ImageView) findViewById(ResourceUtil.getId(context, "image_view_refresh"));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// storeBook is left as is, but the button stays inactive until a new keyword
				// arrives because the click checks the keyword first.
				webView.reload();
				searchKeyword = null;
				searchButton.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void loadUrl(String url) {
		// If parsing throws, the scheme stays empty and the url is loaded.
		String scheme = "";
		try {
			scheme = Uri.parse(url).getScheme();
		} catch (Exception ex) {
		}
		// urls with these schemes are not loaded in the web view
		if(scheme.contains("tbfrs") || scheme.contains("tbpb")) {
			
		} else {
			// Resetting here lets HTML fetching run again for the new page.
			pageFinished = false;
			webView.loadUrl(url);
			searchKeyword = null;
			storeBook = null;
			searchButton.setVisibility(View.GONE);
		}
	}
	
	protected void fetchHtmlIfNeeded() {
		if(!pageFinished) {
			requestInnerHtml();
		}
	}
	
	private void requestInnerHtml() {
		// The script reads the html element's innerHTML and passes it to the bridge method
		// js_callback_innerhtml.
		StringBuilder sb = new StringBuilder();
		sb
		.append("javascript:(function(){")
		.append("var txt_html = document.getElementsByTagName('html')[0].innerHTML;")
		.append("kt_jsi_kt").append(".").append("js_callback_innerhtml").append("(txt_html);")
		.append("})()");
		webView.loadUrl(sb.toString());
	}
	
	/**
	 * onCallback only posts messages; the keyword, book and view updates happen in the handler.
	 * Keys map to message codes 1, 2 and 3, and other keys are ignored.
	 */
	public class JsCallback implements HostJsInterface.Callback {
		@Override
		public void onCallback(String key, String value) {
			if("search_book_name".equals(key)){
				Message msg = handler.obtainMessage(1);
				msg.obj = value;
				msg.sendToTarget();
			} else if("search_book_name_reg".equals(key)){
				Message msg = handler.obtainMessage(2);
				msg.obj = value;
				msg.sendToTarget();
			} else if("js_callback_innerhtml".equals(key)){
				Message msg = handler.obtainMessage(3);
				msg.obj = value;
				msg.sendToTarget();
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive once the activity is finishing are dropped.
			if (!isFinishing()) {
				switch (msg.what) {
				case 1:
					if(msg.obj != null){
						searchKeyword = (String)msg.obj;
						searchKeyword = searchKeyword.trim();
						searchButton.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					if(msg.obj!= null){
						String value = (String)msg.obj;
						searchKeyword = null;
						// Takes the first quoted text after the first colon: for name: "Foo Bar"
						// the colon is at 4, the quotes at 6 and 14, giving Foo Bar. A colon at 0
						// or empty quotes give no keyword.
						int index = value.indexOf(":");
						if(index > 0){
							int i_first = value.indexOf("\"", index);
							int i_second = -1;
							if(i_first > index){
								i_second = value.indexOf("\"", i_first + 1);
							}
							if(i_first + 1 < i_second){
								searchKeyword = value.substring(i_first + 1, i_second);
							}
						}
						if(searchKeyword != null){
							searchKeyword = searchKeyword.trim();
							searchButton.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 3:
					if(msg.obj != null){
						parseSearchKeyword((String)msg.obj);
					}
				}
			}
		}
	};
	
	/**
	 * Tries three patterns in order: a quoted value after bookname and a colon, then the h1 with
	 * id _52mb_h1, then the h1 with class bookname. For "bookname": "Foo" group 3 is Foo.
	 */
	private void parseSearchKeyword(String html){
		if (!TextUtils.isEmpty(html)) {
			try{
				String searchKey = null;
				// get book name
				Pattern p = Pattern.compile("bookname(.*?):(.*?)\"(.*?)\"");
				Matcher m = p.matcher(html);
				if(m.find()){
					searchKey = m.group(3);
				}
				String bookName = null;
				if(TextUtils.isEmpty(searchKey)){
					p = Pattern.compile("<h1 [^>]*id=\"_52mb_h1\"[^>]*>(.*?)</h1>");
					m = p.matcher(html);
					if(m.find()){
						bookName = m.group(1);
						parseBookDetail(html, bookName);
						// The _52mb_h1 heading is used only when parseBookDetail produced a book;
						// otherwise the third pattern is tried.
						if(storeBook != null){
							searchKey = bookName;
						}
					}
				}
				if(TextUtils.isEmpty(searchKey)){
					p = Pattern.compile("<h1 [^>]*class=\"bookname\"[^>]*>(.*?)</h1>");
					m = p.matcher(html);
					if(m.find()){
						searchKey = m.group(1);
					}
				}
				
				// Any non-null key, even an empty one, is shown and also marks the page finished,
				// which stops further HTML requests.
				if(searchKey != null){
					pageFinished = true;
					this.searchKeyword = searchKey.trim();
					searchButton.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){LogUtil.x(e);}
		}
	}
	/**
	 * Fills a StoreBook from detail page markup and keeps it only if both id and author were
	 * found; line breaks are removed first because the dot in these patterns does not match them.
	 */
	private void parseBookDetail(String html, String bookName){
		StoreBook book = new StoreBook();
		book.setTitle(bookName);
		book.setServertag("dibaqu");
		html = html.replace("\r\n", "").replace("\n", "");
		// book info: book_url is group 5 (no inline (?#) comments, which only Android's regex engine reads)
		String regex = "<div class=\"ablum_read\">(.*?)<span[^>]*>(.*?)</span>(.*?)<span[^>]*>(.*?)<a href=\"(.*?)\">(.*?)</a>(.*?)</span>(.*?)</div>";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		if(m.find()){
			// The book url is a fixed site prefix plus the captured link path.
			String bookUrl = "http://www.d8qu.com/html" + m.group(5);
			book.setBookurl(bookUrl);
			// Group 1 is the second-to-last path segment: for a path ending /12/345/index.html or
			// /12/345/ it is 345.
			String regex2 = ".*/([^/]+)/[^/]*$";
			book.setBookid(ReaderHelper.matchGroup(bookUrl, regex2, 1));
			book.setBookurl(bookUrl);
		}
		// author is group 5, sort 9, finishflag 12, date 14
		regex = "<div class=\"cover\">(.*?)<p>(.*?)</p>(.*?)<p>(.*?)<a[^>]*>(.*?)</a>(.*?)</p>(.*?)<p>(.*?)<a[^>]*>(.*?)</a>(.*?)</p>(.*?)<p>(.*?)</p>(.*?)<p>(.*?)</p>(.*?)</div>";
		p = Pattern.compile(regex);
		m = p.matcher(html);
		if(m.find()){
			// A failure in any group assignment is logged and the fields set before it are kept.
			try{
				book.setAuthor(m.group(5));
				book.setCategoryname(m.group(9));
				book.setFinishflag(m.group(12).replace("状态：", ""));
				book.setLastupdate(m.group(14).replace("更新：", ""));
			}catch(Exception e){LogUtil.x(e);}
		}
		regex = "<div class=\"cover\">(.*?)<img src=\"(.*?)\"(.*?)</div>";
		p = Pattern.compile(regex);
		m = p.matcher(html);
		if(m.find()){
			try{
				book.setImage(m.group(2));
			}catch(Exception e){LogUtil.x(e);}
		}
		// description
		regex = "<div class=\"intro_info\">(.*?)</div>";
		p = Pattern.compile(regex);
		m = p.matcher(html);
		if(m.find()){
			String description = m.group(1);
			try{
				book.setDescription(description);
			}catch(Exception e){LogUtil.x(e);}
		}
		if(!TextUtils.isEmpty(book.getBookid()) && !TextUtils.isEmpty(book.getAuthor())){
			this.storeBook = book;
		}
	}
	
	protected void clearCookies(){
		if(clearCookie){
			// CookieSyncManager must exist before getInstance is called; sync then writes the
			// removal to storage.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();
		} 
	}
	
	/**
	 * Always returns true: it goes back in page history when possible and otherwise closes the
	 * activity like the close button.
	 */
	private boolean handleBackPress(){
		if(webView.canGoBack()){
			webView.goBack();
			searchKeyword = null;
			storeBook = null;
			searchButton.setVisibility(View.GONE);
		} else {
			clearCookies();
			finish();
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			consume = true;
			handleBackPress();
			break;
		}
		if(!consume){
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}
	
}
