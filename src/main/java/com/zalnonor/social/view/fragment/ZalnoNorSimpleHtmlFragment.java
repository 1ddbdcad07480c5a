/*
 * Shows a plain web page under a styled title bar whose text follows the title the page reports.
 * onCreate reads the app, ad space, user, url and unit values from the host activity's intent, and
 * onViewCreated styles the bar and loads url through HttpHunter.route with the network manager's
 * headers. The fragment stays on the EventBus from onCreate to onDestroy and passes share outcomes
 * into the page by calling its sdkShareComplete JavaScript function, with 1 for success and 0 for
 * cancel.
 */
package com.zalnonor.social.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.http.HttpHunter;
import com.zalnonor.common.bus.EventBus;
import com.zalnonor.common.bus.Subscriber;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.share.ZalnoNorShareMessage;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.social.R;
import com.zalnonor.social.model.ZalnoNorCustomStyle;

public class ZalnoNorSimpleHtmlFragment extends ZalnoNorBaseWebViewFragment implements View.OnClickListener {
    /**
     * Assigned in onViewCreated and then updated by the page-title callback.
     */
    TextView titleTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        appId = context.getIntent().getStringExtra("appId");
        adSpaceId = context.getIntent().getStringExtra("adSpaceId");
        userId = context.getIntent().getStringExtra("userId");
        url = context.getIntent().getStringExtra("url");
        String temUnit = context.getIntent().getStringExtra("offer_unit");
        // A missing or empty unit becomes an empty string; the other extras stay null when absent.
        offer_unit = (TextUtils.isEmpty(temUnit)) ? "" : temUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_public_fragment_simple_html, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A failure anywhere here, such as an unparseable colour string, is logged, and the rest
        // of the setup, including the page load, is skipped.
        try {
            RelativeLayout pageTitleRl = (RelativeLayout) view.findViewById(R.id.ad_public_simple_appbar_rl);
            pageTitleRl.setBackgroundColor(Color.parseColor(ZalnoNorCustomStyle.getInstance().pageTitleBackgroundColor));
            titleTv = (TextView) view.findViewById(R.id.ad_public_simple_title_tv);
            titleTv.setTextColor(Color.parseColor(ZalnoNorCustomStyle.getInstance().pageTitleTextColor));

            ImageButton ibBack = (ImageButton) view.findViewById(R.id.ad_public_simple_return_imgBtn);
            ibBack.setImageResource(ZalnoNorCustomStyle.getInstance().pageTitleBackButtonImage);
            ibBack.setOnClickListener(this);

            loadingHtmlPbar = (ProgressBar) view.findViewById(R.id.ad_public_simple_loading_html_pbar);
            ad_public_wv = (WebView) view.findViewById(R.id.ad_public_simple_wv);
            initWebView();
            ad_public_wv.setWebViewClient(new BaseWebViewClient());
            // This chrome client copies each title the page reports into the header text.
            ad_public_wv.setWebChromeClient(new PageChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    titleTv.setText(title);
                }
            });
            ad_public_wv.loadUrl(HttpHunter.route(this.url), ZalnoNorNetworkManager.getInstance().getHeaders());
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

    }

    @Subscriber
    public void shareSuccess(ZalnoNorShareMessage.ShareSuccess shareSuccess) {
        // Tells the loaded page the share succeeded; ad_public_wv is assigned in onViewCreated.
        ad_public_wv.loadUrl("javascript:sdkShareComplete(1)");
    }

    @Subscriber
    public void shareCancel(ZalnoNorShareMessage.ShareCancel shareCancel) {
        // Same call as on success, but with 0 to mark a cancelled share.
        ad_public_wv.loadUrl("javascript:sdkShareComplete(0)");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ad_public_simple_return_imgBtn) {
            context.finish();
        }
    }

    public static String getName() {
        return "ZalnoNorSimpleHtmlFragment";
    }
}
