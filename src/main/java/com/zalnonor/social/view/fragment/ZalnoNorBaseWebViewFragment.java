/*
 * Base for the SDK's web pages. Subclasses must set ad_public_wv, loadingHtmlPbar and the id
 * fields before calling initWebView. The page's script calls openAdDetail on a WebView background
 * thread; it copies the offer's fields and this page's ids into extras, then starts
 * ZalnoNorMainActivity with the detail fragment. The chrome client moves the loading bar with
 * progress, and BaseWebViewClient shows and hides it.
 */
package com.zalnonor.social.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalnonor.common.share.ZalnoNorShareContent;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.social.view.ZalnoNorMainActivity;

import org.json.JSONObject;

/**
 * Base of the SDK's pages: a WebView showing the service's H5 page, with a loading bar, and a
 * "zalnonor" script object through which the page opens an offer's detail page.
 */
public class ZalnoNorBaseWebViewFragment extends Fragment {
    protected Activity context;
    protected WebView ad_public_wv;
    protected ProgressBar loadingHtmlPbar;
    protected String appId;
    protected String adSpaceId;
    protected String userId;
    protected String url;
    protected String offer_unit;
    protected String success_line;
    /**
     * The offer last opened from this page, and the id of the share started from it.
     */
    protected String adId;
    protected String actionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so the bridge, which runs off the main thread, can build intents without asking
        // for the activity again.
        context = getActivity();
    }

    protected void initWebView() {
        // Scripts must be on for the page to reach the bridge; DOM storage serves pages that use
        // localStorage.
        ad_public_wv.getSettings().setJavaScriptEnabled(true);
        ad_public_wv.getSettings().setDomStorageEnabled(true);
        ad_public_wv.setWebChromeClient(new PageChromeClient());
        // The page reaches JsBridge as window.zalnonor, for example zalnonor.openAdDetail(json);
        // only @JavascriptInterface methods are visible to it.
        ad_public_wv.addJavascriptInterface(new JsBridge(), "zalnonor");
    }

    /**
     * The page's script object. openAdDetail opens the detail page of the offer handed in as JSON:
     * adId, url, reward_url, firstline_one, firstline_two, secondline_one, success_line,
     * sharechannel (an array of {id, open_mode}) and share {title, text, image_url, target_url}.
     */
    public class JsBridge {
        @JavascriptInterface
        public void openAdDetail(String offerJson) {
            try {
                JSONObject offer = new JSONObject(offerJson);
                // getString throws when adId is missing, so nothing opens; otherwise the value
                // also stays in this page's adId.
                adId = offer.getString("adId");
                Intent intent = new Intent(context, ZalnoNorMainActivity.class);
                intent.putExtra("fragmentName", ZalnoNorDetailFragment.getName());
                intent.putExtra("appId", appId);
                intent.putExtra("adSpaceId", adSpaceId);
                intent.putExtra("userId", userId);
                intent.putExtra("offer_unit", offer_unit);
                intent.putExtra("adId", adId);
                // optString puts "" for any missing key, so the detail page always finds these
                // extras.
                for (String key : new String[]{"url", "reward_url", "firstline_one", "firstline_two", "secondline_one", "success_line"})
                    intent.putExtra(key, offer.optString(key));
                // The array is sent as JSON text; without sharechannel, this is the string "null".
                intent.putExtra("sharechannel", String.valueOf(offer.optJSONArray("sharechannel")));
                // share is required: without it getJSONObject throws, and no detail page opens.
                JSONObject share = offer.getJSONObject("share");
                ZalnoNorShareContent shareContent = new ZalnoNorShareContent();
                shareContent.mTitle = share.optString("title");
                shareContent.mText = share.optString("text");
                shareContent.mImageUrl = share.optString("image_url");
                shareContent.mTargetUrl = share.optString("target_url");
                // Travels as a Serializable extra; mSourceId stays null here.
                intent.putExtra("shareContent", shareContent);
                // Started from an Activity, so no NEW_TASK flag is needed.
                context.startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
    }

    /**
     * Shows the loading bar while a page loads.
     */
    class BaseWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Both callbacks arrive on the main thread, so the bar can be changed directly.
            loadingHtmlPbar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingHtmlPbar.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the loading bar with the page's progress.
     */
    class PageChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100, matching a ProgressBar's default maximum.
            loadingHtmlPbar.setProgress(newProgress);
        }
    }
}
