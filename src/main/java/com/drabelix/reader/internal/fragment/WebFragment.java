/*
 * Shows a fixed start page in an embedded WebView, loaded as soon as the view is created.
 * JavaScript, DOM storage and caching are switched on. Link taps are intercepted: only the start
 * page loads in place, URLs containing "tbfrs" are ignored, and every other URL goes to
 * ReaderHelper.openWebPage. While a page loads the WebView is hidden and the progress bar shown,
 * and the two swap back when loading finishes.
 */
package com.drabelix.reader.internal.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.net.URLEncoder;

public class WebFragment extends LazyFragment {


    protected ProgressBar progressBar;
    protected WebView webView;
    /**
     * The single-argument URLEncoder.encode used here encodes the keyword with the platform's
     * default charset.
     */
    private String url="https://tieba.baidu.com/mo/m?kw="+ URLEncoder.encode("快听");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),"fragment_web"), container, false);
        initViews(root);
        webView.loadUrl(url);

        return root;
    }

    private void initViews(View root) {
        progressBar = (ProgressBar) root.findViewById(ResourceUtil.getId(getActivity(), "progress_bar"));
        progressBar.setVisibility(View.GONE);
        webView = (WebView) root.findViewById(ResourceUtil.getId(getActivity(), "webview"));
        // If one setter throws, the error is logged and the remaining settings are skipped, but
        // view setup continues.
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
            LogUtil.x(e);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never navigates by itself. A "tbfrs"
                // link does nothing, the start page reloads in place, and any other URL opens
                // through ReaderHelper.
                if(!url.contains("tbfrs")) {
                    if (url.equals(WebFragment.this.url)) {
                        webView.loadUrl(url);
                    } else {
                        ReaderHelper.openWebPage(getActivity(), null, url);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.i("WebActivity", "onPageFinished");
                // Posted to the view's queue so the visibility swap runs on the UI thread after
                // the callback returns.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s, String s2) {
                // Errors are only logged; no error view is shown.
                LogUtil.i("WebActivity", "onReceivedError: " + i);
            }
        });

        // Both overrides only call super, so progress and title handling stay the default.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }


}
