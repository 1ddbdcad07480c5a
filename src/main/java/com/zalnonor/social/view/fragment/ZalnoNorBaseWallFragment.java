/*
 * Hosts the wall page in a WebView, styles its title bar from ZalnoNorCustomStyle, and ties the
 * shared ZalnoNorWebSocket to the fragment lifecycle. The socket connects when the view is
 * created, sends only while the fragment is resumed and after the page has finished loading, stops
 * sending on pause, and disconnects on destroy. Socket messages and share-success events arrive
 * through the event bus on the main thread and are forwarded into the page as JavaScript calls.
 * The bus registration made in onCreate is undone in onDestroy, after the close event is posted.
 */
package com.zalnonor.social.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import com.zalnonor.common.bus.EventBus;
import com.zalnonor.common.bus.Subscriber;
import com.zalnonor.common.bus.ThreadMode;
import com.zalnonor.common.share.ZalnoNorShareMessage;
import com.zalnonor.common.statistics.StatisticsConfig;
import com.zalnonor.common.statistics.StatisticsUtils;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.social.R;
import com.zalnonor.social.event.SocialEvents.MessageEvent;
import com.zalnonor.social.event.SocialEvents.TaskWallCloseEvent;
import com.zalnonor.social.event.SocialEvents.TaskWallShowEvent;
import com.zalnonor.social.controller.ZalnoNorWebSocket;
import com.zalnonor.social.model.ZalnoNorCustomStyle;

public class ZalnoNorBaseWallFragment extends ZalnoNorBaseWebViewFragment implements View.OnClickListener{

    /**
     * Set once the WebView reports a finished page; onResume uses it to decide whether sending may
     * begin right away.
     */
    private boolean pageFinish = false;
    /**
     * Records a resume that came before the page finished, so that WallPageClient starts sending
     * when the page finishes and then clears this flag.
     */
    private boolean pageFinishStartSendMessage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ad_public_fragment_ad_wall,container,false);
        return  v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception here, such as parseColor rejecting a malformed color string, is logged and
        // skips every later step, including WebView setup and the socket connect.
        try{
            RelativeLayout titleLayout = (RelativeLayout)view.findViewById(R.id.ad_public_wall_appbar_rl);
            titleLayout.setBackgroundColor(Color.parseColor(ZalnoNorCustomStyle.getInstance().pageTitleBackgroundColor));
            ImageButton imageButton = (ImageButton) view.findViewById(R.id.ad_public_wall_return_imgBtn);
            if(ZalnoNorCustomStyle.getInstance().wallPageBackButtonVisible){
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setImageResource(ZalnoNorCustomStyle.getInstance().pageTitleBackButtonImage);
                // The click listener is attached only when the back button is shown.
                imageButton.setOnClickListener(this);
            }else{
                imageButton.setVisibility(View.GONE);
            }
            TextView titleTextView = (TextView) view.findViewById(R.id.ad_public_wall_title_tv);
            titleTextView.setText(ZalnoNorCustomStyle.getInstance().getWallPageTitleText(context));
            titleTextView.setTextColor(Color.parseColor(ZalnoNorCustomStyle.getInstance().pageTitleTextColor));
            loadingHtmlPbar=(ProgressBar)view.findViewById(R.id.ad_public_wall_loading_html_pbar);
            ad_public_wv=(WebView)view.findViewById(R.id.ad_public_wall_wv);
            initWebView();
            // Within this class only WallPageClient sets pageFinish, so sending depends on this
            // client being installed.
            ad_public_wv.setWebViewClient(new WallPageClient());
            ZalnoNorWebSocket.getInstance().startWebSocketConnect();
        }catch (Exception e){
            LogUtil.e(e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pageFinish){
            ZalnoNorWebSocket.getInstance().startSendWebSocketMessage();
        }else{
            pageFinishStartSendMessage = true;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        ZalnoNorWebSocket.getInstance().stopSendWebSocketMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZalnoNorWebSocket.getInstance().stopWebSocketConnect();
        //上传关闭广告墙打点数据
        StatisticsUtils.getInstance().uploadPoint(StatisticsConfig.AD_WALL_CLOSE,adSpaceId);
        EventBus.getDefault().post(new TaskWallCloseEvent());
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ad_public_wall_return_imgBtn){
            // The back button closes the whole host activity, not just this fragment.
            context.finish();
        }
    }

    /**
     * For example, the message he said "hi" is passed as the literal "he said \"hi\"", so quotes
     * and newlines cannot break the script.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void showWebSocketMessage(MessageEvent event){
        // pass the message as an escaped JS string literal
        String callback="javascript:onWebsocketMessage("+JSONObject.quote(event.message)+")";
        ad_public_wv.loadUrl(callback);
    }

    @Subscriber(mode = ThreadMode.MAIN)
    public void showSuccessDialog(ZalnoNorShareMessage.ShareSuccess event){
        // Reports share success to the page as status 1 together with the current adId.
        String callback="javascript:repostArticleSdkCallback(1,'"+adId+"')";
        ad_public_wv.loadUrl(callback);
    }

    class WallPageClient extends BaseWebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished can fire for each load, and every call posts TaskWallShowEvent again.
            pageFinish = true;
            if(pageFinishStartSendMessage){
                ZalnoNorWebSocket.getInstance().startSendWebSocketMessage();
                pageFinishStartSendMessage = false;
            }
            EventBus.getDefault().post(new TaskWallShowEvent());
        }
    }
}
