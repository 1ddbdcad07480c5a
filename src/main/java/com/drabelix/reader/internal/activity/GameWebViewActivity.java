/*
 * Shows a web page in a WebView and signs the user in to it with a hashed token built from stored
 * credentials. onCreate reads the target url, title and flag from the launching Intent, then
 * initViews sets up the WebView and the header buttons, and loadPage builds the token. loadPage
 * exposes the token both as a "v_token" request header and as a JavaScript object named AppJS.
 * When the stored user type needs a server token and no password is stored, fetchToken requests
 * one in the background and then loads the page. Back handling walks the WebView history before
 * closing the activity.
 */
package com.drabelix.reader.internal.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.JSInterface;
import com.drabelix.reader.internal.util.Md5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GameWebViewActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Created in initViews, which onCreate calls before loadPage, so every later use finds it set.
     */
    private WebView webView;
    /**
     * Target address read from the Intent, after HttpHunter.route. Besides being loaded, its host
     * is the reference for deciding which links stay in this WebView.
     */
    private String url;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout backClick;
    private LinearLayout closeClick;
    private TextView titleView;
    private String title;
    private boolean showAd = false;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake only while this activity's window is showing.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before initViews, because findViewById returns null until then.
        setContentView(ResourceUtil.getLayoutId(this, "web_activity_layout"));
        initViews();
        // Read before loadPage, which loads this address and hands it to the page client for host
        // comparison.
        url = HttpHunter.route(getIntent().getStringExtra("url"));
        title = getIntent().getStringExtra("title");
        showAd = getIntent().getBooleanExtra("showad", false);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        loadPage();
    }

    private void initViews() {
        backClick = (LinearLayout) findViewById(ResourceUtil.getId(context,
                "back_click"));
        closeClick = (LinearLayout) findViewById(ResourceUtil.getId(context,
                "close_click"));
        titleView = (TextView) findViewById(ResourceUtil.getId(context,
                "action_title"));
        refreshLayout = (SwipeRefreshLayout) findViewById(ResourceUtil.getId(
                context, "my_swiperefreshlayout"));
        // Turns off the pull-to-refresh gesture, so a swipe does not reload the page.
        refreshLayout.setEnabled(false);
        webView = (WebView) findViewById(ResourceUtil
                .getId(context, "webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Together with the next line, turns off HTTP and app caching, so each load fetches fresh
        // content with the current token.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 如果是5.0以上
            // An HTTPS page then cannot load any HTTP subresource.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setBlockNetworkImage(false);
        // Must be set before loadPage runs so that the first navigation already goes through the
        // host check.
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        backClick.setOnClickListener(this);
        closeClick.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }

    @Override
    public void onClick(View v) {
        // Close always leaves the activity. Back first steps through page history and finishes
        // only when there is none.
        if (closeClick == v) {
            finish();
        } else if (backClick == v) {
            if (webView.canGoBack()) {
                // After any history step, the close button becomes visible so the user can leave
                // in one tap instead of stepping back through every page.
                closeClick.setVisibility(View.VISIBLE);
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * The hardware back key behaves like the on-screen back button. Once there is no history, the
     * default handling finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            closeClick.setVisibility(View.VISIBLE);
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Both callbacks only pass through to the framework. The page title is taken in
     * PageClient.onPageFinished instead.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    @SuppressWarnings("deprecation")
    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Pages of other sites open outside, so that they don't get the AppJS bridge with the
            // user's id and token.
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(GameWebViewActivity.this.url).getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // If no app can open the link, the error is only logged. The method still
                    // returns true, so the WebView stays on its current page.
                    e.printStackTrace();
                }
                return true;
            }
            // Same-host links are loaded directly, without the v_token header that the first load
            // carried.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Replaces the Intent title with the page's own title only when the page has a
            // non-empty one.
            if (!TextUtils.isEmpty(view.getTitle())) {
                titleView.setText(view.getTitle());
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // 证书有误时不继续加载
            handler.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the sign-in token from uid, secret and the current time in milliseconds. For uid
     * "42", password "abc" and time 1700000000000, the "10000" branch hashes "421700000000000abc"?
     * no: it hashes "42abc1700000000000", while the other branch hashes "42" + md5("abc") +
     * "1700000000000". The same hash goes into the header and into AppJS.
     */
    private void loadPage() {
        long time = System.currentTimeMillis();
        String uid = PreferenceStore.getUid2(context);
        String password = PreferenceStore.getPassword2(context);

        // Only user type "10000" sends login type "2" and uses the stored password as-is.
        if ("10000".equals(PreferenceStore.getUtype2(context))) {
            String v_token = uid + password + time;
            String loginType = "2";
            if (TextUtils.isEmpty(password)) {// 没有密码时需要从server拿token
                fetchToken();
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("v_token", Md5Util.md5(uid + password + time));
            JSInterface jsi = new JSInterface();
            jsi.setUid(uid);
            jsi.setV_token(Md5Util.md5(v_token));
            jsi.setTime(time + "");
            jsi.setLogin_type(loginType);
            // Added before loadUrl, because WebView only exposes injected objects to pages loaded
            // after the call.
            webView.addJavascriptInterface(jsi, "AppJS");
            webView.loadUrl(url, headers);
        } else {
            String loginType = "1";
            // An empty password is left empty rather than hashed, so the token is then md5(uid +
            // time).
            if (!TextUtils.isEmpty(password)) {
                password = Md5Util.md5(password);
            }
            String v_token = uid + password + time;
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("v_token", Md5Util.md5(v_token));
            JSInterface jsi = new JSInterface();
            jsi.setUid(uid);
            jsi.setV_token(Md5Util.md5(v_token));
            jsi.setTime(time + "");
            jsi.setLogin_type(loginType);
            webView.addJavascriptInterface(jsi, "AppJS");
            webView.loadUrl(url, headers);
        }
    }

    private void fetchToken() {
        // The request runs in doInBackground off the main thread. onPostExecute runs on the main
        // thread, which the WebView calls in onTokenLoaded need.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestToken(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onTokenLoaded(result);
            }

            // Returns an empty string on an empty response, a parse error, a ret other than "1" or
            // a missing data field.
            protected String requestToken(Void... parms) {
                String token = "";
                HashMap<String, String> parmMap = new HashMap<String, String>();
                parmMap.put("uid", PreferenceStore.getUid2(context));
                String value = HttpHunter.postMap(context, "https://api.reader.example/novel/identity",
                        parmMap);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        JSONObject json = new JSONObject(value);
                        if (json.has("ret")
                                && "1".equals(json.getString("ret"))) {
                            if (json.has("data")) {
                                token = json.getString("data");
                                // Caches the token as the password, so a later loadPage takes the
                                // direct branch without another request.
                                PreferenceStore.setPassword2(context, token);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return token;
            }

            protected void onTokenLoaded(String token) {
                // Skips loading if the activity is closing by the time the request returns, or if
                // no token came back. In that case nothing is loaded into the WebView.
                if (isFinishing() || TextUtils.isEmpty(token)) {
                    return;
                }
                long time = System.currentTimeMillis();
                String uid = PreferenceStore.getUid2(context);
                String loginType = "2";
                // Uses a fresh time rather than the one from the earlier loadPage call, so the
                // hash matches the time sent in AppJS.
                String v_token = uid + token + time;
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("v_token", Md5Util.md5(v_token));
                JSInterface jsi = new JSInterface();
                jsi.setUid(uid);
                jsi.setV_token(Md5Util.md5(v_token));
                jsi.setTime(time + "");
                jsi.setLogin_type(loginType);
                webView.addJavascriptInterface(jsi, "AppJS");
                webView.loadUrl(url, headers);
            }
        }.execute();
    }
}
